package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Checks the fields of an extracted record against their constraints.
 */
public interface Validator
{
    /** @return true when the record is valid */
    public boolean validate(Record record, Properties p);
}
