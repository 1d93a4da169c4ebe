package zenvizo.acp.tunneling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

/**
 * The tunnel servlet hosted in Jetty, between an HTTP client and a small ALPAGE server on
 * localhost: a login call goes through and the server's answer comes back with its session.
 */
public class AcpConverterTest {

    /** An ALPAGE server: signature, then answers one frame with the session id and the called service. */
    static int startAlpageServer() throws IOException {
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread() {
            public void run() {
                try (Socket s = ss.accept()) {
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeBytes("APL20" + (char) 127);
                    out.flush();
                    AcpFrame in = new AcpFrame(s, new DataInputStream(s.getInputStream()), out);
                    in.read();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(bo);
                    int raw = AcpFrame.element(d, 'S', "SESSION-42") + AcpFrame.element(d, 'C', "hello " + in.getService());
                    out.writeInt(raw);
                    out.writeShort(2);
                    out.writeShort(1 | (1 << 8));
                    out.writeShort(0);
                    out.writeShort(0);
                    out.write(bo.toByteArray());
                    out.flush();
                    s.getInputStream().read();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try { ss.close(); } catch (IOException e) { }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    static byte[] loginCall(String select, String service) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        StringBuffer id = new StringBuffer("Open ").append(select);
        while (id.length() < 16)
            id.append(' ');
        d.writeBytes(id.toString());
        ByteArrayOutputStream eo = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(eo);
        int raw = 0;
        for (int i = 0; i < 7; i++)
            raw += AcpFrame.element(e, 'C', i == 6 ? service : "x" + i);
        d.writeInt(raw);
        d.writeShort(7);
        d.writeShort(11);
        d.writeShort(0);
        d.writeShort(0);
        d.write(eo.toByteArray());
        return bo.toByteArray();
    }

    static HttpURLConnection post(int port, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/acp").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-type", "application/octet-stream");
        c.getOutputStream().write(body);
        return c;
    }

    @Test
    public void tunnelsACallToTheServer() throws Exception {
        int alpage = startAlpageServer();
        final AcpConverter servlet = new AcpConverter();
        final ContextHandler ctx = new ContextHandler("/");
        ctx.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res)
                    throws IOException, javax.servlet.ServletException {
                servlet.service(req, res);
                base.setHandled(true);
            }
        });
        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        jetty.setHandler(ctx);
        jetty.start();
        try {
            final Map params = new HashMap();
            params.put("PMA1", "127.0.0.1:" + alpage);
            servlet.init(new ServletConfig() {
                public String getServletName() { return "acp"; }
                public ServletContext getServletContext() { return ctx.getServletContext(); }
                public String getInitParameter(String n) { return (String) params.get(n); }
                public Enumeration getInitParameterNames() { return Collections.enumeration(params.keySet()); }
            });
            int port = connector.getLocalPort();

            HttpURLConnection c = post(port, loginCall("PMA1", "ECHO"));
            assertEquals(200, c.getResponseCode());
            AcpFrame answer = new AcpFrame();
            DataInputStream in = new DataInputStream(c.getInputStream());
            answer.setInOut(in, null);
            assertTrue(answer.read() > 12);
            assertEquals("SESSION-42", answer.getSid());
            assertTrue(new String(answer.toByteArray(), "ISO-8859-1").contains("hello ECHO"));
            assertEquals(false, in.readBoolean());
            // the body is complete once its length is reached, before doPost keeps the session
            for (int i = 0; i < 100 && !AcpConverter.sessions.containsKey("SESSION-42"); i++)
                Thread.sleep(50);
            assertTrue(AcpConverter.sessions.containsKey("SESSION-42"));

            // a selector the servlet is not configured for
            HttpURLConnection bad = post(port, loginCall("NOPE", "ECHO"));
            assertEquals(404, bad.getResponseCode());
        } finally {
            servlet.destroy();
            jetty.stop();
        }
    }
}
