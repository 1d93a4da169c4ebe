/*
 * A Swing desktop tool for trying out connections and file operations against FTP, SFTP, FTPS,
 * CIFS, LDAP, HTTP, SMTP and raw SSL or TCP servers, with one client object per protocol held in
 * fields. At start a properties file fills those clients and the tool's own fields, then a panel
 * is built from their current values, and document listeners copy every later edit straight back
 * into them. Each action button starts a ProcessThread, which reads the same shared state, runs
 * the operation off the event thread with traces captured in a temporary file, and shows the
 * outcome in a modal dialog. The menu swaps panels and saves or reloads the configuration;
 * reloading replaces the client objects, so the panel is rebuilt to show the new values.
 */
package zenvizo.tools;


import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import zenvizo.convert.JavaXML;
import zenvizo.jms.gw.DirParser;
import zenvizo.jms.gw.TxFile;
import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.SortedProperties;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.ZenvizoTrustManager;
/**
 * Implements ActionListener so that every menu item built by createMenuBar sends its action
 * command to the actionPerformed dispatcher of this same object.
 */
@ClassVersion ( date    = { "31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021" },
                reason  = { "new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj" } )
public class TxTool implements ActionListener
{
	// Main window of the tool; panels, file choosers and result dialogs all use it as parent, and
	// saveConfig reads its current size and position from it.
	JFrame              frame;

  // Wrapper panel currently sitting in the center of the content pane; changeCenterPanel removes
  // it before adding the next one, so only one protocol panel is shown at a time.
  transient JPanel centerPanel;

  // Window size applied after every pack, both at start and on each panel switch; a loaded config
  // can change it through setWidth and setHeight.
  int width = 640;
  int height = 500;

  // A value of -1 for either coordinate means no saved position, in which case gui centers the
  // window instead of placing it.
  int posx = -1;
  int posy = -1;

  
  // Set to false when a progress dialog is built and to true by its abort button;
  // ProcessThread.run checks it after the work ends and then skips all result display. There is
  // one flag for the whole tool, so building a newer progress dialog resets it.
  private boolean cancelAction;

    // Remote file name shared by the FTP and CIFS panels and by the worker; put, append and rename
    // write a fallback name back into it when it is empty.
    String remoteFile; 
    // Target name for the rename action; both the FTP and the CIFS panel edit it through
    // FtpDocumentAdapter.
    String remoteFileRename;
	
	// Absolute path of the local file picked on the FTP or CIFS panel, or null once cleared; put
	// and append read it as the source, and get uses it as the destination.
	String              file;  
  boolean laconicLog;
	// The client objects are created here so panels can be built without any config file;
	// readConfig replaces each of them with a new instance before loading values.
	Ftp                 ftp      = new Ftp();

	Smb smb = new Smb();
    // Second CIFS client, used only when useSmbj is set; the worker copies host, credentials,
    // share and directory from smb into it before each run, while port, timeout, auth type, KDC
    // and realm are kept only here.
    Smbj smbj = new Smbj();

    /**
     * Http
     */
    Http http = new Http();
	// SMTP client edited by the SMTP panel; readConfig fills it from smtp. keys, and saveConfig
	// writes back a wider set of its properties than the panel shows.
	SmtpClient          smtp     = new SmtpClient();

  // LDAP client whose toString is overridden to return an XML dump of its settings made by
  // JavaXML; the worker writes that text at the top of the LDAP trace so the result shows the
  // configuration that was used.
  LdapClient ldap = new LdapClient()
  {
    @Override
    public String toString()
    {
      JavaXML xmlConv = new JavaXML("ldap");
      xmlConv.setFormat("allow-java-encodings=false");
      xmlConv.setFormat("class-comments=false");
      xmlConv.setFormat("generate-all=false");
      // A new converter is built on every call, so the formats set just above belong to this one
      // dump only.
      return (String)xmlConv.convert(this);
    }
  };

    /**
     * TCP
     */
    String host;
	// Host, port and timeout here are shared by the SSL and TCP panels; the port starts at 443 and
	// the timeout is in seconds, e.g. 20 becomes a 20000 ms limit in the TCP test.
	int port = 443;
	int                 timeout  = 20;
    // When true the TCP test opens its socket through LazySSLSocketFactory instead of a plain
    // Socket.
    boolean  ssl;
    // Keystore path and password for the SSL test; processSsl expands system properties in the
    // path and loads the file as a JKS store with this password.
    String keystore;
	String              keypass;
    // When true processSsl calls startHandshake on both test sockets; when false the sockets are
    // only created.
    boolean  handshake;

  // Truststore for the SSL test; when set, processSsl uses its trust managers instead of the
  // chain-collecting trust manager, so no certificate chain comes back.
  String  truststore;
	String              trustpass;
	// Header and footer are sent before and after the file content in the TCP test, each passed
	// through StringUtility.ToBinary first.
	String              header;
	String              footer;
	// Path of the file whose bytes the TCP test sends between header and footer; only the chooser
	// and the delete icon on the TCP panel change it.
	String              tcpfile;
    // Name of the panel shown at start: ftp, smb, ldap, ssl, tcp, http or smtp; any other value,
    // null included, opens the FTP panel.
    String defaultPanel;
    // Certificate chain returned by the last SSL test, reset to null at the start of every run;
    // when non-null the result dialog shows createX509Panel instead of the text area.
    X509Certificate[] x509;

  // Resolved once when the object is created, so a later change to zenvizo.home does not move it.
  File userDir = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
    // When set, an FTP run redirects System.out and System.err into that run's trace file, so
    // output printed by libraries ends up in the traces.
    boolean redirectErr;
    // Chooses between the two CIFS clients for every SMB action; toggled by the checkbox on the
    // CIFS panel and saved under the key useSmbj.
    boolean useSmbj;
  
  // ---------------
  // Bean properties
  // ---------------

  // SSL ====================================================================
  
  public String getHost()
  {
    // These bean accessors share their names with the top-level keys saveConfig writes, such as
    // host, port and keystore, and readConfig passes those keys to BeanProperties with this object
    // as target.
    return this.host;
  }

  public void setHost(String s)
  {
    this.host = s;
  }

  public int getPort()
  {
    return this.port;
  }

  public void setPort(int i)
  {
    this.port = i;
  }

  public int getTimeout()
  {
    // Seconds, not milliseconds; the TCP test multiplies it by 1000 for both the connect and the
    // read timeout.
    return this.timeout;
  }

  public void setTimeout(int i)
  {
    this.timeout = i;
  }
  
  public boolean isSsl()
  {
    return this.ssl;
  }

  public void setSsl(boolean b)
  {
    this.ssl = b;
  }

  public boolean isHandshake()
  {
    return this.handshake;
  }

  public void setHandshake(boolean b)
  {
    this.handshake = b;
  }

  public String getKeystore()
  {
    return this.keystore;
  }

  public void setKeystore(String s)
  {
    this.keystore = s;
  }

  public String getKeypass()
  {
    return this.keypass;
  }

  public void setKeypass(String s)
  {
    this.keypass = s;
  }

  public String getTruststore()
  {
    return this.truststore;
  }
  
  public void setTruststore(String s)
  {
    this.truststore = s;
  }

  public String getTrustpass()
  {
    return this.trustpass;
  }
  
  public void setTrustpass(String s)
  {
    this.trustpass = s;
  }
  
  public int getWidth()
  {
    // Set from the width key of a loaded config; saveConfig writes the current frame width under
    // that key, so a resized window comes back at that size.
    return this.width;
  }

  public void setWidth(int i)
  {
    this.width = i;
  }

  public int getHeight()
  {
    return this.height;
  }

  public void setHeight(int i)
  {
    this.height = i;
  }

  public String getFile()
  {
    // Local file path used by the FTP and CIFS actions; null means none is chosen.
    return this.file;
  }

  public void setFile(String file)
  {
    this.file = file;
  }
  
  public String getRemoteFile()
  {
    return remoteFile;
  }

  public void setRemoteFile(String remoteFile)
  {
    this.remoteFile = remoteFile;
  }

  public String getRemoteFileRename()
  {
    return remoteFileRename;
  }

  public void setRemoteFileRename(String remoteFileRename)
  {
    this.remoteFileRename = remoteFileRename;
  }
  
  public String getHeader()
  {
    return this.header;
  }

  public void setHeader(String h)
  {
    this.header = h;
  }

  public String getFooter()
  {
    return this.footer;
  }

  public void setFooter(String f)
  {
    this.footer = f;
  }

  public String getTcpfile()
  {
    return this.tcpfile;
  }

  public void setTcpfile(String f)
  {
    this.tcpfile = f;
  }
  
  public String getDefaultPanel()
  {
    return this.defaultPanel;
  }

  public void setDefaultPanel(String defaultPanel)
  {
    this.defaultPanel = defaultPanel;
  }

  public boolean isRedirectErr()
  {
    return this.redirectErr;
  }

  public void setRedirectErr(boolean redirectErr)
  {
    this.redirectErr = redirectErr;
  }

  public boolean isUseSmbj()
  {
    return this.useSmbj;
  }

  public void setUseSmbj(boolean useSmbj)
  {
    this.useSmbj = useSmbj;
  }
  
  // --------------

  public static void main(String[] args) throws Exception
  {
    // Set before the tool is constructed, so the protocol clients created by the field
    // initializers already see it.
    System.setProperty("zenvizo.connector.standalone", "true");
    System.err.println("/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by TxTool.main() /!\\");
    TxTool client = new TxTool();
    // Builds and shows the window; main returns afterwards and the Swing event thread keeps the
    // program alive until exit.
    client.gui();
  }

