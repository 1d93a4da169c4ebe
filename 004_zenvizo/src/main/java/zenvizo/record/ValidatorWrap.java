package zenvizo.record;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.RecordValidator;

/**
 * Runs the validator a record's metadata names (RecordValidatorImpl by default) after a
 * parse, when the parse properties or the metadata ask for it with validate=true, or to
 * collect the validation information of a record into a writer.
 */
class ValidatorWrap
{
    static void validateRecord(DomIndexedRecord rec, Properties prop, boolean supplementaryFields)
        throws ParseException
    {
        validateRecord(rec, prop, supplementaryFields, null);
    }

    /**
     * @param supplementaryFields the parse met values past the defined fields
     * @param pw when not null, the validator reports into it instead of failing at the
     * first error, and validation always runs
     */
    static void validateRecord(DomIndexedRecord rec, Properties prop, boolean supplementaryFields, PrintWriter pw)
        throws ParseException
    {
        DomMetaData md = rec.getMetaData();
        boolean asked = pw != null
            || (prop != null && "true".equals(prop.get("validate")))
            || (md != null && "true".equals(md.get("validate")));
        if (!asked)
            return;
        String name = md == null ? null : md.getValidator();
        if (name == null || name.length() == 0)
            name = RecordValidatorImpl.class.getName();
        RecordValidator validator;
        try
        {
            validator = (RecordValidator)Class.forName(name).newInstance();
        }
        catch (Exception e)
        {
            throw new MissingResourceException(e.toString(), name, md == null ? null : md.getKey());
        }
        if (pw != null)
        {
            if (validator instanceof RecordValidatorImpl)
            {
                ((RecordValidatorImpl)validator).setInactive(true);
                ((RecordValidatorImpl)validator).setPrintWriter(pw);
            }
            // the values past the defined fields carry no constraint: tell they were there
            if (supplementaryFields)
                pw.println((md == null ? "" : md.getRecordKey() + "/") + rec.getRecordName()
                    + " - supplementary fields after the last defined field");
        }
        validator.validate(rec, prop);
    }
}
