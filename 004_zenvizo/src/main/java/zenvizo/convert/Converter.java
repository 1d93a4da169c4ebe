package zenvizo.convert;

/**
 * Converts an object from one representation into another (Java to XML, XML to Java,
 * dates, entities...).
 */
public interface Converter
{
    /** Sets options, written as "name=value" (several separated as NDList properties). */
    public void setFormat(String format);

    /** Converts the input; the output, when not null, is a target or a type hint. */
    public Object convert(Object in, Object out);

    /** Same, telling the mime types of the input and of the wanted output. */
    public Object convert(Object in, String mimeIn, Object out, String mimeOut);

    /** Converts the input into the default output. */
    public Object convert(Object in);
}
