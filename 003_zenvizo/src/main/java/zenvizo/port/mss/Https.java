/*
 * Downloads a resource over HTTP or HTTPS into a local directory, either as one file (optionally
 * taken from the first entry of a zip body) or as every entry of a zip archive. Callers set up the
 * instance first with the setters for key store, trust store, CRL source, debug output, zip and
 * keep. openConnection reads that state to build a GET connection and, for https URLs, an
 * SSLContext with client key managers and a trust manager. download and downloadZip each have a
 * form that calls openConnection itself and a form that takes a ready connection, so the setters
 * must run before the connection is opened. resolveInside checks that a name stays under the
 * target directory, and toTime formats elapsed times for the debug log.
 */
package zenvizo.port.mss;

import com.dmp.kit_editeur.pkcs12.impl.Pkcs12Impl;
import com.dmp.kit_editeur.util.SSLKeyManagers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import zenvizo.port.dmp.Utilities;
import zenvizo.util.LazyTrustManager;
import zenvizo.util.ClassVersion;

@ClassVersion(date={"27/02/2015", "11/12/2015", "06/06/2016"},
              reason={"ajout downloadZip() pour une archive contenant plusieurs entrees",
                      "downloadZip(), l'effacement des anciens fichiers mal faite et des nouveaux etait aussi effaces",
                      "Using CompositeX509TrustManager to check on several trust stores, the last one beeing the java security default $JAVA_HOME/lib/security/cacerts"})
public class Https 
{
    // Path of the client key store. A name ending in ".p12" is loaded as PKCS#12 and used exactly
    // as given. Any other name is loaded as JKS, and a relative JKS path is resolved under the
    // certificates folder. keyStorePwd opens the store and also recovers its key.
    String keyStore;
    String keyStorePwd;
    // The exact value "-" selects LazyTrustManager. Any other value, null included, is passed with
    // trustStorePwd to CompositeX509TrustManager.
    String trustStore;
    String trustStorePwd;
    // crlDirectory and crlUrl are used only as constructor arguments of CompositeX509TrustManager.
    String crlDirectory;
    String crlUrl;
    // When non-null, every method writes progress lines here, whether or not debug is true.
    PrintWriter debugWriter;
    // Only LazyTrustManager receives this flag; the composite trust manager is always switched to
    // debug.
    boolean debug;
    // When true, download reads the body through a ZipInputStream even if Content-Type does not
    // mention zip.
    boolean zip;
    // When true, downloadZip only logs the older files it would otherwise delete.
    boolean keep;

    public Https() {
    }

    public void setKeyStore(String file, String pass) {
        keyStore = file;
        keyStorePwd = pass;
    }

    public void setTrustStore(String file, String pass) {
        trustStore = file;
        trustStorePwd = pass;
    }

    public void setCrlDirectory(String val) {
        this.crlDirectory = val;
    }

    public void setCrlUrl(String val) {
        this.crlUrl = val;
    }

    // A System.err writer with autoflush is created only if none exists. A later setDebugWriter
    // replaces it, and setDebugWriter(null) silences all logging even while debug is true.
    public void setDebug(boolean val) {
        debug = val;
        if (debugWriter == null) {
            debugWriter = new PrintWriter(System.err, true);
        }
    }

    public void setDebugWriter(PrintWriter val) {
        debugWriter = val;
    }

    public void setZip(boolean val) {
        zip = val;
    }

    public void setKeep(boolean keep) {
        this.keep = keep;
    }

    // Opens a connection with the current settings and delegates, so the key store, trust store
    // and CRL setters must already have been called.
    public String download(String target, String saveDir, String file)
         throws IOException, NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, InvalidAlgorithmParameterException {
        HttpURLConnection http = openConnection(target);
        return download(target, saveDir, file, http);
    }

