package zenvizo.convert;

import java.nio.charset.Charset;

/**
 * Encodes bytes, or the bytes of a string in the default charset, in base64.
 */
public class Base64Encoder
{
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    byte[] input;

    public Base64Encoder(byte[] in)
    {
        input = in;
    }

    public Base64Encoder(String in)
    {
        input = in.getBytes();
    }

    /** The base64 text, without line breaks. */
    public String processString()
    {
        byte[] in = input;
        StringBuilder sb = new StringBuilder((in.length + 2) / 3 * 4);
        for (int i = 0; i < in.length; i += 3)
        {
            int b0 = in[i] & 0xff;
            int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
            int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 3) << 4) | (b1 >> 4)]);
            sb.append(i + 1 < in.length ? ALPHABET[((b1 & 0xf) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < in.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }

    /** The base64 text as ASCII bytes. */
    public byte[] processBytes()
    {
        return processString().getBytes(Charset.forName("US-ASCII"));
    }
}
