package zenvizo.clisante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.Server;
import zenvizo.clisante.httpd.ServiceHandler;

/** The health-card client's httpd: its contexts answer over HTTP, the licence check holds, HTTPS uses the configured keystore. */
public class SanteHttpdTest {

    private static String get(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void contextsAnswerBehindTheLicence() throws Exception {
        File base = Files.createTempDirectory("sante").toFile();
        System.setProperty("zenvizo.base", base.getPath());
        System.setProperty("zenvizo.home", base.getPath());
        Container container = new Container();
        LicenseContainer licence = new LicenseContainer(container);
        container.setLicenseContainer(licence);
        licence.setContextName("license");
        ServiceHandler info = new ServiceHandler(container) {
            public void processService(String m, String[] t, Headers h, JsonObject req, JsonObject resp) throws HttpException {
                resp.add("answered", true);
            }
        };
        info.setContextName("info");
        Server srv = new Server();
        srv.setHttpPort(18471);
        srv.setUseHttps(false);
        srv.initServer();
        srv.addContext("/license", licence);
        srv.addContext("/info", info);
        srv.startServer();
        try {
            JsonObject lic = Json.parse(get((HttpURLConnection) new URL("http://127.0.0.1:18471/license?format=json").openConnection())).asObject();
            assertEquals("OK", lic.getString("Status", null));
            assertEquals(0, lic.get("license").asArray().size());
            // no license.conf and no installation serial: the module is refused
            JsonObject refused = Json.parse(get((HttpURLConnection) new URL("http://127.0.0.1:18471/info?x=1").openConnection())).asObject();
            assertEquals(602, refused.getInt("Code", 0));
            assertTrue(refused.getString("Error", "").contains("license.conf"));
            assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:18471/../etc/passwd").openConnection()).getResponseCode());
        } finally {
            srv.shutdown();
        }
    }

    /** A query parameter is read as UTF-8 whatever the platform's charset. */
    @Test
    public void queryParametersAreReadAsUtf8() throws Exception {
        System.setProperty("zenvizo.home", Files.createTempDirectory("santeq").toFile().getPath());
        ServiceHandler echo = new ServiceHandler(new Container()) {
            public void processService(String m, String[] t, Headers h, JsonObject req, JsonObject resp) throws HttpException {
                resp.add("nom", req.getString("nom", null));
            }
        };
        Server srv = new Server();
        srv.setHttpPort(18475);
        srv.setUseHttps(false);
        srv.initServer();
        srv.addContext("/echo", echo);
        srv.startServer();
        String encoding = System.getProperty("file.encoding");
        System.setProperty("file.encoding", "ISO-8859-1");
        try {
            JsonObject r = Json.parse(get((HttpURLConnection) new URL("http://127.0.0.1:18475/echo?nom=J%C3%A9r%C3%B4me").openConnection())).asObject();
            assertEquals("J\u00e9r\u00f4me", r.getString("nom", null));
        } finally {
            System.setProperty("file.encoding", encoding);
            srv.shutdown();
        }
    }

    /** The Access-Control-Allow-Origin header answered to a GET of the path from the origin (HttpURLConnection drops an Origin header). */
    private static String allowedOrigin(int port, String path, String origin) throws Exception {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: " + origin + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                if (line.toLowerCase().startsWith("access-control-allow-origin:")) return line.substring(28).trim();
            }
            return null;
        }
    }

    /** Only the origins of the setting allowedOrigins may read the answers from another origin. */
    @Test
    public void onlyAllowedOriginsReadAcrossOrigins() throws Exception {
        File home = Files.createTempDirectory("santecors").toFile();
        System.setProperty("zenvizo.home", home.getPath());
        new File(home, "docs").mkdirs();
        Files.write(new File(home, "docs/index.html").toPath(), "sante".getBytes());
        ServiceHandler info = new ServiceHandler(new Container()) {
            public void processService(String m, String[] t, Headers h, JsonObject req, JsonObject resp) throws HttpException {
            }
        };
        Server srv = new Server();
        srv.setHttpPort(18474);
        srv.setUseHttps(false);
        srv.getConfig().setProperty("allowedOrigins", "https://app.example, http://localhost:8000");
        srv.initServer();
        srv.addContext("/info", info);
        srv.startServer();
        try {
            for (String path : new String[] { "/info", "/" }) {
                assertEquals(null, allowedOrigin(18474, path, "https://other.example"));
                assertEquals("https://app.example", allowedOrigin(18474, path, "https://app.example"));
            }
        } finally {
            srv.shutdown();
        }
    }

    @Test
    public void httpsUsesTheConfiguredKeystore() throws Exception {
        File dir = Files.createTempDirectory("santessl").toFile();
        File ks = new File(dir, "ks.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("zenvizo.home", dir.getPath());
        new File(dir, "docs").mkdirs();
        Files.write(new File(dir, "docs/index.html").toPath(), "sante".getBytes());
        Server srv = new Server();
        srv.setUseHttp(false);
        srv.setHttpsPort(18472);
        srv.setKeystore(ks.getPath());
        srv.setKeypass("changeit");
        assertEquals("sante", httpsGet(srv, 18472, new java.io.FileInputStream(ks), "changeit"));
    }

    /** Starts the server and reads / over HTTPS, trusting the given key store; then stops the server. */
    private static String httpsGet(Server srv, int port, InputStream store, String pass) throws Exception {
        srv.startServer();
        try {
            java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
            trust.load(store, pass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
            c.setSSLSocketFactory(sc.getSocketFactory());
            return get(c);
        } finally {
            srv.shutdown();
        }
    }

    /** No keystore, certFile or keyFile given: HTTPS serves with the key store shipped beside Server (zenvizo.clisante.p12). */
    @Test
    public void httpsUsesTheShippedKeystoreByDefault() throws Exception {
        File dir = Files.createTempDirectory("santedef").toFile();
        System.setProperty("zenvizo.home", dir.getPath());
        new File(dir, "docs").mkdirs();
        Files.write(new File(dir, "docs/index.html").toPath(), "sante".getBytes());
        Server srv = new Server();
        srv.setUseHttp(false);
        srv.setHttpsPort(18473);
        assertEquals("sante", httpsGet(srv, 18473, Server.class.getResourceAsStream("zenvizo.clisante.p12"), "secret"));
    }
}
