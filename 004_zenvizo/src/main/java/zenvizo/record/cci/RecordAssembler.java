package zenvizo.record.cci;

import java.util.Properties;

/**
 * Writes a Dom record into its message format; the matching RecordParser reads it back.
 */
public interface RecordAssembler
{
    /**
     * Assembles the record.
     * @param container an optional target (a StringBuffer, a stream...) or a type hint
     * @return the assembled message, usually a String or a byte[]
     */
    public Object assemble(DomRecord record, Properties prop, Object container)
        throws IllegalArgumentException;
}
