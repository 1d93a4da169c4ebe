package zenvizo.tools;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import zenvizo.adt.ADTContext;
import zenvizo.adt.ADTServer;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.Cipher;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;
import zenvizo.util.Utility;
import zenvizo.util.ZipUtility;

/**
 * Holds the connection settings of the WebStart session in static fields and caches server
 * resources under zenvizo.home.
 */
public class JnlpTools {

  static String pluginsUrl = "http://www.zenvizo.com/v47/plugins.xml";

  static String srvAddr, srvSshHost, srvName, userName, custDomain, userPass, configName;
  /**
   * srvSshPort defaults to 22. The other ports stay 0 when their property is absent or not
   * numeric.
   */
  static int srvPort, srvHttpPort, srvAcpPort, srvSshPort = 22;

  /**
   * Retourne le nom DNS/IP du serveur Zenvizo.
   *
   * @return le nom DNS/IP du serveur Zenvizo.
   */
  public static String getSrvAddr() {
    return srvAddr;
  }

  /**
   * Retourne le nom DNS/IP pour le tunnel SSH.
   *
   * @return le nom DNS/IP pour le tunnel SSH.
   */
  public static String getSrvSshHost() {
    return srvSshHost;
  }

  /**
   * Retourne le nom du serveur Zenvizo.
   *
   * @return le nom du serveur Zenvizo.
   */
  public static String getSrvName() {
    return srvName;
  }

  /**
   * Retourne l'identifiant de l'utilisateur qui se connecte sur le serveur Zenvizo.
   *
   * @return l'identifiant de l'utilisateur.
   */
  public static String getUserName() {
    return userName;
  }

  /**
   * Retourne le mot de passe de l'utilisateur (si disponible).
   *
   * @return le mot de passe de l'utilisateur.
   */
  public static String getUserPassword() {
    return userPass;
  }

  /**
   * Retourne le domaine du client.
   *
   * @return le domaine du client.
   */
  public static String getCustomerDomainName() {
    return custDomain;
  }

  /**
   * Retourne le nom de la configuration (domaine@serveur ou nom du serveur).
   *
   * @return le nom de la configuration.
   */
  public static String getConfigName() {
    return configName;
  }

  /**
   * Retourne le numero de port du service RMI (port fixe optionnel).
   *
   * @return le service RMI port number (fixed - optional).
   */
  public static int getSrvPort() {
    return srvPort;
  }

  /**
   * Retourne le numero de port pour le service HTTP.
   *
   * @return le service HTTP port number.
   */
  public static int getSrvHttpPort() {
    return srvHttpPort;
  }

  /**
   * Retourne le numero de port pour le protocole ACP.
   *
   * @return le service ACP port number.
   */
  public static int getSrvAcpPort() {
    return srvAcpPort;
  }

  /**
   * Retourne le numero de port pour le protocole SSH si le tunneling sera actif au moment d'une connexion.
   *
   * @return le numero de port pour le tunneling SSH.
   */
  public static int getSrvSshPort() {
    return srvSshPort;
  }

