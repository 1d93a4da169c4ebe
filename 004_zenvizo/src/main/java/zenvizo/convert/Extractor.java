package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Extracts the fields of a received message into a record.
 */
public interface Extractor
{
    /**
     * @return true when fields were extracted
     */
    public boolean extract(Object data, Record record, Properties prop)
        throws MissingResourceException, ParseException;
}
