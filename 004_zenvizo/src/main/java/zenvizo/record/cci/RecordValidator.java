package zenvizo.record.cci;

import java.text.ParseException;
import java.util.Properties;

/**
 * Checks the fields of an indexed record against the constraints of its metadata
 * (field-required, field-maxlength, field-dateformat...).
 */
public interface RecordValidator
{
    /** @throws ParseException at the first field that breaks its constraints */
    public void validate(DomIndexedRecord record, Properties p) throws ParseException;
}
