package zenvizo.convert;

/**
 * Writes bytes as hexadecimal text, two upper-case digits a byte.
 */
public class BinaryHex
{
    static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /** @return the hexadecimal String of a byte[]; null for null */
    public static Object convert(byte[] in)
    {
        if (in == null)
            return null;
        char[] out = new char[in.length * 2];
        for (int i = 0; i < in.length; i++)
        {
            out[2 * i] = DIGITS[(in[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[in[i] & 0xf];
        }
        return new String(out);
    }
}