  private void gui()
  {
    try
    {
      // Set before any SSL context is created so the later TLS tests run under this policy; a
      // failure is only logged and startup continues.
      Security.setProperty("crypto.policy", "unlimited");
      System.err.println("INFO crypto.policy is now set to unlimited");
    }
    catch(Throwable t)
    {
      System.err.println("ERROR setting crypto.policy to unlimited : "+t.toString());
    }
    
    try
    {
      // Any failure to load this look and feel is ignored, and Swing keeps its default one.
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    }
    catch (Exception e) { }

    // zenvizo.base falls back to zenvizo.home only when it is not already set.
    if (System.getProperty("zenvizo.base")==null && System.getProperty("zenvizo.home")!=null) {
      System.setProperty("zenvizo.base", System.getProperty("zenvizo.home"));
    }

    try {
      // Same path that the plain save menu item writes, so the last saved settings come back at
      // start; when the file is missing the built-in defaults stay.
      File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}.zenvizo${/}txtool.properties"));
      if (f.exists()) {
        // Read before any panel is built, because every panel copies the current client values
        // into its widgets at build time.
        readConfig(f);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The content pane is given a BorderLayout so that changeCenterPanel can place each protocol
    // panel in its center.
    frame = new JFrame();

    // Closing the window ends the JVM directly, unlike the exit menu item, which first disconnects
    // the FTP client.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("FTP / CIFS / LDAP / TCP test");

    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    frame.setContentPane(jp);

    // defaultPanel comes from the config just read; e.g. defaultPanel=ldap opens the LDAP panel,
    // while no value falls through to FTP.
    if ("http".equals(defaultPanel)) {
      changeCenterPanel(createHttpPanel());
    }
    else if ("ldap".equals(defaultPanel)) {
      changeCenterPanel(createLdapPanel());
    }
    else if ("smb".equals(defaultPanel)) {
      changeCenterPanel(createSmbPanel());
    }
    else if ("ssl".equals(defaultPanel)) {
      changeCenterPanel(createSslPanel());
    }
    else if ("tcp".equals(defaultPanel)) {
      changeCenterPanel(createTcpPanel());
    }
    else if ("smtp".equals(defaultPanel)) {
      changeCenterPanel(createSmtpPanel());
    }
    else {
      changeCenterPanel(createFtpPanel());
    }

    // The menu bar is attached before the first pack so its height is counted in the layout.
    frame.setJMenuBar(createMenuBar());
    // pack lays out the components, then setSize forces the configured size, so the window does
    // not shrink to the preferred size of the panel.
    frame.pack();

    frame.setSize(width, height);

    // Both coordinates must be set; e.g. posx=100 with posy=-1 still centers the window.
    if (posx!=(-1) && posy!=(-1)) {
      frame.setLocation(posx, posy);
    } else {
      UIFactory.CenterDialog(null, frame);
    }
    frame.setVisible(true);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void readConfig(File f) {
    // Fresh clients drop every value from an earlier config, so a key missing from this file falls
    // back to the client default instead of keeping the old value.
    this.ftp = new Ftp();
    this.smb = new Smb();
    this.smbj = new Smbj();
    this.http = new Http();
    this.smtp = new SmtpClient();
    
    // Rebuilt with the same XML toString override as the field initializer, because the LDAP trace
    // header relies on it.
    this.ldap = new LdapClient() {
      @Override
      public String toString() {
        JavaXML xmlConv = new JavaXML("ldap");
        xmlConv.setFormat("allow-java-encodings=false");
        xmlConv.setFormat("class-comments=false");
        xmlConv.setFormat("generate-all=false");
        return (String)xmlConv.convert(this);
      }
    };
    try {
      Properties p = new Properties();
      // A failure to open or parse the file jumps to the outer catch and skips every group below,
      // but the debug flags at the end are still applied.
      p.load(new FileInputStream(f));

      // First pass hands every key to the tool itself, with BeanProperties as the mapper; prefixed
      // keys such as ftp.host reach the matching client only in the blocks below.
      BeanProperties.setProperties(p, this, false);

      try {
        Properties ftpp = new Properties();
        // Each block collects the keys with one prefix and strips it, e.g. ftp.host=srv becomes
        // host=srv for the FTP client; a failure in one block is printed and the next block still
        // runs.
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("ftp.")) {
            ftpp.put(key.substring(4), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(ftpp, this.ftp, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        Properties smbp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("smb.")) {
            smbp.put(key.substring(4), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(smbp, this.smb, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        Properties smbp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          // The smbj. prefix is five characters long, hence substring(5), e.g. smbj.kdc becomes
          // kdc; a key like smbj.kdc does not start with smb., so the two CIFS blocks never take
          // the same key.
          if (key.startsWith("smbj.")) {
            smbp.put(key.substring(5), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(smbp, this.smbj, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      // Set before the ldap. keys are applied, so an ldap.sizeLimit in the file overrides this
      // default of 10.
      this.ldap.setSizeLimit(10);
      try {
        Properties ldapp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("ldap.")) {
            ldapp.put(key.substring(5), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(ldapp, this.ldap, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      // Defaults applied before the http. keys so the file can still override them.
      this.http.setConfirm(false);
      this.http.setQuiet(false);
      try {
        Properties httpp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("http.")) {
            httpp.put(key.substring(5), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(httpp, this.http, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        Properties smtpp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("smtp.")) {
            smtpp.put(key.substring(5), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(smtpp, this.smtp, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      // Second pass on the tool with every key not starting with smb., ftp., ldap. or http.,
      // applied after all clients are loaded.
      try {
        Properties me = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (!key.startsWith("smb.") && !key.startsWith("ftp.") && !key.startsWith("ldap.") && !key.startsWith("http.")) {
            me.put(key, p.getProperty(key));
          }
        }
        BeanProperties.setProperties(me, this, false);
      } catch(Exception e) {
        e.printStackTrace();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    // Applied after loading, so these flags hold whatever the file says.
    ftp.setDebug(true);
    smb.setDebug(true);
    ldap.setDebug(true);
    ldap.setInProcess(false);
  }
  
  // Swaps only the center panel; the menu bar stays. The new panel is wrapped in a BorderLayout
  // panel so it fills the center area.
  private void changeCenterPanel(JPanel newPanel)
  {
    JPanel p = (JPanel)frame.getContentPane();
    // centerPanel is still null on the first call from gui, when there is nothing to remove.
    if (p!=null && centerPanel!=null) {
      p.remove(centerPanel);
    }
    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    jp.add(newPanel,BorderLayout.CENTER);
    centerPanel = jp;
    p.add(centerPanel, BorderLayout.CENTER);

    // pack recomputes the layout for the new panel, then setSize puts the window back at the
    // configured width and height, so a size the user set by dragging is replaced by those values.
    frame.pack();

    frame.setSize(width, height);
    frame.repaint();
  }
    
    // Builds the FTP form from the current ftp client and shared tool fields; every widget
    // listener writes straight back into ftp or into those fields, so the panel keeps no state of
    // its own and can be rebuilt at any time.
    private JPanel createFtpPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);

        JLabel lab = new JLabel("Test FTP");
        lab.setFont(new java.awt.Font(lab.getFont().getName(),java.awt.Font.BOLD,(lab.getFont().getSize()+5)));
        jp.add(lab);
        // Starts checked when FTP is the start panel; ticking it sets defaultPanel to ftp, while
        // unticking changes nothing, so the choice stays until another panel's box is ticked.
        JCheckBox check = new JCheckBox("","ftp".equals(defaultPanel));
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ((((JCheckBox)e.getSource()).isSelected())) {
                    defaultPanel = "ftp";
                }
            }
        });
        jp.add(check,2,1);
        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();
        
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jp.addLabel("Serveur",true);
        // Each text field gets an FtpDocumentAdapter keyed by the ftp property it feeds, so every
        // keystroke updates the client; a number field whose text does not parse leaves the
        // previous value.
        JBTextField fld = UIFactory.CreateJBTextField(0,(ftp.getHost() == null)?"":ftp.getHost(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("host"));
        ps.add(fld);
        ps.add(boldLabel("Port"));
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getPort()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("port"));
        ps.add(fld);
        ps.add(boldLabel("Timeout"));
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getTimeout()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("timeout"));
        ps.add(fld);
        
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        // These flags fix only the initial enabled state from the loaded protocol; afterwards the
        // protocol radio buttons drive the enablers.
        final boolean isSsl = "ftps".equals(ftp.getProtocol());
        final boolean isSsh = "sftp".equals(ftp.getProtocol());
        final boolean isTrust = "ftps".equals(ftp.getProtocol()) && !StringUtility.isEmpty(ftp.getTruststoreFile());
        
        // Created ahead of the radio loop because the TLS enabler below needs it to decide whether
        // to re-enable the truststore widgets; it starts selected for any trust manager other than
        // all and valid, null included.
        final JRadioButton truststoreBtn = UIFactory.CreateRadioButton("Truststore",!"valid".equals(ftp.getTrustManager()) && !"all".equals(ftp.getTrustManager()));
        truststoreBtn.setName("truststore");
        
        // Three enablers group widgets: ssh for the SFTP widgets, trust for the truststore file
        // widgets and tls for the FTPS widgets; one widget may sit in two groups, like the
        // keystore row in both tls and ssh.
        final ComponentEnabler ssh = new ComponentEnabler();
        final ComponentEnabler trust = new ComponentEnabler();
        // enabling TLS also re-enables the truststore widgets, but only when the truststore choice is selected
        final ComponentEnabler tls = new ComponentEnabler() {
            public void doEnable(boolean btnStatus) {
                // For each registered widget, a non-null constraint holds a Boolean that replaces
                // the button status; e.g. with FTPS chosen and the Tous trust choice selected,
                // reaching the truststore button calls trust.enableAll(false), so the truststore
                // file row stays off.
                for (int i = 0; i < compList.size(); i++) {
                    String name = compList.get(i).getName();
                    try {
                        Object obj = constraintList.get(i);
                        boolean b;
                        if (obj == null)
                            b = btnStatus;
                        else
                            b = ((Boolean)obj).booleanValue();
                        enable(compList.get(i),b,recursif);
                    }
                    catch (Exception ex) {}
                    if ("truststore".equals(name)) {
                        trust.enableAll(truststoreBtn.isSelected());
                    }
                }
            }
        };

        jp.addLabel("Protocole",true);
        
        ButtonGroup grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // FTP and FTPA are two plain FTP clients, SFTP runs over SSH and FTPS over TLS or SSL, as
        // the tooltips say; the action command in lower case becomes the ftp protocol, e.g. FTPS
        // gives ftps.
        String[] sec = { "FTP", "FTPA", "SFTP", "FTPS" };
        for (int i = 0; i < sec.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(sec[i],false);
            btn.setActionCommand(sec[i]);
            if (i == 0)
                btn.setToolTipText("connexion FTP utilisant le client Zenvizo");
            else if (i == 1)
                btn.setToolTipText("connexion FTP utilisant le client Apache commons-net");            
            else if (i == 2)
                btn.setToolTipText("connexion SFTP utilisant le protocole SSH");            
            else if (i == 3)
                btn.setToolTipText("connexion FTPS utilisant le protocole TLS ou SSL");
            // The initial selection matches the stored protocol; a protocol other than these four
            // leaves no button selected.
            if (i == 0 && "ftp".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 1 && "ftpa".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 2 && "sftp".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 3 && "ftps".equals(ftp.getProtocol()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    // Stored in lower case, which matches the values the initial selection and the
                    // isSsl and isSsh flags compare against.
                    ftp.setProtocol(e.getActionCommand().toLowerCase());
                }
            });
            // FTPS enables the TLS group; SFTP enables the SSH group and disables the TLS and
            // truststore widgets; FTP and FTPA disable all three groups.
            if (i == 3)
                btn.addActionListener(tls);
            else if (i == 2) {
                btn.addActionListener(ssh);
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        tls.enableAll(false);
                        trust.enableAll(false);
                    }
                });
            }
            else
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        tls.enableAll(false);
                        ssh.enableAll(false);
                        trust.enableAll(false);
                    }
                });
            grp.add(btn);
            ps.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Securit\u00e9",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] secu = { "SSL", "TLS" };
        for (int i = 0; i < secu.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(secu[i],false);
            btn.setActionCommand(secu[i]);
            // Stored as SSL or TLS in upper case, while the initial match ignores case, so a
            // config value of tls still selects the TLS button.
            if (i == 0 && "ssl".equalsIgnoreCase(ftp.getSecurityProtocol()))
                btn.setSelected(true); 
            else if (i == 1 && "tls".equalsIgnoreCase(ftp.getSecurityProtocol()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    ftp.setSecurityProtocol(e.getActionCommand().toUpperCase());
                }
            });
            btn.setEnabled(isSsl);
            grp.add(btn);
            ps.add(btn);
            // Every SSL/TLS widget joins the tls group, so choosing FTPS turns them on together
            // and any other protocol turns them off.
            tls.add(btn);
        }
        
        ps.add(Box.createHorizontalStrut(10));
        lab = boldLabel("Implicite");
        lab.setEnabled(isSsl);
        tls.add(lab);
        ps.add(lab);
        
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        
        String[] impl = { "Oui", "Non" };
        for (int i = 0; i < impl.length; i++) {
            // The selected state is (i == 0) == implicit: with implicit true only Oui starts
            // selected, with false only Non.
            JRadioButton btn = UIFactory.CreateRadioButton(impl[i],(i == 0) == ftp.isImplicit());
            btn.setActionCommand(impl[i]);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    if ("Oui".equals(e.getActionCommand()))
                        ftp.setImplicit(true);
                    else
                        ftp.setImplicit(false);
                }
            });
            
            btn.setEnabled(isSsl);    
            grp.add(btn);
            ps.add(btn);
            tls.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Accepter certificat",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Tous stores all, Valides stores valid and Truststore stores null; on load any value
        // other than all or valid, null included, selects Truststore.
        String[] tmgr = { "Tous", "Valides", "Truststore" };
        String[] tipsmgr = { "ne vérifie rien", "vérifie la date du certificat" , "utilise un fchier truststore" };
        for (int i = 0; i < tmgr.length; i++) {
            boolean b = false;
            if (i == 0)
                b = "all".equals(ftp.getTrustManager());
            else if (i == 1)
                b = "valid".equals(ftp.getTrustManager());
            else if (i == 2)
                b = !"valid".equals(ftp.getTrustManager()) && !"all".equals(ftp.getTrustManager());
            JRadioButton btn;
            if (i == 2)
                btn = truststoreBtn;
            else 
                btn = UIFactory.CreateRadioButton(tmgr[i],b);
            btn.setToolTipText(tipsmgr[i]);
            btn.setActionCommand(tmgr[i]);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    if ("Tous".equals(e.getActionCommand()))
                        ftp.setTrustManager("all");
                    else if ("Valides".equals(e.getActionCommand()))
                        ftp.setTrustManager("valid");
                    else
                        ftp.setTrustManager(null);
                }
            });
            // Only the Truststore choice runs the trust enabler; the two other choices switch the
            // truststore file widgets off.
            if (i == 2) {
                btn.addActionListener(trust);
            }
            else {
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        trust.enableAll(false);
                    }
                });
            }
            btn.setEnabled(isSsl);    
            grp.add(btn);
            ps.add(btn);
            tls.add(btn);
        }
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Truststore",true);
        lab.setName("trust-lab");
        lab.setEnabled(isTrust);
        trust.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Not editable: the path changes only through the chooser, which stores the absolute path
        // in ftp, and through the delete icon, which sets it to null.
        final JBTextField tsfld = UIFactory.CreateJBTextField(0,(ftp.getTruststoreFile() == null)?"":ftp.getTruststoreFile(),30);
        trust.add(tsfld);
        tsfld.setEditable(false);
        ps.add(tsfld);
        JButton bt = new JButton("choisir");
        bt.setName("trust-bt");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true; 
                        return false;
                    }
                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                // Only an approved choice changes the field and the client; cancelling keeps the
                // previous truststore.
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = 0;
                    if (ret == 0) {
                        tsfld.setText(p12file);
                        ftp.setTruststoreFile( p12file );
                    }
                }
            }
        });
        bt.setEnabled(isTrust);
        trust.add(bt);
        ps.add(bt);
        JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.setName("trust-bt2");
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tsfld.setText("");
                ftp.setTruststoreFile(null);
            }
        });
        bt2.setEnabled(isTrust);
        trust.add(bt2);
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("MDP Truststore",true);
        lab.setEnabled(isTrust);
        trust.add(lab);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
        // The truststore password sits in the tls and ssh groups, so unlike the truststore file
        // row it is also enabled for SFTP; it starts enabled for FTPS or SFTP.
        final JPasswordField tpassfld = UIFactory.CreatePasswordField((ftp.getTruststorePass() == null)?"":ftp.getTruststorePass(),20);
        tpassfld.setToolTipText("mot de passe du fichier truststore");
        tpassfld.setEchoChar('*');
        tpassfld.getDocument().addDocumentListener(new FtpDocumentAdapter("truststorePass"));
        tpassfld.setEnabled(isSsl || isSsh);
        tls.add(tpassfld);
        ssh.add(tpassfld);
        row.add(tpassfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        // The eye button toggles the echo char between '*' and 0; a zero echo char makes a
        // JPasswordField show its text in clear.
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tpassfld.setEchoChar( (tpassfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        row.add(bt2);
        jp.addRightComponent(row,2,1);        
        jp.changeLine();

        lab = jp.addLabel("Options TLS",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // These two FTPS options are written to ftp as soon as a box is toggled and belong to the
        // TLS group only.
        check = new JCheckBox("Force PROT-P",ftp.isForceProtP());
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ftp.setForceProtP(((JCheckBox)e.getSource()).isSelected());
            }
        });
        check.setEnabled(isSsl);
        ps.add(check);
        tls.add(check);
        ps.add(Box.createHorizontalStrut(10));
        check = new JCheckBox("Re-use TLS Sess",ftp.isReuseTlsSession());
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ftp.setReuseTlsSession(((JCheckBox)e.getSource()).isSelected());
            }
        });
        check.setEnabled(isSsl);
        tls.add(check);
        ps.add(check);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
         
        lab = jp.addLabel("Keystore",true);
        lab.setEnabled(isSsl || isSsh);
        tls.add(lab);
        ssh.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The keystore path means a PKCS#12 file for FTPS or a private key for SFTP, per the
        // tooltip; the chooser applies the same extension filter in both cases.
        final JBTextField ksfld = UIFactory.CreateJBTextField(0,(ftp.getKeystoreFile() == null)?"":ftp.getKeystoreFile(),30);
        ksfld.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        ksfld.setEditable(false);
        ps.add(ksfld);
        bt = new JButton("choisir");
        bt.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true; 
                        return false;
                    }
                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = 0;
                    if (ret == 0) {
                        ksfld.setText(p12file);
                        ftp.setKeystoreFile( p12file );
                    }
                }
            }
        });
        bt.setEnabled(isSsl || isSsh);
        tls.add(bt);
        ssh.add(bt);
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ksfld.setText("");
                ftp.setKeystoreFile(null);
            }
        });
        bt2.setEnabled(isSsl || isSsh);
        tls.add(bt2);
        ssh.add(bt2);
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Passphrase",true);
        lab.setEnabled(isSsl || isSsh);
        tls.add(lab);
        ssh.add(lab);
        row = new JPanel();
        row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
        final JPasswordField passfld = UIFactory.CreatePasswordField((ftp.getKeystorePass() == null)?"":ftp.getKeystorePass(),20);
        passfld.setToolTipText("mot de passe du fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        passfld.setEchoChar('*');
        passfld.getDocument().addDocumentListener(new FtpDocumentAdapter("keystorePass"));
        passfld.setEnabled(isSsl || isSsh);
        tls.add(passfld);
        ssh.add(passfld);
        row.add(passfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Same echo toggle as the other password fields, here for the keystore passphrase.
                passfld.setEchoChar( (passfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        row.add(bt2);
        jp.addRightComponent(row,2,1);        
        jp.changeLine();
        
        jp.addLabel("Mode",true);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] mod = { "Actif", "Passif" };
        for (int i = 0; i < mod.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(mod[i],false);
            btn.setActionCommand(mod[i]);
            // Mode is stored as active or pasv and type as bin or ascii; a stored value matching
            // neither leaves the buttons unselected, and the client keeps that value until a
            // button is clicked.
            if (i == 0 && "active".equalsIgnoreCase(ftp.getMode()))
                btn.setSelected(true); 
            else if (i == 1 && "pasv".equalsIgnoreCase(ftp.getMode()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    // Any command other than Passif stores active.
                    if ("Passif".equals(e.getActionCommand()))
                        ftp.setMode("pasv");
                    else
                        ftp.setMode("active");
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }     
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Type"));
        grp = new ButtonGroup();
        String[] typ = { "Binaire", "ASCII" };
        for (int i = 0; i < typ.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(typ[i],false);
            btn.setActionCommand(typ[i]);
            if (i == 0 && "bin".equalsIgnoreCase(ftp.getType()))
                btn.setSelected(true); 
            else if (i == 1 && "ascii".equalsIgnoreCase(ftp.getType()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    // Any command other than Binaire stores ascii.
                    if ("Binaire".equals(e.getActionCommand()))
                        ftp.setType("bin");
                    else
                        ftp.setType("ascii");
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
                
        jp.addLabel("Options",true);
        // Free key=value pairs separated by ';'; getFtpOption looks up the format entry here when
        // the Parser button runs.
        fld = UIFactory.CreateJBTextField(0,(ftp.getOptions() == null)?"":ftp.getOptions(),50);
        fld.setToolTipText("options supplémentaires key=value séparés par ;");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("options"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Post-commande",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getPostCommand() == null)?"":ftp.getPostCommand(),50);
        fld.setToolTipText("commande(s) effectuée(s) après transfert key=value séparés par ;");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("postCommand"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
                
        jp.addVerticalStrut(10);
        jp.changeLine();
        
        jp.addLabel("Utilisateur",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getUser() == null)?"":ftp.getUser(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("user"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
        
        jp.addLabel("Mot de passe",true); 
        row = new JPanel();
        row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
        final JPasswordField pwdfld = UIFactory.CreatePasswordField((ftp.getPassword() == null)?"":ftp.getPassword(),20);
        pwdfld.setEchoChar('*');
        pwdfld.getDocument().addDocumentListener(new FtpDocumentAdapter("password"));
        row.add(pwdfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pwdfld.setEchoChar( (pwdfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        row.add(bt2);
        jp.addRightComponent(row,2,1);        
        jp.changeLine();
        
        jp.addLabel("Répertoire distant",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getRemoteDir() == null)?"":ftp.getRemoteDir(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteDir"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
        
        jp.addVerticalStrut(10);
        jp.changeLine();

        jp.addLabel("Fichier local",true);
        row = new JPanel();
        row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
        // Local path shown read-only; it mirrors the shared file field, which the CIFS panel also
        // edits.
        final JBTextField fnfld = UIFactory.CreateJBTextField(0,(this.file == null)?"":this.file,30);
        fnfld.setToolTipText("pour opérations PUT / APPEND / GET");
        fnfld.setEditable(false);
        row.add(fnfld);
        bt = new JButton("choisir");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier");
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // Stored as an absolute path in the shared file field, read by the put, append
                    // and get actions.
                    file = jfc.getSelectedFile().getAbsolutePath();
                    fnfld.setText(file);
                }
            }
        });
        row.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing sets the shared field to null; get then falls back to the remote name
                // for its local target.
                file = null;
                fnfld.setText("");
            }
        });
        row.add(bt2);
        jp.add(row,true);
        jp.changeLine();
                
        jp.addLabel("Fichier distant",true); 
        // Feeds the shared remoteFile field rather than the client, so the name carries over to
        // the CIFS panel.
        fld = UIFactory.CreateJBTextField(0,(this.remoteFile == null)?"":this.remoteFile,20);
        fld.setToolTipText("pour opérations PUT / APPEND / GET");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFile"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Renommer le fichier distant",true); 
        fld = UIFactory.CreateJBTextField(0,(this.remoteFileRename == null)?"":this.remoteFileRename,20);
        fld.setToolTipText("pour opérations RENAME");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFileRename"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Proxy",true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.add(boldLabel("Host"));
        fld = UIFactory.CreateJBTextField(0,(ftp.getProxyHost() == null)?"":ftp.getProxyHost(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyHost"));
        ps.add(fld);
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Port"));
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getProxyPort()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyPort"));
        ps.add(fld);      
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Type"));
        grp = new ButtonGroup();
        // The proxy type is stored in upper case, while the initial match ignores case.
        String[] proxyType = { "HTTP", "SOCKS" };
        for (int i = 0; i < proxyType.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(proxyType[i],false);
            btn.setActionCommand(proxyType[i]);
            if (i == 0 && "HTTP".equalsIgnoreCase(ftp.getProxyType()))
                btn.setSelected(true); 
            else if (i == 1 && "SOCKS".equalsIgnoreCase(ftp.getProxyType()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    // Stores HTTP or SOCKS as typed on the button, already upper case.
                    ftp.setProxyType(e.getActionCommand().toUpperCase());
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }              
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        jp.addLabel(" ",true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.add(boldLabel("User"));
        fld = UIFactory.CreateJBTextField(0,(ftp.getProxyUser() == null)?"":ftp.getProxyUser(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyUser"));
        ps.add(fld);
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Password"));
        final JPasswordField proxypassfld = UIFactory.CreatePasswordField((ftp.getProxyPassword() == null)?"":ftp.getProxyPassword(),20);
        proxypassfld.setEchoChar('*');
        proxypassfld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyPassword"));
        ps.add(proxypassfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                proxypassfld.setEchoChar( (proxypassfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        jp.terminate();
        
        // One row with as many columns as buttons, spaced 5 pixels apart.
        JPanel p2 = new JPanel(new GridLayout(1,0,5,1));
        bt = new JButton("Parser");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each button builds a new worker, creates its modal progress dialog before start
                // so that run can dispose it, and shows the dialog last, because setVisible on a
                // modal dialog blocks this handler until the worker or the abort button closes it.
                ProcessThread process = new ProcessThread( "parse-list", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        p2.add(bt);
        
        bt = new JButton("Lister");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // list and parse-list both fetch the listing of the current remote directory;
                // parse-list also reformats each line through DirParser.
                ProcessThread process = new ProcessThread( "list", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });
        
        p2.add(bt);
        
        bt = new JButton("PUT");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "put", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        p2.add(bt);
        bt = new JButton("APPEND");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "append", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        
        p2.add(bt);
        bt = new JButton("GET");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "get", "ftp");
                // For GET the file to fetch is the shared remoteFile, and the local target is the
                // chosen local file or, when none is chosen, the remote name.
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        
        p2.add(bt);
        
        bt = new JButton("MGET");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // MGET asks for a destination folder first and passes its path as the worker
                // parameter; cancelling the chooser starts nothing.
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setDialogTitle("Choisissez un dossier de destination");
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    ProcessThread process = new ProcessThread( "mget", "ftp");
                    process.setParam(jfc.getSelectedFile().getAbsolutePath());
                    JBPrefs dlog = process.createProgressDialog(frame);
                    process.start();
                    dlog.setVisible(true);
                }
            }
        });        
        p2.add(bt);
        
        bt = new JButton("MPUT");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // MPUT passes the chosen source folder; the worker returns a message without any
                // transfer when that folder is missing.
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setDialogTitle("Choisissez le dossier contenant les fichiers à envoyer");
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    ProcessThread process = new ProcessThread( "mput", "ftp");
                    process.setParam(jfc.getSelectedFile().getAbsolutePath());
                    JBPrefs dlog = process.createProgressDialog(frame);
                    process.start();
                    dlog.setVisible(true);
                }
            }
        });        
        p2.add(bt);
        
        bt = new JButton("DELETE");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // DELETE, RENAME and MKDIR act on the shared remoteFile name; RENAME also reads
                // remoteFileRename as the new name.
                ProcessThread process = new ProcessThread( "delete", "ftp" );
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
                
            }
        });
        p2.add(bt);
        
        bt = new JButton("RENAME");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "rename", "ftp" );
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
                
            }
        });
        p2.add(bt);
        
        bt = new JButton("MKDIR");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "mkdir", "ftp" );
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
                
            }
        });
        p2.add(bt);

        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(p2);

        // The button row sits right-aligned below the form.
        p.add(p1);
        
        return p;
    }

	/**
	 * Create the CIFS panel.
	 */

	private JPanel createSmbPanel()
	{
		// CIFS form: host, domain, share, directory, user and password feed the smb client, while
		// port, timeout, auth type, KDC and realm feed smbj; the worker copies the smb values into
		// smbj when the SMBJ option is on.
		JPanel p = new JPanel(); // SMB
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Test CIFS");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		JCheckBox check = new JCheckBox("", "smb".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Ticking records smb as the start panel; unticking leaves defaultPanel unchanged.
				if (((JCheckBox) e.getSource()).isSelected()) {
					defaultPanel = "smb";
				}
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		
		// smbjce groups the widgets that apply only to the SMBJ client; spnegoce groups KDC and
		// realm, which apply only to SMBJ with SPNEGO authentication.
		ComponentEnabler smbjce = new ComponentEnabler();
		
		ComponentEnabler spnegoce = new ComponentEnabler();
		
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jp.addLabel("Serveur CIFS", true);
		JBTextField fld = UIFactory.CreateJBTextField(0, smb.getHost() == null ? "" : smb.getHost(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("host"));
		ps.add(fld);
		JLabel jl = boldLabel("Port");
		jl.setEnabled(isUseSmbj());
		smbjce.add(jl);
		ps.add(jl);
		// Port and timeout start disabled unless useSmbj is set, matching the later enabler state.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smbj.getPort(), 5);
		fld.setEnabled(isUseSmbj());
		smbjce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("port"));
		ps.add(fld);
		jl = boldLabel("Timeout");
		jl.setEnabled(isUseSmbj());
		smbjce.add(jl);
		ps.add(jl);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smbj.getTimeout(), 5);
		fld.setEnabled(isUseSmbj());
		smbjce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("timeout"));
		ps.add(fld);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("Utiliser SMJB", true);
		check = new JCheckBox("", isUseSmbj());
		check.addActionListener(smbjce);
		// After the flag changes both groups are recomputed; e.g. ticking with auth type SPNEGO
		// enables KDC and realm, while unticking disables them whatever the auth type.
		check.addActionListener(new ActionListener()
		{
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Written through the bean setter, so the worker and saveConfig see the new choice
				// at once.
				setUseSmbj(((JCheckBox)e.getSource()).isSelected());
				smbjce.enableAll(isUseSmbj());
				spnegoce.enableAll(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Domaine", true);
		fld = UIFactory.CreateJBTextField(0, smb.getDomain() == null ? "" : smb.getDomain(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("domain"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Partage", true);
		fld = UIFactory.CreateJBTextField(0, smb.getService() == null ? "" : smb.getService(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("service"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, smb.getUser() == null ? "" : smb.getUser(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("user"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Mot de passe", true);
		JPanel row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		JPasswordField pwdfld = UIFactory.CreatePasswordField(smb.getPass() == null ? "" : smb.getPass(), 20);
		pwdfld.setEchoChar('*'); pwdfld.getDocument().addDocumentListener(new SmbDocumentAdapter("pass"));
		row.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// Toggles between hidden and clear text, as on the other panels.
				pwdfld.setEchoChar(pwdfld.getEchoChar()==0?'*':0);
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();
		
		lab = jp.addLabel("Type AUTH", true);
		lab.setEnabled(isUseSmbj());
		smbjce.add(lab);
		ButtonGroup grp = new ButtonGroup();
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String[] secu = new String[] { "NTLM", "SPNEGO" };
		for (int i = 0; i < secu.length; i++) {
			JRadioButton btn = UIFactory.CreateRadioButton(secu[i], false);
			btn.setActionCommand(secu[i]);
			// The initial selection ignores case; clicking stores the command in upper case, so
			// the comparisons with SPNEGO in this class match afterwards.
			if (i == 0 && "ntlm".equalsIgnoreCase(smbj.getAuthType())) btn.setSelected(true);
			else if (i==1 && "spnego".equalsIgnoreCase(smbj.getAuthType())) btn.setSelected(true);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					smbj.setAuthType(e.getActionCommand().toUpperCase());
					// This does not look at useSmbj, but the radios themselves are disabled while
					// SMBJ is off.
					spnegoce.enableAll("SPNEGO".equals(smbj.getAuthType()));
				}
			});
			btn.setEnabled(isUseSmbj());
			grp.add(btn);
			ps.add(btn);
			smbjce.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		lab = jp.addLabel("KDC", true);
		// KDC and realm start enabled only with SMBJ on and an auth type of exactly SPNEGO; a
		// lower-case spnego from a config still selects the radio but leaves these fields off
		// until a radio is clicked.
		lab.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(lab);
		fld = UIFactory.CreateJBTextField(0, smbj.getKdc() == null ? "" : smbj.getKdc(), 20);
		fld.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("kdc"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		lab = jp.addLabel("Realm", true);
		lab.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(lab);
		fld = UIFactory.CreateJBTextField(0, smbj.getRealm() == null ? "" : smbj.getRealm(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("realm"));
		fld.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(fld);
		jp.addRightComponent(fld, 2, 1);
		
		
		
		
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		jp.addLabel("Répertoire distant", true);
		fld = UIFactory.CreateJBTextField(0, smb.getDirectory() == null ? "" : smb.getDirectory(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("directory"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		jp.addLabel("Fichier local", true);

		// Panel for choosing a local file
		row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		// Shares the file field with the FTP panel, so a file picked here is also the FTP local
		// file.
		final JBTextField fnfld = UIFactory.CreateJBTextField(0, file == null ? "" : file, 30);
		fnfld.setEditable(false); row.add(fnfld);
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier");
				if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					file = jfc.getSelectedFile().getAbsolutePath();
					fnfld.setText(file);
				}
			}
		});
		row.add(bt);
		bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			file = null; fnfld.setText("");
		} });
		row.add(bt2);
		jp.add(row, true);

		jp.changeLine();
		jp.addLabel("Fichier distant", true);
		// SmbDocumentAdapter writes this into the shared remoteFile field, the same one the FTP
		// panel edits.
		fld = UIFactory.CreateJBTextField(0, remoteFile == null ? "" : remoteFile, 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("remoteFile"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Renommer le fichier distant", true);
		fld = UIFactory.CreateJBTextField(0, remoteFileRename == null ? "" : remoteFileRename, 20);
		fld.setToolTipText("pour opérations RENAME");
		// FtpDocumentAdapter is used here because it holds the remoteFileRename case, which writes
		// the shared field whatever the protocol; SmbDocumentAdapter has no such case.
		fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFileRename"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		// The CIFS buttons start the same worker with protocol smb; for each action the worker
		// picks smbj or smb from useSmbj.
		bt = new JButton("Lister");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("list", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("PUT");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("put", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("APPEND");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("append", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("GET");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("get", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("DELETE");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("delete", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("RENAME");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("rename", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("MKDIR");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("mkdir", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);
		
		return p;
	}

	/**
	 * Create the LDAP panel.
	 */

	private JPanel createLdapPanel()
	{
		// LDAP form: each field key starting with ldap selects a setter in LdapDocumentAdapter;
		// Connexion only connects and disconnects, while Recherche runs a search and shows the
		// assembled record.
		JPanel p = new JPanel(); // LDAP
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Annuaire LDAP");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);
		JCheckBox check = new JCheckBox("", "ldap".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Ticking records ldap as the start panel; unticking leaves it.
				if (((JCheckBox) e.getSource()).isSelected()) defaultPanel = "ldap";
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Serveur LDAP", true);
		
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JBTextField fld = UIFactory.CreateJBTextField(0, ldap.getHost() == null ? "" : ldap.getHost(), 20);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapHost")); ps.add(fld);
		ps.add(boldLabel("Port"));
		// Port, timeout and size limit are parsed as integers; text that does not parse leaves the
		// previous client value, since the adapter swallows the exception.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getPort(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapPort")); ps.add(fld);
		ps.add(boldLabel("Timeout"));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getConnectionTimeout(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapTimeout")); ps.add(fld);
		// The SSL box switches the protocol between ldaps and ldap; it starts ticked only when the
		// stored protocol is exactly ldaps.
		check = new JCheckBox("SSL", "ldaps".equals(ldap.getProtocol()));
		ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true); check.addActionListener(ce);
		check.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			ldap.setProtocol(((JCheckBox)e.getSource()).isSelected() ? "ldaps" : "ldap");
		} });
		ps.add(check);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("BaseDN", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getBaseDN() == null ? "" : ldap.getBaseDN(), 40);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapBaseDn"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getUser() == null ? "" : ldap.getUser(), 30);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapUser"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Mot de passe", true);
		JPanel row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		JPasswordField pwdfld = UIFactory.CreatePasswordField(ldap.getPassword() == null ? "" : ldap.getPassword(), 20);
		pwdfld.setEchoChar('*'); pwdfld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapPassword"));
		row.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				pwdfld.setEchoChar(pwdfld.getEchoChar()==0?'*':0);
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();
		jp.addLabel("DN", true);
		// DN, filter and attributes are passed unchanged to ldap.search by the worker, together
		// with the client's scope.
		fld = UIFactory.CreateJBTextField(0, ldap.getDn() == null ? "" : ldap.getDn(), 60);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapDn"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Filtre", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getFilter() == null ? "" : ldap.getFilter(), 60);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapFilter"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Attributs", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getAttributes() == null ? "" : ldap.getAttributes(), 40);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapAttributes"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Nombre max", true);
		// Shows the client size limit, which readConfig sets to 10 before the ldap. keys unless
		// the file gives another value.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getSizeLimit(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapSizelimit"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		JButton bt = new JButton("Connexion"); bt.setToolTipText("Effectuer un test de connexion sur le serveur LDAP");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// cnx connects in the worker's setup step and disconnects at the end, so a success
				// message means the connect call went through.
				ProcessThread process = new ProcessThread("cnx", "ldap");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("Recherche"); bt.setToolTipText("Effectuer une recherche sur le serveur LDAP");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("list", "ldap");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);

		return p;
	}

    private JPanel createSslPanel()
    {
        // SSL form: edits go into the tool's own host, port, keystore and truststore fields, text
        // fields through DocumentAdapter; these host and port fields are the same ones the TCP
        // panel shows.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);

        // Titre
        JLabel lab = new JLabel("Test SSL");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        jp.add(lab);

        JCheckBox check = new JCheckBox("", "ssl".equals(defaultPanel));
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (((JCheckBox)e.getSource()).isSelected())
                    defaultPanel = "ssl";
            }
        });
        jp.add(check, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();

        // Nom du serveur
        jp.addLabel("Nom du serveur", true);
        // A URL starting with http is accepted here: the worker reduces it to its host part before
        // connecting and stores that back into the field.
        JBTextField fld = UIFactory.CreateJBTextField(0, host==null?"":host, 40);
        fld.getDocument().addDocumentListener(new DocumentAdapter("host"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Port
        jp.addLabel("Port", true);
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, ""+port, 5);
        fld.getDocument().addDocumentListener(new DocumentAdapter("port"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Keystore
        jp.addLabel("Fichier Keystore", true);
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Paths are set only through the choosers; processSsl expands ${...} system properties in
        // them before opening, so a config may hold such placeholders.
        final JBTextField ksfld = UIFactory.CreateJBTextField(0, keystore==null?"":keystore, 30);
        ksfld.setEditable(false);
        ps.add(ksfld);

        JButton bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ksfld.setText(p12file);
                        // Stored as the absolute path of the chosen file.
                        keystore = p12file;
                    }
                }
            }
        });
        ps.add(bt);
        JButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ksfld.setText("");
                // A null keystore makes processSsl skip key managers entirely.
                keystore = null;
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Keystore PassPhrase
        jp.addLabel("Passphrase", true);
        // Keystore password as plain text; processSsl passes it both to KeyStore.load and to the
        // key manager init.
        fld = UIFactory.CreateJBTextField(0, keypass==null?"":keypass, 20);
        fld.getDocument().addDocumentListener(new DocumentAdapter("keypass"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Truststore
        jp.addLabel("Fichier Truststore", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField tsfld = UIFactory.CreateJBTextField(0, truststore==null?"":truststore, 30);
        tsfld.setEditable(false);
        ps.add(tsfld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier truststore");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        // Only .jks files are offered here, matching the JKS type processSsl uses
                        // to load the truststore.
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier truststore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        tsfld.setText(p12file);
                        // Stored as the absolute path; processSsl loads it on the next test.
                        truststore = p12file;
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tsfld.setText("");
                // Clearing the truststore makes processSsl fall back to the chain-collecting trust
                // manager, so the next result shows the server chain.
                truststore = null;
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Truststore PassPhrase
        jp.addLabel("Passphrase", true);
        fld = UIFactory.CreateJBTextField(0, trustpass==null?"":trustpass, 20);
        fld.getDocument().addDocumentListener(new DocumentAdapter("trustpass"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // StartHandshake
        jp.addLabel("Handshake", true);
        // Ticking makes processSsl call startHandshake, the step where TLS is negotiated and the
        // certificate chain is checked.
        check = new JCheckBox("startHandshake", handshake);
        ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true);
        check.addActionListener(ce);
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Stored straight into the handshake field read by processSsl.
                handshake = ((JCheckBox)e.getSource()).isSelected();
            }
        });
        jp.add(check);

        jp.changeLine();
        jp.terminate();

        JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
        bt = new JButton("Connexion");
        bt.setToolTipText("Effectuer un test de connexion");
        // Protocol ssl is checked before any action in the worker, so the cnx action only labels
        // the run; the result text is the report processSsl writes.
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher le test de connexion dans une thread
                ProcessThread process = new ProcessThread("cnx", "ssl");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });
        p2.add(bt);

        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(p2);

        p.add(p1);
        return p;
    }

    private JPanel createHttpPanel()
    {
        // HTTP form: every field feeds the http client through HttpDocumentAdapter or a chooser;
        // GET and POST run the client in the worker and show headers plus the response or the
        // output file name.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);

        // Titre
        JLabel lab = new JLabel("Test HTTP(s)");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        jp.add(lab);

        JCheckBox check = new JCheckBox("", "http".equals(defaultPanel));
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (((JCheckBox)e.getSource()).isSelected())
                    defaultPanel = "http";
            }
        });
        jp.add(check, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();

        // URL
        jp.addLabel("URL", true);
        JBTextField fld = UIFactory.CreateJBTextField(0, http.getUrl()==null?"":http.getUrl(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("url"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // User
        jp.addLabel("Utilisateur", true);
        fld = UIFactory.CreateJBTextField(0, http.getUser()==null?"":http.getUser(), 20);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("user"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Password
        jp.addLabel("Mot de passe", true);
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        final JPasswordField pwdfld = UIFactory.CreatePasswordField(http.getPassword()==null?"":http.getPassword(), 20);
        pwdfld.setEchoChar('*');
        pwdfld.getDocument().addDocumentListener(new HttpDocumentAdapter("password"));
        row.add(pwdfld);
        JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // Same echo toggle as the other password fields.
                pwdfld.setEchoChar( pwdfld.getEchoChar()==(char)0?'*':(char)0 );
            }
        });
        row.add(bt2);
        jp.addRightComponent(row, 2, 1);

        jp.changeLine();

        // IgnoreBadCertificate
        jp.addLabel("Accepter tous les certificats", true);
        // The box value goes straight to http.setIgnoreBadCertificate on each click.
        check = new JCheckBox("ignoreBadCertificate", http.isIgnoreBadCertificate());
        ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true);
        check.addActionListener(ce);
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                http.setIgnoreBadCertificate(((JCheckBox)e.getSource()).isSelected());
            }
        });
        jp.add(check);

        jp.changeLine();

        // Header
        jp.addLabel("En-tête(s)", true);
        // Headers are edited as one string, which HttpDocumentAdapter passes on under the key
        // httpHeader.
        fld = UIFactory.CreateJBTextField(0, http.getRequestHeaderAsString()==null?"":http.getRequestHeaderAsString(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("httpHeader"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Keystore
        jp.addLabel("Fichier Keystore", true);
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField ksfld = UIFactory.CreateJBTextField(0, http.getKeystore()==null?"":http.getKeystore(), 30);
        ksfld.setEditable(false);
        ps.add(ksfld);

        JButton bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ksfld.setText(p12file);
                        // Stored as the absolute path of the chosen file.
                        http.setKeystore(p12file);
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ksfld.setText("");
                http.setKeystore(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Keystore PassPhrase
        jp.addLabel("Passphrase", true);
        row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        final JPasswordField passfld = UIFactory.CreatePasswordField(http.getKeypass()==null?"":http.getKeypass(), 20);
        passfld.setEchoChar('*');
        passfld.getDocument().addDocumentListener(new HttpDocumentAdapter("keypass"));
        row.add(passfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                passfld.setEchoChar( passfld.getEchoChar()==(char)0?'*':(char)0 );
            }
        });
        row.add(bt2);
        jp.addRightComponent(row, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(10);
        jp.changeLine();

        // Parameters
        jp.addLabel("Paramètre(s)", true);
        fld = UIFactory.CreateJBTextField(0, http.getParameters()==null?"":http.getParameters(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("parameters"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Parameters
        jp.addLabel("Paramètre(s) JSON", true);
        fld = UIFactory.CreateJBTextField(0, http.getJsonParameters()==null?"":http.getJsonParameters(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("jsonparameters"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Fichier d'entrée POST
        lab = jp.addLabel("Fichier d'entrée", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The chooser stores the File with setInputFile, while this field, like the name field
        // below, starts from getInputFilename; saveConfig writes the two properties separately.
        final JBTextField dfld = UIFactory.CreateJBTextField(0, http.getInputFilename()==null?"":http.getInputFilename(), 30);
        dfld.setEditable(false);
        ps.add(dfld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier à envoyer");
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        dfld.setText(file);
                        // The File object itself is handed to the client, not only its path.
                        http.setInputFile(jfc.getSelectedFile());
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dfld.setText("");
                http.setInputFile(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Nom du fichier envoyé POST
        jp.addLabel("Nom du fichier envoyé", true);
        // Name sent for the uploaded file, written with setInputFilename on every edit.
        fld = UIFactory.CreateJBTextField(0, http.getInputFilename()==null?"":http.getInputFilename(), 20);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("inputfile"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Fichier de sortie GET
        lab = jp.addLabel("Fichier de sortie", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // When left empty the worker sets the output file to '+', which keeps the response in
        // memory for display; that '+' then stays in the client and is saved with the config.
        final JBTextField ofld = UIFactory.CreateJBTextField(0, http.getOutputFile()==null?"":http.getOutputFile(), 30);
        ofld.setEditable(false);
        ps.add(ofld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier où enregistrer le retour");
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ofld.setText(file);
                        // Stored as an absolute path; the worker then reports the file name
                        // instead of the response body.
                        http.setOutputFile(file);
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ofld.setText("");
                // Clearing makes the worker switch back to '+' on the next run, showing the
                // response in the dialog.
                http.setOutputFile(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();
        jp.terminate();

        JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
        bt = new JButton("GET");
        bt.setToolTipText("Effectuer une requête HTTP GET");
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher le download dans une thread
                ProcessThread process = new ProcessThread("get", "http");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });
        p2.add(bt);

        bt = new JButton("POST");
        bt.setToolTipText("Effectuer une requête HTTP POST");
        // The worker calls post for action post and get for any other action.
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher l'upload dans une thread
                ProcessThread process = new ProcessThread("post", "http");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });
        p2.add(bt);

        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(p2);

        p.add(p1);
        return p;
    }

	
	private JPanel createTcpPanel() {
		// TCP form: host, port, timeout, header and footer go into the tool fields; Connexion
		// connects, sends header, file and footer, and shows what the server answers.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab = new JLabel("Test TCP");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		JCheckBox check = new JCheckBox("", "tcp".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JCheckBox) e.getSource()).isSelected())
					defaultPanel = "tcp";
			}
		});
		jp.add(check, 2, 1);

		jp.changeLine();
		jp.addVerticalStrut(5);

		jp.changeLine();
		JBTextField fld;
		jp.addLabel("Nom du serveur", true);
		// Same host field as the SSL panel; a value starting with http is cut down to its host by
		// the worker.
		fld = UIFactory.CreateJBTextField(0, host == null ? "" : host, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("host"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Port", true);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + port, 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("port"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Timeout", true);
		// Seconds; the worker uses timeout * 1000 for the plain connect and as the read timeout.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + timeout, 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("timeout"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("SSL", true);
		// SSL switches the worker to LazySSLSocketFactory; that path gets no connect timeout, only
		// the read timeout.
		check = new JCheckBox("", ssl);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Written into the ssl field on each click and saved by saveConfig.
				ssl = ((JCheckBox) e.getSource()).isSelected();
			}
		});
		jp.add(check);

		jp.changeLine();
		jp.addLabel("Header", true);
		// Header and footer are converted with StringUtility.ToBinary before sending, then encoded
		// with the platform charset by getBytes.
		fld = UIFactory.CreateJBTextField(0, header == null ? "" : header, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("header"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Footer", true);
		fld = UIFactory.CreateJBTextField(0, footer == null ? "" : footer, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("footer"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		lab = jp.addLabel("Fichier", true);
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		final JBTextField ksfld = UIFactory.CreateJBTextField(0, tcpfile == null ? "" : tcpfile, 30);
		ksfld.setEditable(false);
		ps.add(ksfld);
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier à envoyer");
				// Only the chooser and the delete icon change tcpfile; the worker reads the whole
				// file with FileContent.getContent.
				if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
					String file = jfc.getSelectedFile().getAbsolutePath();
					int ret = 0;
					if (ret == 0) {
						ksfld.setText(file);
						tcpfile = file;
					}
				}
			}
		});
		ps.add(bt);
		JButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ksfld.setText("");
				// With tcpfile null only header and footer are sent.
				tcpfile = null;
			}
		});
		ps.add(bt2);
		jp.addRightComponent(ps, 2, 1);

		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		bt = new JButton("Connexion");
		bt.setToolTipText("Effectuer un test de connexion");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The extra braces only scope the dialog variable; the order of steps is the same
				// as for the other buttons.
				ProcessThread process = new ProcessThread("cnx", "tcp");
				{
					JBPrefs dlog = process.createProgressDialog(frame);
					process.start();
					dlog.setVisible(true);
				}
			}
		});
		p2.add(bt);

		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);
		return p;
	}



	private JPanel createSmtpPanel() {
		// SMTP form: fields feed the smtp client through SmtpDocumentAdapter; Connexion calls
		// smtp.testConnection with traces going to a temporary file.
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab = new JLabel("Test SMTP");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		JCheckBox check = new JCheckBox("", "smtp".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (((JCheckBox) e.getSource()).isSelected())
					defaultPanel = "smtp";
			}
		});
		jp.add(check, 2, 1);

		jp.changeLine();
		jp.addVerticalStrut(5);

		jp.changeLine();
		JBTextField fld;
		jp.addLabel("Nom du serveur", true);
		fld = UIFactory.CreateJBTextField(0, smtp.getSmtpHost() == null ? "" : smtp.getSmtpHost(), 40);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("host"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Port", true);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smtp.getSmtpPort(), 5);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("port"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Timeout", true);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smtp.getSmtpTimeout(), 5);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("timeout"));
		jp.addRightComponent(fld, 2, 1);
		
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, smtp.getSmtpUser() == null ? "" : smtp.getSmtpUser(), 30);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("user"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Mot de passe", true);
		
		JPanel row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		
		final JPasswordField pwdfld = UIFactory.CreatePasswordField(smtp.getSmtpPassword() == null ? "" : smtp.getSmtpPassword(), 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new SmtpDocumentAdapter("password"));
		row.add(pwdfld);
		
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pwdfld.setEchoChar(pwdfld.getEchoChar() == (char) 0 ? '*' : (char) 0);
			}
		});
		row.add(bt2);
		
		jp.addRightComponent(row, 2, 1);
		
		jp.changeLine();
		jp.addLabel("Domaine (NTLM)", true);
		fld = UIFactory.CreateJBTextField(0, smtp.getDomain() == null ? "" : smtp.getDomain(), 15);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("domain"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Authentification", true);
		ButtonGroup grp = new ButtonGroup();
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Par défaut is selected when no method is stored; any other label is stored as is, e.g.
		// DIGEST-MD5.
		String auth[] = {"Par défaut", "LOGIN", "PLAIN", "DIGEST-MD5", "NTLM" };
		for (int i = 0; i < auth.length; i++) {
			boolean b = false;
			JRadioButton btn = UIFactory.CreateRadioButton(auth[i], b);
			btn.setActionCommand(auth[i]);
			if (i == 0 && StringUtility.isEmpty(smtp.getPreferedAuthMethod())) {
				btn.setSelected(true);
			} else if (auth[i].equals(smtp.getPreferedAuthMethod())) {
				btn.setSelected(true);
			}
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The label itself is stored first; Par défaut is then replaced by null.
					smtp.setPreferedAuthMethod(e.getActionCommand());
					if ("Par défaut".equals(smtp.getPreferedAuthMethod()))
						smtp.setPreferedAuthMethod(null);
				}
			});
			grp.add(btn);
			ps.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		
		
		jp.changeLine();
		jp.addLabel("Sécurité", true);
		grp = new ButtonGroup();
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String sec[] = {"Aucune", "SSL", "TRY_TLS", "TLS" };
		// security codes: 0 = none, 3 = SSL, 1 = TRY_TLS, 2 = TLS
		for (int i = 0; i < sec.length; i++) {
			boolean b = false;
			JRadioButton btn = UIFactory.CreateRadioButton(sec[i], b);
			btn.setActionCommand(sec[i]);
			// Buttons map in order to none, SECURITY_SSL, SECURITY_TRY_TLS and SECURITY_TLS; any
			// stored value other than those three constants selects Aucune.
			if (i == 0 && smtp.getSecurity() != SmtpClient.SECURITY_SSL && smtp.getSecurity() != SmtpClient.SECURITY_TRY_TLS
					&& smtp.getSecurity() != SmtpClient.SECURITY_TLS) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == SmtpClient.SECURITY_SSL && i==1) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == SmtpClient.SECURITY_TRY_TLS && i==2) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == SmtpClient.SECURITY_TLS && i==3) {
				btn.setSelected(true);
			}
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Any command other than the three named ones stores SECURITY_NONE.
					if ("SSL".equals(e.getActionCommand())) smtp.setSecurity(SmtpClient.SECURITY_SSL);
						else if ("TRY_TLS".equals(e.getActionCommand())) smtp.setSecurity(SmtpClient.SECURITY_TRY_TLS);
						else if ("TLS".equals(e.getActionCommand())) smtp.setSecurity(SmtpClient.SECURITY_TLS);
						else smtp.setSecurity(SmtpClient.SECURITY_NONE);
				}
			});
			grp.add(btn);
			ps.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		
		jp.changeLine();
		jp.addLabel("SSL cnx factory", true);
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Socket factory setting as free text, stored with setSslSocketFactory.
		fld = UIFactory.CreateJBTextField(0, smtp.getSslSocketFactory() == null ? "" : smtp.getSslSocketFactory(), 20);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("sslSocketFactory"));
		ps.add(fld);
		ps.add(new JLabel(" ( - = pour accepter les certificats auto-signés)"));
		jp.addRightComponent(ps, 2, 1);
		
		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		JButton bt = new JButton("Connexion");
		bt.setToolTipText("Effectuer un test de connexion");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProcessThread process = new ProcessThread("cnx", "smtp");
				{
					JBPrefs dlog = process.createProgressDialog(frame);
					process.start();
					dlog.setVisible(true);
				}
			}
		});
		p2.add(bt);

		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);
		return p;
	}



	private JLabel boldLabel(String s) {
		// Keeps the current font size and only adds bold, unlike the panel titles, which add 5
		// points.
		JLabel lab = new JLabel(s);
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
		return lab;
	}


	// Listener bound to one LDAP setting by the key given at construction; the keys are the ones
	// createLdapPanel passes, such as ldapPort.
	class LdapDocumentAdapter implements DocumentListener {
		String field = null;

		public LdapDocumentAdapter(String field) {
			this.field = field;
		}

		/**
		 * All three document callbacks funnel into update, so typing, deleting and attribute
		 * changes all resync the client.
		 */
		public void insertUpdate(DocumentEvent e) {
			update(e);
		}

		public void removeUpdate(DocumentEvent e) {
			update(e);
		}

		public void changedUpdate(DocumentEvent e) {
			update(e);
		}

		private void update(DocumentEvent e) {
			try {
				Document doc = e.getDocument();
				// The whole text is read on every change rather than the edited fragment, so the
				// setter always receives the full current value.
				String str = new String(doc.getText(0, doc.getLength()));
				// A numeric key with text that does not parse throws into the catch below; e.g.
				// clearing the port field leaves the old port in the client until a number is
				// typed.
				if ("ldapHost".equals(field))
					ldap.setHost(str);
				else if ("ldapPort".equals(field))
					ldap.setPort(Integer.parseInt(str));
				else if ("ldapTimeout".equals(field))
					ldap.setConnectionTimeout(Integer.parseInt(str));
				else if ("ldapBaseDn".equals(field))
					ldap.setBaseDN(str);
				else if ("ldapUser".equals(field))
					ldap.setUser(str);
				else if ("ldapPassword".equals(field))
					ldap.setPassword(str);
				else if ("ldapDn".equals(field))
					ldap.setDn(str);
				else if ("ldapFilter".equals(field))
					ldap.setFilter(str);
				else if ("ldapAttributes".equals(field))
					ldap.setAttributes(str);
				else if ("ldapSizelimit".equals(field))
					ldap.setSizeLimit(Integer.parseInt(str));

			} catch (Exception ex) {
			}
		}
	}

	// Same pattern for the CIFS panel: host, domain, share, directory, user and password go to
	// smb, port, timeout, realm and KDC go to smbj, and remoteFile goes to the shared tool field.
	class SmbDocumentAdapter implements DocumentListener {
		String field = null;

		public SmbDocumentAdapter(String field) {
			this.field = field;
		}

		public void insertUpdate(DocumentEvent e) {
			update(e);
		}

		public void removeUpdate(DocumentEvent e) {
			update(e);
		}

		public void changedUpdate(DocumentEvent e) {
			update(e);
		}

		private void update(DocumentEvent e) {
			try {
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if ("host".equals(field))
					smb.setHost(str);
				else if ("domain".equals(field)) {
					smb.setDomain(str);
				} else if ("service".equals(field)) {
					smb.setService(str);
				} else if ("directory".equals(field)) {
					smb.setDirectory(str);
				} else if ("user".equals(field)) {
					smb.setUser(str);
				} else if ("pass".equals(field)) {
					smb.setPass(str);
				}
				else if ("port".equals(field)) {
					// Integer fields have their own catch, so a partial number only skips that one
					// update.
					try {
						smbj.setPort(Integer.parseInt(str));
					} catch (Exception ex) {
					}
				}
				else if ("timeout".equals(field)) {
					try {
						smbj.setTimeout(Integer.parseInt(str));
					} catch (Exception ex) {
					}
				}
				else if ("realm".equals(field)) smbj.setRealm(str);
				else if ("kdc".equals(field)) smbj.setKdc(str);
				else if ("remoteFile".equals(field)) {
					remoteFile = str;
				}
			} catch (Exception ex) {
			}
		}
	}

	// Listener for the FTP panel; besides the ftp setters it writes the shared remoteFile and
	// remoteFileRename fields, which is why the CIFS panel borrows it for its rename field.
	class FtpDocumentAdapter implements DocumentListener {
		String field = null;

		public FtpDocumentAdapter(String field) {
			this.field = field;
		}

		public void insertUpdate(DocumentEvent e) {
			update(e);
		}

		public void removeUpdate(DocumentEvent e) {
			update(e);
		}

		public void changedUpdate(DocumentEvent e) {
			update(e);
		}

		private void update(DocumentEvent e) {
			try {
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if ("host".equals(field))
					ftp.setHost(str);
				else if ("port".equals(field)) {
					try {
						ftp.setPort(Integer.parseInt(str));
					} catch (Exception ex) {
					}
				}
				else if ("timeout".equals(field)) {
					try {
						ftp.setTimeout(Integer.parseInt(str));
					} catch (Exception ex) {
					}
				}
				else if ("user".equals(field)) ftp.setUser(str);
				else if ("password".equals(field)) {
					ftp.setPassword(str);
				} else if ("remoteDir".equals(field)) {
					ftp.setRemoteDir(str);
				} else if ("remoteFile".equals(field)) {
					remoteFile = str;
				} else if ("remoteFileRename".equals(field)) {
					remoteFileRename = str;
				} else if ("options".equals(field)) {
					ftp.setOptions(str);
				} else if ("postCommand".equals(field)) {
					ftp.setPostCommand(str);
				} else if ("keystorePass".equals(field)) {
					ftp.setKeystorePass(str);
				} else if ("truststorePass".equals(field)) {
					ftp.setTruststorePass(str);
				} else if ("proxyHost".equals(field)) {
					ftp.setProxyHost(str);
				} else if ("proxyPort".equals(field)) {
					try {
						ftp.setProxyPort(Integer.parseInt(str));
					} catch (Exception ex) {
					}
				} else if ("proxyUser".equals(field)) {
					ftp.setProxyUser(str);
				} else if ("proxyPassword".equals(field)) {
					ftp.setProxyPassword(str);
				}

			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Copies the text of an edited field into the matching HTTP client setting.
	 */
	class HttpDocumentAdapter
		implements DocumentListener
	{
		/**
		 * Key chosen by createHttpPanel: url, user, password, inputfile, keypass, httpHeader,
		 * parameters or jsonparameters.
		 */
		String              field;
		
		public HttpDocumentAdapter(String f)
		{
			super();
			field = f;
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if      ("url".equals(field))
				{
					http.setUrl(str);
				}
				else if ("user".equals(field))
				{
					http.setUser(str);
				}
				else if ("password".equals(field))
				{
					http.setPassword(str);
				}
				else if ("inputfile".equals(field))
				{
					http.setInputFilename(str);
				}
				else if ("outputfile".equals(field))
				{
					http.setOutputFile(str);
				}
				else if ("keypass".equals(field))
				{
					http.setKeypass(str);
				}
				else if ("httpHeader".equals(field))
				{
					http.setRequestHeaderAsString(str);
				}
				else if ("parameters".equals(field))
				{
					http.setParameters(str);
				}
				else if ("jsonparameters".equals(field))
				{
					http.setJsonParameters(str);
				}
			}
			catch (Exception ex){}
		}
	}

	/**
	 * Copies the text of an edited field into the matching connection setting of the tool.
	 */
	class DocumentAdapter
		implements DocumentListener
	{
		/**
		 * Key of a tool field edited on the SSL or TCP panel.
		 */
		String              field;
		
		public DocumentAdapter(String f)
		{
			super();
			field = f;
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if      ("host".equals(field))
				{
					host = str;
				}
				else if ("port".equals(field))
				{
					try
					{
						// A value that does not parse keeps the previous port, e.g. an empty field
						// while retyping.
						port = Integer.parseInt(str);
					}
					catch (Exception ex){}
				}
				else if ("timeout".equals(field))
				{
					try
					{
						timeout = Integer.parseInt(str);
					}
					catch (Exception ex){}
				}
				else if ("keypass".equals(field))
				{
					keypass = str;
				}
				else if ("trustpass".equals(field))
				{
					trustpass = str;
				}
				else if ("header".equals(field))
				{
					header = str;
				}
				else if ("footer".equals(field))
				{
					footer = str;
				}
				else if ("tcpfile".equals(field))
				{
					tcpfile = str;
				}
			}
			catch (Exception ex){}
		}
	}

	/**
	 * Copies the text of an edited field into the matching SMTP client setting.
	 */
	class SmtpDocumentAdapter
		implements DocumentListener
	{
		String              field;
		
		public SmtpDocumentAdapter(String f)
		{
			super();
			field = f;
			// Each adapter logs its key to stderr when built, so building the SMTP panel prints
			// one line per field.
			System.err.println("SmtpDocumentAdapter "+field);
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if      ("host".equals(field))
				{
					smtp.setSmtpHost(str);
				}
				else if ("port".equals(field))
				{
					try
					{
						// A port that does not parse is skipped and the client keeps its previous
						// port.
						smtp.setSmtpPort(Integer.parseInt(str));
					}
					catch (Exception ex){}
				}
				else if ("timeout".equals(field))
				{
					try
					{
						smtp.setSmtpTimeout(Integer.parseInt(str));
					}
					catch (Exception ex){}
				}
				else if ("user".equals(field))
				{
					smtp.setSmtpUser(str);
				}
				else if ("password".equals(field))
				{
					smtp.setSmtpPassword(str);
				}
				else if ("domain".equals(field))
				{
					smtp.setDomain(str);
				}
				else if ("sslSocketFactory".equals(field))
				{
					smtp.setSslSocketFactory(str);
				}
			}
			catch (Exception ex){}
		}
	}

	private
	JMenuBar createMenuBar()
	{
		// Every item sends its action command to this tool's actionPerformed; the CIFS item uses
		// the command cifs, which opens the SMB panel.
		JMenuBar  mb   = new JMenuBar();
		
		JMenu     menu = new JMenu("Opérations");
		JMenuItem item = new JMenuItem("FTP");
		item.setActionCommand("ftp");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("CIFS");
		item.setActionCommand("cifs");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("HTTP");
		item.setActionCommand("http");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("LDAP");
		item.setActionCommand("ldap");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("SMTP");
		item.setActionCommand("smtp");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("SSL");
		item.setActionCommand("ssl");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("TCP");
		item.setActionCommand("tcp");
		item.addActionListener(this);
		menu.add(item);
		
		menu.addSeparator();
		
		// Save writes the fixed startup file; Save as and Read open a chooser in the conf folder
		// under zenvizo.base.
		item = new JMenuItem("Enregistrer la config");
		item.setActionCommand("saveConfig");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("Enregistrer la config sous");
		item.setActionCommand("saveConfigAs");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("Lire une config");
		item.setActionCommand("readConfig");
		item.addActionListener(this);
		menu.add(item);
		
		menu.addSeparator();
		
		item = new JMenuItem("Quitter");
		item.setActionCommand("exit");
		item.addActionListener(this);
		menu.add(item);
		
		mb.add(menu);
		
		menu = new JMenu("?");
		item = new JMenuItem("about");
		item.setActionCommand("about");
		item.addActionListener(this);
		menu.add(item);
		mb.add(menu);
		return mb;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the menu item's action command; an unknown command does nothing.
		if      ("exit".equals(e.getActionCommand()))
		{
			try
			{
				// Any disconnect failure is ignored so that exit always proceeds.
				ftp.disconnect(true);
			}
			catch (Exception e2)
			{
			}
			System.exit(0);
		}
		else if ("saveConfig".equals(e.getActionCommand()))
		{
			// Same file that gui reads at start, so these settings become the startup settings.
			saveConfig("${zenvizo.home}${/}.zenvizo${/}txtool.properties");
		}
		else if ("saveConfigAs".equals(e.getActionCommand()))
		{
			JFileChooser jfc = new JFileChooser(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new FileFilter()
			{
				@Override
				public
				boolean accept(File f)
				{
					if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
					{
						return false;
					}
					return true;
				}
				
				@Override
				public
				String getDescription()
				{
					return "Fichier properties (.properties)";
				}
			});
			if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
				File file = jfc.getSelectedFile();
				// A missing extension is appended, e.g. choosing prod saves prod.properties in the
				// same folder.
				if (!file.getName().endsWith(".properties"))
				{
					file = new File(file.getParent(), file.getName()+".properties");
				}
				// ret stays 0 for a new file; for an existing one the dialog returns the index of
				// the pressed button, 0 for Ecraser and 1 for Annuler, or -1 when closed, so only
				// Ecraser saves.
				int ret=0;
				if (file.exists())
				{
					String []buttons = { "Ecraser", "Annuler" };
					String []text    = { "Le fichier "+file.getName()+" existe déjà", "Voulez-vous l'écraser ?" };
					ret = JOptionPane.showOptionDialog(frame, text, "ATTENTION !", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, "Annuler");
				}
				if (ret == 0)
				{
					// The absolute path is passed on, and saveConfig still expands any
					// placeholders in it.
					saveConfig(file.getAbsolutePath());
				}
			}
		}
		else if ("readConfig".equals(e.getActionCommand()))
		{
			JFileChooser jfc = new JFileChooser(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new FileFilter()
			{
				@Override
				public
				boolean accept(File f)
				{
					if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
					{
						return false;
					}
					return true;
				}
				
				@Override
				public
				String getDescription()
				{
					return "Fichier properties (.properties)";
				}
			});
			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
				File file = jfc.getSelectedFile();
				// A typed name that does not exist is ignored without a message.
				if (file.exists())
				{
					try
					{
						// readConfig replaces the client objects, so the FTP panel is rebuilt to
						// show the loaded values; it is the FTP panel whatever defaultPanel the
						// file names.
						readConfig(file);
						changeCenterPanel(createFtpPanel());
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
		else if ("about".equals(e.getActionCommand()))
		{
			String []buttons = { "Fermer" };
			// Shows the Java, OS and zenvizo properties of this JVM; an unset property appears as
			// null.
			String []text    = { "Java : "+System.getProperty("java.vendor"),
			                     System.getProperty("java.version") + " " + System.getProperty("java.vm.name"),
			                     "OS : "+System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"),
			                     "java.home : "+System.getProperty("java.home"),
			                     "zenvizo.home : "+System.getProperty("zenvizo.home"),
			                     "zenvizo.base : "+System.getProperty("zenvizo.base"),
			                     "jdk.tls.useExtendedMasterSecret : "+System.getProperty("jdk.tls.useExtendedMasterSecret") };
			JOptionPane.showOptionDialog(frame, text, "INFO", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, "Fermer");
		}
		else if ("ftp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createFtpPanel());
		}
		else if ("cifs".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSmbPanel());
		}
		else if ("ldap".equals(e.getActionCommand()))
		{
			changeCenterPanel(createLdapPanel());
		}
		else if ("http".equals(e.getActionCommand()))
		{
			changeCenterPanel(createHttpPanel());
		}
		else if ("ssl".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSslPanel());
		}
		else if ("tcp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createTcpPanel());
		}
		else if ("smtp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSmtpPanel());
		}
	}

    // Worker that runs the chosen protocol action and shows the result in a dialog.
    class ProcessThread extends Thread {
		/**
		 * Action name such as list, put or cnx; for ssl, tcp and smtp the protocol alone decides,
		 * http uses it to pick GET or POST, and ftp, smb and ldap branch on it.
		 */
		String        action;
		/**
		 * Protocol key: ftp, smb, ldap, ssl, tcp, http or smtp.
		 */
		String        protocole;
		/**
		 * Extra argument; run reads it only for mget and mput, as the local folder.
		 */
		String        param;
		JProgressBar  progressBar;
		JBPrefs       progressDialog;
		JBPrefs       dialog;
        /**
         * Set when the SSL handshake failed but a chain could still be returned; the result dialog
         * then says the connection failed while still showing the chain.
         */
        private String errorssl;
		
		ProcessThread(String action, String protocole)
		{
			super();
			this.action    = action;
			this.protocole = protocole;
		}
		
		void setParam(String s)
		{
			// Must be called before start to take effect for mget and mput.
			param = s;
		}
		
		JBPrefs createProgressDialog(Component comp)
		{
			// Must be called before start: run disposes progressDialog when it finishes, and the
			// abort button needs it too.
			JPanel pane = new JPanel();
			pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
			
			JLabel  lab = UIFactory.CreateLabel("Connexion en cours");
			lab.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			lab.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			lab.setHorizontalAlignment(SwingConstants.CENTER);
			pane.add(lab);
			pane.add(Box.createVerticalStrut(5));
			
			progressBar = new JProgressBar();
			progressBar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			progressBar.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			// Indeterminate bar, since the worker reports no progress.
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(true);
			progressBar.setString("Veuillez patientez S.V.P.");
			pane.add(progressBar);
			pane.add(Box.createVerticalStrut(5));
			
			// Cleared here, before the thread starts, so an abort from an earlier run does not
			// hide this result.
			cancelAction = false;
			JButton bt = new JButton("Abandonner");
			bt.addActionListener(new ActionListener()
			{
				@Override
				public
				void actionPerformed(ActionEvent e)
				{
					// Abort only closes the dialog and sets the flag; the worker keeps running to
					// its end and then returns without showing anything.
					cancelAction = true;
					progressDialog.dispose();
				}
			});
			pane.add(bt);
			
			progressDialog = JBPrefs.CreateJBPrefs(comp, "Connexion en cours", pane, 400, 120, 0);
			progressBar.setBorder(new LineBorder(progressDialog.getBackground().darker()));
			// Modal, so the caller's setVisible blocks until this dialog is disposed.
			progressDialog.setModal(true);
			return progressDialog;
		}

        /**
         * Runs in three phases: protocol setup with a trace file and a connect, the operation
         * chosen by protocol and then by action, and result display; ok becomes true only if the
         * first two phases finish without throwing.
         */
        public void run() {
            System.err.println("protocole=" + protocole);

            String content, traces;
            errorssl = traces = null;
            content = "";                    // result
            boolean ok = false;
            File traceFile = null;

            // initial config :
            String backRemoteDir = null;
            // Restored after a successful FTP run, so the client keeps the directory configured in
            // the panel.
            backRemoteDir = ftp.getRemoteDir();
            PrintWriter pw = null;
            // Cleared so the dialog shows a certificate panel only when this run's SSL test
            // returned a chain.
            x509 = null;
            try {
                if ("ftp".equals(protocole)) {
                    // Each traced protocol gets a temp file with a protocol prefix; the
                    // PrintWriter flushes on println, and the file is read back and deleted in the
                    // finally block.
                    traceFile = File.createTempFile("ftpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);

                    // dirige les logs VERS le fichier de trace :
                    if (redirectErr) {
                        // System.out and System.err both point at the trace file from here on.
                        PrintStream err = new PrintStream(new FileOutputStream(traceFile));
                        // redirect System.out and System.err :
                        System.setOut(err);
                        System.setErr(err);
                    }
                    ftp.setDebug(true);
                    ftp.setDebugWriter(pw);
                    // The connect itself is part of every FTP action, so a connect failure ends
                    // the run in the error dialog.
                    ftp.connect();
                } else if ("ldap".equals(protocole)) {
                    traceFile = File.createTempFile("ldapdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    // Writes the XML dump of the LDAP settings first, so the traces start with the
                    // configuration used.
                    pw.println(ldap.toString() + "\n\n");
                    ldap.setDebug(true);
                    ldap.setDebugWriter(pw);
                    ldap.connect();
                } else if ("ssl".equals(protocole) || "tcp".equals(protocole)) {
                    // A URL in the host field is reduced to its host part and written back to the
                    // shared host field; the port field stays as typed, and a parse failure leaves
                    // the host unchanged.
                    if (host.startsWith("http")) {
                        try {
                            URLParser u = new URLParser(host);
                            host = u.getHost();
                        } catch (Exception ex) {
                        }
                    }
                    traceFile = File.createTempFile("tcpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                } else if ("http".equals(protocole)) {
                    traceFile = File.createTempFile("httpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    pw.println(http.toString() + "\n\n");
                    // Verbose, non-quiet mode with traces sent to the temp file.
                    http.setQuiet(false);
                    http.setVerbose(true);
                    http.setDebugWriter(pw);
                } else if ("smb".equals(protocole)) {
                    // With SMBJ the settings from the CIFS panel are copied from smb into smbj and
                    // a session is opened; otherwise the classic client connects. No trace file is
                    // made for CIFS.
                    if (isUseSmbj()) {
                        smbj.setHost(smb.getHost());
                        smbj.setUsername(smb.getUser());
                        smbj.setPassword(smb.getPass());
                        smbj.setDomain(smb.getDomain());
                        smbj.setShare(smb.getService());
                        smbj.setDirectory(smb.getDirectory());
                        smbj.open();
                    } else {
                        smb.connect();
                    }

                } else if ("smtp".equals(protocole)) {
                    traceFile = File.createTempFile("smtpdbg_", ".tmp");
                    pw = new PrintWriter(new FileOutputStream(traceFile), true);
                    pw.println(smtp.toString() + "\n\n");
                    smtp.setDebug(true);
                    smtp.setVerbose(true);
                    smtp.setDebugWriter(pw);
                }

                // Protocol branches come first, so for ssl, http, tcp and smtp the action is not
                // looked at, apart from the http choice between GET and POST.
                if ("ssl".equals(protocole)) {
                    // lancement du test :
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintWriter out = new PrintWriter(baos);
                    out.println(host + ":" + port + "\n\n");
                    // Returns the server chain only when the chain-collecting trust manager was
                    // used.
                    x509 = processSsl(pw, out);
                    out.flush();
                    out.close();
                    content = baos.toString();
                    if (x509 != null) {
                        pw.println("-------------------------");
                    }
                    pw.println(content);
                } else if ("http".equals(protocole)) {
                    // An empty output file is replaced by '+', which the branch below treats as a
                    // request to show the response here.
                    if (StringUtility.isEmpty(http.getOutputFile())) {
                        http.setOutputFile("+");
                    }
                    if ("post".equals(action)) {
                        http.post();
                    } else {
                        http.get();
                    }
                    StringBuilder sb = new StringBuilder("HTTP : " + http.toString());
                    sb.append("\nHTTP-HEADERS :\n\t");
                    // Headers are joined one per line, and every line break is followed by a tab
                    // so each header is indented under the title.
                    sb.append(StringUtility.ToString(http.getHeaders(), "\n").replaceAll("\n", "\n\t"));
                    sb.append("\n\n");
                    if ("+".equals(http.getOutputFile())) {
                        sb.append("HTTP-CODE=" + http.getCode() + " HTTP-RESPONSE :\n");
                        sb.append(http.getResponse());
                    } else {
                        sb.append("Contenu sauvé dans le fichier ").append(http.getOutputFile());
                    }
                    content = sb.toString();
                } else if ("tcp".equals(protocole)) {
                    Socket socket = null;
                    try {
                        if (!ssl) {
                            // Resolved first so the address can be logged to stderr before
                            // connecting.
                            InetAddress addr = InetAddress.getByName(host);
                            System.err.println("addr=" + addr);
                            InetSocketAddress iaddr = new InetSocketAddress(addr, port);
                            socket = new Socket();
                            // timeout is in seconds, e.g. 20 gives a 20000 ms connect limit.
                            socket.connect(iaddr, timeout * 1000);
                        } else {
                            // The SSL path creates a connected socket directly, so no connect
                            // timeout applies there.
                            SocketFactory socketFactory = new LazySSLSocketFactory();
                            socket = socketFactory.createSocket(host, port);
                        }
                        // Also bounds each read below; a silent server makes read throw
                        // SocketTimeoutException, which ends the run in the error dialog.
                        socket.setSoTimeout(timeout * 1000);
                        System.err.println("connect ok");
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        // Header, file content and footer are written in that order, and len0
                        // counts their bytes for the log; each empty part is skipped.
                        int len0 = 0;
                        if (!StringUtility.isEmpty(header)) {
                            // The converted header is encoded with the platform charset.
                            byte[] buf = StringUtility.ToBinary(header).getBytes();
                            len0 += buf.length;
                            out.write(buf);
                        }
                        if (!StringUtility.isEmpty(tcpfile)) {
                            // The whole file is read into memory before sending.
                            byte[] buf = FileContent.getContent(tcpfile);
                            len0 += buf.length;
                            out.write(buf);
                        }
                        if (!StringUtility.isEmpty(footer)) {
                            byte[] buf = StringUtility.ToBinary(footer).getBytes();
                            len0 += buf.length;
                            out.write(buf);
                        }

                        out.flush();
                        System.err.println("send ok " + len0);
                        ByteArrayOutputStream ba = new ByteArrayOutputStream();
                        // Reads again only while the previous read filled the buffer exactly; e.g.
                        // a 100-byte reply stops after one read.
                        byte[] buf = new byte[4069];
                        int len = in.read(buf);
                        System.err.println("read " + len);
                        if (len > 0) {
                            ba.write(buf, 0, len);
                        }
                        while (len == buf.length) {
                            len = in.read(buf);
                            if (len > 0) {
                                ba.write(buf, 0, len);
                            }
                        }
                        // Decoded with the platform default charset.
                        content = ba.toString();
                    } finally {
                        try {
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception ex) {
                        }
                    }
                } else if ("smtp".equals(protocole)) {
                    // Only tests the connection; its traces go to the writer set in the setup
                    // phase.
                    smtp.testConnection(null);
                } else if ("list".equals(action) || "parse-list".equals(action)) {
                    String[] list = null;
                    if ("ftp".equals(protocole)) {
                        // Lists '.', the remote directory currently set on the client.
                        list = ftp.list(".", true);
                        if ("parse-list".equals(action)) {
                            DirParser dp = new DirParser();
                            // A format entry in the FTP options string, when present, is handed to
                            // DirParser before parsing.
                            String f = getFtpOption("format");
                            if (!StringUtility.isEmpty(f)) {
                                dp.setFormat(f);
                            }
                            TxFile[] tx = dp.parse(list, false);
                            list = new String[tx.length];
                            for (int i = 0; i < list.length; i++) {
                                // Each parsed entry is turned back into one line of name, size and
                                // date.
                                list[i] = tx[i].toNameSizeDate();
                            }
                        }
                    } else if ("ldap".equals(protocole)) {
                        // An LDAP search fills content directly and leaves list null, so the join
                        // below is skipped.
                        DomMappedRecord rec = ldap.search(ldap.getDn(), ldap.getFilter(), ldap.getAttributes(), ldap.getScope(), null, false);
                        if (rec != null) {
                            content = (String) rec.assemble();
                        } else {
                            content = "no record found...";
                        }
                    } else if (isUseSmbj()) {
                        list = smbj.dir();
                    } else {
                        list = smb.dir(true);
                    }
                    // Listing lines are joined with a newline after each one.
                    if (list != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < list.length; i++) {
                            sb.append(list[i]).append("\n");
                        }
                        content = sb.toString();
                    }
                } else if ("put".equals(action)) {
                    File f = new File(file);
                    // An empty remote name defaults to the local file name and is written back to
                    // remoteFile, e.g. /tmp/a.txt gives a.txt; with no local file, new File(null)
                    // throws NullPointerException and the run ends in the error dialog.
                    if (StringUtility.isEmpty(remoteFile)) {
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        // The second argument is passed as null.
                        ftp.put(f, null, remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.put(f, remoteFile);
                    } else {
                        smb.put(f, remoteFile);
                    }
                    content = "Transfert " + protocole + " du fichier " + f.getAbsolutePath() + " --> " + remoteFile + " OK";
                } else if ("mput".equals(action)) {
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    // Only FTP is used here; param is the folder chosen in the dialog.
                    File dir = new File(param);
                    if (dir.exists()) {
                        ftp.mput(dir);
                        content = "Envoi " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " OK";
                    } else {
                        content = "Envoi " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " impossible : le dossier n'existe pas";
                    }
                } else if ("append".equals(action)) {
                    File f = new File(file);
                    if (StringUtility.isEmpty(remoteFile)) {
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        ftp.append(f, null, remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.append(f, remoteFile);
                    } else {
                        smb.append(f, remoteFile);
                    }
                    content = "Transfert " + protocole + " du fichier " + f.getAbsolutePath() + " --> " + remoteFile + " OK";
                } else if ("get".equals(action)) {
                    // Without a local file the download goes to a file named after the remote one,
                    // relative to the working directory.
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    File f = new File(fn);
                    if ("ftp".equals(protocole)) {
                        ftp.get(remoteFile, f);
                    } else if (isUseSmbj()) {
                        // The argument order differs between the two CIFS clients: smbj takes the
                        // local file first.
                        smbj.get(f, remoteFile);
                    } else {
                        smb.get(remoteFile, f);
                    }
                    content = "Reception " + protocole + " du fichier " + f.getAbsolutePath() + " OK";
                } else if ("mget".equals(action)) {
                    String fn = file;
                    if (StringUtility.isEmpty(fn)) {
                        fn = remoteFile;
                    }
                    // The destination folder is created when missing, then the current remote
                    // directory is fetched into it.
                    File dir = new File(param);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    ftp.mget(".", dir, false);
                    content = "Reception " + protocole + " des fichiers dans le dossier " + dir.getAbsolutePath() + " OK";
                } else if ("delete".equals(action)) {
                    if ("ftp".equals(protocole)) {
                        ftp.delete(remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.deleteFile(remoteFile);
                    } else {
                        smb.delete(remoteFile);
                    }
                    content = "Effacement " + protocole + " du fichier " + remoteFile + " OK";
                } else if ("rename".equals(action)) {
                    // With no remote name the local file's name is the one renamed.
                    if (StringUtility.isEmpty(remoteFile)) {
                        File f = new File(file);
                        remoteFile = f.getName();
                    }
                    if ("ftp".equals(protocole)) {
                        ftp.rename(remoteFile, remoteFileRename);
                    } else if (isUseSmbj()) {
                        smbj.renameFile(remoteFile, remoteFileRename, true);
                    } else {
                        smb.rename(remoteFile, remoteFileRename);
                    }
                    content = "Renommage " + protocole + " du fichier " + remoteFile + " en " + remoteFileRename + " OK";
                } else if ("mkdir".equals(action)) {
                    if ("ftp".equals(protocole)) {
                        ftp.mkdir(remoteFile);
                    } else if (isUseSmbj()) {
                        smbj.createFolder(remoteFile);
                    } else {
                        smb.mkdir(remoteFile);
                    }
                    content = "Création " + protocole + " du dossier " + remoteFile + " OK";
                } else if ("cnx".equals(action)) {
                    content = "Connexion " + protocole + " OK";
                }
                // Only FTP and LDAP are disconnected here; ok is set afterwards, so a failing
                // disconnect also counts as a failed run.
                if ("ftp".equals(protocole)) {
                    ftp.disconnect(true);
                } else if ("ldap".equals(protocole)) {
                    ldap.disconnect();
                }
                ok = true;
            } catch (Throwable ex) {
                // The error text starts with the client's state for FTP, HTTP and CIFS, followed
                // by the full stack trace.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter err = new PrintWriter(baos, true);
                if ("ftp".equals(protocole)) {
                    err.println("ERREUR FTP " + ftp.toString());
                } else if ("http".equals(protocole)) {
                    err.println("ERREUR HTTP " + http.toString());
                    err.println("code=" + http.getCode() + " RESP=" + http.getTextResponse());
                    err.println();
                } else if ("smb".equals(protocole)) {
                    if (isUseSmbj()) {
                        err.println("ERREUR SMB " + smbj.toString());
                    } else {
                        err.println("ERREUR SMB " + smb.toString());
                    }
                }
                ex.printStackTrace(err);
                content = baos.toString();
            } finally {
                // Cleared after every run, success or not.
                ftp.cmd = null;
                // Traces are read back only after the writer is closed so all output is on disk,
                // then the temp file is deleted.
                if (traceFile != null) {
                    try {
                        pw.flush();
                        pw.close();
                        traces = FileContent.getContentAsString(traceFile);
                    } catch (IOException ex) {
                    }
                    traceFile.delete();
                }
            }
            // Restored only on success; after a failure the client keeps whatever directory it
            // ended with.
            if (ok && "ftp".equals(protocole)) {
                ftp.setRemoteDir(backRemoteDir);
            }
            // After an abort the progress dialog is already gone, so nothing is shown.
            if (cancelAction) {
                return;
            }
            // The worker closes the progress dialog itself, which releases the modal setVisible
            // call in the button handler.
            progressDialog.dispose();

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            if (ok) {
                JPanel row = new JPanel();
                row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
                // An SSL handshake failure with a captured chain still counts as ok, but errorssl
                // switches the label to a connection error.
                if (errorssl == null) {
                    row.add(new JLabel("Connexion OK  "));
                } else {
                    row.add(new JLabel("Erreur de connexion " + protocole + "  "));
                }
                if (traces != null) {
                    JPanel pt = new JPanel();
                    pt.setLayout(new BoxLayout(pt, BoxLayout.Y_AXIS));
                    pt.add(new JLabel("TRACES"));

                    // Trace area height is the line count capped at 32 rows; countLines adds one,
                    // so a 3-line trace gets 4 rows.
                    int line = Math.min(32, countLines(traces));
                    JTextArea ta = new JTextArea(line, 100);
                    ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    ta.setBackground(Color.BLACK);
                    ta.setForeground(Color.YELLOW);
                    ta.setText(traces);
                    pt.add(new JScrollPane(ta));
                    JButton bt = new JButton("Traces");
                    bt.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The trace panel opens in its own dialog owned by the result dialog,
                            // which exists by the time the button can be clicked.
                            JBPrefs dlog = new JBPrefs(dialog, "Traces du protocole", true, 1);
                            dlog.setButtonText(1, "Fermer");
                            dlog.setMainPanel(pt);
                            UIFactory.CenterDialog(dialog, dlog);
                            dlog.setVisible(true);
                        }
                    });
                    row.add(bt);
                }
                panel.add(row);
            } else {
                panel.add(new JLabel("Erreur de connexion " + protocole));
                if (traces != null) {
                    // On failure the traces are appended to the error text instead of getting a
                    // button.
                    content = content + "\n\nTRACES :\n" + traces;
                }
            }

            // Created only after all work is done, so the Traces button above refers to it through
            // the dialog field.
            dialog = new JBPrefs(frame, "", true, 1);
            dialog.setButtonText(1, "Fermer");

            // A returned chain replaces the text area with one row per certificate; the SSL report
            // stays available in the traces.
            if (x509 != null) {
                panel.add(createX509Panel());
            } else {
                // Between 12 and 32 rows: e.g. a 5-line text gives countLines 6 and so 12 rows,
                // while 100 lines give 32 rows with scrolling.
                int line = Math.max(12, Math.min(32, countLines(content)));
                JTextArea ta = new JTextArea(line, 100);
                ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                ta.setBackground(Color.BLACK);
                ta.setForeground(Color.YELLOW);
                ta.setText(content);
                panel.add(new JScrollPane(ta));
            }
            dialog.setMainPanel(panel);
            UIFactory.CenterDialog(frame, dialog);
            // Modal, so this worker thread waits here until the user closes the result.
            dialog.setVisible(true);

        }

        private X509Certificate[] processSsl(PrintWriter pw, PrintWriter out) throws Exception {
            // Returns the server chain when the chain-collecting trust manager is used, whether or
            // not the handshake worked, and null with a truststore; handshake failures are
            // rethrown only with a truststore.
            errorssl=null;
            try {
                // Registered by reflection so the tool still runs without the BouncyCastle
                // library; a failure is only printed.
                Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            KeyManager[] keyManager=null;
            TrustManager[] trustManager=null;

            // Loaded as JKS with keypass for both the store and its keys; an empty path leaves
            // keyManager null, so SSLContext.init falls back to its default key managers.
            if (!StringUtility.isEmpty(keystore)) {
                File f= new File( StringUtility.parseSystemProperty(keystore));
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(new FileInputStream(f), keypass.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(ks, keypass.toCharArray());
                keyManager = kmf.getKeyManagers();
            }
            // The truststore path goes through the same property expansion and is loaded as JKS
            // with trustpass.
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
                // Its debug output goes to the SSL trace file.
                jtm=new zenvizo.util.ZenvizoTrustManager(true, true) ;
                jtm.setDebugWriter(pw);
                trustManager= new TrustManager[1];
                trustManager[0]=jtm;
            }

            // First attempt with the JVM default factory; its outcome is only written to the
            // report and never fails the test, so the result shows default trust next to the
            // configured one.
            try {
                SocketFactory socketfactory = javax.net.ssl.SSLSocketFactory.getDefault();
                javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) socketfactory.createSocket(host, port);
                // Without startHandshake an SSL socket is only connected; the handshake would
                // start on first I/O, so the OK line then confirms reachability only.
                if (handshake) {
                    socket.startHandshake();
                }
                out.println("Connexion utilisant la default SSLSocketFactory OK");
            } catch (Exception e) {
                out.println("Connexion impossible en utilisant la default SSLSocketFactory :\n"+e.toString());
            }

            // The configured or collecting trust managers are used here, never null.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(keyManager, trustManager, new SecureRandom());
            javax.net.ssl.SSLSocketFactory socketfactory = sslcontext.getSocketFactory();
            // A connect failure here is outside the try, so it propagates to run and the dialog
            // shows the error.
            javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) socketfactory.createSocket(host, port);
            try {
                if (handshake) {
                    socket.startHandshake();
                }
            } catch (Exception e) {
                out.println("Connexion impossible en utilisant ZenvizoTrustManager :\n");
                e.printStackTrace(out);
                errorssl= e.toString();
                // With the collecting manager the chain it saw is returned and errorssl marks the
                // failure; with a truststore the exception goes up to run.
                if (jtm!=null) {
                    return jtm.getServerChain();
                }
                throw e;
            }
            out.print("\n\nConnexion OK");
            // The truststore path is named in the report only when one was used.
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
             // Splits on commas, then each part on '=', and returns the value of the first part
             // whose key matches case-insensitively, e.g. what=CN gives host.example for the
             // sample; null when no part matches or on any exception.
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
        // One row per certificate in x509, in the order the server sent them, each with its CN and
        // a Save button; x509 must be non-null when this is called.
        JBGridLayoutPanel jp=new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        JLabel lab=new JLabel("Chaîne de certificats envoyée par le serveur :");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        // The title spans three columns, above the label, CN and button columns of the rows.
        jp.add(lab, 3, 1);
        jp.changeLine();

        jp.addVerticalStrut(5);
        jp.changeLine();
        for (int i=0; i<x509.length; i++) {
            jp.addLabel("CN n° "+(i+1), true);
            jp.add(new JLabel(getPrincipalField(x509[i].getSubjectDN().toString(), "CN")));
            JButton bt=new JButton("Sauver");
            // The certificate index travels as the action command and is parsed back on click to
            // pick the certificate.
            bt.setActionCommand(""+i);
            bt.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index=Integer.parseInt(e.getActionCommand());
                    X509Certificate cert=x509[index];
                    // The proposed file name is the CN with spaces replaced by underscores plus
                    // .pem, e.g. CN My Server gives My_Server.pem.
                    String certName=getPrincipalField(cert.getSubjectDN().toString(), "CN").replace(' ', '_')+".pem";
                    JFileChooser jfc= new JFileChooser(userDir);
                    jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    jfc.setDialogTitle("Sauver le certficat");
                    jfc.setSelectedFile(new File(userDir, certName));
                    if ( jfc.showSaveDialog( frame ) == JFileChooser.APPROVE_OPTION)
                    {
                        File dest=jfc.getSelectedFile();
                        // Defaults to yes, so a new file is written without asking.
                        int rep=JOptionPane.YES_OPTION;
                        if (dest.exists()) {
                           rep= UIFactory.YesNoDialog(frame,  "Le fichier "+dest.getName()+ " existe déjà - voulez-vous l'écraser ?", JOptionPane.YES_OPTION);
                        }

                        if (rep==JOptionPane.YES_OPTION) {
                            try {
                                // Saved in PEM form to the chosen file; any failure is only
                                // printed.
                                CertificateUtility.savePEMCertificate(cert, dest, true);
                                System.err.println("certificate "+cert.getSubjectDN().toString()+" saved in "+dest.getAbsolutePath());
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        }
                        // The chosen folder becomes userDir, so the next Save starts there.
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
            // Counts lines by reading them one by one starting from 1, so the result is one more
            // than the line count: a two-line text gives 3 and an empty text gives 1.
            BufferedReader br = new BufferedReader(new StringReader(s));
            int l=1;
            while (br.readLine()!=null) l++;
            return l;
        } catch (Exception e) {
        }
        // Any read failure yields a single line.
        return 1;
    }

    private void saveConfig(String path) {
        try {
            // The path may hold ${...} placeholders, expanded here; an existing file is
            // overwritten without asking.
            File f= new File(StringUtility.parseSystemProperty(path));
            // Keys from all clients and the tool go into one properties set, written in a single
            // store call.
            SortedProperties properties= new  SortedProperties();
            // Null strings become empty values because Properties, being a Hashtable, rejects null
            // values with NullPointerException; numbers and booleans are written through string
            // concatenation.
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
            properties.put("ftp.keystoreFile", ftp.getKeystoreFile()==null ? "" : ftp.getKeystoreFile());
            properties.put("ftp.keystorePass", ftp.getKeystorePass()==null ? "" : ftp.getKeystorePass());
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

            // smbj. keys are read back by readConfig's own smbj block.
            properties.put("smbj.authType", smbj.getAuthType()==null ? "" : smbj.getAuthType());
            properties.put("smbj.realm", smbj.getRealm()==null ? "" : smbj.getRealm());
            properties.put("smbj.kdc", smbj.getKdc()==null ? "" : smbj.getKdc());
            properties.put("smbj.port", ""+smbj.getPort());
            properties.put("smbj.timeout", ""+smbj.getTimeout());

            properties.put("ldap.host", ldap.getHost()==null ? "" : ldap.getHost());
            properties.put("ldap.port", ""+ldap.getPort());
            properties.put("ldap.protocol", ldap.getProtocol()==null ? "" : ldap.getProtocol());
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
            // The input File is saved as its absolute path.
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

            // The live frame geometry is saved, so the next start opens at this size and place
            // through setWidth, setHeight, setPosx and setPosy.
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
            // An empty defaultPanel opens the FTP panel at the next start.
            properties.put("defaultPanel", defaultPanel==null ? "" : defaultPanel);
            properties.put("useSmbj", ""+useSmbj);

            // An I/O error is only printed; the menu action gives no feedback either way.
            properties.store(new FileOutputStream(f), "");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    // Used when a config sets posx and posy; saveConfig writes the frame's current x and y under
    // those keys.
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
        // Empty or null options return null without any parsing.
        if (StringUtility.isEmpty(ftp.getOptions()))
            return null;
        // Options are key=value entries split on ';'; the key is trimmed and compared
        // case-insensitively, e.g. an entry 'Format = x' matches format and returns x.
        String[] tab=StringUtility.toArray(ftp.getOptions(), ";", true);
        for (int i=0; i<tab.length; i++) {
            int eq=tab[i].indexOf('=');
            // eq < 1 skips entries with no '=' and entries whose key would be empty, such as '=x'.
            if (eq<1) continue;
            String k= tab[i].substring(0,eq).trim();
            if (k.equalsIgnoreCase(key)) {
                // The value is everything after the first '=', trimmed.
                return tab[i].substring(eq+1).trim();
            }
        }
       return null;
    }
}