    // Saves the response body to saveDir (default is the "tmp" folder under the zenvizo.home
    // property) and returns the absolute path of the saved file.
    public String download(String target, String saveDir, String file, HttpURLConnection http)
         throws IOException, NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, InvalidAlgorithmParameterException {
        if (debugWriter != null) {
            debugWriter.println("Https.download [" + target + "]");
        }
        try {
            // With no saveDir the zenvizo.home property is used. If that property is unset, new
            // StringBuilder(null) throws NullPointerException, which the IOException catch below
            // does not handle.
            if (saveDir== null) {
                StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
                sb.append(File.separatorChar).append("tmp");
                saveDir = sb.toString();
            }
            File dir = new File(saveDir);
            // The mkdirs result is not checked. If the directory cannot be created, the
            // FileOutputStream below fails with an IOException and goes through the error-body
            // handling in the catch.
            dir.mkdirs();
            InputStream in = new BufferedInputStream(http.getInputStream());
            http.connect();
            // Status 400 and above normally make getInputStream throw an IOException already, and
            // the catch handles that. This check catches the other non-200 codes, such as 204 or
            // an unfollowed redirect, and throws IllegalArgumentException without any error body.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println(target + " : " + http.getResponseMessage());
                throw new IllegalArgumentException(http.getResponseCode() + " : " + http.getResponseMessage());
            }
            String head = http.getHeaderField("Content-Type");
            // "zip" anywhere in the header counts, so both application/zip and
            // application/x-zip-compressed switch to reading the first entry.
            if (zip || (head != null && head.indexOf("zip") != -1)) {
                in = new ZipInputStream(in);
                ((ZipInputStream) in).getNextEntry(); // a Zip contains only one
            }
            head = http.getHeaderField("Content-Disposition");
            // A filename at index 0 is not taken, since the test is "> 0". The name keeps the text
            // between "filename=" and the last dot and gets ".xml" appended. For example,
            // attachment; filename=list.zip becomes list.xml. Quotes are removed, and a name
            // without a dot is kept whole.
            if (head != null && head.indexOf("filename=") > 0) {
                int pos = head.indexOf("filename=") + "filename=".length();
                String name = head.substring(pos).replace("\"", "").trim();
                int dot = name.lastIndexOf(".");
                file = (dot > 0 ? name.substring(0, dot) : name) + ".xml";
                // The returned File is discarded. The call only throws an IOException when the
                // header name leaves dir, for example filename=../a.zip, which becomes ../a.xml.
                resolveInside(dir, file);
            }
            if (file == null) {
                int sep = target.lastIndexOf("/");
                file = target.substring(sep+1);
            }
            File of = new File(saveDir, file);
            if (debugWriter != null) {
                debugWriter.println("Https.download " + of.getAbsolutePath()+ " zip " + (in instanceof ZipInputStream));
            }
            // The start time is used only for the debug timing line.
            long now = System.currentTimeMillis();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(of));

