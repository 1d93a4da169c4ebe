/*
 * Command-line test client that posts one JSON body of the form {"ins": value} per INS value to a
 * configurable URL. Each post runs on its own daemon thread and prints the status code and
 * response to stderr. Main then reads stdin until "quit", "q" or end of input, which keeps the JVM
 * alive while those threads run.
 */
package zenvizo.port.dmp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import zenvizo.tools.Http;
import zenvizo.util.StringUtility;

public class ClientChecker {

    String url = "http://localhost:8080/dmp/checkdmp/";
    String[] ins;

    public static void main(String[] args) throws Exception {

        ClientChecker client = new ClientChecker();
        for (int i = 0; i < args.length; i++) {
            // Each option consumes the following argument through ++i, so an option given as the
            // last argument is skipped. Later -ins or -f options replace the INS list set by
            // earlier ones.
            if ("-url".equals(args[i]) && i < args.length - 1)
                client.setUrl(args[++i]);
            else if ("-ins".equals(args[i]) && i < args.length - 1)
                client.setIns(args[++i]);
            else if ("-f".equals(args[i]) && i < args.length - 1)
                client.setInsFile(args[++i]);
        }
        // ins must have been set by -ins or by an -f file that exists, since process() reads
        // ins.length.
        client.process();

        // Because the request threads are daemons, typing q or closing stdin ends the program even
        // if responses are still pending.
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String line = null;
        while ((line = br.readLine()) != null) {
            if (line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("q")) {
                break;
            }
            System.out.print("Test> ");
        }
    }

    /**
     * @return Returns the url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url The url to set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setInsFile(String insFile) {
        try {
            File f = new File(StringUtility.parseSystemProperty(insFile));
            // A missing file returns early and leaves any earlier ins value in place. Lines are
            // trimmed, and blank lines become empty entries.
            if (!f.exists()) return;
            ArrayList<String> l = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = br.readLine()) != null) {
                l.add(line.trim());
            }
            br.close();
            ins = l.toArray(new String[l.size()]);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * @return Returns the ins.
     */
    public String[] getIns() {
        return ins;
    }

    /**
     * @param ins The ins to set.
     */
    public void setIns(String[] ins) {
        this.ins = ins;
    }

    public void setIns(String ins) {
        this.ins = StringUtility.toArray(ins, ",", true);
    }

    public void process() throws Exception {
        for (int i = 0; i < ins.length; i++) {
            System.err.println("INS=" + ins[i]);
            // A new client is built per INS because each thread posts with its own Http instance.
            final Http h = buildClient();
            // For example, the INS 123 gives the body {"ins": "123"}.
            String payload = "{\"ins\": \"" + ins[i] + "\"}";
            h.setInputByteArray(payload.getBytes());
            Thread t = new Thread() {
                public void run() {
                    try {
                        h.post();
                        System.err.println("Code=" + h.getCode() + " RESP=" + h.getResponse());
                    } catch (Exception e) {
                        System.err.println("Code=" + h.getCode() + " RESP=" + h.getResponse());
                    }
                }
            };
            // Daemon threads do not keep the JVM running once main returns.
            t.setDaemon(true);
            t.start();
        }

    }

    private Http buildClient() {
        Http h = new Http() {
            // Overridden with an empty body so that the client prints no debug output.
            @Override
            protected void printDebug(String txt, Throwable x) {
            }
        };
        h.setQuiet(true);
        h.setOutputFile("+");
        h.setIgnoreBadCertificate(true);
        h.setUrl(getUrl());
        h.setTimeout(120000);
        h.setJsonContentType(true);
        h.setJsonRawData(true);
        return h;
    }
}