  // Jnlp tools resources
  static HashMap<String, String[]> resourcesMap = new HashMap<String, String[]>();
  static HashMap<String, String> pathToUrlMap = new HashMap<String, String>();
  static String[] rsrcMessagesAny            = new String[] { "LDAP.jar" };
  /**
   * Names containing %20 are already URL-encoded. The same string is used as the local file name,
   * so the file is saved with a literal "%20" in its name.
   */
  static String[] rsrcMessagesHealth         = new String[] { "HL7-Administratif.jar", "HL7-ORU.jar", "HPRIM22-Admission.jar", "HPRIM22-Facturation%20actes.jar", "HPRIM22-ORU.jar", "HPRIMMedecin.jar", "HPRIMXml-Actes.jar", "HPRIMXml-Identites%20Mouvements.jar"};
  static String[] rsrcPlugins                = new String[] { "plugins.xml" };
  static String[] rsrsProcessesHealth        = new String[] { "B2Noemie.ear", "EmissionHprimNet.ear", "ProxyApicrypt.ear", "ProxyApiuncrypt.ear", "ReceptionHprimNet.ear" };
  static String[] rsrsTemplatesHealth        = new String[] { "creator.properties", "Hl7FileHl7FileAdmin.ear", "Hl7FileHl7FileLabo.ear", "Hl7FileHl7TcpAdmin.ear", "Hl7FileHl7TcpLabo.ear", "Hl7FileHprimFileAdmin.ear", "Hl7FileHprimFileLabo.ear", "Hl7FileHprimXmlFileAdmin.ear", "Hl7TcpHl7FileAdmin.ear", "Hl7TcpHl7FileLabo.ear", "Hl7TcpHl7TcpAdmin.ear", "Hl7TcpHl7TcpLabo.ear", "Hl7TcpHprimFileAdmin.ear", "Hl7TcpHprimFileLabo.ear", "Hl7TcpHprimXmlFileAdmin.ear", "HprimFileHprimFileAdmin.ear", "HprimXmlFileHprimXmlFileActes.ear", "HprimXmlFileHprimXmlFileAdmin.ear"};
  static String[] rsrsTemplatesTransport     = new String[] { "ApPlusFileEdiFileExport.ear", "ApPlusFileEdiFileImport.ear", "creator.properties", "EdiFileApPlusFileExport.ear", "EdiFileApPlusFileImport.ear" };
  static String[] rsrsTemplatesGeneric       = new String[] { "GenericFileGenericFile.ear", "GenericFileGenericTcp.ear", "GenericTcpGenericFile.ear", "GenericTcpGenericTcp.ear" };
  static String[] tutorialProcesses          = new String[] { "DemoConsolidation.ear", "DemoConversion.ear", "DemoCorrelation.ear", "DemoDB.ear", "DemoDB_orig.ear", "DemoMainframe.ear", "DemoMajY.ear", "DemoPlanificationExtraction.ear", "DemoServiceWeb.ear", "DemoWorkflow.ear" };

