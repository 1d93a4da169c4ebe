/*
 * Produces a text report on the running host: OS and Java properties, the zenvizo.home and
 * zenvizo.base settings, the entries of the version.properties resource, the host address and
 * name, and an identifier. The identifier is Cipher.crypt applied to the current time and the
 * address. In box mode, format pads each line and closes it with a border, and separator lines
 * divide the sections; otherwise the lines are plain text.
 */
package zenvizo.install;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.util.Cipher;
import zenvizo.util.FileContent;

public class Preth {
    static String nl  = System.getProperty("line.separator");
    /**
     * Static flag set on each preth call and read by format, so the borders, prefixes and padding
     * follow the most recent call.
     */
    static boolean box = true;

    /**
     * An optional first argument replaces the local address in the report.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 0)
                System.out.println(preth(null));
            else
                System.out.println(preth(args[0]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String preth(String addr) throws Exception {
        return preth(addr, true);
    }

    /**
     * Passing false for b drops every border, prefix and padding.
     */
    public static String preth(String addr, boolean b) throws Exception {
        box = b;
        Date today = new Date();
        StringBuffer sb = new StringBuffer(nl);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        if (box) sb.append("|  ");
        String line = format(
            "            *** Zenvizo Server description ***");
        sb.append(line).append(nl);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        if (box) sb.append("|  ");
        line = format("Date: " + today.toString());
        sb.append(line).append(nl);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        if (box) sb.append("|  ");
        line = format("OS: " + System.getProperty("os.name") +
                        " - " + System.getProperty("os.arch") +
                        " - " + System.getProperty("os.version"));
        sb.append(line).append(nl);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        if (box) sb.append("|  ");
        line = format("Java: " + System.getProperty("java.version"));
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        line = format("      " + System.getProperty("java.vm.name"));
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        line = format("      " + System.getProperty("java.vm.version"));
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        line = format("      " + System.getProperty("java.vm.vendor"));
        sb.append(line).append(nl);

        // Only the address can be supplied; the host name always comes from the local host.
        if (addr == null)
            addr =  InetAddress.getLocalHost().getHostAddress();
        String host =  InetAddress.getLocalHost().getHostName();
        // The time in milliseconds is written in hexadecimal, so 255 becomes ff and the encrypted
        // text is ff followed by a colon and the address.
        String time = Long.toString(today.getTime(), 16);
        String ident = Cipher.crypt("WL", time + ":" + addr);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        if (box) sb.append("|  ");
        line = format("Zenvizo Home: " +
                      System.getProperty("zenvizo.home"));
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        line = format("Zenvizo Base: " +
                      System.getProperty("zenvizo.base"));
        sb.append(line).append(nl);

        try {
            // A missing resource or any failure while reading it drops the rest of the version
            // section without an error; the keys appear in the Properties enumeration order, which
            // need not match the file.
            byte[] buff = FileContent.getResourceContent(
                "zenvizo/server", "version.properties", null);
            InputStream stream = new ByteArrayInputStream(buff);
            Properties prop = new Properties();
            prop.load(stream);
            Enumeration names = prop.propertyNames();
            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                if (box) sb.append("|  ");
                // Capitalises the key's first character, so key build becomes Build : value.
                String label = Character.toUpperCase(key.charAt(0)) +
                   key.substring(1);
                line = format(label + " : " + prop.getProperty(key));
                sb.append(line).append(nl);
            }
        } catch (Throwable e) {
        }

        if (box) sb.append("|  ");
        line = format("Inet address: " + addr);
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        line = format("Host name: " + host);
        sb.append(line).append(nl);
        if (box) sb.append("|  ");
        // In box mode the identifier goes on its own prefixed line; without the box it follows the
        // label on the same line.
        line = format("Zenvizo Id: ");
        sb.append(line);
        if (box) sb.append(nl).append("|  ");
        line = format(ident);
        sb.append(line).append(nl);
        if (box)
            sb.append("+-----------------------------------"
                  + "-----------------------------------+").append(nl);
        return sb.toString();
    }

    // pads the text to the box width and closes the line
    private static String format(String text) {
        // Pads the text with spaces to 67 characters and appends " |"; longer text is not cut, so
        // its border lands further right.
        if (!box)
            return text;
        for (; text.length() < 67; text += " ")
            ;
        text += " |";
        return text;
    }

}
