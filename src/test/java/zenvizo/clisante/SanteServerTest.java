package zenvizo.clisante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.jws.WebService;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.TypeSecurity;
import org.w3._2005._08.addressing.AttributedURIType;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import evdeza.bam.ctxbam.ContexteBAM;
import evdeza.lps.ctxlps.ContexteLPS;
import fr.ixneria.insiresultat.CompteRendu;
import fr.ixneria.insiresultat.Resultat;
import fr.ixneria.webservice.Erreur;
import fr.ixneria.webservice.ICIRService;

/**
 * The installer fills in a copy of the client's home; SanteServer, started from its main on it, answers
 * /info, /license, /reboot, reads the card through the reader program stand-in, and calls INSi (an ICIR
 * service published here) with the card's beneficiary.
 */
public class SanteServerTest {

    /** ICIR peer: a search with the card succeeds, a search by traits is not found. */
    @WebService(endpointInterface = "fr.ixneria.webservice.ICIRService", serviceName = "ICIRV1", portName = "ICIRService", targetNamespace = "http://www.ixneria.fr/webservice")
    @BindingType(SOAPBinding.SOAP12HTTP_BINDING)
    public static class Icir implements ICIRService {
        public Resultat rechercherInsAvecCarteVitale(fr.ixneria.insirecvit.Beneficiaire b, TypeSecurity s, ContexteLPS l, AttributedURIType m, ContexteBAM c) {
            CompteRendu cr = new CompteRendu();
            cr.setCodeCR("DUPONT".equals(b.getNomNaissance()) ? "00" : "01");
            Resultat r = new Resultat();
            r.setCR(cr);
            return r;
        }

        public Resultat rechercherInsAvecTraitsIdentite(fr.ixneria.insirecsans.TraitsDIdentite t, TypeSecurity s, ContexteLPS l, AttributedURIType m, ContexteBAM c) throws Erreur {
            evdeza.TypeErreur e = new evdeza.TypeErreur();
            e.setCode("insi_102");
            e.setValue("pas trouve");
            throw new Erreur("err", e);
        }
    }

    static int port;
    static Process server;
    static Endpoint icir;
    static Path home;

    private static JsonObject call(String path, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return Json.parse(s.next()).asObject();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void install() throws Exception {
        home = Files.createTempDirectory("santehome");
        Path src = new File("006_clisante/home").toPath();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path dest = home.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JeeboxSanteInstaller.main(new String[] { "-h", home.toString(), "-j", System.getProperty("java.home") });
        String bin = System.getProperty("java.home") + "/bin/";
        File cert = home.resolve("conf/client.p12").toFile();
        new ProcessBuilder(bin + "keytool", "-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=Cabinet,OU=499700000000001",
                "-storetype", "PKCS12", "-keystore", cert.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor();
        int icirPort = freePort();
        icir = Endpoint.publish("http://127.0.0.1:" + icirPort + "/icir", new Icir());
        port = freePort();
        File props = home.resolve("conf/jeebox-sante.properties").toFile();
        Properties p = new Properties();
        p.load(new FileInputStream(props));
        p.setProperty("useHttps", "false");
        p.setProperty("jbvitale.path", new File("stubs/bin/jbvitale").getAbsolutePath());
        p.setProperty("insi.mutuel.url", "http://127.0.0.1:" + icirPort + "/icir");
        p.setProperty("insi.autoCertificateFile", "client.p12");
        p.setProperty("insi.autoCertificatePass", "secret");
        p.setProperty("insi.mutuel.trustStoreFile", "client.p12");
        p.setProperty("insi.mutuel.trustStorePass", "secret");
        p.store(new FileOutputStream(props), null);
        // the JAX-WS client refuses the catalog of cxf-tools-wsdlto-frontend-jaxws (rewritePrefix "classpath:")
        StringBuilder cp = new StringBuilder();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!e.contains("cxf-tools-wsdlto-frontend-jaxws")) cp.append(e).append(File.pathSeparator);
        server = new ProcessBuilder(bin + "java", "-Dzenvizo.home=" + home, "-Dzenvizo.base=" + home, "-cp", cp.toString(),
                "zenvizo.clisante.SanteServer", "-http", "" + port, "-prop", props.getPath())
                .redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try {
                call("/license", null);
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.destroyForcibly();
        if (icir != null) icir.stop();
    }

    @Test
    public void installedClientAnswers() throws Exception {
        assertTrue(new String(Files.readAllBytes(home.resolve("conf/wrapper.conf")), "UTF-8")
                .contains("wrapper.java.additional.1=-Dzenvizo.home=" + home));
        assertEquals(home.toString(), call("/info", null).getString("homeDir", null));
        // /info shows the settings without their passwords and serial
        String props = call("/info", null).getString("jeebox-sante.properties", "");
        assertTrue(props, props.contains("keypass=***") && props.contains("serial=***") && props.contains("insi.autoCertificatePass=***"));
        assertFalse(props, props.contains("changeit") || props.contains("secret"));
        assertTrue(call("/license", null).get("license").toString().contains("Licence temporaire"));
        assertTrue(call("/vitale", null).get("vitaleData").toString().contains("DUPONT"));
        // a delay given in the query string is text, not the number the context reads
        assertEquals(600, call("/reboot?delay=0", null).getInt("Code", 0));
        assertEquals("OK", call("/reboot", "{\"action\":\"none\",\"delay\":0}").getString("Status", null));
        assertTrue(call("/info", null).getString("rebootTime", "").length() > 0);
    }

    @Test
    public void insiSearchesWithTheCard() throws Exception {
        JsonObject r = call("/insi/avecVitale", "{\"authType\":\"tls-auto\"}");
        assertEquals(r.toString(), 0, r.getInt("Code", -1));
        assertTrue(r.toString().contains("\"code\":\"00\""));
        r = call("/insi/sansVitale", "{\"authType\":\"tls-auto\",\"traitsIdentite\":{\"nomNaissance\":\"DUPONT\",\"prenoms\":[\"JEANNE\"],"
                + "\"dateNaissance\":\"1980-01-01\",\"sexe\":\"F\",\"lieuNaissance\":\"75056\"}}");
        assertEquals(r.toString(), 850, r.getInt("Code", -1));
        assertEquals("insi_102", r.get("InsiError").asObject().getString("Code", null));
    }
}
