package zenvizo.record.cci;

import java.util.Map;

/**
 * Metadata of a Dom record: the parser, assembler and validator classes, the keys
 * that identify the record, its type and any other "xmd-" property (delimiter, encoding...).
 */
public interface DomMetaData extends Map, Cloneable
{
    public void setParser(String s);

    public String getParser();

    public void setAssembler(String s);

    public String getAssembler();

    public void setValidator(String s);

    public String getValidator();

    public void setRecordKey(String s);

    public String getRecordKey();

    public void setKey(String s);

    public String getKey();

    public void setXmlStructure(String s);

    public String getXmlStructure();

    /** Type of the record: 1 delimited, 2 fixed pattern, 4 tuple; 0, 3 and 5 set no parser. */
    public void setType(int t);

    public int getType();

    public void putProperty(String name, String val);

    public Object setProperty(String name, String val);

    public String getProperty(String name);

    public String removeProperty(String name);

    public Object get(String name);

    public Object clone();
}