            int cl = http.getContentLength();
            byte buff[] = new byte[4096];
            if (cl <= 0) cl = Integer.MAX_VALUE;
            int rd = 0;
            int len = 0;
            // Copies in 4096-byte chunks until end of stream. For a ZipInputStream, read returns
            // -1 at the end of the current entry, so only the first entry is saved.
            while (( rd = in.read( buff, 0, buff.length) ) != -1) {
                out.write( buff, 0, rd );
                len += rd;
            }
            in.close();
            out.close();
            // getContentLength is -1 when the header is missing, so no length is then rejected.
            // When unpacking, len counts the decompressed bytes of the entry, while the header
            // gives the size of the body as sent.
            if (len < http.getContentLength()) {
                of.delete();
                throw new IllegalArgumentException("Incomplete xml " + len + "/" + http.getContentLength());
            }
            if (debugWriter != null) {
                debugWriter.println("Https.download end " + of.getAbsolutePath()
                     + " in " + toTime(System.currentTimeMillis() - now));
            }
            return of.getAbsolutePath();
        } catch (IOException e) {
            try {
                if (http != null) {
                    ByteArrayOutputStream baos = new  ByteArrayOutputStream();
                    byte buff[] = new byte[4096];
                    int len;
                    while((len=http.getErrorStream().read(buff)) > 0) {
                        baos.write(buff, 0, len);
                    }
                    http.getErrorStream().close();
                    baos.flush();
                    baos.close();
                    String message = e.getMessage() + " [" + baos.toString() + "]";
                    e = new IOException(message, e);
                }
            } catch (Exception t) {
            }
            throw e;
        }
    }

    // Opens a connection with the current settings and saves every entry of the zip body under
    // saveDir.
    public String downloadZip(String target, String saveDir)
         throws IOException, NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, InvalidAlgorithmParameterException {
        HttpURLConnection http = openConnection(target);
        return downloadZip(target, saveDir, http);
    }

    // Each entry is written as "<name>.part" first and then renamed over the earlier copy. After
    // each entry, directory files that start with the text before the date token (e.g. "CPS_")
    // and do not contain the token are deleted, unless keep is set.
    public String downloadZip(String target, String saveDir, HttpURLConnection http)
            throws IOException, NoSuchAlgorithmException, KeyManagementException,
                   KeyStoreException, UnrecoverableKeyException, CertificateException, CRLException, InvalidAlgorithmParameterException {
        if (saveDir== null) {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.home"));
            sb.append(File.separatorChar).append("tmp");
            saveDir = sb.toString();
        }
        File dir = new File(saveDir);
        dir.mkdirs();
        long now = System.currentTimeMillis();
        if (debugWriter != null) {
            debugWriter.println("Https.downloadZip to " + dir.getAbsolutePath());
        }
        // Unlike download, this form has no catch, so an IOException from the request reaches the
        // caller without the server's error body.
        InputStream in = new BufferedInputStream(http.getInputStream());
        http.connect();
        if (http.getResponseCode() != 200) {
            System.err.println(target + " : " + http.getResponseMessage());
            throw new IllegalArgumentException(http.getResponseCode() + " : " + http.getResponseMessage());
        }
        in = new ZipInputStream(in);
        ZipEntry ent = null;
        byte buff[] = new byte[4096];
        int count = 0;
        String currentDate = null;
        String prefix = null;
        // Each getNextEntry positions the stream at a new entry, and the inner read loop stops at
        // that entry's end, so each pass saves exactly one entry.
        while ((ent = ((ZipInputStream) in).getNextEntry()) != null) {
            String file = ent.getName();
            // The date token and prefix come from the first entry only, which is expected to
            // contain "CPS_". For CPS_X1.csv the token is X1 and the prefix is CPS_. For
            // a_CPS_X1_checksum.md5, "checksum" makes the end the last underscore, giving token X1
            // and prefix a_CPS_.
            if (currentDate == null) {
                int idx = file.indexOf("CPS_");
                int end = file.lastIndexOf(".");
                if (file.indexOf("checksum") > 0) {
                    end = file.lastIndexOf("_");
                }
                currentDate = file.substring(idx+4, end);
                prefix = file.substring(0, idx+4);
            }
            // Writing to a .part file keeps the previous complete copy in place until the new
            // entry has been fully read and its size checked. resolveInside rejects entry names
            // such as ../x that would leave dir.
            File of = resolveInside(dir, file + ".part");
            if (debugWriter != null) {
                debugWriter.println("\tHttps.downloadZip file " + of.getAbsolutePath() + " current " + currentDate);
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(of));

            int rd = 0;
            int len = 0;
            while ( ( rd = in.read( buff, 0, buff.length ) ) != -1 ) {
                out.write( buff, 0, rd );
                len += rd;
            }
            out.close();
            // On a size mismatch the .part file is deleted and the whole download aborts. Entries
            // already renamed in earlier passes stay in place.
            if (len != ent.getSize()) {
                of.delete();
                throw new IllegalArgumentException("Incomplete xml " + len + "/" + ent.getSize());
            }
            File orig = resolveInside(dir, file);  // get historic temp file
            // Neither the delete result nor the rename result stops the loop; both are only
            // written to the debug log.
            boolean b = orig.delete();            // remove file
            if (debugWriter != null) {
                debugWriter.println("Https delete '" + orig + "' = " + b);
            }
            b = of.renameTo(orig);                // rename file as historic
            if (debugWriter != null) {
                debugWriter.println("Https rename '" + of + "' to '" + orig + "' = " + b);
            }

            // The cleanup runs after every entry. Files of a later entry that do not contain the
            // token are deleted too. Files whose names do not start with the text before the token
            // (e.g. "CPS_") are not from a download and are kept.
            String [] content = dir.list();       // all files in the directory
            for(String fn : content) {
                int curIdx = fn.indexOf(currentDate);
                if (debugWriter != null) {
                    debugWriter.println("Https delete old check " + fn + " current " + currentDate + " curIdx " + curIdx);
                }
                // With prefix CPS_ and token X1: CPS_X1.csv and CPS_X1.csv.part are kept because
                // they contain the token, CPS_X0.csv is deleted, and notes.txt is kept because it
                // lacks the prefix.
                if (curIdx != -1 || !fn.startsWith(prefix)) {
                    if (debugWriter != null) {
                        debugWriter.println("\tHttps skip delete " + fn);
                    }
                    continue;                   // skip files for the current date
                }
                if (!keep) {
                    File f = new File(saveDir, fn);
                    b = f.delete();
                    if (debugWriter != null) {
                        debugWriter.println("\tHttps delete '" + f + "' = " + b);
                    }
                } else {
                    File f = new File(saveDir, fn);
                    if (debugWriter != null) {
                        debugWriter.println("\tHttps should delete '" + f + "' but keep option is true");
                    }
                }
            }
            // The count is used only in the final debug line.
            count++;
        }
        in.close();
        if (debugWriter != null) {
            debugWriter.println("Https.downloadZip ended " + dir + " files "+ count + " in " + toTime(System.currentTimeMillis() - now));
        }
        // Returns the directory, not a file path, unlike download.
        return saveDir;
    }

    // Always builds a GET connection and does not connect yet, so download's getInputStream sends
    // the request with these settings. Plain http URLs get no SSL setup, and the https test
    // ignores case.
    public HttpURLConnection openConnection(String target)
          throws IOException, NoSuchAlgorithmException, KeyManagementException,
                 KeyStoreException, UnrecoverableKeyException, CertificateException, InvalidAlgorithmParameterException, CRLException {
        URL url = new URL( target);
        if (debugWriter != null) {
            debugWriter.println("Https.openConnection url " + url + " keyStore " + keyStore +" trustStore " + trustStore);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (debugWriter != null) {
            debugWriter.println("Https.openConnection method " + conn.getRequestMethod());
        }
        conn.setRequestMethod( "GET" );

        if( target.toLowerCase().startsWith("https:")) {
            SSLContext context = SSLContext.getInstance("TLS");

            KeyManager [] km = null;
            TrustManager [] tm = null;
            // With no key store, km stays null, and SSLContext.init then uses the provider's
            // default key managers, so no configured client certificate is offered.
            if (keyStore != null) {
                if( keyStore.endsWith( ".p12" ) )
                {
                    Pkcs12Impl authPkcs12 = (Pkcs12Impl) Utilities.loadPkcs12(keyStore, keyStorePwd);
                    // Only the single certificate returned by the PKCS#12 object is placed in the
                    // chain, together with its key.
                    X509Certificate[] certificatesChain = new X509Certificate[ 1 ];
                    km = new KeyManager[ 1 ];
                    certificatesChain[ 0 ] = authPkcs12.getCertificate();
                    km[0] = new SSLKeyManagers(certificatesChain, authPkcs12.getKey());
                } else {
                    KeyStore store = KeyStore.getInstance( "JKS" );
                    File storeFile = new File(keyStore);
                    // A relative JKS path is resolved under the "certificates" folder of the
                    // zenvizo.base property.
                    if (!storeFile.isAbsolute()) {
                        StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
                        sb.append(File.separatorChar).append("certificates");
                        sb.append(File.separatorChar).append(keyStore);
                        String file = sb.toString();
                        storeFile = new File(file);
                    }
                    FileInputStream in = new FileInputStream( storeFile );
                    // For the JKS branch keyStorePwd must be non-null, or toCharArray throws
                    // NullPointerException. The same password is used for the store and for its
                    // key.
                    store.load(in, keyStorePwd.toCharArray());
                    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    factory.init( store, keyStorePwd.toCharArray());
                    km = factory.getKeyManagers();
                    in.close();
                }
            }
            tm = new TrustManager[1];
            if ("-".equals(trustStore)) {
                tm[ 0] = new LazyTrustManager(debug);
            } else {
                CompositeX509TrustManager ctm =
                   new CompositeX509TrustManager(trustStore, trustStorePwd,  crlUrl,  crlDirectory);
                ctm.setDebugWriter(debugWriter);
                // The composite manager's debug output goes to debugWriter, which may be null
                // here.
                ctm.setDebug(true);
                tm[ 0] = ctm;
            }
            if (debugWriter != null) {
                debugWriter.println("Https TrustManager " + tm[ 0]);
            }
            // A null SecureRandom lets the context use its default source.
            context.init(km, tm, null);

            SSLSocketFactory sockfactory = context.getSocketFactory();
            ( (HttpsURLConnection) conn).setSSLSocketFactory( sockfactory );
        }
        return conn;
    }

    // Canonical paths resolve ".." and links before comparing. Adding the separator stops a
    // sibling such as /data/tmp2 from matching /data/tmp. For dir /data/tmp and name ../x the
    // canonical path is /data/x, which is not under /data/tmp/, so an IOException is thrown. The
    // File returned is the non-canonical one.
    private static File resolveInside(File dir, String name) throws IOException {
        File f = new File(dir, name);
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!f.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Entry outside of target directory: " + name);
        }
        return f;
    }

    // Splits off whole hours, minutes and seconds in turn, then adds milliseconds as three digits.
    // For 3725042 ms: 1h leaves 125042, 2m leaves 5042, 5 leaves 42, giving 1h2m5.042s. 250 ms
    // prints .250s with no leading digit.
    private String toTime(long millis) {
        StringBuilder sb = new StringBuilder();
        if (millis > 3600000) {
            sb.append((int)millis/3600000).append("h");
            millis %= 3600000;
        }
        if (millis > 60000) {
            sb.append((int)millis/60000).append("m");
            millis %= 60000;
        }
        if (millis > 1000) {
            sb.append((int)millis/1000);
            millis %= 1000;
        }
        sb.append(".").append(String.format("%03d", millis)).append("s");
        return sb.toString();
    }

    // Manual test entry. It parses -url, -o, -d, -f, -kf, -kp, -tf and -tp, each taking the next
    // argument only if one remains, and also -keep and -debug; -debug turns on full JSSE tracing
    // through javax.net.debug. Unknown arguments are ignored. -o dlzip runs downloadZip, and any
    // other value runs download.
    public static void main(String[] args)
         throws Exception {
        String ksfile = "/home/devuser/NEXT/repository/certificates/client_SSL.p12";
        String kspass = "KEYSTORE_PASSWORD";
        String tsfile = "/home/devuser/NEXT/repository/certificates/server-dv.jks";
        String tspass = "changeit";
        String url = "https://annuaire.mssante.fr/webservices/v1011/extractionIdentitePS/?format=csv";
        String what = "dlzip";
        String saveDir = ".";
        String saveFile = "DocumentRegistry.wsdl";
        Https conn = new Https();
        conn.setDebug(true);
        for(int i = 0; i < args.length; i++) {
            if ("-url".equals(args[i]) && i < (args.length-1)) {
                url = args[++i];
            } else if ("-o".equals(args[i]) && i < (args.length-1)) {
                what = args[++i];
            } else if ("-d".equals(args[i]) && i < (args.length-1)) {
                saveDir = args[++i];
            } else if ("-f".equals(args[i]) && i < (args.length-1)) {
                saveFile = args[++i];
            } else if ("-kf".equals(args[i]) && i < (args.length-1)) {
                ksfile = args[++i];
            } else if ("-kp".equals(args[i]) && i < (args.length-1)) {
                kspass = args[++i];
            } else if ("-tf".equals(args[i]) && i < (args.length-1)) {
                tsfile = args[++i];
            } else if ("-tp".equals(args[i]) && i < (args.length-1)) {
                tspass = args[++i];
            } else if ("-keep".equals(args[i])) {
                conn.setKeep(true);
            } else if ("-debug".equals(args[i])) {
                System.setProperty("javax.net.debug", "all");
            }
        }

        conn.setKeyStore(ksfile, kspass);
        conn.setTrustStore(tsfile, tspass);
        if ("dlzip".equals(what)) {
            String result = conn.downloadZip(url, saveDir);
            System.err.println("Saved in " + result);
        } else {
            String result = conn.download(url, saveDir, saveFile);
            System.err.println("Saved in " + result);
        }
    }
}
