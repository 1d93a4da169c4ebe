package zenvizo.convert;

import java.io.ByteArrayOutputStream;

/**
 * Decodes base64 text; white space is skipped.
 */
public class Base64Decoder
{
    String input;

    public Base64Decoder(String in)
    {
        input = in;
    }

    /** The decoded bytes. */
    byte[] processBytes() throws Base64FormatException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length() * 3 / 4);
        int[] q = new int[4];
        int n = 0;
        int pad = 0;
        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
            if (Character.isWhitespace(c))
                continue;
            int v;
            if (c == '=')
            {
                v = 0;
                pad++;
            }
            else
            {
                if (pad > 0)
                    throw new Base64FormatException("Data after padding at " + i);
                v = value(c);
                if (v < 0)
                    throw new Base64FormatException("Invalid base64 character '" + c + "' at " + i);
            }
            q[n++] = v;
            if (n == 4)
            {
                out.write((q[0] << 2) | (q[1] >> 4));
                if (pad < 2)
                    out.write(((q[1] & 0xf) << 4) | (q[2] >> 2));
                if (pad < 1)
                    out.write(((q[2] & 3) << 6) | q[3]);
                n = 0;
            }
        }
        if (n != 0)
            throw new Base64FormatException("Truncated base64 data");
        return out.toByteArray();
    }

    /** The decoded bytes as a string of the default charset. */
    public String processString() throws Base64FormatException
    {
        return new String(processBytes());
    }

    static int value(char c)
    {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }
}
