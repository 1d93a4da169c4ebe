/*
 * Parses the first argument as a javax.mail InternetAddress and prints its string form, Unicode
 * form, personal name and bare address to standard error.
 */
package zenvizo.tools;

import javax.mail.internet.InternetAddress;

public class TextTest {

    public static void main(String args[]) throws Exception {
        InternetAddress ia = new InternetAddress(args[0]);
        String address = ia.toString();
        System.err.println("address=      [" + address + "]");
        String unicodeString = ia.toUnicodeString();
        System.err.println("unicodeString=[" + unicodeString + "]");
        String name = ia.getPersonal();
        String addr = ia.getAddress();
        System.err.println("name=[" + name + "]");
        System.err.println("addr=[" + addr + "]");
    }
}
