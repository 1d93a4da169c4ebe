/*
 * Builds a TLS socket factory whose key and trust material come from this object's fields, which
 * can be filled from a per-class properties file under the zenvizo base conf directory, and passes
 * each overridden SSLSocketFactory call to the javax.net.ssl factory it creates. The constructor
 * runs init, which reads that file into the fields through BeanProperties, loads the keystore and
 * truststore, and initialises an SSLContext. The resulting delegate is the only state the socket
 * methods share, and each override first rebuilds it if an earlier init left it null.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class BaseSSLSocketFactory extends SSLSocketFactory {
    /**
     * Delegate built by init; it stays null when init failed, which makes each public method retry
     * init.
     */
    private SSLSocketFactory factory;
    String keystore;
    /**
     * Field initializers run before the constructor calls init, so values read from the properties
     * file replace these defaults.
     */
    String keypass = "secret";
    String keystoreType = "PKCS12";
    String keystoreProvider;
    /**
     * When true, init installs a LazyTrustManager and ignores every truststore setting.
     */
    boolean allowAllCert = false;
    String truststore;
    String truststorePassword;
    String truststoreType;
    String truststoreProvider;
    boolean debug;

    /**
     * The setters below change only fields; since the factory is built here, later setter calls
     * take effect only if init runs again, which happens only while factory is null.
     */
    public BaseSSLSocketFactory() {
        init();
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeypass() {
        return keypass;
    }

    public void setKeypass(String keypass) {
        this.keypass = keypass;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public String getKeystoreProvider() {
        return keystoreProvider;
    }

    public void setKeystoreProvider(String keystoreProvider) {
        this.keystoreProvider = keystoreProvider;
    }

    public boolean isAllowAllCert() {
        return allowAllCert;
    }

    public void setAllowAllCert(boolean allowAllCert) {
        this.allowAllCert = allowAllCert;
    }

    public String getTruststore() {
        return truststore;
    }

    public void setTruststore(String truststore) {
        this.truststore = truststore;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    public String getTruststoreType() {
        return truststoreType;
    }

    public void setTruststoreType(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    public String getTruststoreProvider() {
        return truststoreProvider;
    }

    public void setTruststoreProvider(String truststoreProvider) {
        this.truststoreProvider = truststoreProvider;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    private void init() {
        try {
            // load properties
            String name = getClass().getName();
            // Strip the package, then anything from the first underscore:
            // zenvizo.util.BaseSSLSocketFactory gives BaseSSLSocketFactory, and a subclass named
            // Foo_Test gives Foo, so conf/Foo.properties is looked for.
            int sep = name.lastIndexOf('.');
            if (sep > 0)
                name = name.substring(sep + 1);

            // The check sep > 0 leaves a name that starts with an underscore whole.
            sep = name.indexOf('_');
            if (sep > 0)
                name = name.substring(0, sep);

            File propertiesFile = new File(StringUtility
                    .parseSystemProperty("${zenvizo.base}${/}conf${/}"
                            + name + ".properties"));
            // A missing file is not an error; the fields keep their current values.
            if (propertiesFile.exists())
                BeanProperties.setProperties(propertiesFile, this, false);

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            KeyManager keyManager[] = null;
            TrustManager trustManager[] = null;

            // Key managers are built only when both a keystore path and a password are set;
            // otherwise keyManager stays null and SSLContext.init falls back to its default key
            // managers.
            if (!StringUtility.isEmpty(this.keystore)
                    && !StringUtility.isEmpty(this.keypass)) {
                // load keystore
                File f = new File(StringUtility
                        .parseSystemProperty(this.keystore));
                // A relative path that does not exist is retried under the certificates directory,
                // so keystore server.p12 becomes ${zenvizo.base}${/}certificates${/}server.p12
                // before expansion; absolute paths get no fallback.
                if (!f.exists() && !f.isAbsolute()) {
                    // fall back to the certificates directory
                    f = new File(StringUtility
                            .parseSystemProperty("${zenvizo.base}${/}certificates${/}"
                                    + this.keystore));
                }

                // This RuntimeException is caught by init's outer catch, so construction still
                // completes with factory left null.
                if (!f.exists())
                    throw new RuntimeException("keystore "
                            + f.getAbsolutePath() + " not found");

                // check bouncycastle
                if ("BC".equalsIgnoreCase(keystoreProvider))
                    Security
                            .addProvider((Provider) Class
                                    .forName(
                                            "org.bouncycastle.jce.provider.BouncyCastleProvider")
                                    .newInstance());

                // The provider is added by reflection before KeyStore.getInstance so that a BC
                // provider name resolves; Security.addProvider ignores a provider that is already
                // installed.
                KeyStore ks;
                if (StringUtility.isEmpty(keystoreProvider))
                    ks = KeyStore.getInstance(keystoreType);
                else
                    ks = KeyStore.getInstance(keystoreType, keystoreProvider);
                // The password is first passed to Cipher.decrypt; only a result beginning with the
                // two-character prefix given as the first argument replaces it, minus that prefix,
                // and any exception leaves the configured value in use.
                String pass = this.keypass;
                // decrypt keystore password
                try {
                    String decrypted = Cipher.decrypt("WL", pass);
                    if (decrypted.startsWith("WL"))
                        pass = decrypted.substring(2);
                } catch (Exception x) {
                    // keystore password may not be encrypted
                }
                // The same password unlocks both the store and its private keys, so every key
                // entry must share it.
                ks.load(new FileInputStream(f), pass.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance("SunX509");
                kmf.init(ks, pass.toCharArray());
                keyManager = kmf.getKeyManagers();
                // The debug line passes the configured keypass, not the decrypted one, through
                // StringUtility.hidePassword.
                if (this.debug)
                    System.err.println(getClass().getName()
                            + ": keyManager initialized with keystore "
                            + f.getAbsolutePath() + " and keypass "
                            + StringUtility.hidePassword(keypass));
            }

            // allowAllCert wins over truststore; when neither applies, trustManager stays null and
            // SSLContext uses its default trust managers.
            if (allowAllCert) {
                trustManager = new TrustManager[] { new LazyTrustManager(
                        debug) };
            } else if (!StringUtility.isEmpty(truststore)) {
                // load truststore
                File f = new File(StringUtility
                        .parseSystemProperty(this.truststore));
                if (!f.exists() && !f.isAbsolute())
                    f = new File(StringUtility
                            .parseSystemProperty("${zenvizo.base}${/}certificates${/}"
                                    + this.truststore));

                if (!f.exists())
                    throw new RuntimeException("truststore "
                            + f.getAbsolutePath() + " not found");

                // check bouncycastle
                if ("BC".equalsIgnoreCase(truststoreProvider))
                    Security
                            .addProvider((Provider) Class
                                    .forName(
                                            "org.bouncycastle.jce.provider.BouncyCastleProvider")
                                    .newInstance());

                KeyStore ts;
                // Unlike the keystore, whose type defaults to PKCS12 in its field, an empty
                // truststore type falls back to KeyStore.getDefaultType().
                String tsType = StringUtility.isEmpty(truststoreType) ? KeyStore
                        .getDefaultType() : truststoreType;
                if (StringUtility.isEmpty(truststoreProvider))
                    ts = KeyStore.getInstance(tsType);
                else
                    ts = KeyStore.getInstance(tsType, truststoreProvider);

                // Same prefix rule as for the keystore password.
                String pass = this.truststorePassword;
                // decrypt truststore password
                try {
                    String decrypted = Cipher.decrypt("WL", pass);
                    if (decrypted.startsWith("WL"))
                        pass = decrypted.substring(2);
                } catch (Exception x) {
                    // truststore password may not be encrypted
                }
                ts.load(new FileInputStream(f), pass.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance("SunX509");
                // Only the store is passed here; the trust manager factory reads certificates and
                // needs no key password.
                tmf.init(ts);
                trustManager = tmf.getTrustManagers();
            }

            // A null array in either position selects the SSLContext defaults; a fresh
            // SecureRandom seeds the context.
            sslcontext.init(keyManager, trustManager, new SecureRandom());
            factory = sslcontext.getSocketFactory();
        } catch (Exception x) {
            // Any failure is only printed; factory stays null and the next public call runs init
            // again.
            x.printStackTrace();
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Lazy retry; if it fails again, factory remains null and the call below throws
        // NullPointerException.
        if (this.factory == null)
            init();

        return this.factory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; host, port and the auto-close flag pass through
     * to the delegate unchanged.
     */
    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b)
            throws IOException {
        if (this.factory == null)
            init();

        return this.factory.createSocket(socket, s, i, b);
    }

    /**
     * Connects to the given address and port from the given local address and port, all handled by
     * the delegate.
     */
    @Override
    public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1,
            int j) throws IOException {
        if (this.factory == null)
            init();

        return this.factory.createSocket(inaddr, i, inaddr1, j);
    }

    @Override
    public Socket createSocket(InetAddress inaddr, int i) throws IOException {
        if (this.factory == null)
            init();

        return this.factory.createSocket(inaddr, i);
    }

    /**
     * Same as the address form but resolves the host name through the delegate.
     */
    @Override
    public Socket createSocket(String s, int i, InetAddress inaddr, int j)
            throws IOException {
        if (this.factory == null)
            init();

        return this.factory.createSocket(s, i, inaddr, j);
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        if (this.factory == null)
            init();

        return this.factory.createSocket(s, i);
    }

    /**
     * Cipher suite lists come straight from the delegate, so they reflect the SSLContext built by
     * init.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        if (this.factory == null)
            init();

        return this.factory.getDefaultCipherSuites();
    }

    /**
     * Same lazy retry as the other methods before reading the supported suites.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        if (this.factory == null)
            init();

        return this.factory.getSupportedCipherSuites();
    }
}
