package zenvizo.convert;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.connector.MessageMetaData;
import zenvizo.connector.cci.MsgIndexedRecord;

/**
 * Base of the extractors of message records: after the extraction, the record is checked
 * by the validator its metadata names, if any.
 */
public abstract class AbstractExtractor implements Extractor
{
    /**
     * Runs the validator of the record's metadata.
     * @param supplementaryFields the data held more than the described fields
     * @throws ParseException when the record breaks its constraints
     */
    protected void validateRecord(MsgIndexedRecord mir, Properties prop, boolean supplementaryFields)
        throws ParseException
    {
        if (!(mir.getMetaData() instanceof MessageMetaData))
            return;
        MessageMetaData md = (MessageMetaData)mir.getMetaData();
        String name = md.getValidator();
        if (name == null || name.length() == 0)
            return;
        Validator validator;
        try
        {
            validator = (Validator)Class.forName(name).newInstance();
        }
        catch (Exception e)
        {
            throw new MissingResourceException(e.toString(), name, md.getKey());
        }
        if (!validator.validate(mir, prop))
            throw new ParseException("Invalid record " + md.getRecordKey() + "/" + mir.getRecordName()
                + (supplementaryFields ? " (with supplementary fields)" : ""), 0);
    }
}
