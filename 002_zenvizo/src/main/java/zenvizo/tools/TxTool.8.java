package zenvizo.tools;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import zenvizo.convert.JavaXML;
import zenvizo.port.ldap.LdapClient;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.ZenvizoTrustManager;
import zenvizo.util.SortedProperties;
import zenvizo.util.StringUtility;

/**
 *
 *  Transfert tool for Ftp/Http/Smb/Smtp/ldap/tcp protocoles.<br/>
 *
 */
@ClassVersion(date={"31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021"}, reason={"new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj"})
public class TxTool implements ActionListener {

    JFrame frame;
    int posx=-1;
    int posy=-1;

    String remoteFile;
    String remoteFileRename;
    String file;

    Ftp ftp=new Ftp();
    Smb smb=new Smb();
    Smbj smbj=new Smbj();
    Http http=new Http();
    SmtpClient smtp= new SmtpClient();
    LdapClient ldap= new LdapClient() {
        @Override
        public String toString() {
            JavaXML xmlConv= new JavaXML("ldap");
            xmlConv.setFormat("allow-java-encodings=false");
            xmlConv.setFormat("class-comments=false");
            xmlConv.setFormat("generate-all=false");
            return (String) xmlConv.convert(this);
        }
    };

    String host;
    int port=443;
    int timeout=20;
    boolean  ssl;
    String keystore;
    String keypass;
    boolean  handshake;
    String truststore;
    String trustpass;
    String header;
    String footer;
    String tcpfile;

    String defaultPanel;
    X509Certificate[] x509;
    File userDir= new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
    boolean useSmbj;


    class ProcessThread  extends Thread {
        private String errorssl;

        private X509Certificate[] processSsl(PrintWriter pw, PrintWriter out) throws Exception {
            errorssl=null;
            try {
                Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            KeyManager[] keyManager=null;
            TrustManager[] trustManager=null;

            if (!StringUtility.isEmpty(keystore)) {
                File f= new File( StringUtility.parseSystemProperty(keystore));
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(f), keypass.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keypass.toCharArray());
                keyManager = kmf.getKeyManagers();
            }
            if (!StringUtility.isEmpty(truststore)) {
                File f= new File( StringUtility.parseSystemProperty(truststore));
                KeyStore ts = KeyStore.getInstance("JKS");
                ts.load(new FileInputStream(f), trustpass.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(ts);
                trustManager = tmf.getTrustManagers();
            }

            // Without a truststore, collect the server chain whatever its trust status
            ZenvizoTrustManager jtm=null;
            if (trustManager==null) {
                jtm=new zenvizo.util.ZenvizoTrustManager(true, true) ;
                jtm.setDebugWriter(pw);
                trustManager= new TrustManager[1];
                trustManager[0]=jtm;
            }

            try {
                SocketFactory socketfactory = javax.net.ssl.SSLSocketFactory.getDefault();
                javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) socketfactory.createSocket(host, port);
                if (handshake) {
                    socket.startHandshake();
                }
                out.println("Connexion utilisant la default SSLSocketFactory OK");
            } catch (Exception e) {
                out.println("Connexion impossible en utilisant la default SSLSocketFactory :\n"+e.toString());
            }

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(keyManager, trustManager, new SecureRandom());
            javax.net.ssl.SSLSocketFactory socketfactory = sslcontext.getSocketFactory();
            javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) socketfactory.createSocket(host, port);
            try {
                if (handshake) {
                    socket.startHandshake();
                }
            } catch (Exception e) {
                out.println("Connexion impossible en utilisant ZenvizoTrustManager :\n");
                e.printStackTrace(out);
                errorssl= e.toString();
                if (jtm!=null) {
                    return jtm.getServerChain();
                }
                throw e;
            }
            out.print("\n\nConnexion OK");
            if (!StringUtility.isEmpty(truststore))
                out.print(" en utlisant le truststore "+truststore);
            out.println();

