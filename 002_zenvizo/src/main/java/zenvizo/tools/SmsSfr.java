/*
 * Sends one SMS by posting a form body to a JSON web service and records the outcome on the
 * instance. sendSms builds an authenticate object from the three credential fields and a
 * messageUnitaire object from the receiver and the text, and writes both as the request body. It
 * then stores the HTTP status, the trimmed reply text or any thrown error in fields that the
 * getters read back. The configuration setters must be called before sendSms, and the result
 * fields describe the most recent call. main performs one send configured from a properties file
 * and prints the three results.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import zenvizo.server.SmsSender;
import zenvizo.util.BeanProperties;
import zenvizo.util.ZenvizoSSLSocketFactory;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

public class SmsSfr implements SmsSender {

    /**
     * Endpoint used when url is empty; sendSms copies it into url, so later calls keep using it.
     */
    public static final String defaultUrl = "https://www.dmc.sfr-sh.fr/DmcWS/1.5.6/JsonService/MessagesUnitairesWS/addSingleCall";

    String serviceId;

    String servicePassword;

    String spaceId;

    String url;

    boolean debug;

    /**
     * HTTP status of the last sendSms call that got as far as getResponseCode; it stays 0 until
     * then.
     */
    int responseCode;

    /**
     * Last throwable caught by sendSms; a later call that succeeds does not reset it, so read it
     * together with responseCode.
     */
    Throwable error;

    /**
     * Trimmed body of the last reply, read from the error stream when the status is not 200.
     */
    String response;

    public String getServicePassword() {
        return servicePassword;
    }

    public void setServicePassword(String servicePassword) {
        this.servicePassword = servicePassword;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getResponseCode() {
        return responseCode;
    }


    public String getResponse() {
        return response;
    }

    public Throwable getError() {
        return error;
    }

    private static String formJsonString(String s) {
        if (s == null)
            return "null";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else if (c == '&' || c == '%' || c == '+')
                b.append(String.format("%%%02X", (int) c));
            else
                b.append(c);
        }
        return b.toString();
    }

    @Override
    public void sendSms(String receivers, String message) {
        // Only a leading +33 is rewritten to the national form, for example +33612 becomes 0612;
        // any other prefix is sent unchanged.
        if (receivers.startsWith("+33"))
            receivers = "0" + receivers.substring(3);
        if (StringUtility.isEmpty(url)) {
            url = defaultUrl;
        }
        // Credentials are inserted without JSON escaping or URL encoding, so a quote, backslash or
        // "&" in them changes the request body; the message is JSON-escaped and its "&", "%" and "+" are
        // percent-encoded.
        StringBuilder sb = new StringBuilder();
        // The body has two form fields, authenticate and messageUnitaire, each holding a JSON
        // object; the receiver string is inserted as it stands.
        sb.append("authenticate={");
        sb.append("\"serviceId\":\"").append(serviceId).append("\",");
        sb.append("\"servicePassword\":\"").append(servicePassword).append("\",");
        sb.append("\"spaceId\":\"").append(spaceId).append("\"}");
        sb.append("&messageUnitaire={\"media\":\"SMS\",");
        sb.append("\"textMsg\":\"").append(formJsonString(message)).append("\",");
        sb.append("\"to\":\"").append(receivers).append("\"}");
        String urlParameters = sb.toString();
        // the password is masked in the debug output
        if (this.debug)
            System.err.println("URL = " + (StringUtility.isEmpty(servicePassword) ? urlParameters
                    : urlParameters.replace(servicePassword, "****")));
        try {
            URL query = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) query.openConnection();
            // Output must be enabled before getOutputStream is called, and doing so turns the
            // request into a POST.
            conn.setDoOutput(true);
            // For HTTPS the connection gets the project socket factory with trust-all off and the
            // URL's host set on it; if the host cannot be parsed, the factory is used without a
            // host.
            if (conn instanceof HttpsURLConnection) {
                ZenvizoSSLSocketFactory socketFactory = new ZenvizoSSLSocketFactory(false);
                socketFactory.setTrustAll(false);
                try {
                    URLParser p = new URLParser(url);
                    socketFactory.setHost(p.getHost());
                } catch (Exception exc) {

                }
                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            }
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(urlParameters);
            writer.flush();

            // getResponseCode completes the exchange. The body stream is then chosen by status
            // because getInputStream throws for error statuses.
            this.responseCode = conn.getResponseCode();
            BufferedReader in;
            if (responseCode == HttpURLConnection.HTTP_OK)
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            else
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            BufferedReader reader = new BufferedReader(in);
            sb = new StringBuilder();

            // Lines are joined again with newlines, so the original line endings are replaced
            // before the final trim.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                sb.append(line).append("\n");
            }
            this.response = sb.toString().trim();
            writer.close();
            reader.close();
            if (this.debug)
                System.err.println("response=" + response);
        } catch (Throwable e) {
            // Connection, I/O and runtime failures are stored in error and not rethrown;
            // responseCode and response keep whatever this call had already set.
            error = e;
        }
    }

    /**
     * Each -prop file, if a name follows the flag, is applied in order to this sender's properties
     * through BeanProperties, and receivers and message are taken from the same file. Debug is
     * turned on, so the body and the reply are printed to stderr.
     */
    public static void main(String[] args) throws Exception {
        SmsSfr smsSfr = new SmsSfr();
        smsSfr.setDebug(true);
        String receivers = null;
        String message = null;
        for (int i = 0; i < args.length; i++) {
            if ("-prop".equals(args[i]) && i < args.length - 1) {
                Properties p = new Properties();
                p.load(new FileInputStream(args[++i]));
                BeanProperties.setProperties(p, smsSfr, false);
                if (p.getProperty("receivers") != null)
                    receivers = p.getProperty("receivers");
                if (p.getProperty("message") != null)
                    message = p.getProperty("message");
            }
        }
        smsSfr.sendSms(receivers, message);
        System.out.println("responseCode=" + smsSfr.getResponseCode());
        System.out.println("response=" + smsSfr.getResponse());
        System.out.println("error=" + smsSfr.getError());
    }
}
