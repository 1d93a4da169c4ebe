/*
 * Formats a slice of a byte array as text for logs, after a header giving the buffer length,
 * offset, length and mode. In hex mode every byte becomes a two-digit uppercase hex pair, sixteen
 * per line. In text mode printable ASCII is kept, ESC becomes \E and other bytes become 0xHH
 * tokens, with a line break once about 75 characters are written. When the LIGHT_TRACES system
 * property is "true", long results are cut down to a head and a tail.
 */
package zenvizo.util;

public class BinaryTrace {
    private static String nl = System.getProperty("line.separator");

    public static void main(String[] args) {
        // The first argument is encoded with the platform default charset; the second is parsed as
        // a boolean that picks hex mode.
        byte buff[] = args[0].getBytes();
        boolean hexa = new Boolean(args[1]).booleanValue();

        System.out.println("INPUT : [" + BinaryTrace.trace(buff, 0, buff.length, hexa) + "]");
    }

    public static String trace(byte[] buffer, int offset, int length) {
        // Same as the four-argument form in hex mode.
        return trace(buffer, offset, length, true);
    }

    /**
     * trace java.lang.byte[ ]
     *
     * @param buffer byte[ ]
     * @param offset int
     * @param length int
     * @param hexa boolean
     * @return String TEXT with octets
     */
    public static String trace(byte[] buffer, int offset, int length, boolean hexa) {
        // Requires offset + length <= buffer.length. The header starts on a new line only for 15
        // or more bytes, so short traces stay on the caller's line.
        String header =
                ((length < 15) ? ("") : (nl)) +
                "buffer.length=" + buffer.length + " offset=" + offset +
                " length=" + length + " hexa=" + hexa + nl;

        StringBuffer buf = new StringBuffer("");
        int x;
        if (hexa) {
            int j = 0;
            for (int i = offset; i < offset + length; i++) {
                x = buffer[i] & 0xFF;
                String s = Integer.toString(x, 16).toUpperCase();
                if (s.length() == 1) {
                    s = "0" + s;
                }
                // Each byte takes four characters, e.g. 0x0A gives " 0A "; j counts bytes, not
                // characters, so a line holds 16 bytes.
                buf.append(" " + s + " ");
                j++;
                if (j >= 16) {
                    j = 0;
                    buf.append(nl);
                }
            }
        } else {
            // wasHexa records that the last token was a 0xHH, so the next token gets a separating
            // space; j estimates the current column in characters.
            boolean wasHexa = false;
            String s;
            int j = 0;
            for (int i = offset; i < offset + length; i++) {
                x = buffer[i] & 0xFF;
                if (x == 0x1b) {
                    if (wasHexa) {
                        buf.append(" ");
                        j++;
                    }
                    buf.append("\\E");
                    j += 2;
                    wasHexa = false;
                } else if (x == ' ') {
                    // A space after a hex token is spelled " 0x20" and leaves wasHexa set, so
                    // 0x00, ' ', 'B' prints "0x00 0x20 B"; anywhere else it is a plain space.
                    if (wasHexa) {
                        buf.append(" 0x20");
                        j += 5;
                    } else {
                        buf.append(" ");
                        j += 1;
                    }
                } else if (x == '<' ||
                        x == '>') {
                    if (wasHexa) {
                        buf.append(" ");
                        j++;
                    }
                    // '<' and '>' are never printed as characters; they always come out as hex
                    // tokens.
                    s = Integer.toString(x, 16).toUpperCase();
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    buf.append("0x" + s);
                    j += 4;
                    wasHexa = true;
                } else if (x > 32 && x < 127) {
                    // Bytes 33 to 126 are printed as characters; for 'A', 0x00, 'B' the output is
                    // "A0x00 B", the space only separating the hex token.
                    if (wasHexa) {
                        buf.append(" ");
                        j++;
                    }
                    buf.append((char) x);
                    j++;
                    wasHexa = false;
                } else {
                    if (wasHexa) {
                        buf.append(" ");
                        j++;
                    }
                    s = Integer.toString(x, 16).toUpperCase();
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    buf.append("0x" + s);
                    j += 4;
                    wasHexa = true;
                }

                // Resetting wasHexa keeps a new line from starting with a separator space.
                if (j >= 75) {
                    j = 0;
                    wasHexa = false;
                    buf.append(nl);
                }
            }
        }
        // large string skip
        String msg = buf.toString();
        if ("true".equals(System.getProperty("LIGHT_TRACES"))) {
            try {
                // Only the body over 200 characters is shortened, to a 30-character head, its
                // length in parentheses and a short tail; the header is always kept whole.
                if (msg.length() > 200) { // keep only the head and the tail of the trace
                    msg = msg.substring(0, 30) + "(..." + msg.length() + " bytes...)" + msg.substring(msg.length() - 30, msg.length() - 1);
                }
            } catch (Exception x1) {
            }
        }
        return header + msg;
    }
}
