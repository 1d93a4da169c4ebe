package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import zenvizo.convert.JavaXML;
import zenvizo.port.ldap.LdapClient;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion ( date    = { "31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021" },
                reason  = { "new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj" } )
public class TxTool implements ActionListener
{
  JFrame frame;

  transient JPanel centerPanel;

  int width = 640;
  int height = 500;

  int posx = -1;
  int posy = -1;

  
  private boolean cancelAction;

  String remoteFile;
  String remoteFileRename;
  String file;  
  boolean laconicLog;
  
  Ftp ftp = new Ftp();
  Smb smb = new Smb();
  Smbj smbj = new Smbj();
  Http http = new Http();
  SmtpClient smtp = new SmtpClient();

  // toString is overridden to render this client's settings as XML with the "ldap" root element.
  LdapClient ldap = new LdapClient()
  {
    @Override
    public String toString()
    {
      JavaXML xmlConv = new JavaXML("ldap");
      xmlConv.setFormat("allow-java-encodings=false");
      xmlConv.setFormat("class-comments=false");
      xmlConv.setFormat("generate-all=false");
      return (String)xmlConv.convert(this);
    }
  };

  String host;
  int port = 443;
  int timeout = 20;

  boolean ssl;
  String  keystore;
  String  keypass;
  boolean handshake;

  String  truststore;
  String  trustpass;
  
  String header;
  String footer;
  
  String tcpfile;

  String defaultPanel;

  X509Certificate[] x509;

  // Resolved once when the object is created, so a later change to zenvizo.home does not move it.
  File userDir = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));

  boolean redirectErr;
  boolean useSmbj;
  
  // ---------------
  // Bean properties
  // ---------------

  // SSL ====================================================================
  
  public String getHost()
  {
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
    // Set before the GUI is built so that anything read during startup already sees standalone
    // mode.
    System.setProperty("zenvizo.connector.standalone", "true");
    System.err.println("/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by TxTool.main() /!\\");
    TxTool client = new TxTool();
    client.gui();
  }

  private void gui()
  {
    try
    {
      // A failure here is only logged; startup continues with whatever crypto policy the JVM
      // already has.
      Security.setProperty("crypto.policy", "unlimited");
      System.err.println("INFO crypto.policy is now set to unlimited");
    }
    catch(Throwable t)
    {
      System.err.println("ERROR setting crypto.policy to unlimited : "+t.toString());
    }
    
    try
    {
      // If the look and feel class is missing, the exception is ignored and the default look and
      // feel is kept.
      UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
    }
    catch (Exception e) { }

    // zenvizo.base falls back to zenvizo.home only when it is not already set.
    if (System.getProperty("zenvizo.base")==null) {
      System.setProperty("zenvizo.base", System.getProperty("zenvizo.home"));
    }

    try {
      File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}.zenvizo${/}txtool.properties"));
      // A missing file is not an error; the tool then starts with field defaults such as port 443,
      // timeout 20 and a 640x500 frame.
      if (f.exists()) {
        readConfig(f);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    frame = new JFrame();

    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setTitle("FTP / CIFS / LDAP / TCP test");

    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    frame.setContentPane(jp);

    // Any value not listed, including null, opens the FTP panel.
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

    frame.setJMenuBar(createMenuBar());
    frame.pack();

    // Called after pack() so the configured width and height replace the packed size.
    frame.setSize(width, height);

    // Position -1 on either axis means the frame is centered on screen instead.
    if (posx!=(-1) && posy!=(-1)) {
      frame.setLocation(posx, posy);
    } else {
      UIFactory.CenterDialog(null, frame);
    }
    frame.setVisible(true);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void readConfig(File f) {
    // Every client is replaced before loading, so settings left from an earlier configuration
    // never carry over; beans with no matching keys keep their constructor defaults.
    this.ftp = new Ftp();
    this.smb = new Smb();
    this.smbj = new Smbj();
    this.http = new Http();
    this.smtp = new SmtpClient();
    
    // Must repeat the field initializer's override so that toString still renders the LDAP
    // settings as XML after a reload.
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
      p.load(new FileInputStream(f));

      // Top-level keys are applied first so the frame size, position and default panel are known
      // before the frame is built; the same keys are applied again at the end of this method.
      BeanProperties.setProperties(p, this, false);

      try {
        Properties ftpp = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          if (key.startsWith("ftp.")) {
            // Strips the four-character "ftp." prefix, so "ftp.host" sets the "host" property on
            // the Ftp bean.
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
          if (key.startsWith("smbj.")) {
            // Strips the five-character "smbj." prefix; "smbj.host" becomes "host" on the Smbj
            // bean.
            smbp.put(key.substring(5), p.getProperty(key));
          }
        }
        BeanProperties.setProperties(smbp, this.smbj, false);
      } catch(Exception e) {
        e.printStackTrace();
      }

      // Set before the "ldap." keys are applied, so a sizeLimit entry in the file overrides this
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

      // Set before the "http." keys are applied, so confirm and quiet entries in the file override
      // these defaults.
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

      try {
        Properties me = new Properties();
        Enumeration en = p.propertyNames();
        while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          // The prefix filter leaves out "smbj.", "smtp." and the other section keys, so they are
          // applied to this tool as top-level properties a second time; BeanProperties is called
          // with false here as in every other pass.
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

    // Applied after all properties are loaded, so the file cannot turn debug off for ftp, smb and
    // ldap, nor inProcess on for ldap.
    ftp.setDebug(true);
    smb.setDebug(true);
    ldap.setDebug(true);
    ldap.setInProcess(false);
  }
  
  // Swaps the panel shown in the content pane's center. The new panel is wrapped in a fresh
  // BorderLayout holder so the previous holder can be removed as a single component.
  private void changeCenterPanel(JPanel newPanel)
  {
    JPanel p = (JPanel)frame.getContentPane();
    // On the first call centerPanel is still null, so there is nothing to remove.
    if (p!=null && centerPanel!=null) {
      p.remove(centerPanel);
    }
    JPanel jp = new JPanel();
    jp.setLayout(new BorderLayout());
    jp.add(newPanel,BorderLayout.CENTER);
    centerPanel = jp;
    p.add(centerPanel, BorderLayout.CENTER);

    frame.pack();

    // Resizes back to the configured dimensions after pack(), so changing panels keeps the window
    // at the same size.
    frame.setSize(width, height);
    frame.repaint();
  }

}
