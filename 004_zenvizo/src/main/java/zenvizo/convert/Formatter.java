package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Formats a record into a message; the reverse of an Extractor.
 */
public interface Formatter
{
    /**
     * @param container an optional target to write in (a StringBuffer for instance)
     * @return the formatted message
     */
    public Object format(Record record, Properties prop, Object container)
        throws IllegalArgumentException;
}