  static {
    // Resources to fetch from the server, keyed by local path
    String                baseUrl, basePath;
    baseUrl  = "business-resources/messages/any";
    // The local path is the URL path with the platform separator, e.g.
    // business-resources\messages\any on Windows. Both maps share this key.
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrcMessagesAny);
    baseUrl  = "business-resources/messages/health";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrcMessagesHealth);
    baseUrl  = "business-resources/plugins";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrcPlugins);
    baseUrl  = "business-resources/processes/health";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrsProcessesHealth);
    baseUrl  = "business-resources/templates/health";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrsTemplatesHealth);
    baseUrl  = "business-resources/templates/transport";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrsTemplatesTransport);
    baseUrl  = "business-resources/templates";
    basePath = baseUrl.replace('/', File.separatorChar);
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, rsrsTemplatesGeneric);
    // The tutorial is the only entry whose local path differs from its URL path. Both carry the
    // default locale language read at class load, e.g. "fr" gives URL zenvizo/tutorial/fr and
    // local path doc/tutorial/fr.
    baseUrl  = "zenvizo/tutorial/" + Locale.getDefault().getLanguage();
    basePath = "doc" + File.separatorChar + "tutorial" + File.separatorChar + Locale.getDefault().getLanguage();
    pathToUrlMap.put(basePath, baseUrl);
    resourcesMap.put(basePath, tutorialProcesses);
  }

  /**
   * Initialise l'objet JnlpTools et effectue quelques operations:
   * <ul>
   *   <li>preparation de la structure de repertoire des plugins</li>
   *   <li>mise a jour du fichier plugins.xml</li>
   *   <li>mise a jour du fichier configuration adt/jnlp</li>
   * </ul>
   * Une exception est lev&eacute;e si un probleme avec le domaine client est identifie.
   */
  public static void initialize() {

    Utility.PrintErrln();
    Utility.PrintErrln("JnlpTools.initialize");

    // _______________________________________________________
    // Recuperation des info du serveur de connexion ssh
    // ...............................................
    // ssh.host
    srvSshHost = System.getProperty("jnlp.zenvizo.ssh.host");

    // ssh.port
    try {
      // parseInt throws on a null or non-numeric property. The exception is swallowed, so the
      // previous value (22 here) is kept.
      srvSshPort = Integer.parseInt(System.getProperty("jnlp.zenvizo.ssh.port"));
    }
    catch (Exception e) { }

    // ________________________________________________________
    // Recuperation des info du serveur zenvizo (java session)
    // ........................................................
    // server.address
    srvAddr = System.getProperty("jnlp.zenvizo.server.address");
    // An empty SSH host falls back to the server address.
    if (StringUtility.isEmpty(srvSshHost)) {
      srvSshHost = srvAddr;
    }

    // server.port.http (service port number)
    try {
      srvHttpPort = Integer.parseInt(System.getProperty("jnlp.zenvizo.server.port.http"));
    }
    catch (Exception e) { }

    // server.port.rmi (service port number - optional)
    try {
      srvPort = Integer.parseInt(System.getProperty("jnlp.zenvizo.server.port.rmi"));
    }
    catch (Exception e) { }

    // server.port.acp (service port number)
    try {
      srvAcpPort = Integer.parseInt(System.getProperty("jnlp.zenvizo.server.port.acp"));
    }
    catch (Exception e) { }

    // server.name
    srvName = System.getProperty("jnlp.zenvizo.server.name");

    // user
    userName = System.getProperty("jnlp.zenvizo.user");

    // domain
    custDomain = System.getProperty("jnlp.zenvizo.domain");

    // password
    userPass = System.getProperty("jnlp.zenvizo.password");


    // ________________________________________________________
    // Recuperation des info du serveur zenvizo (local)
    // ........................................................
    if ((srvName == null || srvAddr == null) && System.getProperty("zenvizo.server.url") != null) {
      // server.url
      String tab[] = StringUtility.toArray(System.getProperty("zenvizo.server.url"), ":", true);

      // ssh.host
      srvSshHost = tab[0];

      // ssh.port
      try {
        // zenvizo.server.url is read only when the server name or address is missing from the
        // jnlp.* properties, and its fields overwrite every value read above. The fields are ssh
        // host, ssh port, address, http port, rmi port, acp port, server name, user, domain and
        // password, split on ':'. Only the port fields are guarded, so an array with fewer than
        // ten entries throws out of initialize.
        srvSshPort = Integer.parseInt(tab[1]);
      }
      catch (Exception e) { }

      // server.address
      srvAddr = tab[2];
      if (StringUtility.isEmpty(srvSshHost)) {
        srvSshHost = srvAddr;
      }

      // server.port.http (service port number)
      try {
        srvHttpPort = Integer.parseInt(tab[3]);
      }
      catch (Exception e) { }

      // server.port.rmi (service port number - optional)
      try {
        srvPort = Integer.parseInt(tab[4]);
      }
      catch (Exception e) { }

      // server.port.acp (service port number)
      try {
        srvAcpPort = Integer.parseInt(tab[5]);
      }
      catch (Exception e) { }

      // server.name
      srvName = tab[6];

      // user
      userName = tab[7];

      // domain
      custDomain = tab[8];

      // password
      userPass = tab[9];

    }


    Utility.PrintErrln();
    Utility.PrintErrln("'----------------------------------------------------------------------------------'");
    Utility.PrintErrln(" srvSshHost:<" + srvSshHost + ">");
    Utility.PrintErrln(" srvSshPort:<" + srvSshPort + ">");
    Utility.PrintErrln("    srvAddr:<" + srvAddr    + ">");
    Utility.PrintErrln("srvHttpPort:<" + srvHttpPort+ ">");
    Utility.PrintErrln("    srvPort:<" + srvPort    + ">");
    Utility.PrintErrln(" srvAcpPort:<" + srvAcpPort + ">");
    Utility.PrintErrln("    srvName:<" + srvName    + ">");
    Utility.PrintErrln("   userName:<" + userName   + ">");
    Utility.PrintErrln(" custDomain:<" + custDomain + ">");
    // The password is masked in the log, and a missing one prints as null.
    Utility.PrintErrln("   userPass:<" + (userPass == null ? null : "********") + ">");
    Utility.PrintErrln("'----------------------------------------------------------------------------------'");
    Utility.PrintErrln();

    // Check if User Customer Domain is valid
    if ("null".equals(custDomain) || custDomain == null) {
      // stopThread is never reset to false in this class, so once it is set, the background
      // download loop in any later initialize call returns before fetching anything.
      stopThread = true;
      throw new RuntimeException("The session has expired. Please reconnect.");
    }

    // ___________________________
    // Now prepare the plugins.xml
    boolean firstLaunch = false;
    // With zenvizo.home unset, the File parent is null and the path resolves relative to the
    // current directory.
    File br = new File(System.getProperty("zenvizo.home"), "business-resources");
    if (!br.exists()) {
      br.mkdir();
    }
    File pl = new File(br, "plugins");
    if (!pl.exists()) {
      pl.mkdir();
    }
    File plug = new File(pl, "plugins.xml");
    // This check has to come before the forced download below, which creates plugins.xml. Its
    // result decides whether CheckJnlpCache runs at the end.
    if (!plug.exists()) {
      firstLaunch = true;
    }
    try {
      String baseUrl  = "business-resources/plugins";
      String basePath = baseUrl.replace('/', File.separatorChar);
      // plugins.xml is always fetched again, synchronously. The background loop then finds the
      // file present and skips it, because it does not force downloads.
      getFileFromServer(basePath, baseUrl, "plugins.xml", true);
    }
    catch (Exception e) { }


    // ____________________________________
    // Now fetch the other resources from the server
    Thread runner = new Thread() {
      // runnable.run() executes inline on this new thread. Missing files are fetched one by one,
      // failures are ignored, and stopThread is checked before each file.
      public void run() {
        Runnable runnable = new Runnable() {
          public void run() {
            try {
              // HashMap order is unspecified, so the download order can vary.
              Iterator iter = resourcesMap.keySet().iterator();
              while (iter.hasNext()) {
                String  basePath = (String) iter.next();
                String[] values  = resourcesMap.get(basePath);
                for (String value : values) {
                  try {
                    if (stopThread) {
                      return;
                    }
                    String baseUrl = pathToUrlMap.get(basePath);
                    getFileFromServer(basePath, baseUrl, value);
                  }
                  catch (Exception e) { }
                }
              }
            }
            catch (Exception e) { }
          }
        };
        runnable.run();
      }
    };
    runner.start();

    // ___________________________
    // Now prepare adt custom file

    // Check if the current working environment is already configured in adt-servers.xml

    if (srvName != null && srvAddr != null) {
      if (!StringUtility.isEmpty(custDomain)) {
        // For example, domain "dom" on server "srv1" gives "dom@srv1". This name must match the
        // ADTServer name that the backup looks up.
        configName = custDomain + "@" + srvName;
      }
      else {
        configName = srvName;
      }

      try {
        File    w3       = Utility.GetWorkingDirectory();
        if (!w3.exists()) w3.mkdir();
        File    srv      = new File(w3, "servers");
        if (!srv.exists()) srv.mkdir();
        ADTContext ctx   = null;
        ADTServer adtServer = null;
        File    adtFile  = new File(srv, "adt-servers.xml");
        ADTServer found   = null;
        if (adtFile.exists()) {
          XMLJava x2j = new XMLJava();
          ctx = (ADTContext)x2j.convert(FileContent.getContentAsString(adtFile), new ADTContext());
          if (ctx.getADTServers() != null && ctx.getADTServers().length > 0) {
            for (int i=0; i<ctx.getADTServers().length && found == null; i++) {
              try {
                // Any exception while matching an entry is swallowed and that entry is skipped.
                if (configName.equals(ctx.getADTServers()[i].getName())) {
                  found = ctx.getADTServers()[i];
                }
              }
              catch (Exception e) { }
            }
          }
        }
        boolean writeFile = false;
        if (found == null) {
          if (ctx == null) {
            ctx = new ADTContext();
          }
          adtServer = new ADTServer();
          ctx.addADTServer(adtServer);
          Utility.PrintErrln("Updating working context server:<" + srvName + "> (" + srvAddr + ":" + srvPort + ") configuration:<" + configName + ">");

          // with tunneling?
          if (!StringUtility.isEmpty(srvSshHost)) {
            adtServer.setSshTunneling  (true);
            adtServer.setSshHost       (srvSshHost);
            adtServer.setSshPort       (srvSshPort);
          }

          // With protocol ACP
          adtServer.setProtocol        ("acp");
          adtServer.setAddress         (srvAddr);
          adtServer.setPort            (srvPort);
          adtServer.setAcpPort         (srvAcpPort);
          adtServer.setHttpPort        (srvHttpPort);

          // java session
          adtServer.setZenvizoServerName(srvName);
          adtServer.setName            (configName);
          adtServer.setUser            (userName);
          // The value is stored as given. The backup later passes it to Cipher.decrypt, so it is
          // taken to be already encrypted.
          adtServer.setEncPassword     (userPass);

          if (!StringUtility.isEmpty(custDomain)) {
            adtServer.setCustomerDomainName(custDomain);
          }
          // The password is not to be saved for entries created here.
          adtServer.setSavePassword(false);

          // Each configuration gets its own directory under servers, named after configName.
          File    dir     = new File(srv, adtServer.getName());
          dir.mkdirs();
          writeFile = true;
        }
        else {
          // These are null-aware inequality tests: a change is written when the values differ or
          // exactly one side is null. For example, a stored user "bob" with no user property is
          // replaced by null. Only the user and the password are refreshed on an existing entry.
          if ((userName != null && !userName.equals(found.getUser()  )) || (found.getUser() != null && !found.getUser().equals(userName  ))) { found.setUser(userName);          writeFile = true; }
          if ((userPass != null && !userPass.equals(found.getEncPassword())) || (found.getEncPassword() != null && !found.getEncPassword().equals(userPass))) { found.setEncPassword(userPass); writeFile = true; }
        }
        // Now write the config file
        if (writeFile) {
          JavaXML j2x = new JavaXML();
          j2x.setFormat("allow-java-encodings=false");
          // getBytes uses the platform default charset. The whole file is rewritten, including the
          // entries that were not changed.
          String xml  = (String)j2x.convert(ctx);
          FileOutputStream fos = new FileOutputStream(adtFile);
          fos.write(xml.getBytes());
          fos.flush();
          fos.close();
        }
      }
      catch (Throwable th) {
        th.printStackTrace();
      }
    }

    // The cache check runs only when plugins.xml existed before this launch.
    if (!firstLaunch) {
     new CheckJnlpCache().start();
    }
  }

  private static boolean stopThread;

  /**
   * Get file from HTTP server if not yet in local cache.
   *
   * @param fileDir
   * @param urlBase
   * @param fileName
   * @return true if file previously stored in local cache or is downloaded from the server.
   */
  public static boolean getFileFromServer(String fileDir, String urlBase, String fileName) {
    return getFileFromServer(fileDir, urlBase, fileName, false);
  }

  /**
   * Get file from HTTP server if not yet in local cache (with force option).
   *
   * @param fileDir
   * @param urlBase
   * @param fileName
   * @param forceDownload
   * @return true if file previously stored in local cache or is downloaded from the server.
   */
  public static boolean getFileFromServer(String fileDir, String urlBase, String fileName, boolean forceDownload) {
    File local = new File(System.getProperty("zenvizo.home"), fileDir);
    // The directories are created even when the download later fails.
    local.mkdirs();
    local = new File(local, fileName);

    // home/fileDir/fileName existe => on s'en va
    if (local.exists() && !forceDownload) {
      // An existing file counts as cached, whatever its content.
      return true;
    }
    else {
      if (StringUtility.isEmpty(srvAddr)) {
        // no server address!
        return false;
      }
      // Build the URL of the web server
      if (urlBase == null) {
        urlBase = fileDir;
      }
      String surl = "http://"+srvAddr;
      if (srvHttpPort > 0) {
        surl += ":"+srvHttpPort;
      }
      surl += "/"+urlBase+"/"+fileName;
      InputStream in = null;
      FileOutputStream fos = null;
      try {
        URL url = new URL(surl);
        Utility.PrintErrln("JnlpTools GET URL:<" + url + "> => <" + local + ">");
        URLConnection conn = url.openConnection();
        in = conn.getInputStream();
        fos = new FileOutputStream(local);
        byte [] buff = new byte[4096];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buff)) > 0) {
          fos.write(buff, 0, len);
        }
        fos.flush();
        return true;
      }
      catch (Exception e) {
        e.printStackTrace();
        return false;
      }
      finally {
        // fos or in may still be null if opening failed. The resulting exception is swallowed.
        try {
          fos.close();
        }
        catch (Exception _e) { }
        try {
          in.close();
        }
        catch (Exception _e) { }
      }
    }
  }

  /////////////////////////////////////////////////
  // the following sub-levels were built to zip and
  // copy the working environment directory:
  //  - backup on a remote sftp server
  /////////////////////////////////////////////////

  /**
   * Starts the backup of the working directory with a progress dialog.
   *
   * @param comp
   */
  public static void backupWorkV3(Component comp) {
    // Does nothing outside WebStart.
    if (isJnlpEnvironment()) {
      ProcessBackupThread th = new ProcessBackupThread();
      JBPrefs                   dlog = th.createProgressDialog(UIFactory.GetFrame(comp));
      // The worker must start before setVisible, because the modal dialog blocks this thread until
      // it is disposed.
      th.start();
      dlog.setVisible(true);
    }
  }

  /**
   * Worker thread.
   */
  static class ProcessBackupThread extends Thread {
    JBPrefs progressDialog;
    boolean    cancelAction;

    public void run() {
      doBackupWorkV3();
      progressDialog.dispose();
    }

    /**
     * Initialise and display a modal progress dialog box.
     *
     * @param comp
     * @return
     */
    JBPrefs createProgressDialog(Component comp) {
      javax.swing.JPanel pane = new javax.swing.JPanel();
      pane.setLayout(new javax.swing.BoxLayout(pane, javax.swing.BoxLayout.Y_AXIS));
      javax.swing.JLabel  lab  = UIFactory.CreateLabel("Backup en cours");
      lab.setAlignmentX(javax.swing.JLabel.CENTER_ALIGNMENT);
      lab.setAlignmentY(javax.swing.JLabel.CENTER_ALIGNMENT);
      lab.setHorizontalAlignment(javax.swing.JLabel.CENTER);
      pane.add(lab);
      pane.add(javax.swing.Box.createVerticalStrut(5));
      javax.swing.JProgressBar progressBar = new javax.swing.JProgressBar();
      progressBar.setAlignmentX(javax.swing.JProgressBar.CENTER_ALIGNMENT);
      progressBar.setAlignmentY(javax.swing.JProgressBar.CENTER_ALIGNMENT);
      progressBar.setIndeterminate(true);
      progressBar.setStringPainted(true);
      progressBar.setString("Veuillez patientez S.V.P.");
      pane.add(progressBar);
      pane.add(javax.swing.Box.createVerticalStrut(5));
      // Cancel is only checked between the zip, md5 and upload steps, so a running zip or transfer
      // is not interrupted.
      cancelAction = false;
      javax.swing.JButton bt = new javax.swing.JButton("Abandonner");
      bt.addActionListener(
        new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            cancelAction = true;
            progressDialog.dispose();
          }
        }
      );
      pane.add(bt);

      progressDialog = JBPrefs.CreateJBPrefs(comp, "Backup du r\u00e9pertoire de travail", pane, 400, 120, 0);
      progressBar.setBorder(new javax.swing.border.LineBorder(progressDialog.getBackground().darker()));
      progressDialog.setModal(true);
      return progressDialog;
    }

    /**
     * Zips the working directory, writes its md5sum and sends the zip to the SFTP server of the current configuration.
     */
    public void doBackupWorkV3() {
      File tmp = null;
      try {
        File jbHome = new File(System.getProperty("zenvizo.home"));
        File w3     = Utility.GetWorkingDirectory();
        if (!w3.exists()) {
          return;
        }
        System.err.println("zipping working directory " + w3.getAbsolutePath() + " ...");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        tmp = new File(jbHome, "WORKV3_"+sdf.format(new Date())+".zip");

        // Compression level 9 is used. The zip is written in zenvizo.home with a timestamped name.
        ZipUtility.Zip(w3, tmp.getAbsolutePath(), 9, false);
        if (cancelAction) {
          // tmp is deleted in finally block.
          return;
        }
        long size = tmp.length();
        System.err.println("zip " + tmp.getAbsolutePath() + " done (" + size + " bytes) - computing md5sum...");
        String md5Sum = MD5Sum.getFileMD5Sum(tmp);
        System.err.println("md5sum=" + md5Sum);
        // The md5 file has a fixed name, is overwritten on each backup and is never deleted or
        // uploaded.
        File md5sum = new File(System.getProperty("zenvizo.home"), "WORKV3.md5");
        FileOutputStream fos = new FileOutputStream(md5sum);
        fos.write(md5Sum.getBytes());
        fos.flush();
        fos.close();
        System.err.println(md5sum.getAbsolutePath() + " file wrote");
        if (cancelAction) {
          // tmp is deleted in finally block.
          return;
        }
        if (!StringUtility.isEmpty(JnlpTools.getConfigName())) {
          String path = w3.getAbsolutePath() + "${/}servers${/}adt-servers.xml";
          // adt-servers.xml is read again from disk to find the entry named getConfigName(), so
          // the entry written by initialize is the one used.
          ADTContext ctx = (ADTContext)new XMLJava().convert(FileContent.getContentAsString(StringUtility.parseSystemProperty(path)), new ADTContext());
          ADTServer srv = null;
          for (int i=0; i<ctx.getADTServers().length && srv == null; i++) {
            if (JnlpTools.getConfigName().equals(ctx.getADTServers()[i].getName())) {
              srv = ctx.getADTServers()[i];
            }
          }
          //////////////// now send the file through sftp
          if (srv != null) {
            Sftp t = new Sftp();
            t.setHost(srv.getSshHost());
            t.setPort(srv.getSshPort());
            t.setUser(srv.getUser());
            if (!StringUtility.isEmpty(srv.getEncPassword())) {
              // The stored password is decrypted with key "ADT". No password is set when the
              // stored one is empty.
              t.setPassword(Cipher.decrypt("ADT", srv.getEncPassword()));
            }
            t.put(tmp);
            System.err.println(tmp.getName() + " file sent to SFTP server");
          }
        }
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      finally {
        // The zip is deleted whether it was sent, cancelled or failed.
        if (tmp != null) {
          boolean ret = tmp.delete();
          System.err.println("tmp delete=" + ret);
        }
      }
    }
  }

  static class ShowErrorTimer extends Thread {
  }

  /**
   * Retourne vrai si on se trouve dans l'environnement Jnlp (WebStart)
   * @return vrai si on se trouve dans l'environnement Jnlp (WebStart), faux sinon.
   */
  public static boolean isJnlpEnvironment() {
    // True only when the jnlpx.home property is present, as set by the WebStart launcher.
    return System.getProperty("jnlpx.home") != null;
  }

  ///
  /// Helper methods
  ///
  public static boolean isCustomerDomainSession() {
    // A customer-domain session needs both WebStart and a non-empty domain.
    return isJnlpEnvironment() && !StringUtility.isEmpty(getCustomerDomainName());
  }


}
