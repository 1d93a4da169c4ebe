package zenvizo.record.cci;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Reads a message (String, byte[], char[] or other source) into a Dom record.
 * What the matching RecordAssembler writes, the parser reads back.
 */
public interface RecordParser
{
    /**
     * Parses the data into the record, following the record's metadata and the properties.
     * @return true when the whole data was consumed into the record
     */
    public boolean parse(Object data, DomRecord record, Properties prop)
        throws MissingResourceException, ParseException;
}
