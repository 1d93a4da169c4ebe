/*
 * Appends a new licence record to licences.csv in the user's home directory, after checking every
 * existing line. Each existing line must carry, as its last field, the hex MD5 of the rest of the
 * line, and its first field must equal its zero-based position. The new record is
 * index;date;client;cid;licence;hash, where the licence comes from Cipher.crypt over a
 * two-character seed and the cid.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import zenvizo.util.Cipher;
import zenvizo.util.HexaBytes;

public class PrologueLicence {

    /**
     * args[0] is the cid and the remaining arguments are joined with spaces into the client name;
     * for example, "X1 a b" gives cid "X1" and client "a b".
     */
    public static void main(String[] args) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        System.err.println("Licence [" + addLicence(args[0], sb.toString()) + "]");
    }

    public static String addLicence(String cid, String client) throws Exception {

        final char s2 = 'L', s0 = 'J', s1 = 'W';
        // The seed concatenates s1 then s2.
        String seed = "" + s1 + s2;

        String dir = System.getProperty("user.home");
        File lf = new File(dir + File.separator + "licences.csv");
        System.err.println(lf);
        if (!lf.exists()) {
            throw new FileNotFoundException(lf.toString());
        }

        BufferedReader in = new BufferedReader(new FileReader(lf));
        MessageDigest md = MessageDigest.getInstance("MD5");
        int i = 0;
        for (String line = null; (line = in.readLine()) != null;) {
            int sep = line.lastIndexOf(";");
            // The hash is the text after the last semicolon, so the digest covers everything
            // before it, matching how new lines are built below.
            String key = line.substring(sep + 1);
            line = line.substring(0, sep);
            String lineKey = null;
            try {
                byte[] bid = md.digest(line.getBytes());
                lineKey = HexaBytes.toHexa(bid);
            } catch (Exception x) {
                System.err.println(x);
            }
            if (!lineKey.equals(key)) {
                // Incrementing first makes the message report a one-based line number.
                i++;
                throw new IllegalArgumentException("Line " + i + " has been tampered with!");
            }
            StringTokenizer st = new StringTokenizer(line, ";");
            int ln = Integer.parseInt(st.nextToken());
            // Line positions are zero-based, so with three valid lines numbered 0 to 2 the loop
            // ends with i = 3 and the new record starts with "3;".
            if (i != ln) {
                throw new IllegalArgumentException("Line number " + i + " does not match " + ln);
            }
            i++;
        }
        in.close();

        StringBuilder sb = new StringBuilder(Integer.toString(i));
        sb.append(';');

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        sb.append(sdf.format(new Date())).append(';');

        sb.append(client).append(';');
        sb.append(cid);
        String lic = Cipher.crypt(seed, cid);
        sb.append(';').append(lic);

        String key = null;
        try {
            // The hash covers the licence field too, so a later run verifies the whole record.
            byte[] bid = md.digest(sb.toString().getBytes());
            key = HexaBytes.toHexa(bid);
        } catch (Exception x) {
            System.err.println(x);
        }
        sb.append(';').append(key);

        String line = sb.toString();

        BufferedWriter out = new BufferedWriter(new FileWriter(lf, true));

        // The separator goes before the record rather than after it, so the file never ends with a
        // newline and an empty file gets no blank first line.
        if (i > 0) out.newLine();
        out.write(line, 0, line.length());

        out.close();
        return "licence=" + lic;
    }
}