            if (jtm!=null) {
                return jtm.getServerChain();
            }
            return null;
        }


    }

   // Extracts a field from a principal such as CN=host.example, OU=Unit, O=Org, C=US
     private String getPrincipalField(String principal, String what) {
         try {
             String[] flds=StringUtility.toArray(principal, "," , true) ;
             for (int i=0; i<flds.length; i++) {
                 String [] entry= StringUtility.toArray(flds[i], "=" , true) ;
                 if (entry!=null && entry.length==2 && what.equalsIgnoreCase(entry[0])) {
                     return entry[1];
                 }
             }
            return null;
         } catch (Exception e) {
             e.printStackTrace();
         }
            return null;
    }


    private JPanel createX509Panel() {
        JBGridLayoutPanel jp=new JBGridLayoutPanel();
        jp.setFill(0);
        JLabel lab=new JLabel("Chaîne de certificats envoyée par le serveur :");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        jp.add(lab, 3, 1);
        jp.changeLine();

        jp.addVerticalStrut(5);
        jp.changeLine();
        for (int i=0; i<x509.length; i++) {
            jp.addLabel("CN n° "+(i+1), true);
            jp.add(new JLabel(getPrincipalField(x509[i].getSubjectDN().toString(), "CN")));
            JButton bt=new JButton("Sauver");
            bt.setActionCommand(""+i);
            bt.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index=Integer.parseInt(e.getActionCommand());
                    X509Certificate cert=x509[index];
                    String certName=getPrincipalField(cert.getSubjectDN().toString(), "CN").replace(' ', '_')+".pem";
                    JFileChooser jfc= new JFileChooser(userDir);
                    jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setDialogTitle("Sauver le certficat");
                    jfc.setSelectedFile(new File(userDir, certName));
                    if ( jfc.showSaveDialog( frame ) == JFileChooser.APPROVE_OPTION)
                    {
                        File dest=(File)jfc.getSelectedFile();
                        int rep=JOptionPane.YES_OPTION;
                        if (dest.exists()) {
                           rep= UIFactory.YesNoDialog(frame,  "Le fichier "+dest.getName()+ " existe déjà - voulez-vous l'écraser ?", JOptionPane.YES_OPTION);
                        }

                        if (rep==JOptionPane.YES_OPTION) {
                            try {
                                CertificateUtility.savePEMCertificate(cert, dest, true);
                                System.err.println("certificate "+cert.getSubjectDN().toString()+" saved in "+dest.getAbsolutePath());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }
                        if (jfc.getSelectedFile().getParentFile()!=null) {
                            userDir=jfc.getSelectedFile().getParentFile();
                        }
                    }
                }
            });
            jp.add(bt);

            jp.changeLine();
        }
        jp.terminate();
        return jp;
    }

    private int countLines(String s) {
        try {
            BufferedReader br = new BufferedReader(new StringReader(s));
            int l=1;
            while (br.readLine()!=null) l++;
            return l;
        } catch (Exception e) {
        }
        return 1;
    }

    private void saveConfig(String path) {
        try {
            File f= new File(StringUtility.parseSystemProperty(path));
            SortedProperties properties= new  SortedProperties();
            properties.put("ftp.host", ftp.getHost()==null ? "" : ftp.getHost());
            properties.put("ftp.port", ""+ftp.getPort());
            properties.put("ftp.timeout", ""+ftp.getTimeout());
            properties.put("ftp.user",  ftp.getUser()==null ? "" : ftp.getUser());
            properties.put("ftp.password",  ftp.getPassword()==null ? "" : ftp.getPassword());
            properties.put("ftp.protocol", ftp.getProtocol()==null ? "" : ftp.getProtocol());
            properties.put("ftp.securityProtocol", ftp.getSecurityProtocol());
            properties.put("ftp.implicit", ""+ftp.isImplicit());
            properties.put("ftp.trustManager", ftp.getTrustManager()==null ? "" : ftp.getTrustManager());
            properties.put("ftp.truststoreFile", ftp.getTruststoreFile()==null ? "" : ftp.getTruststoreFile());
            properties.put("ftp.truststorePass",  ftp.getTruststorePass()==null ? "" : ftp.getTruststorePass());
            properties.put("ftp.forceProtP", ""+ftp.isForceProtP());
            properties.put("ftp.reuseTlsSession", ""+ftp.isReuseTlsSession());
            properties.put("ftp.sslSessionCacheSize", ""+ftp.getSslSessionCacheSize());
            properties.put("ftp.options", ftp.getOptions()==null ? "" : ftp.getOptions());
            properties.put("ftp.postCommand", ftp.getPostCommand()==null ? "" : ftp.getPostCommand());
            properties.put("ftp.remoteDir", ftp.getRemoteDir()==null ? "" : ftp.getRemoteDir());
            properties.put("ftp.mode", ftp.getMode()==null ? "" : ftp.getMode());
            properties.put("ftp.type", ftp.getType()==null ? "" : ftp.getType());
            properties.put("ftp.proxyHost", ftp.getProxyHost()==null ? "" : ftp.getProxyHost());
            properties.put("ftp.proxyPort", ""+ftp.getProxyPort());
            properties.put("ftp.proxyType", ftp.getProxyType()==null ? "" : ftp.getProxyType());
            properties.put("ftp.proxyUser", ftp.getProxyUser()==null ? "" : ftp.getProxyUser());
            properties.put("ftp.proxyPassword", ftp.getProxyPassword()==null ? "" : ftp.getProxyPassword());

            properties.put("smb.host", smb.getHost()==null ? "" : smb.getHost());
            properties.put("smb.domain", smb.getDomain()==null ? "" : smb.getDomain());
            properties.put("smb.service", smb.getService()==null ? "" : smb.getService());
            properties.put("smb.directory", smb.getDirectory()==null ? "" : smb.getDirectory());
            properties.put("smb.user", smb.getUser()==null ? "" : smb.getUser());
            properties.put("smb.pass", smb.getPass()==null ? "" : smb.getPass());

            properties.put("smbj.authType", smbj.getAuthType()==null ? "" : smbj.getAuthType());
            properties.put("smbj.realm", smbj.getRealm()==null ? "" : smbj.getRealm());
            properties.put("smbj.kdc", smbj.getKdc()==null ? "" : smbj.getKdc());
            properties.put("smbj.port", ""+smbj.getPort());
            properties.put("smbj.timeout", ""+smbj.getTimeout());

            properties.put("ldap.host", ldap.getHost()==null ? "" : ldap.getHost());
            properties.put("ldap.port", ""+ldap.getPort());
            properties.put("ldap.connectionTimeout", ""+ldap.getConnectionTimeout());
            properties.put("ldap.baseDN", ldap.getBaseDN()==null ? "" : ldap.getBaseDN());
            properties.put("ldap.user", ldap.getUser()==null ? "" : ldap.getUser());
            properties.put("ldap.password", ldap.getPassword()==null ? "" : ldap.getPassword());
            properties.put("ldap.dn", ldap.getDn()==null ? "" : ldap.getDn());
            properties.put("ldap.filter", ldap.getFilter()==null ? "" : ldap.getFilter());
            properties.put("ldap.attributes", ldap.getAttributes()==null ? "" : ldap.getAttributes());
            properties.put("ldap.sizeLimit", ""+ldap.getSizeLimit());


            properties.put("http.url", http.getUrl()==null ? "" : http.getUrl());
            properties.put("http.ignoreBadCertificate", ""+http.isIgnoreBadCertificate());
            properties.put("http.user", http.getUser()==null ? "" : http.getUser());
            properties.put("http.password", http.getPassword()==null ? "" : http.getPassword());
            properties.put("http.inputFilename", http.getInputFilename()==null ? "" : http.getInputFilename());
            properties.put("http.inputFile", http.getInputFile()==null ? "" : http.getInputFile().getAbsolutePath());
            properties.put("http.outputFile", http.getOutputFile()==null ? "" : http.getOutputFile());
            properties.put("http.keystore", http.getKeystore()==null ? "" : http.getKeystore());
            properties.put("http.keypass", http.getKeypass()==null ? "" : http.getKeypass());

            properties.put("http.requestHeaderAsString", http.getRequestHeaderAsString()==null ? "" : http.getRequestHeaderAsString());
            properties.put("http.parameters", http.getParameters()==null ? "" : http.getParameters());
            properties.put("http.jsonParameters", http.getJsonParameters()==null ? "" : http.getJsonParameters());

            properties.put("smtp.smtpHost", smtp.getSmtpHost()==null ? "" : smtp.getSmtpHost());
            properties.put("smtp.senderHost", smtp.getSenderHost()==null ? "" : smtp.getSenderHost());
            properties.put("smtp.smtpPort", ""+smtp.getSmtpPort());
            properties.put("smtp.smtpTimeout", ""+smtp.getSmtpTimeout());
            properties.put("smtp.smtpUser", smtp.getSmtpUser()==null ? "" : smtp.getSmtpUser());
            properties.put("smtp.smtpPassword", smtp.getSmtpPassword()==null ? "" : smtp.getSmtpPassword());
            properties.put("smtp.smtpFrom", smtp.getSmtpFrom()==null ? "" : smtp.getSmtpFrom());
            properties.put("smtp.securityMode", smtp.getSecurityMode()==null ? "" : smtp.getSecurityMode());
            properties.put("smtp.sslSocketFactory", smtp.getSslSocketFactory()==null ? "" : smtp.getSslSocketFactory());
            properties.put("smtp.clientMode", ""+smtp.isClientMode());
            properties.put("smtp.needClientAuth", ""+smtp.isNeedClientAuth());
            properties.put("smtp.wantClientAuth", ""+smtp.isWantClientAuth());
            properties.put("smtp.keystore", smtp.getKeystore()==null ? "" : smtp.getKeystore());
            properties.put("smtp.keystoreAlias", smtp.getKeystoreAlias()==null ? "" : smtp.getKeystoreAlias());
            properties.put("smtp.keystorePassword", smtp.getKeystorePassword()==null ? "" : smtp.getKeystorePassword());
            properties.put("smtp.keystoreType", smtp.getKeystoreType()==null ? "" : smtp.getKeystoreType());
            properties.put("smtp.keystoreProvider", smtp.getKeystoreProvider()==null ? "" : smtp.getKeystoreProvider());
            properties.put("smtp.truststore", smtp.getTruststore()==null ? "" : smtp.getTruststore());
            properties.put("smtp.truststorePassword",  smtp.getTruststorePassword()==null ? "" : smtp.getTruststorePassword());
            properties.put("smtp.truststoreProvider", smtp.getTruststoreProvider()==null ? "" : smtp.getTruststoreProvider());
            properties.put("smtp.truststoreType", smtp.getTruststoreType()==null ? "" : smtp.getTruststoreType());

            properties.put("width", ""+frame.getWidth());
            properties.put("height", ""+frame.getHeight());
            properties.put("posx", ""+frame.getX());
            properties.put("posy", ""+frame.getY());
            properties.put("remoteFile", remoteFile==null ? "" : remoteFile);
            properties.put("remoteFileRename", remoteFileRename==null ? "" : remoteFileRename);
            properties.put("file", file==null ? "" : file);
            properties.put("host", host==null ? "" : host);
            properties.put("port", ""+port);
            properties.put("timeout", ""+timeout);
            properties.put("ssl", ""+ssl);
            properties.put("keystore", keystore==null ? "" : keystore);
            properties.put("keypass", keypass==null ? "" : keypass);
            properties.put("truststore", truststore==null ? "" : truststore);
            properties.put("trustpass", trustpass==null ? "" : trustpass);
            properties.put("handshake", ""+handshake);
            properties.put("header", header==null ? "" : header);
            properties.put("footer", footer==null ? "" : footer);
            properties.put("tcpfile", tcpfile==null ? "" : tcpfile);
            properties.put("defaultPanel", defaultPanel==null ? "" : defaultPanel);
            properties.put("useSmbj", ""+useSmbj);

            properties.store(new FileOutputStream(f), "");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    public int getPosx() {
        return posx;
    }
    public void setPosx(int posx) {
        this.posx = posx;
    }
    public int getPosy() {
        return posy;
    }
    public void setPosy(int posy) {
        this.posy = posy;
    }


    private String getFtpOption(String key) {
        if (StringUtility.isEmpty(ftp.getOptions()))
            return null;
        String[] tab=StringUtility.toArray(ftp.getOptions(), ";", true);
        for (int i=0; i<tab.length; i++) {
            int eq=tab[i].indexOf((int)'=');
            if (eq<1) continue;
            String k= tab[i].substring(0,eq).trim();
            if (k.equalsIgnoreCase(key)) {
                return tab[i].substring(eq+1).trim();
            }
        }
       return null;
    }
}
