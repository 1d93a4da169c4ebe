/*
 * Sends one file, or every entry of a directory, over a single TCP connection and prints or saves
 * the reply to each. main first parses flag/value pairs, then connects with one timeout that also
 * bounds every read. For each file it builds one buffer of header bytes, file bytes and footer
 * bytes, writes it, then does one read of at most 4096 bytes for the reply. All files share the
 * connection in list order, so each reply is read before the next file is sent.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import zenvizo.util.ClassVersion;
import zenvizo.util.HexaString;

@ClassVersion(date = "14/03/2019", reason = "bugfixed if header")
public class TcpTransFile {

    public static final void main(String args[]) throws Exception {
        // With no arguments only the usage line is printed and nothing connects.
        if (args.length == 0) {
            System.out.println("usage: TcpTransFile -f file [-d directory] [-p port][-h host][-o output] [-H header (hexa) ] [-F footer (hexa, 0 - no footer) ]");
            return;
        }
        String singleFile = null;
        String host = "localhost";
        String out = null;
        String footer = null, header = null, dir = null;
        int i, port = 2200, timeout = 20000;
        // Every recognised flag takes the next argument as its value. A flag in last position, or
        // any unrecognised word, prints usage and ends main before connecting. -to sets the
        // timeout in milliseconds, though the usage text does not list it.
        for (int j = 0; j < args.length; j++) {
            if ("-p".equals(args[j]) && j < (args.length - 1)) {
                port = Integer.parseInt(args[++j]);
            } else if ("-to".equals(args[j]) && j < (args.length - 1)) {
                timeout = Integer.parseInt(args[++j]);
            } else if ("-h".equals(args[j]) && j < (args.length - 1)) {
                host = args[++j];
            } else if ("-f".equals(args[j]) && j < (args.length - 1)) {
                singleFile = args[++j];
            } else if ("-d".equals(args[j]) && j < (args.length - 1)) {
                dir = args[++j];
            } else if ("-o".equals(args[j]) && j < (args.length - 1)) {
                out = args[++j];
            } else if ("-H".equals(args[j]) && j < (args.length - 1)) {
                header = HexaString.fromHexa(args[++j]);
            } else if ("-F".equals(args[j]) && j < (args.length - 1)) {
                String val = args[++j];
                // "0" gives an empty footer, so no trailing bytes are sent. Leaving -F out keeps
                // footer null, which sends the default two-byte trailer instead.
                if ("0".equals(val)) {
                    footer = "";
                } else {
                    footer = HexaString.fromHexa(val);
                }
            } else {
                System.out.println("usage: TcpTransFile -f file [-d directory] [-p port][-h host][-o output] [-H header (hexa) ] [-F footer (hexa, 0 - no footer) ]");
                return;
            }
        }
        System.err.println("TcpTransFile: using java " + System.getProperty("java.version") + " in " + System.getProperty("java.home"));
        System.err.println("opening connection to host '" + host + "' on port " + port + " - timeout=" + timeout);
        InetAddress addr = InetAddress.getByName(host);
        System.err.println("got addr " + addr.getHostAddress());
        InetSocketAddress iaddr = new InetSocketAddress(addr, port);
        Socket socket = new Socket();
        System.err.println("trying to connect...");
        // The timeout bounds the connect here and, through setSoTimeout, every later read. A reply
        // slower than that makes read throw, which ends main.
        socket.connect(iaddr, timeout);
        System.err.println("connect OK");
        socket.setSoTimeout(timeout);
        OutputStream outputstream = socket.getOutputStream();
        InputStream inputstream = socket.getInputStream();
        byte buff[];
        String files[] = null;
        // -f wins over -d when building the list, but if -d is also given the single name is still
        // resolved inside that directory below. With neither, files stays null, the loop is
        // skipped and the socket is only closed.
        if (singleFile != null) {
            files = new String[1];
            files[0] = singleFile;
        } else if (dir != null) {
            // list returns every entry name, subdirectories included, and null when dir is not a
            // readable directory.
            files = (new File(dir)).list();
        }
        int available = 0;
        if (files != null) {
            for (i = 0; i < files.length; i++) {
                File file = null;
                if (dir == null) {
                    file = new File(files[i]);
                } else {
                    file = new File(dir, files[i]);
                }
                System.err.println("file " + file + " is " + file.length() + " bytes");
                int fileLength = (int) file.length();
                int headerLength = header == null ? 0 : header.length();
                int footerLength = footer == null ? 0 : footer.length();
                // footerLength becomes 2 only when footer is null, which reserves room for the
                // default trailer. An empty footer from -F 0 keeps it at 0.
                if (footerLength == 0 && footer == null) {
                    footerLength = 2;
                }
                // Example: a 100-byte file with a 2-character header and no -F gives a 104-byte
                // buffer. The header sits at 0-1 and the file data at 2-101, followed by 28 at 102
                // and 13 at 103.
                buff = new byte[fileLength + headerLength + footerLength];
                int offset = headerLength;
                FileInputStream fileinputstream = new FileInputStream(file);
                if (header != null) {
                    System.arraycopy(header.getBytes(), 0, buff, 0, headerLength);
                }
                available = fileinputstream.available();
                int read = 0, total = 0;
                // Reads go on at the running offset until fileLength bytes are in place or the
                // stream ends, each asking for the count that available reports.
                while (total < fileLength && read != -1) {
                    read = fileinputstream.read(buff, offset, available);
                    total += read;
                    offset += read;
                    available = fileinputstream.available();
                }
                fileinputstream.close();
                if (footer != null) {
                    if (footerLength > 0) {
                        System.arraycopy(footer.getBytes(), 0, buff, fileLength + headerLength, footerLength);
                    }
                } else {
                    buff[fileLength + headerLength] = (byte) (28);
                    buff[fileLength + headerLength + 1] = (byte) (13);
                }
                System.err.println("writing " + buff.length + " bytes...");
                outputstream.write(buff);
                outputstream.flush();
                System.err.println("write OK");
                // A fresh 4096-byte array holds the reply. The single read takes whatever has
                // arrived, so a longer reply is cut at that size.
                buff = new byte[4096];
                int count = inputstream.read(buff);
                System.err.println(count + " bytes read");
                if (count > 0) {
                    // The reply bytes are decoded with the platform default charset.
                    String text = new String(buff, 0, count);
                    if (out != null) {
                        FileWriter fw = null;
                        // With several files each reply goes to its own file, named out plus "."
                        // plus the loop index, for example out.0 and out.1. With one file, out is
                        // used as given, and each FileWriter replaces any earlier content.
                        if (files.length == 1) {
                            fw = new FileWriter(out);
                        } else {
                            fw = new FileWriter(out + "." + i);
                        }
                        fw.write(text);
                        fw.flush();
                        fw.close();
                    } else {
                        System.out.println(text);
                    }
                }
            }
        }
        socket.close();
    }
}
