package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import zenvizo.data.NDList;

/**
 * Base of the converters: keeps the types and mime types each side accepts, and the
 * format options set.
 */
public abstract class AbstractConverter implements Converter
{
    /** "in.type", "out.mime"... to the accepted values. */
    Map accepted = new HashMap();
    protected Properties format = new Properties();

    /**
     * Declares what a side accepts.
     * @param side "in" or "out"
     * @param kind "type" (class names) or "mime"
     */
    protected void setAccepted(String side, String kind, String[] values)
    {
        accepted.put(side + "." + kind, values);
    }

    /** True when the side declares no list for that kind, or the value is in it. */
    public boolean isAccepted(String side, String kind, String value)
    {
        String[] values = (String[])accepted.get(side + "." + kind);
        if (values == null || value == null)
            return true;
        for (int i = 0; i < values.length; i++)
            if (values[i].equalsIgnoreCase(value))
                return true;
        return false;
    }

    /** Keeps the options; converters that have options of their own override it. */
    public void setFormat(String f)
    {
        if (f != null)
            format.putAll(NDList.ParseProperties(f));
    }

    public Object convert(Object in)
    {
        return convert(in, null);
    }

    /** Checks the mime types against the accepted ones, then converts. */
    public Object convert(Object in, String mimeIn, Object out, String mimeOut)
    {
        if (!isAccepted("in", "mime", mimeIn))
            throw new IllegalArgumentException(getClass().getName() + " does not accept " + mimeIn);
        if (!isAccepted("out", "mime", mimeOut))
            throw new IllegalArgumentException(getClass().getName() + " does not produce " + mimeOut);
        return convert(in, out);
    }
}
