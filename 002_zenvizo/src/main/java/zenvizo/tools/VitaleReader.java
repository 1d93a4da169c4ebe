/*
 * Reads a health-insurance card through a bundled native reader executable, lists the
 * beneficiaries found on it, and posts the chosen one inside an XML message to a server by HTTP(S)
 * POST. main turns the command line into a new instance and checks the encrypted license, which
 * can force the server host and the establishment code. It then loads bundled settings from
 * sv.properties, and init installs or upgrades the reader files under jbv.home and loads
 * config.properties before display builds the main window. Each read, send or connection test runs
 * in an OperationThread behind a progress dialog. read fills vitaleData and vitaleRecord, which
 * getData, readInsc and saveLocal later consume, and in the one- and two-screen modes checkEnd
 * ends the process once an operation or dialog completes.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import zenvizo.convert.Base64Encoder;
import zenvizo.im.util.InscGenerator;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.ZenvizoSSLSocketFactory;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.util.ZipUtility;

/**
 * La classe {@link #main(String[])} permet de lire les données émanant d'une carte Vitale, de les afficher et
 * d'autoriser l'envoi des données vers un serveur distant après choix d'un {@link DomElement bénéficiaire Vitale}
 * <p>
 * param -f [filename] : fichier XML (décodé par jbvitale) GALSS ou PCSC
 * <br>
 * param -home [repertoire racine] : si vide, un répertoire JB-SESAM-VITALE est créé dans user.dir
 * <br>
 * param -url [url] : URL du serveur
 * <br>
 * param -timeout [secondes] : timeout envoi HTTP(S) POST (défaut 20s)
 * <br>
 * param -license [licence chiffrée] : obligatoire
 * <br>
 * <ul>
 * <li>allhosts : tous les hosts sont autorisés
 * <li>domain.name : le host de l'URL est remplacé par ce nom
 * <li>*.domain.name : le domaine est ajouté au host de l'URL s'il ne s'y termine pas déjà
 * </ul>
 * param -title [titre de la fenêtre] : défaut "Vitale-Reader"
 * <br>
 * param -p [propriété=valeur] : propriété ajoutée à l'en-tête du message
 * <br>
 * param -h [header=valeur] : en-tête de la requête HTTP(S) POST
 * <br>
 * param -d : trace dans stderr
 * <br>
 * param -F : fake mode
 * <br>
 * param -np : pas de préférences système
 * <br>
 * param -nc : ne pas installer la crypto lib
 * <br>
 * param -hc : ne pas afficher la configuration
 * <br>
 * param -1s : un seul écran
 * <br>
 * param -2s : double écran
 * <br>
 * param -sb : display the "save" button
 * <br>
 * param -hs : do not display the "send" button
 * <br>
 * param -localDir [dir]
 * <br>
 * param -localFilename [filename] : fichier dans lequel est enregistrée la VD
 * <br>
 * param -sys : envoi les informations système
 * <br>
 * param -cps : utilise la carte CPS
 * <br>
 * param -ka : laisse ouverte la carte CPS
 * <br>
 * param -dka : display keep alive CPS checkbox
 * <br>
 * param -pin [pinCode] code PIN de la carte CPS si ce paramètre est précisé, aucune popup n'est affichée
 * <br>
 * param -noupd disable upgrade from resources
 * <br>
 * param -svo : save vitale data only
 * <br>
 * -charset : charset à utiliser sur la sortie standard
 * <br>
 * -st : show test func
 * <br>
 * -usecdata : use CDATA section to send Vitale data (by default CDATA is not used)
 * <br>
 * -dummy : do not call LEC, use sample VD file (cvdata1.xml or cvdata2.xml if cps= true)
 * <br>
 * -uninstall : désinstalle l'application
 */
@ClassVersion(date = {"26/09/2012", "17/09/2013", "18/02/2014", "23/06/2014", "21/11/2016", "07/03/2017", "11/05/2017", "15/05/2017"},
               reason = {"oneScreenMode",
                  "stop using File.deleteOnExit()", "'license' param is mandatory",
                  "galss-3.34.00.msi + use CPS + exec auto upgrade",
                  "licence pour domaine *.xxx.yyy",
                  "bug fixed : urlparser.getPort can be -1",
                  "date dans la licence", "option -usecdata remplace -nocdata (CDATA n'est pas utilisé par défaut)"})
public class VitaleReader implements ActionListener {

   // Upper-cased once so that every platform test in the class can use indexOf("WINDOWS"),
   // whatever case the JVM reports the OS name in.
   private static String os = System.getProperty("os.name").toUpperCase();

   // Operation codes handed to OperationThread. run dispatches on them, and SEND_OP and
   // TEST_SEND_OP share one branch that differs only in whether card data goes into the message.
   private static final int READ_OP = 1;
   private static final int SEND_OP = 2;
   private static final int TEST_SEND_OP = 3;

   // Reader types equal the index of the button picked in install's option dialog: 0 for the first
   // button (Mono-fente), 1 for the second (Bi-fente). typeLecteur stores the result.
   private static final int TYPE_PCSC = 0;
   private static final int TYPE_GALSS = 1;

   // Resources copied from cmdvitale/ in the jar for every reader type. uninstall deletes files
   // with these names. On Windows, install renames the "jbvitale" entry of this very array to
   // "jbvitale.exe", so the array's content changes during an install.
   String[] commonFiles = new String[] {
      "pdt-cdc-011.csv", "tablebin.hab", "tablebin.lec",
      "api_lec.framework.zip", "sedica.framework.zip", "CryptolibCPS-5.0.30.dmg",
      "CryptolibCPS-5.0.34_x86.msi", "CryptolibCPS-5.0.34_x64.msi", "jbvitale"
   };

   // Resources installed only for the GALSS reader type. A "_galss" part in a name is dropped on
   // copy, so the file on disk can be named differently from its resource.
   String[] galssFiles = new String[] {
      "api_lec_galss.dll",
      "api_lec_galss.ini", "galss_3.42.01.dmg", "galss-3.43.04_x86.msi",
      "galss-3.43.04_x64.msi", "sedica_galss.ini"
   };

   // Resources installed only for the PCSC reader type. "_pcsc" is removed from the target name on
   // copy, so "api_lec_pcsc.dll" is written as "api_lec.dll".
   String[] pcscFiles = new String[] {
      "api_lec_pcsc.dll",
      "api_lec_pcsc.ini", "sedica_pcsc.ini", "setupcryptocpspcsc.v1.121.msi", "cryptocpspcsc.v1.01.pkg.dmg"
   };

   // Each row is {header key, label, text field columns}. displayConfiguration builds one field
   // per row, and its Sauver button writes each key as a header.* line in config.properties.
   String[][] userData = new String[][] {
      new String[] {"nom", "Nom", "30"},
      new String[] {"prenom", "Prénom", "30"},
      new String[] {"identifiant", "Identifiant interne", "30"},
      new String[] {"etablissement", "Code établissement", "20"}
   };

   // Absolute path of the reader executable, derived by init from jbv.home. readVitale refuses to
   // run when the file is missing, and showInfo shows its parent folder.
   String execFile;

   /** URL serveur si cet attribut est null, on va chercher dans le resource bundle : sv.properties */
   String url;

   /** Timeout en secondes pour envoyer via HTTP(S) POST */
   int timeout = 20;

   // Last fallback for url. init uses it before an install, and display uses it when neither -url,
   // the config nor the bundled site value supplied one.
   String defaultUrl = "https://www.vendor.example:8443/sesam-vitale/xml";

   /** <code>site</code> dans sv.properties */
   String blockedUrl;

   // Basic-authentication name and password. sendData adds an Authorization header only when both
   // are non-empty. The configuration dialog edits both.
   String user;

   String password;

   // Header values loaded from the header.* lines of config.properties. getHeader writes each one
   // as an XML element, and register appends them to the registration string.
   Properties properties = new Properties();

   // Edited copies used while the configuration dialog is open: tmpProperties holds the header
   // fields and tmpConfig the url, user and password. They replace the live values only when
   // Sauver is pressed.
   Properties tmpProperties;

   Properties tmpConfig;

   // 1-based index of the chosen beneficiary. readInsc compares it with loop index + 1, and
   // getData sends it as choixPersonneEnCarte.
   int choixPersonneEnCarte = 1;

   // Set by -d. Enables tracing on stderr and makes readVitale pass -D to the executable and print
   // its error stream.
   boolean debug;

   /** host component to the frame */
   JFrame frame;

   /** Dialog component to the hostcomponent of the frame */
   JDialog vitaleDialog;

   // Modal dialog built by displayConfiguration. actionPerformed uses it as the progress dialog's
   // parent for a connection test unless showTest is set.
   JDialog configDialog;

   // Modal PIN dialog rebuilt by each choosePin call. Its buttons set pin before disposing it.
   JDialog pinDialog;

   // Raw XML written by the reader executable. read sets it, getData may strip its XML declaration
   // in place, and a reader error resets it to null.
   String vitaleData;

   // Parsed form of vitaleData. readInsc and displayVitaleData both read its listeBenef/element
   // entries, so it must be set by a successful read before either runs.
   DomMappedRecord vitaleRecord;

   /** Pas de prefkey du systeme, tout passe par les propriétés */
   boolean np;

   // Background and text colours shared by every panel and dialog built in this class.
   Color vitaleBg = new Color(2, 158, 72);
   Color vitaleFg = new Color(253, 196, 5);

   // Key/value pairs from -p. getHeader adds them after the configuration values, and
   // displayConfiguration uses them as initial field values when the config has none.
   Properties argsProperties = new Properties();

   // Pairs from -h, set as HTTP request headers by sendData. A pair named exactly "Content-Type"
   // replaces the default application/xml.
   Properties headerProperties = new Properties();

   // Install directory from -home. When set, install uses it instead of asking with a folder
   // chooser.
   String jbvhome;

   // Cleared by -nc. install then opens no installer outside Windows and shows no administrator
   // instructions on Windows.
   boolean installCrypto = true;

   // Stays -1 until install records the chosen button. register reports GALSS for TYPE_GALSS and
   // PC_SC for anything else.
   int typeLecteur = -1;

   // createButtonPanel shows the Configuration button when showConfig is true, or else the Tester
   // button when showTest is true. -st sets both flags, so only Tester appears.
   boolean showConfig = true;

   boolean showTest = false;

   String title = "Vitale-Reader";

   // In either screen mode display starts a read at once without showing the main frame, and
   // checkEnd exits the process when a dialog closes or an error is reported.
   boolean oneScreenMode;

   boolean twoScreenMode;

   boolean addSystemInformations;

   boolean displaySaveButton;

   boolean displaySendButton = true;

   // Radio buttons of the current beneficiary dialog, in card order. The arrow-key handler indexes
   // into it to move the selection.
   ArrayList<JRadioButton> personnesEnCarte = new ArrayList<JRadioButton>();

   /** <code>dd</code> dans sv.properties */
   String demoDate;

   // Set by -F and passed on to the executable as -F.
   boolean fakeMode;

   /** <code>pn</code> dans sv.properties */
   String productName = "Lecteur SESAM-Vitale";

   /** <code>vu</code> dans sv.properties */
   String vendorUrl = "http://www.vendor.example/";

   /** param -license */
   String license;

   /** code établissement imposé par la licence */
   String codeEtablissement;

   // Folder for saveLocal. It starts as the working directory, and is then replaced by -localDir,
   // by a localDir line in the config, and by either folder chooser.
   String userDir = System.getProperty("user.dir");

   // When non-empty, saveLocal writes to userDir/filename without asking. When empty, saveLocal
   // opens a save dialog.
   String filename;

   // Charset given to SimpleExecutor for the executable's output. It is applied only when
   // non-empty and is changed by -charset.
   String charset = "ISO-8859-1";

   // Toggled by -cps or the main window's check box. When set, readVitale adds -c and the PIN, and
   // read and the Lecture button ask for a PIN first if none is known.
   boolean useCps;

   // CPS code. When null or empty, a read with useCps opens choosePin first. A reader error
   // reporting a wrong code clears it, so the next read asks again.
   String pin;

   // Upper bound on the number of digits accepted by the PIN field's document filter.
   static int maxPinCodeSize = 4;

   // Keep-alive flag passed to the executable as -A, and only in CPS mode. displayKeepAliveCps
   // decides whether the main window shows a check box for it.
   boolean keepAliveCps;

   boolean displayKeepAliveCps;

   // Set by -noupd. init then returns before the executable hash check, so the installed
   // executable is never replaced.
   boolean disableUpdate;

   // With -svo, saveLocal writes only the card XML rather than the whole message.
   boolean saveVitaleDataonly;

   // With -usecdata, getData wraps the card XML in a CDATA section instead of stripping its
   // declaration.
   boolean useCdata;

   // With -dummy, readVitale copies a bundled sample file instead of running the executable.
   boolean dummy;

   // Formats the header's date element. The pattern always yields 14 digits.
   SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

   // Builds a new instance from the command line, then checks the license, loads the bundled
   // sv.properties, runs init and opens the window. A missing, malformed or expired license shows
   // a warning and exits with status 0 before anything is installed.
   public static void main(String[] args) throws Exception {
      // This property must be set before any zenvizo component is used, which is why it comes first
      // in main.
      System.setProperty("zenvizo.connector.standalone", "true");
      System.err.println(
         "/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by VitaleReader.main() /!\\");

      // A failure to load this look and feel is ignored, and Swing's default stays in place.
      try {
         UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
      } catch (Exception e) {}

      VitaleReader vr = new VitaleReader();
      // Flags that take a value also require i < args.length - 1, so a trailing flag with no value
      // matches no branch and is skipped. Single-letter flags compare case-sensitively, which
      // keeps -f (file) apart from -F (fake mode).
      for (int i = 0; i < args.length; i++) {
         // The file content becomes vitaleData directly. vitaleRecord is not filled from it here.
         if ("-f".equals(args[i]) && i < args.length - 1) {
            /*
             * Utilise le fichier vitale
             */
            vr.vitaleData = new String(FileContent.getContent(args[++i]));
         } else if ("-home".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            /*
             * Répertoire d'installation
             */
            vr.jbvhome = args[++i];
            // Published as the jbv.home system property. init may still replace it with the
            // zenvizoHome preference, while install uses jbvhome directly.
            System.setProperty("jbv.home", vr.jbvhome);
         } else if ("-url".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.url = args[++i];
         } else if ("-timeout".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            /*
             * Timeout connexion HTTP(S) POST
             */
            try {
               // A non-numeric value is ignored and the 20-second default stays. sendData
               // multiplies the value by 1000, so 30 gives 30000 ms for connecting and again for
               // reading.
               vr.timeout = Integer.parseInt(args[++i]);
            } catch (Exception e) {}
         } else if ("-license".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.license = args[++i];
         } else if ("-title".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.title = args[++i];
         } else if ("-p".equals(args[i]) && i < args.length - 1) {
            /*
             * Propriétés diverses
             */
            String s = args[++i];
            // Only the first '=' splits the argument, so "a=b=c" yields key "a" and value "b=c".
            // An argument without '=' is dropped silently.
            int eq = s.indexOf('=');
            if (eq != -1) {
               String key = s.substring(0, eq);
               String value = s.substring(eq + 1);

               vr.argsProperties.put(key, value);
            }
         } else if ("-h".equals(args[i]) && i < args.length - 1) {
            /*
             * Propriétés HTTP(S) POST
             */
            String s = args[++i];
            // Split like -p: first '=' only, and a pair without '=' is dropped.
            int eq = s.indexOf('=');
            if (eq != -1) {
               String key = s.substring(0, eq);
               String value = s.substring(eq + 1);

               vr.headerProperties.put(key, value);
            }
         } else if ("-d".equals(args[i])) {
            vr.debug = true;
         } else if ("-F".equals(args[i])) {
            vr.fakeMode = true;
         } else if ("-np".equals(args[i])) {
            vr.np = true;
         } else if ("-nc".equals(args[i])) {
            vr.installCrypto = false;
         } else if ("-hc".equals(args[i])) {
            vr.showConfig = false;
         } else if ("-1s".equals(args[i])) {
            /*
             * Ne pas afficher de fenêtre si celle ci n'est pas une erreur
             * Lors d'une interrogation vitale se termine automatiquement une fois les infos envoyées
             */
            vr.oneScreenMode = true;
         } else if ("-2s".equals(args[i])) {
            vr.twoScreenMode = true;
         } else if ("-sb".equals(args[i])) {
            vr.displaySaveButton = true;
         } else if ("-hs".equals(args[i])) {
            vr.displaySendButton = false;
         } else if ("-localDir".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.userDir = args[++i];
         } else if ("-localFilename".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            /*
             * Fichier dans lequel est copié la VD lors du clic sur le bouton 'sauver'
             * Dans le cas où ce paramètre n'est pas renseigné, une boite save dialog standard apparait
             */
            vr.filename = args[++i];
         } else if ("-sys".equalsIgnoreCase(args[i])) {
            vr.addSystemInformations = true;
         } else if ("-cps".equalsIgnoreCase(args[i])) {
            vr.useCps = true;
         } else if ("-pin".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.pin = args[++i];
         } else if ("-ka".equalsIgnoreCase(args[i])) {
            vr.keepAliveCps = true;
         } else if ("-dka".equalsIgnoreCase(args[i])) {
            vr.displayKeepAliveCps = true;
         } else if ("-noupd".equalsIgnoreCase(args[i])) {
            vr.disableUpdate = true;
         } else if ("-svo".equalsIgnoreCase(args[i])) {
            vr.saveVitaleDataonly = true;
         } else if ("-charset".equalsIgnoreCase(args[i]) && i < args.length - 1) {
            vr.charset = args[++i];
         } else if ("-st".equalsIgnoreCase(args[i])) {
            // -st turns off Configuration and turns on Tester, so the main window offers a
            // connection test instead of the config dialog.
            vr.showConfig = false;
            vr.showTest = true;
         } else if ("-usecdata".equalsIgnoreCase(args[i])) {
            vr.useCdata = true;
         } else if ("-dummy".equalsIgnoreCase(args[i])) {
            vr.dummy = true;
         } else if ("-uninstall".equalsIgnoreCase(args[i])) {
            // Uninstall runs before the license check and exits at once, so flags after -uninstall
            // are never read.
            vr.uninstall();
            System.exit(0);
            return;
         }
      }

      // Arguments are echoed only after the whole loop, so -d works in any position. The value
      // that follows -pin is replaced by asterisks.
      if (vr.debug) {
         System.err.println("Arguments :");
         for (int i = 0; i < args.length; i++) {
            // le code PIN n'est pas tracé
            String shown = i > 0 && "-pin".equalsIgnoreCase(args[i - 1]) ? "****" : args[i];
            System.err.println("  args[" + i + "] = [ " + shown + " ]");
         }
      }

      // The license is mandatory. Every failure branch below shows a warning box and exits with
      // status 0.
      if (StringUtility.isEmpty(vr.license)) {
         String[] m = {
            "Une erreur est survenue au cours",
            "de l'installation de l'application :",
            "Aucune licence définie dans le fichier JNLP"
         };
         UIFactory.WarningBox(null, "Erreur à l'installation", m);
         System.exit(0);
         return;
      } else {
         try {
            // The decrypted license must start with "SV". The rest splits on ':' into exactly
            // three parts: host rule, establishment code and an expiry date in yyyyMMdd.
            String s = Cipher.decrypt("SV", vr.license);
            if (!s.startsWith("SV")) {
               String[] m = {
                  "Une erreur est survenue au cours",
                  "de l'installation de l'application :",
                  "Mauvaise licence définie dans le fichier JNLP",
                  vr.license
               };
               UIFactory.WarningBox(null, "Erreur à l'installation", m);
               System.exit(0);
               return;
            }
            String[] tab = StringUtility.toArray(s.substring(2), ":", true);
            // Any other part count raises a RuntimeException. The catch shows the bare message of
            // a RuntimeException instead of its toString.
            if (tab == null || tab.length != 3) {
               throw new RuntimeException("Mauvais format de licence");
            }
            // From here on, license holds only the host rule, and codeEtablissement holds the
            // imposed code, or "alletab" to allow any code.
            vr.license = tab[0];
            vr.codeEtablissement = tab[1];

            // The parsed expiry is the start of the given day, so the license is refused from that
            // day on, not only after it.
            long date = new SimpleDateFormat("yyyyMMdd").parse(tab[2]).getTime();
            if (date < System.currentTimeMillis()) {
               throw new Exception("Date de péremption dépassée : " + tab[2]);
            }
         } catch (Exception e) {
            String msg = e.toString();
            if (e instanceof RuntimeException) {
               msg = e.getMessage();
            }
            String[] m = {
               "Une erreur est survenue au cours",
               "de l'installation de l'application :",
               "Mauvaise licence définie dans le fichier JNLP",
               vr.license,
               msg
            };
            UIFactory.WarningBox(null, "Erreur à l'installation", m);
            System.exit(0);
            return;
         }

         // Host rules: "allhosts" keeps the URL as it is, "*.x" appends ".x" to a host that does
         // not already end with it, and any other value replaces the host. With rule "*.a.b", host
         // "srv" becomes "srv.a.b" and "srv.a.b" stays as it is. Without a URL nothing is
         // rewritten here.
         if (!"allhosts".equals(vr.license)) {
            if (vr.license.startsWith("*.")) {
               // substring(1) keeps the leading dot, so the endsWith test also requires a label
               // boundary before the domain.
               String domain = vr.license.substring(1);
               try {
                  if (!StringUtility.isEmpty(vr.url)) {
                     URLParser p = new URLParser(vr.url);
                     if (!p.getHost().endsWith(domain)) {
                        p.setHost(p.getHost() + domain);
                     }
                     vr.url = p.toString();
                  }
               } catch (Exception e) {
                  // A URL the parser rejects is left unchanged after the stack trace.
                  e.printStackTrace();
               }
            } else {
               try {
                  if (!StringUtility.isEmpty(vr.url)) {
                     URLParser p = new URLParser(vr.url);
                     p.setHost(vr.license);
                     vr.url = p.toString();
                     System.err.println("finally url=[ " + vr.url + " ]");
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      /*
       * Load sv.properties (from jar) to check URL, demo date, product name and vendor URL
       */
      try {
         // Bundled settings are optional. Each present value is decrypted and, if non-empty,
         // overrides a field. Any failure is traced only with -d, and the defaults stay.
         InputStream in = VitaleReader.class.getClassLoader().getResourceAsStream("zenvizo/tools/sv.properties");
         if (in != null) {
            Properties prop = new Properties();
            prop.load(in);

            // site gives blockedUrl, which display uses when neither -url nor the config set a
            // URL. An empty decrypted value is stored as null.
            String s = prop.getProperty("site");
            if (s != null && s.length() > 0) {
               s = Cipher.decrypt("WL", s);
               vr.blockedUrl = s;
               if (vr.blockedUrl != null && vr.blockedUrl.length() == 0) {
                  vr.blockedUrl = null;
               }
               if (vr.debug) {
                  System.err.println("blockedUrl=" + vr.blockedUrl);
               }
            }
            // The demo date is kept only when it parses as yyyyMMdd. readVitale passes it as -x,
            // and showInfo displays it.
            s = prop.getProperty("dd");
            if (s != null && s.length() > 0) {
               s = Cipher.decrypt("WL", s);

               try {
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                  sdf.parse(s);
                  vr.demoDate = s;
                  if (vr.debug) {
                     System.err.println("demoDate=" + vr.demoDate);
                  }
               } catch (Exception e) {
                  if (vr.debug) {
                     e.printStackTrace();
                  }
               }
            }
            // Product name and vendor URL are used only as text in the about box.
            s = prop.getProperty("pn");
            if (s != null && s.length() > 0) {
               s = Cipher.decrypt("WL", s);
               if (s != null && s.length() > 0) {
                  vr.productName = s;
               }
            }
            s = prop.getProperty("vu");
            if (s != null && s.length() > 0) {
               s = Cipher.decrypt("WL", s);
               if (s != null && s.length() > 0) {
                  vr.vendorUrl = s;
               }
            }
         }
      } catch (Exception e) {
         if (vr.debug) {
            e.printStackTrace();
         }
      }

      /*
       * Charge la configuration (et installe l'application si nécessaire)
       */
      try {
         // Errors from init are only traced, and the window opens anyway.
         vr.init(false);
      } catch (Exception e) {
         if (vr.debug) {
            e.printStackTrace();
         }
      }
      // display uses the frame it is given without checking for null, so a real frame is created
      // here.
      vr.display(new JFrame());
   }

   /**
    * Returns the url.
    * @return String
    */
   public String getUrl() {
      return url;
   }

   /**
    * Sets the url.
    * @param url The url to set
    */
   public void setUrl(String url) {
      this.url = url;
   }

   public String getUser() {
      return user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   // Learns the install location through init(true), which only consults preferences. It then
   // removes the preference node and deletes config.properties and every file named in the three
   // resource lists, plus jbvitale.exe. Other files and the folder itself remain.
   private void uninstall() {
      try {
         init(true);
         Preferences preferences = Preferences.userRoot().node("zenvizo-sesam-vitale");
         preferences.removeNode();

         // When the folder cannot be listed, list is null and the method returns before the
         // confirmation message.
         File dir = new File(StringUtility.parseSystemProperty("${jbv.home}"));
         String[] list = dir.list();
         if (list == null) {
            return;
         }
         for (int i = 0; i < list.length; i++) {
            if ("config.properties".equals(list[i])) {
               File f = new File(dir, list[i]);
               f.delete();
            } else {
               for (int j = 0; j < commonFiles.length; j++) {
                  // jbvitale.exe is matched through the "jbvitale" entry, because that entry is
                  // only renamed inside the installing process.
                  if (commonFiles[j].equals(list[i]) || (("jbvitale".equals(commonFiles[j])) && ("jbvitale.exe".equals(
                     list[i])))) {
                     File f = new File(dir, list[i]);
                     f.delete();
                  }
               }
               for (int j = 0; j < galssFiles.length; j++) {
                  if (galssFiles[j].equals(list[i])) {
                     File f = new File(dir, list[i]);
                     f.delete();
                  }
               }
               for (int j = 0; j < pcscFiles.length; j++) {
                  if (pcscFiles[j].equals(list[i])) {
                     File f = new File(dir, list[i]);
                     f.delete();
                  }
               }
            }
         }
         // The success message is shown even if some deletions failed, since File.delete results
         // are not checked.
         String[] err = new String[] {"L'application Zenvizo SESAM Vitale", "a été désinstallée avec succés"};
         UIFactory.AlertBox(null, "Désinstallation", err);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Loads preferences, decides whether an install is needed, locates the executable, reads
   // config.properties and, for an existing install, replaces the executable from the jar when its
   // hash changed. With uninstall true it stops right after the preferences step. jbv.home must be
   // final before the config path and execFile are derived from it.
   public void init(boolean uninstall) {
      if (debug) {
         System.err.println("init(" + uninstall + ") : jbv.home=" + System.getProperty("jbv.home"));
      }

      boolean doInstall = false;

      Preferences preferences = null;
      // With -np no preference is read, so doInstall then depends only on whether
      // config.properties exists.
      if (!np) {
         /*
          * read preferences
          */
         try {
            preferences = Preferences.userRoot().node("zenvizo-sesam-vitale");
            // flush is called at once so that an unusable preference store shows up here as a
            // BackingStoreException.
            preferences.flush();
         } catch (BackingStoreException bse) {
            // During uninstall a preference error simply ends init, with no warning box.
            if (uninstall) {
               return;
            }
            bse.printStackTrace();

            String[] m = new String[2];
            int idx = 0;
            m[idx++] = "Erreur de lecture des préférences";
            m[idx++] = bse.getMessage();
            UIFactory.WarningBox(frame, "Erreur de préférences", m);
         }
         // A missing zenvizoHome preference means this user never completed an install, so an
         // install is triggered even if a config file exists elsewhere.
         if (preferences == null || preferences.get("zenvizoHome", null) == null) {
            // A missing zenvizoHome means no completed install is recorded for this user, so
            // install runs even if a config exists.
            doInstall = true;
         } else {
            // A recorded install location overrides any -home value given on the command line.
            System.setProperty("jbv.home", preferences.get("zenvizoHome", null));
         }
      }
      if (uninstall) {
         if (debug) {
            System.err.println("init ended");
         }
         return;
      }

      /*
       * Set jbv.home if not set yet
       */
      if (System.getProperty("jbv.home") == null) {
         // When no location is known yet, a JB-SESAM-VITALE folder under the working directory is
         // used or created. If creation fails, jbv.home stays unset.
         File d = new File(System.getProperty("user.dir"));
         File f = new File(d, "JB-SESAM-VITALE");
         boolean b = f.exists();
         if (!b) {
            b = f.mkdirs();
         }
         if (b) {
            System.setProperty("jbv.home", f.getAbsolutePath());
         }
      }

      if (debug) {
         System.err.println("finally jbv.home=" + System.getProperty("jbv.home"));
      }

      /*
       * Check config
       */
      File config = new File(StringUtility.parseSystemProperty("${jbv.home}${/}config.properties"));

      // A missing config also forces an install, whatever the preferences say.
      if (!config.exists()) {
         doInstall = true;
      }

      if (doInstall) {
         // The default URL is set before install so that register reports it and the config dialog
         // shows it.
         if (url == null) {
            url = defaultUrl;
         }
         // A cancelled folder choice or a failed install leaves execFile and the properties unset
         // and skips the rest of init.
         if (!install()) {
            return;
         }
         /*
          * Re-find config
          */
         config = new File(StringUtility.parseSystemProperty("${jbv.home}${/}config.properties"));
      }

      // The executable name depends on the platform: jbvitale.exe on Windows, jbvitale elsewhere,
      // in the jbv.home folder.
      StringBuilder sb = new StringBuilder("${jbv.home}${/}");
      if (os.indexOf("WINDOWS") != -1) {
         sb.append("jbvitale.exe");
      } else {
         sb.append("jbvitale");
      }
      execFile = StringUtility.parseSystemProperty(sb.toString());

      /*
       * Init properties
       */
      try {
         // The URL from -url is saved and restored after BeanProperties runs, so the command line
         // wins over a url line in the config.
         String oldurl = url;

         BeanProperties.setProperties(config, this, false);
         if (oldurl != null) {
            url = oldurl;
         }

         // The file is scanned again, line by line, for keys that need special handling: header.*
         // lines fill properties, and localDir and filename set the save location. Lines are not
         // trimmed, so a leading space hides a key.
         BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(config)));
         String line;
         properties = new Properties();
         while ((line = reader.readLine()) != null) {
            if (line.startsWith("header.")) {
               String str = line.substring(7);
               int eq = str.indexOf('=');
               // eq > 0 rejects an empty name such as "header.=x".
               if (eq > 0) {
                  String name = str.substring(0, eq);
                  String value = str.substring(eq + 1);
                  // The establishment code imposed by the license overrides the stored one unless
                  // the license allows "alletab".
                  if ("etablissement".equals(name) && !"alletab".equals(codeEtablissement)) {
                     value = codeEtablissement;
                  }

                  properties.put(name, value);
               }
            } else if (line.startsWith("localDir=")) {
               userDir = line.substring(9).trim();
            } else if (line.startsWith("filename=")) {
               filename = line.substring(9).trim();
            }
         }
         reader.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The upgrade check runs only when no install happened in this call.
      if (!doInstall) {
         // -noupd returns before the check, so neither the executable nor its md5 file is touched.
         if (disableUpdate) {
            if (debug) {
               System.err.println("upgrade disabled -_-");
            }
            return;
         }
         String execName = "jbvitale";
         if (os.indexOf("WINDOWS") != -1) {
            execName = "jbvitale.exe";
         }
         /*
          * La crypto a été installée, les properties ont été initialisées
          * Vérifie si l'exécutable n'a pas été modifié grâce au md5.
          */
         try {
            boolean replace = false;
            File md5file = new File(StringUtility.parseSystemProperty("${jbv.home}${/}jbvitale.md5"));
            File exe = new File(StringUtility.parseSystemProperty("${jbv.home}${/}" + execName));
            // The hash of the installed executable is compared both with the recorded md5 file and
            // with the executable bundled in the jar.
            final String md5 = MD5Sum.getFileMD5Sum(exe);
            if (!md5file.exists()) {
               /*
                * Add jbvitale.md5
                */
               if (debug) {
                  System.err.println("md5 file '" + md5file.getAbsolutePath() + "' file not found - upgrade " +
                     execName);
               }
               replace = true;
            } else {
               /*
                * Check md5 mismatch :-/
                */
               String md5Orig = FileContent.getContentAsString(md5file);
               // The md5 file holds "<hash> <name>", and only the text before the first space is
               // compared.
               int sp = md5Orig.indexOf(' ');
               md5Orig = md5Orig.substring(0, sp);
               if (!md5.equals(md5Orig)) {
                  if (debug) {
                     System.err.println("md5 does not match - upgrade " + execName);
                  }
                  replace = true;
               }
            }
            // A bundled executable whose hash differs from the installed one also forces a
            // replacement, so a newer jar upgrades the install on its next start. A missing
            // resource gives null and skips this comparison.
            String bundledMd5 = getResourceMD5Sum("cmdvitale/" + execName);
            if (bundledMd5 != null && !bundledMd5.equals(md5)) {
               if (debug) {
                  System.err.println("bundled " + execName + " differs - upgrade " + execName);
               }
               replace = true;
            }
            // The executable is replaced from cmdvitale/ in the jar whenever the md5 file is
            // missing or does not match, or the bundled executable differs. The md5 file is
            // rewritten with the hash of the written executable.
            if (replace) {
               // If the resource cannot be found, nothing is written and the md5 file is left as
               // it was.
               InputStream is = getClass().getClassLoader().getResourceAsStream("cmdvitale/" + execName);
               if (is != null) {
                  FileOutputStream fos = new FileOutputStream(exe);
                  byte[] buff = new byte[4096];
                  int len;
                  while ((len = is.read(buff)) > 0) {
                     fos.write(buff, 0, len);
                  }
                  fos.flush();
                  fos.close();
                  /*
                   * md5
                   */
                  PrintWriter pw = new PrintWriter(md5file);
                  // The hash is recomputed from the file just written, so the next start compares
                  // against what is really on disk.
                  pw.print(MD5Sum.getFileMD5Sum(exe) + " " + execName);
                  pw.flush();
                  pw.close();

                  if (debug) {
                     System.err.println(execName + " upgraded");
                  }
               } else {
                  if (debug) {
                     System.err.println("can't access " + execName + " from resources :-/");
                  }
               }
            } else {
               if (debug) {
                  System.err.println(execName + " does not need any upgrade ;-)");
               }
            }
         } catch (Exception e) {
            if (debug) {
               e.printStackTrace();
            }
         }
      }

   }

   // Returns the MD5 of a bundled resource, or null when the resource is absent.
   private String getResourceMD5Sum(String name) throws Exception {
      InputStream is = getClass().getClassLoader().getResourceAsStream(name);
      if (is == null) {
         return null;
      }
      return MD5Sum.getFileMD5Sum(is);
   }

   /**
    * Affiche l'IHM.
    */
   public void display(JFrame frame) {
      // Resolves the server URL, builds the main window from the info, option and button panels,
      // and then either shows it or starts a read at once.
      if (debug) {
         System.err.println("display : url=" + url);
      }
      // origurl is kept only to trace a change under -d. The precedence is: command line or config
      // url, then the site value from sv.properties, then defaultUrl.
      final String origurl = url;
      if (url == null && blockedUrl != null) {
         url = blockedUrl;
      }
      if (url == null) {
         url = defaultUrl;
      }
      if (debug && !StringUtility.equals(origurl, url)) {
         System.err.println("finally url=" + url);
      }

      this.frame = frame;
      if (frame != null) {
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      }

      JPanel jp = new JPanel();
      jp.setBackground(vitaleBg);
      jp.setLayout(new BorderLayout());
      jp.add(createInfoPanel(), BorderLayout.NORTH);
      jp.add(createOptionPanel(), BorderLayout.CENTER);
      jp.add(createButtonPanel(), BorderLayout.SOUTH);

      frame.setTitle(title);
      frame.setContentPane(jp);
      frame.setBackground(vitaleBg);

      frame.pack();
      // setSize after pack fixes the main window at 350 by 200, whatever its preferred size.
      frame.setSize(350, 200);

      UIFactory.CenterDialog(null, frame);

      // In either screen mode the frame is never shown. The read starts straight away with an
      // ownerless progress dialog, and the beneficiary list is the first window the user sees. If
      // a PIN is still needed, read asks for it.
      if (oneScreenMode || twoScreenMode) {
         OperationThread op = new OperationThread((JFrame) null, "Lecture de la carte Vitale", READ_OP);
         op.start();
      } else {
         frame.setVisible(true);
      }
   }

   // Builds the bold title row of the main window on a grid panel with 15-pixel side insets.
   private JPanel createInfoPanel() {
      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setBackground(vitaleBg);
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);
      p.setInsets(new Insets(3, 15, 3, 15));

      p.addVerticalStrut();
      p.changeLine();

      JLabel lab = UIFactory.CreateLabel("Lecteur de carte SESAM-Vitale");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p.add(lab, 2, 1);
      p.changeLine();

      return p;
   }

   // The check boxes write useCps and keepAliveCps directly, so a change applies to the next read.
   // The keep-alive box exists only with -dka.
   private JPanel createOptionPanel() {
      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setBackground(vitaleBg);
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);
      p.setInsets(new Insets(3, 15, 3, 15));

      p.addVerticalStrut(20);
      p.changeLine();

      JCheckBox check = new JCheckBox("Utiliser la carte CPS", useCps);
      check.setBackground(vitaleBg);
      check.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            useCps = ((JCheckBox) e.getSource()).isSelected();
         }
      });
      p.add(check, 2, 1);
      if (displayKeepAliveCps) {
         p.changeLine();

         check = new JCheckBox("Laisser la carte CPS ouverte", keepAliveCps);
         check.setBackground(vitaleBg);
         check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               keepAliveCps = ((JCheckBox) e.getSource()).isSelected();
            }
         });
         p.add(check, 2, 1);
      }
      p.terminate();
      return p;
   }

   // Every button routes through actionPerformed by action command: read, then config or testCnx,
   // then close.
   private JPanel createButtonPanel() {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setBackground(vitaleBg);
      buttonPanel.setBackground(vitaleBg);
      buttonPanel.setLayout(new BorderLayout());
      JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);
      JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
      p2.setBackground(vitaleBg);

      JButton bt = new JButton("Lecture");
      bt.setActionCommand("read");
      bt.addActionListener(this);
      p2.add(bt);

      // Only one of Configuration and Tester can appear. With neither flag set, the panel holds
      // just Lecture and Quitter.
      if (showConfig) {
         bt = new JButton("Configuration");
         bt.setActionCommand("config");
         bt.addActionListener(this);
         p2.add(bt);
      } else if (showTest) {
         bt = new JButton("Tester");
         bt.setActionCommand("testCnx");
         bt.addActionListener(this);
         p2.add(bt);
      }

      bt = new JButton("Quitter");
      bt.setActionCommand("close");
      bt.addActionListener(this);
      p2.add(bt);
      p1.add(p2);
      buttonPanel.add(p1, BorderLayout.CENTER);

      return buttonPanel;
   }

   // Runs the reader executable so that it writes card XML to output, and returns its exit value.
   // read ignores that value and judges success from the file content.
   public int readVitale(final String output) throws Exception {
      // Dummy mode copies a bundled sample instead of running the executable: cvdata2.xml when
      // useCps is set, cvdata1.xml otherwise. It always returns 0.
      if (dummy) {
         String dummyFile = useCps ? "cvdata2.xml" : "cvdata1.xml";
         InputStream is = getClass().getClassLoader().getResourceAsStream("zenvizo/tools/" + dummyFile);
         FileOutputStream fos = new FileOutputStream(output);
         byte[] buff = new byte[4096];
         int len;
         while ((len = is.read(buff)) > 0) {
            fos.write(buff, 0, len);
         }
         fos.flush();
         fos.close();
         is.close();
         return 0;
      }

      // The executable's folder is passed with -h as its home, so it finds the ini and library
      // files that install copied beside it.
      File f = new File(execFile);
      if (!f.exists()) {
         throw new IllegalArgumentException(f.getAbsolutePath() + " : exec not found");
      }
      String homeDir = f.getParent();

      ArrayList<String> cmd = new ArrayList<String>();
      cmd.add(f.getAbsolutePath());
      cmd.add("-h");
      cmd.add(homeDir);

      // Arguments are added in a fixed order. With CPS and keep-alive the list reads: exe, -h,
      // home, -f, output, -c, -A, -p, pin, followed by -F and -D when those are set.
      if (output != null) {
         cmd.add("-f");
         cmd.add(output);
      }

      // The demo date validated in main is forwarded as -x, and only when one was bundled.
      if (demoDate != null) {
         cmd.add("-x");
         cmd.add(demoDate);
      }

      if (useCps) {
         cmd.add("-c");
         if (keepAliveCps) {
            cmd.add("-A");
         }
         cmd.add("-p");
         cmd.add(pin);
      }

      if (fakeMode) {
         cmd.add("-F");
      }
      final long t0 = System.currentTimeMillis();
      SimpleExecutor executor = new SimpleExecutor();
      executor.setRedirectErr(false);
      if (debug) {
         executor.setPrintErr(true);
         cmd.add("-D");
      }
      // Only the value after the first "-p" is masked in the trace. The command that is executed
      // still carries the real code.
      if (debug) {
         // le code PIN n'est pas tracé
         ArrayList<String> shown = new ArrayList<String>(cmd);
         int pinIdx = shown.indexOf("-p");
         if (pinIdx != -1 && pinIdx < shown.size() - 1) {
            shown.set(pinIdx + 1, "****");
         }
         System.err.println("cmd=" + shown);
      }
      // An empty charset leaves the executor's own default for decoding output.
      if (!StringUtility.isEmpty(charset)) {
         executor.setOutputCharset(charset);
         if (debug) {
            System.err.println("charset=[" + charset + "]");
         }
      }
      // execute returns the executable's exit value, and the timing covers the whole call.
      int exitValue = executor.execute(cmd.toArray(new String[cmd.size()]));
      if (debug) {
         System.err.println("exit=" + exitValue + " in " + (System.currentTimeMillis() - t0) + " ms.");
      }
      return exitValue;
   }

   /**
    * Action Performed.
    */
   @Override
   public void actionPerformed(ActionEvent evt) {
      // Dispatches on the action command. "send" uses the main frame as progress parent and
      // refuses when no card has been read. "send2" comes from the beneficiary dialog and parents
      // the progress dialog there, so run can close that dialog after the reply. "choix_N" stores
      // N as the chosen beneficiary.
      if (debug) {
         System.err.println("actionPerformed: " + evt.getActionCommand());
      }
      if ("installDir".equals(evt.getActionCommand())) {
         // do nothing
      } else if ("close".equals(evt.getActionCommand())) {
         /*
          * Quitter
          */
         System.exit(0);
      } else if ("read".equals(evt.getActionCommand())) {
         /*
          * Lire la carte Vitale
          */
         if (useCps && StringUtility.isEmpty(pin)) {
            // choosePin is modal, so pin is set or null when it returns. A cancel leaves it empty,
            // and the read is not started.
            choosePin(null);
            if (StringUtility.isEmpty(pin)) {
               return;
            }
         }
         OperationThread op = new OperationThread(frame, "Lecture de la carte Vitale", READ_OP);
         op.start();
      } else if ("send".equals(evt.getActionCommand())) {
         /*
          * Envoyer au serveur
          */
         if (vitaleData == null) {
            // vitaleData is null before any read and after a reader error, so a send is refused
            // until a good read.
            String[] err = {"Vous devez d'abord lire la carte Vitale", "avant de pouvoir envoyer ses données",
                            "au serveur."};
            UIFactory.WarningBox(frame, "Erreur de séquence", err);
            return;
         }
         OperationThread op = new OperationThread(frame, "Envoi des données au serveur", SEND_OP);
         op.start();
      } else if ("send2".equals(evt.getActionCommand())) {
         /*
          * Envoyer au serveur
          */
         OperationThread op = new OperationThread(vitaleDialog, "Envoi des données au serveur", SEND_OP);
         op.start();
      } else if ("testCnx".equals(evt.getActionCommand())) {
         /*
          * Tester l'URL
          */
         Component comp = configDialog;
         // With -st, the test starts from the main window but uses vitaleDialog as parent. Before
         // any read that is null, and OperationThread then creates an ownerless dialog.
         if (showTest) {
            comp = vitaleDialog;
         }
         OperationThread op = new OperationThread(comp, "Test de connexion au serveur", TEST_SEND_OP);
         op.start();
      } else if ("config".equals(evt.getActionCommand())) {
         config();
      } else if (evt.getActionCommand().startsWith("choix_")) {
         // The number after "choix_" is parsed, so "choix_2" sets 2.
         choixPersonneEnCarte = Integer.parseInt(evt.getActionCommand().substring(6));
      }
   }

   // Reads the card into vitaleData and vitaleRecord and returns true on success. On any failure
   // it disposes the progress dialog, shows an alert, calls checkEnd (which exits in the screen
   // modes) and returns false. The temporary XML file is deleted in every case.
   private boolean read(JDialog dialog) {
      if (useCps && StringUtility.isEmpty(pin)) {
         choosePin(dialog);
         if (StringUtility.isEmpty(pin)) {
            if (dialog != null) {
               dialog.dispose();
            }
            checkEnd();
            return false;
         }
      }
      File outputFile = null;
      try {
         // Lancement de lecture de la VD
         outputFile = File.createTempFile("Vitale_", ".xml");

         // The temporary file is created first, so the executable writes into a known, unique
         // path.
         readVitale(outputFile.getAbsolutePath());

         // Parsing
         vitaleData = new String(FileContent.getContent(outputFile));
         vitaleRecord = DelegateRec.createMappedRecord();
         XmlParser parser = new XmlParser();
         parser.parse(vitaleData, vitaleRecord, new Properties());
         vitaleRecord.setMetaData(new DomMetaDataImpl());

         // The executable reports failures as an XML document named "error" with message and
         // codeErreur values, not through its exit code.
         if ("error".equals(vitaleRecord.getRecordName())) {
            if (dialog != null) {
               dialog.dispose();
            }
            String[] err = {"Erreur de lecture de la carte Vitale",
                            "Message : " + (String) vitaleRecord.getFirstValue("message"),
                            "Code d'erreur : " + (String) vitaleRecord.getFirstValue("codeErreur")};
            UIFactory.AlertBox(frame, "Erreur de lecture", err);

            checkEnd();
            try {
               // Only this exact message clears the PIN, which forces choosePin on the next read.
               // Other errors keep the code.
               if ("code pin incorrect".equals(vitaleRecord.getFirstValue("message"))) {
                  pin = null;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
            // Both fields are cleared so that a later "send" is refused until a successful read.
            vitaleData = null;
            vitaleRecord = null;
            return false;
         }
         return true;
      } catch (Exception e) {
         if (dialog != null) {
            dialog.dispose();
         }
         if (debug) {
            System.err.println("VD : ========================");
            System.err.println(vitaleData);
            System.err.println("============================");
            e.printStackTrace();
         }
         // vitaleData is kept here so that the alert can show what the executable returned.
         vitaleRecord = null;
         String[] err =
            {"Erreur de communication avec le module de lecture de la carte Vitale",
             execFile, "Données renvoyées : [" + vitaleData + "]", "Erreur : " + e.toString()};
         UIFactory.AlertBox(frame, "Erreur de lecture", err);
         checkEnd();
         return false;
      } finally {
         // The temp file is removed even when parsing threw, so no card data is left in the
         // temporary folder by this method.
         if (outputFile != null) {
            outputFile.delete();
         }
      }
   }

   // Builds the XML message posted to the server: the header, then either the chosen beneficiary's
   // identity block and the card XML, or a testConnection marker for the connection test.
   private String getData(boolean includeVitaleData) throws Exception {
      StringBuilder sb = new StringBuilder("<message>");
      sb.append(getHeader());

      if (includeVitaleData) {
         sb.append("<choixPersonneEnCarte>").append(choixPersonneEnCarte).append("</choixPersonneEnCarte>");
         sb.append(readInsc());
         sb.append("<vitaleData>");
         // Without -usecdata, an XML declaration at the start of vitaleData is removed in place so
         // that the card document can nest as an element. For example "<?xml version="1.0"?><a/>"
         // becomes "<a/>", and the field keeps the shortened form afterwards. With -usecdata the
         // data goes in untouched.
         if (useCdata) {
            sb.append("<![CDATA[");
         } else if (vitaleData != null) {
            if (vitaleData.startsWith("<?xml")) {
               // pos > 0 requires a closing "?>" after the start. Without one the data is left as
               // it is.
               int pos = vitaleData.indexOf("?>");
               if (pos > 0) {
                  vitaleData = vitaleData.substring(pos + 2);
               }
            }
         }
         sb.append(vitaleData);
         if (useCdata) {
            sb.append("]]>");
         }
         sb.append("</vitaleData>");
      } else {
         sb.append("<testConnection>OK</testConnection>");
      }
      sb.append("</message>");

      return sb.toString();
   }

   // Posts getData(vitale) to url and returns the response body, with each line ending in "\n". On
   // failure it returns null after disposing dialog, showing an alert and calling checkEnd. vitale
   // false sends the connection-test message.
   public String sendData(JDialog dialog, boolean vitale) {
      if (debug) {
         System.err.println("sendData - vitale=" + vitale + " url=" + url);
      }
      OutputStream out = null;
      BufferedReader reader = null;
      Socket socket = null;
      try {
         StringBuilder sb = new StringBuilder();
         String data = getData(vitale);

         URL target = new URL(url);
         URLConnection conn = target.openConnection();

         // timeout is in seconds, so the default 20 gives 20000 ms for connecting and another
         // 20000 ms for reading.
         conn.setConnectTimeout(timeout * 1000);
         conn.setReadTimeout(timeout * 1000);

         // For HTTPS the zenvizo socket factory is given the target host. If the URL cannot be
         // parsed, the host is not set.
         if (conn instanceof HttpsURLConnection) {
            ZenvizoSSLSocketFactory socketFactory = new ZenvizoSSLSocketFactory(debug);
            try {
               URLParser p = new URLParser(url);
               socketFactory.setHost(p.getHost());
            } catch (Exception e) {}

            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
         }

         ((HttpURLConnection) conn).setRequestMethod("POST");
         // Basic credentials are "user:password", base64-encoded, and they are sent only when both
         // parts are non-empty.
         if (!StringUtility.isEmpty(user) && !StringUtility.isEmpty(password)) {
            /*
             * Create Authorization header with b64 encoding
             */
            Base64Encoder b64 = new Base64Encoder(user + ":" + password);
            String b64str = "Basic " + b64.processString();
            conn.setRequestProperty("Authorization", b64str);
         }

         /*
          * Add header properties
          */
         Enumeration en = headerProperties.propertyNames();
         // -h pairs are applied after Authorization, and setRequestProperty replaces an earlier
         // value, so an -h Authorization pair overrides the computed one.
         while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String value = headerProperties.getProperty(key);
            conn.setRequestProperty(key, value);
         }

         /*
          * if there was no Content-Type specified, add it
          */
         if (headerProperties.get("Content-Type") == null) {
            // Only an -h pair named exactly "Content-Type" suppresses this default.
            conn.setRequestProperty("Content-Type", "application/xml");
         }

         conn.setDoOutput(true);
         out = conn.getOutputStream();
         // getBytes without arguments encodes the body in the platform's default charset.
         byte[] bytes = data.getBytes();
         out.write(bytes, 0, bytes.length);
         out.flush();
         out.close();

         // For an HTTP error status, getInputStream throws, which lands in the catch and shows the
         // alert.
         reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         sb = new StringBuilder();
         String line;

         while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
         }
         return sb.toString();
      } catch (Exception e) {
         e.printStackTrace();

         if (dialog != null) {
            dialog.dispose();
         }
         if (debug) {
            e.printStackTrace();
         }
         String[] err = {"Erreur de communication avec le serveur", url, e.getMessage()};
         UIFactory.AlertBox(frame, "Erreur de communication", err);
         checkEnd();
         return null;
      } finally {
         // Each close has its own guard, so a stream that was never opened, or a close that fails,
         // does not stop the others.
         try {
            out.close();
         } catch (Exception e) {}
         try {
            reader.close();
         } catch (Exception e) {}
         try {
            if (socket != null) {
               socket.close();
            }
         } catch (Exception e) {}
      }
   }

   // Returns an inscVitale block with one element for the beneficiary at position
   // choixPersonneEnCarte (1-based). If that position lies beyond the list, the block is empty.
   // The element carries names, birth date and nir, plus an insc value from InscGenerator when a
   // nir is available.
   public String readInsc() throws IOException {
      StringBuilder sb = new StringBuilder("<inscVitale>");
      DomElement[] de = (DomElement[]) vitaleRecord.get("listeBenef/element");

      for (int i = 0; i < de.length; i++) {
         // choixPersonneEnCarte 2 selects de[1], and every other entry is skipped.
         if (i == (choixPersonneEnCarte - 1)) {
            DomMappedRecord benef = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("ident");
            DomMappedRecord amo = (DomMappedRecord) ((DomMappedRecord) de[i]).getFirstValue("amo");

            String qualBenef = (String) amo.getFirstValue("qualBenef");
            String nom = (String) benef.getFirstValue("nomUsuel");
            String nomPatronymique = (String) benef.getFirstValue("nomPatronymique");
            if (nomPatronymique != null) {
               nomPatronymique = nomPatronymique.trim();
            }

            String prenom = (String) benef.getFirstValue("prenomUsuel");
            String dateNaissance = (String) benef.getFirstValue("naissance/dateEnCarte");
            /*
             * à défaut, naissance/date au format ddMMyyyy est convertie en yyMMdd
             */
            if (dateNaissance == null) {
               // The fallback expects eight characters in ddMMyyyy and rewrites them as six
               // characters in yyMMdd, the format of dateEnCarte. Other lengths pass through
               // unchanged, and a parse error keeps the original text.
               dateNaissance = (String) benef.getFirstValue("naissance/date");
               if (dateNaissance.length() == 8) {
                  SimpleDateFormat sdf0 = new SimpleDateFormat("ddMMyyyy");
                  SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMdd");
                  try {
                     dateNaissance = sdf1.format(sdf0.parse(dateNaissance));
                  } catch (ParseException e) {
                     e.printStackTrace();
                  }
               }
            }
            String nir = (String) benef.getFirstValue("nirCertifie");
            String nirLu = (String) benef.getFirstValue("nir");
            String cleNir = "";

            // The nir read from the card replaces a missing certified one only for qualBenef "0".
            // Otherwise the element falls back to the read nir, with no insc.
            if (StringUtility.isEmpty(nir) && "0".equals(qualBenef)) {
               nir = nirLu;
            }

            sb.append("<element><nomUsuel>").append(nom).append("</nomUsuel>");

            if (!StringUtility.isEmpty(nomPatronymique)) {
               sb.append("<nomPatronymique>").append(nomPatronymique).append("</nomPatronymique>");
            }
            sb.append("<prenomUsuel>").append(prenom).append("</prenomUsuel>");
            sb.append("<dateNaissance>").append(dateNaissance).append("</dateNaissance>");

            if (!StringUtility.isEmpty(nir)) {
               // cleNir is still empty here, so nnir.trim() is just the nir, including its key if
               // it has one.
               String nnir = nir + " " + cleNir;
               sb.append("<nir>").append(nnir.trim()).append("</nir>");

               // A nir in "number key" form is split at the first space, so InscGenerator gets the
               // number and the key separately.
               int space = nir.indexOf(' ');
               if (space != -1) {
                  cleNir = nir.substring(space + 1);
                  nir = nir.substring(0, space);
               }

               String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
               // The two returned parts are concatenated into a single insc value.
               sb.append("<insc>").append(myinsc[0] + myinsc[1]).append("</insc>");
            } else {
               sb.append("<nir>").append(nirLu.trim()).append("</nir>");
            }
            sb.append("</element>");
         }
      }

      sb.append("</inscVitale>");
      return sb.toString();
   }

   // Builds the header element: an optional system block (with -sys), then each config header
   // property, then each -p pair, then a timestamp. A key present in both sets appears twice.
   private String getHeader() {
      StringBuilder sb = new StringBuilder();
      sb.append("<header>");

      if (addSystemInformations) {
         sb.append("<system><os>").append("<name>");

         sb.append(System.getProperty("os.name"));

         sb.append("</name><arch>");

         sb.append(System.getProperty("os.arch"));

         sb.append("</arch><version>");

         sb.append(System.getProperty("os.version"));

         sb.append("</version></os>");

         sb.append("<java><jvm-name>");

         sb.append(System.getProperty("java.vm.name"));

         sb.append("</jvm-name><version>");

         sb.append(System.getProperty("java.version"));

         sb.append("</version><home>");

         sb.append(System.getProperty("java.home"));

         sb.append("</home></java>");

         sb.append("<home>");

         sb.append(System.getProperty("jbv.home"));

         sb.append("</home></system>");
      }

      // Properties is a Hashtable, so the order of these elements is not defined and can differ
      // between runs.
      Enumeration en = properties.keys();

      while (en.hasMoreElements()) {
         String key = (String) en.nextElement();
         String value = properties.getProperty(key);

         // Whatever the source, "etablissement" carries the license's code unless the license
         // allows "alletab".
         if ("etablissement".equals(key) && !"alletab".equals(codeEtablissement)) {
            /*
             * n'autorisent que le code établissement imposé par la licence
             */
            value = codeEtablissement;
         }

         sb.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
      }

      Enumeration en1 = argsProperties.keys();

      while (en1.hasMoreElements()) {
         String key = (String) en1.nextElement();
         String value = argsProperties.getProperty(key);

         if ("etablissement".equals(key) && !"alletab".equals(codeEtablissement)) {
            /*
             * n'autorisent que le code établissement imposé par la licence
             */
            value = codeEtablissement;
         }

         sb.append("<").append(key).append(">").append(value).append("</").append(key).append(">");
      }
      // The message date uses the shared formatter, which gives local time as yyyyMMddHHmmss.
      sb.append("<date>").append(sdf.format(new Date())).append("</date>");
      sb.append("</header>");
      return sb.toString();
   }

   // Opens the configuration dialog for an existing install. Errors are traced only with -d.
   public void config() {
      try {
         displayConfiguration(false);
      } catch (Exception e) {
         if (debug) {
            e.printStackTrace();
         }
      }
   }

   // Installs the reader files into a folder, taken from -home or chosen in a folder chooser,
   // after asking for the reader type. It then copies the matching resources, sets up system
   // libraries, runs the configuration step, records the install in preferences and registers it.
   // Returns false when the folder choice is cancelled or any step throws. Cancelling the
   // reader-type dialog exits with status 1.
   public boolean install() {
      if (debug) {
         System.err.println("install()");
      }
      try {
         String zenvizoHome;
         File dir;
         if (jbvhome != null) {
            zenvizoHome = jbvhome;
            dir = new File(jbvhome);
            // A path that names an existing file is refused, and a missing folder is created
            // together with its parents.
            if (dir.exists() && dir.isFile()) {
               throw new IllegalArgumentException(dir.getAbsolutePath() + ": is a file, not a dirrectory");
            }
            if (!dir.exists() && !dir.mkdirs()) {
               throw new IllegalArgumentException(dir.getAbsolutePath() + ": can't create directory");
            }
         } else {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Répertoire d'installation");
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int ret = fc.showOpenDialog(frame);
            if (ret != JFileChooser.APPROVE_OPTION) {
               return false;
            }
            dir = fc.getSelectedFile();
            if (dir.exists() && dir.isFile()) {
               throw new IllegalArgumentException(dir.getAbsolutePath() + ": is a file, not a dirrectory");
            }
            if (!dir.exists() && !dir.mkdirs()) {
               throw new IllegalArgumentException(dir.getAbsolutePath() + ": can't create directory");
            }
            zenvizoHome = dir.getAbsolutePath();
         }

         /*
          * Set les properties en dur
          */
         System.setProperty("jbv.home", zenvizoHome);
         if (debug) {
            System.err.println("jbv.home is now " + zenvizoHome);
         }

         String[] message =
            new String[] {" ", "Choisissez le type de lecteur SESAM-Vitale", "connecté à cet ordinateur",
               " "};

         String[] buttons = new String[] {"Mono-fente", "Bi-fente (GALSS)"};
         // The returned index is the button chosen: 0 for Mono-fente (TYPE_PCSC), 1 for Bi-fente
         // (TYPE_GALSS). Closing the dialog returns a negative value.
         typeLecteur = JOptionPane.showOptionDialog(null, message, "Type de lecteur",
                                                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
                                                    buttons, null);
         // A negative choice exits the JVM before anything is copied.
         if (typeLecteur < 0) {
            String[] msg = new String[] {" ", "Installation abandonnée", " "};
            UIFactory.AlertBox(null, " === ABANDON === ", msg);
            System.exit(1);
         }

         String cryptolibs = null;
         String galsslib = null;

         // Installer names depend on the platform: disk images outside Windows, and on Windows the
         // x86 or x64 msi chosen by os.arch, where any arch other than "x86" takes x64. galsslib
         // stays null for the PCSC type.
         if (os.indexOf("WINDOWS") == -1) {
            cryptolibs = "cryptolibcps-5.0.30.dmg";
            if (typeLecteur == TYPE_GALSS) {
               galsslib = "galss_3.42.01.dmg";
            }
         } else if ("x86".equals(System.getProperty("os.arch"))) {
            cryptolibs = "CryptolibCPS-5.0.34_x86.msi";
            if (typeLecteur == TYPE_GALSS) {
               galsslib = "galss-3.43.04_x86.msi";
            }
         } else {
            cryptolibs = "CryptolibCPS-5.0.34_x64.msi";
            if (typeLecteur == TYPE_GALSS) {
               galsslib = "galss-3.43.04_x64.msi";
            }
         }

         File file;
         byte[] buff = new byte[4096];
         if (typeLecteur == TYPE_PCSC) {
            /*
             * Lecteur mono-fente : lecteur standard
             */
            for (int i = 0; i < pcscFiles.length; i++) {
               String fn = pcscFiles[i];
               boolean skip = false;
               // On Windows, files tagged for the other architecture are skipped. None of the
               // present pcscFiles names contains x86 or x64, so none is skipped.
               if (os.indexOf("WINDOWS") != -1) {
                  if ("x86".equals(System.getProperty("os.arch"))) {
                     if (fn.contains("x64")) {
                        skip = true;
                     }
                  } else {
                     if (fn.contains("x86")) {
                        skip = true;
                     }
                  }
               }

               if (!skip) {
                  // sep + 5 skips the five characters of "_pcsc", so "sedica_pcsc.ini" is written
                  // as "sedica.ini".
                  int sep = fn.indexOf("_pcsc");
                  if (sep != -1) {
                     /*
                      * Supprime le _pcsc de api_lec_pcsc.dll
                      */
                     fn = fn.substring(0, sep) + fn.substring(sep + 5);
                  }
                  file = new File(dir, fn);
                  InputStream is = getClass().getClassLoader().getResourceAsStream("cmdvitale/" + pcscFiles[i]);
                  // A missing resource is logged unless it belongs to the other platform: .dmg
                  // files on Windows, and .msi or .dll files elsewhere.
                  if (is == null) {
                     /*
                      * Certainement pas fourni sous Mac/Linux
                      */
                     boolean log = true;
                     if (os.indexOf("WINDOWS") != -1) {
                        if (pcscFiles[i].endsWith(".dmg")) {
                           log = false;
                        }
                     } else {
                        if (pcscFiles[i].endsWith(".msi") || pcscFiles[i].endsWith(".dll")) {
                           log = false;
                        }
                     }
                     if (log) {
                        System.err.println("file not found in archive : cmdvitale/" + pcscFiles[i]);
                     }
                  } else {
                     FileOutputStream fos = new FileOutputStream(file);
                     int len;
                     while ((len = is.read(buff)) > 0) {
                        fos.write(buff, 0, len);
                     }
                     fos.flush();
                     fos.close();
                     if (debug) {
                        System.err.println("resource 'cmdvitale/" + pcscFiles[i] + " wrote in " +
                           file.getAbsolutePath());
                     }
                  }
               }
            }
         } else {
            /*
             * Lecteur bi-fente : GALSS
             */
            for (int i = 0; i < galssFiles.length; i++) {
               String fn = galssFiles[i];
               // sep + 6 skips "_galss". Names that start with "galss_" contain no "_galss" and
               // keep their name.
               int sep = fn.indexOf("_galss");
               if (sep != -1) {
                  /*
                   * Supprime le _galss de api_lec_galss.dll
                   * sedica_galss.ini devient sedica.ini
                   */
                  fn = fn.substring(0, sep) + fn.substring(sep + 6);
               }
               file = new File(dir, fn);
               InputStream is = getClass().getClassLoader().getResourceAsStream("cmdvitale/" + galssFiles[i]);
               if (is == null) {
                  /*
                   * Certainement pas fourni sous Mac
                   */
                  boolean log = true;
                  if (os.indexOf("WINDOWS") != -1) {
                     if (galssFiles[i].endsWith(".dmg")) {
                        log = false;
                     }
                  } else {
                     if (galssFiles[i].endsWith(".dll") || galssFiles[i].endsWith(".msi")) {
                        log = false;
                     }
                  }
                  if (log) {
                     System.err.println("file not found in archive : cmdvitale/" + galssFiles[i]);
                  }
               } else {
                  // A copied GALSS disk image becomes the installer that is opened later outside
                  // Windows.
                  if (galssFiles[i].endsWith(".dmg") && galssFiles[i].startsWith("galss")) {
                     /*
                      * Set the install module for GALSS
                      */
                     galsslib = galssFiles[i];
                  }
                  FileOutputStream fos = new FileOutputStream(file);
                  int len;
                  while ((len = is.read(buff)) > 0) {
                     fos.write(buff, 0, len);
                  }
                  fos.flush();
                  fos.close();
                  if (debug) {
                     System.err.println("resource 'cmdvitale/" + galssFiles[i] + " wrote in " +
                        file.getAbsolutePath());
                  }
               }
            }
         }

         /*
          * Create common files
          */
         for (int i = 0; i < commonFiles.length; i++) {
            // The array entry itself is renamed on Windows, so the "jbvitale" test for chmod below
            // only matches on other platforms.
            if ("jbvitale".equals(commonFiles[i]) && os.indexOf("WINDOWS") != -1) {
               commonFiles[i] = "jbvitale.exe";
            }
            file = new File(dir, commonFiles[i]);
            InputStream is = getClass().getClassLoader().getResourceAsStream("cmdvitale/" + commonFiles[i]);
            if (is == null) {
               /*
                * Certainement pas fourni sous Mac/Linux
                */
               if (os.indexOf("WINDOWS") != -1 && commonFiles[i].indexOf("framework") != -1) {
                  // frameworks absents sous Windows : pas de trace
               } else {
                  System.err.println("file not found in archive : cmdvitale/" + commonFiles[i]);
               }
            } else {
               FileOutputStream fos = new FileOutputStream(file);
               int len;
               while ((len = is.read(buff)) > 0) {
                  fos.write(buff, 0, len);
               }
               fos.flush();
               fos.close();
               if (debug) {
                  System.err.println("resource 'cmdvitale/" + commonFiles[i] + " wrote in " +
                     file.getAbsolutePath());
               }
               if ("jbvitale".equals(commonFiles[i])) {
                  // make executable
                  try {
                     // chmod 755 lets the owner read, write and run the file and lets others read
                     // and run it. Errors are only traced.
                     String[] argv = {"chmod", "755", file.getAbsolutePath()};
                     Process p = Runtime.getRuntime().exec(argv);
                     p.waitFor();
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               }
            }
         }

         // Outside Windows, each framework archive is unpacked into the system frameworks folder
         // unless its folder already exists there. A failure shows manual instructions, and the
         // install continues.
         if (os.indexOf("WINDOWS") == -1) {
            File frameworks = new File("/Library/Frameworks");
            if (!frameworks.exists()) {
               frameworks.mkdirs();
            }

            /*
             * api_lec
             */
            File zip = new File(dir, "api_lec.framework.zip");
            try {
               File apidir = new File(frameworks, "api_lec.framework");
               if (!apidir.exists()) {
                  if (zip.exists()) {
                     ZipUtility.Unzip(zip, frameworks);
                  }
               }
            } catch (Exception e) {
               ArrayList<String> l = new ArrayList<String>();
               l.add("Les API de lecture SESAM-Vitale 'api_lec' n'ont pu être installées");
               l.add("Message : " + e.getMessage());
               l.add(" ");
               l.add("Reportez-vous à la documentation d'installation pour installer");
               l.add("la librairie " + zip.getAbsolutePath());
               l.add("puis continuez cette installation.");
               UIFactory.WarningBox(null, "Erreur d'installation des API de lecture (api_lec)",
                                    l.toArray(new String[l.size()]));
            }

            /*
             * sedica
             */
            zip = new File(dir, "sedica.framework.zip");
            try {
               File apidir = new File(frameworks, "sedica.framework");
               if (!apidir.exists()) {
                  if (zip.exists()) {
                     ZipUtility.Unzip(zip, frameworks);
                  }
               }
            } catch (Exception e) {
               ArrayList<String> l = new ArrayList<String>();
               l.add("Les API de lecture SESAM-Vitale 'sedica' n'ont pu être installées");
               l.add("Message : " + e.getMessage());
               l.add(" ");
               l.add("Reportez-vous à la documentation d'installation pour installer");
               l.add("la librairie " + zip.getAbsolutePath());
               l.add("puis continuez cette installation.");
               UIFactory.WarningBox(null, "Erreur d'installation des API de lecture (sedica)",
                                    l.toArray(new String[l.size()]));
            }

            // The GALSS installer is opened with the system open command, and waitFor waits until
            // that command returns.
            if (installCrypto && galsslib != null) {
               try {
                  String[] args = null;
                  file = new File(dir, galsslib);
                  if (file.exists()) {
                     args = new String[] {"/usr/bin/open", file.getAbsolutePath()};
                  }

                  if (args != null) {
                     Process p = Runtime.getRuntime().exec(args);
                     p.waitFor();
                  }
               } catch (Exception e) {
                  ArrayList<String> l = new ArrayList<String>();
                  l.add("Le programme d'installation du GALSS utilisé pour lire les cartes Vitale n'a pu être lancé");
                  l.add("Message : " + e.getMessage());
                  l.add(" ");
                  l.add("Rendez-vous dans le répertoire " + dir.getAbsolutePath());
                  l.add("et lancez le programme " + galsslib);
                  l.add("puis continuez cette installation.");
                  UIFactory.WarningBox(null, "Erreur d'installation du GALSS",
                                       l.toArray(new String[l.size()]));
               }
            }
         }

         // The crypto library installer is opened the same way outside Windows. The messages below
         // only report why it was not opened.
         if (cryptolibs != null && installCrypto && os.indexOf("WINDOWS") == -1) {
            try {
               String[] args = null;
               file = new File(dir, cryptolibs);
               if (file.exists()) {
                  args = new String[] {"/usr/bin/open", file.getAbsolutePath()};
               }

               if (args != null) {
                  Process p = Runtime.getRuntime().exec(args);
                  p.waitFor();
               }
            } catch (Exception e) {
               ArrayList<String> l = new ArrayList<String>();
               l.add("Le programme d'installation des CryptoLibs utilisé pour lire les cartes Vitale n'a pu être lancé");
               l.add("Message : " + e.getMessage());
               l.add(" ");
               l.add("Rendez-vous dans le répertoire " + dir.getAbsolutePath());
               l.add("et lancez le programme " + cryptolibs);
               l.add("puis continuez cette installation.");
               UIFactory.WarningBox(null, "Erreur d'installation des CryptoLibs",
                                    l.toArray(new String[l.size()]));
            }
         } else if (cryptolibs == null) {
            System.err.println("/!\\ Programme d'installation des CryptoLibs non trouvé /!\\");
         } else if (!installCrypto) {
            System.err.println("/!\\ Programme d'installation " + cryptolibs +
               " non-installé ;-)");
         }

         // On Windows nothing is run. A modal message names the installers to run as administrator
         // and offers a button that opens the install folder.
         if (os.indexOf("WINDOWS") != -1) {
            if (installCrypto) {
               ArrayList l = new ArrayList();
               l.add("Pour utiliser le lecteur de carte Zenvizo SESAM-Vitale,");
               l.add("des librairies systèmes doivent être installées au préalable");
               l.add("par l'administrateur du système.");
               l.add(" ");
               l.add("Si la Cryptolib-CPS (programme permettant de lire les cartes CPS)");
               l.add("n'est pas déjà installée sur votre machine, rendez-vous");
               l.add("dans le dossier " + dir.getAbsolutePath());
               l.add("et lancez en tant qu'administrateur le programme");
               l.add(" ");
               l.add(new JLabel("<html><b>" + cryptolibs + "</b></html>"));
               if (galsslib != null) {
                  l.add(" ");
                  l.add("Pour pouvoir utiliser un lecteur bifente, vous devez également");
                  l.add("installer (toujours en tant qu'administrateur) la librairie GALSS");
                  l.add("si celle-ci n'est pas déjà installée. Lancez alors le programme");
                  l.add(" ");
                  l.add(new JLabel("<html><b>" + galsslib + "</b></html>"));
               }
               l.add(" ");
               String x = galsslib != null ? "ces opérations réalisées" : "cette opération réalisée";
               l.add("Une fois " + x + ", vous pourrez lire les cartes Vitales.");
               l.add(" ");
               JButton bt = new JButton("Ouvrir le dossier");
               bt.setActionCommand(dir.getAbsolutePath().replace(File.separatorChar, '/'));
               bt.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                     if (Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        try {
                           Desktop.getDesktop().browse(new URI("file:///" + e.getActionCommand()));
                        } catch (Exception ex) {
                           System.err.println("can't open BROWSE on " + e.getActionCommand());
                           ex.printStackTrace();
                        }
                     } else {
                        System.err.println("system doesn't allows BROWSE on " + e.getActionCommand());
                     }
                  }
               });
               l.add(bt);
               UIFactory.WarningBox(null, "Installation des librairies système", l.toArray());
            } else {
               System.err.println("/!\\ Programme d'installation " + cryptolibs +
                  " à ne pas installer ;-)");
            }
         }

         // With chooseHomeDir true the dialog lacks Tester and Fermer, so only Sauver writes
         // config.properties. With showConfig false, a config holding only the url line is written
         // instead.
         displayConfiguration(true);

         // zenvizoHome in preferences marks a completed install for later runs. With -np nothing is
         // stored and the install is repeated whenever the config is missing.
         if (!np) {
            /*
             * write preferences
             */
            Preferences preferences = Preferences.userRoot().node("zenvizo-sesam-vitale");
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            preferences.put("installDate", sdf.format(new Date()));
            preferences.flush();

            // typeLecteur and showConfig are stored as well, but within this class init reads back
            // only zenvizoHome.
            preferences.put("zenvizoHome", zenvizoHome);
            preferences.put("typeLecteur", "" + typeLecteur);
            preferences.put("showConfig", "" + showConfig);

            preferences.flush();
            Preferences.userRoot().node("zenvizo").flush();
         }

         /*
          * Now register the new installation on the registration server
          */
         register();

         return true;
      } catch (Exception e) {
         e.printStackTrace();

         // The warning shows the exception class and message, and checkEnd then ends the process
         // in the screen modes.
         String[] m = new String[4];
         int idx = 0;
         m[idx++] = "Une erreur est survenue au cours";
         m[idx++] = "de l'installation de l'application :";
         m[idx++] = e.getClass().getName() + " : ";
         m[idx++] = e.getMessage();
         UIFactory.WarningBox(frame, "Erreur à l'installation", m);

         checkEnd();
         return false;
      }
   }

   // Reports the install to a registration server. The url, OS, Java, reader type and header
   // properties are joined as "k=v" pairs with '&', encrypted and posted as the param field. The
   // response is only traced, and any failure is printed and ignored, so the install never depends
   // on it.
   private void register() {
      try {
         StringBuilder sb = new StringBuilder("url=");
         sb.append(url);
         sb.append("&os=");
         sb.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch")).append(
            " ").append(System.getProperty("os.version"));
         sb.append("&java=");
         sb.append(System.getProperty("java.vm.name")).append(" ").append(System.getProperty("java.version"));
         sb.append("&arch=").append((typeLecteur == TYPE_GALSS) ? "GALSS" : "PC_SC");
         for (Iterator it = properties.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            String value = properties.getProperty(key);
            sb.append("&").append(key).append("=").append(value);
         }

         // The whole query string is encrypted as one value, so the server receives a single
         // parameter.
         String param = Cipher.crypt("JSV", sb.toString());
         URL target = new URL("http://www.registry.example/sesam-vitale/register/");
         URLConnection conn = target.openConnection();
         conn.setDoOutput(true);
         OutputStream out = conn.getOutputStream();

         String send = "param=" + param;
         byte[] buff = send.getBytes();
         out.write(buff);
         out.flush();
         out.close();

         BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         sb = new StringBuilder();
         String line;

         while ((line = reader.readLine()) != null) {
            sb.append(line);
         }
         String response = sb.toString();
         if (debug) {
            System.err.println("registration response=[" + response + "]");
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   // Shows a modal list of the beneficiaries in vitaleRecord as radio buttons, with the first one
   // preselected, plus Envoyer (send2), an optional Sauver and Fermer. Escape, the close box and
   // Fermer each call checkEnd, which ends the process in the screen modes.
   private void displayVitaleData() {
      vitaleDialog = new JDialog(frame, "Personne(s) en carte", true) {
            @Override
            protected JRootPane createRootPane() {
               KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
               JRootPane rootPane = new JRootPane();
               rootPane.registerKeyboardAction(new ActionListener() {
                     @Override
                     public void actionPerformed(ActionEvent e) {
                        checkEnd();
                        vitaleDialog.dispose();
                     }
                  }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
               return rootPane;
            }
         };

      vitaleDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
               checkEnd();
            }
         });

      // Reset to the first beneficiary, to match the preselected radio button.
      choixPersonneEnCarte = 1;

      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setBackground(vitaleBg);
      p.setForeground(vitaleFg);
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);

      DomElement[] element = (DomElement[]) vitaleRecord.get("listeBenef/element");

      JButton sendbt = new JButton("Envoyer");
      sendbt.setMnemonic(KeyEvent.VK_ENTER);
      sendbt.setActionCommand("send2");
      sendbt.addActionListener(this);

      ButtonGroup grp = new ButtonGroup();
      grp.setSelected(grp.getSelection(), true);
      personnesEnCarte.clear();

      for (int i = 0; i < element.length; i++) {
         JRadioButton radio = UIFactory.CreateRadioButton("");

         personnesEnCarte.add(radio);
         radio.setBackground(vitaleBg);
         if (i == 0) {
            radio.requestFocus();
         }
         // The 1-based number in the command reaches actionPerformed, which stores it in
         // choixPersonneEnCarte.
         radio.setActionCommand("choix_" + (i + 1));
         radio.addActionListener(this);
         // Arrow keys move the selection with wrap-around, and Enter clicks Envoyer. With three
         // entries, Down on the third gives index 0 and Up on the first gives index 2, and
         // choixPersonneEnCarte follows as index + 1. With a single entry the handler does
         // nothing.
         radio.addKeyListener(new KeyListener() {
               @Override
               public void keyPressed(KeyEvent e) {
                  if (personnesEnCarte.size() < 2) {
                     return;
                  }
                  // The number in "choix_N" becomes a 0-based list index, so "choix_3" gives 2.
                  int index = 0 + Integer.parseInt(((JRadioButton) e.getSource()).getActionCommand()
                     .substring(6)) - 1;
                  ((JRadioButton) e.getSource()).setSelected(false);
                  if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                     index++;
                     if (index >= personnesEnCarte.size()) {
                        index = 0;
                     }
                     personnesEnCarte.get(index).setSelected(true);
                     personnesEnCarte.get(index).requestFocus();
                     choixPersonneEnCarte = index + 1;
                  } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                     index--;
                     if (index < 0) {
                        index = personnesEnCarte.size() - 1;
                     }
                     personnesEnCarte.get(index).setSelected(true);
                     personnesEnCarte.get(index).requestFocus();
                     choixPersonneEnCarte = index + 1;
                  } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                     sendbt.doClick();
                  }
               }

               @Override
               public void keyReleased(KeyEvent e) {}

               @Override
               public void keyTyped(KeyEvent e) {}
            });
         grp.add(radio);
         p.add(radio);
         DomMappedRecord ident = (DomMappedRecord) ((DomMappedRecord) element[i]).getFirstValue("ident");
         JLabel lab = new JLabel(ident.getFirstValue("prenomUsuel") + " " + ident.getFirstValue("nomUsuel"));
         lab.setForeground(vitaleFg);
         if (i == 0) {
            lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
            radio.setSelected(true);
         }
         p.add(lab);
         p.changeLine();
         // SimpleDateFormat places a two-digit year within 80 years before and 20 years after the
         // current date. A value that cannot be parsed is shown as it is.
         String dateNaissance = (String) ident.getFirstValue("naissance/dateEnCarte");
         /*
          * dateEnCarte au format yyMMdd, sinon naissance/date au format ddMMyyyy ; affichage en dd/MM/yyyy
          */
         if (dateNaissance != null) {
            SimpleDateFormat from = new SimpleDateFormat("yyMMdd");
            SimpleDateFormat to = new SimpleDateFormat("dd/MM/yyyy");
            try {
               dateNaissance = to.format(from.parse(dateNaissance));
            } catch (ParseException e1) {
               e1.printStackTrace();
            }
         } else {
            dateNaissance = (String) ident.getFirstValue("naissance/date");
            if (dateNaissance != null) {
               SimpleDateFormat from = new SimpleDateFormat("ddMMyyyy");
               SimpleDateFormat to = new SimpleDateFormat("dd/MM/yyyy");
               try {
                  dateNaissance = to.format(from.parse(dateNaissance));
               } catch (ParseException e1) {
                  e1.printStackTrace();
               }
            }
         }

         lab = new JLabel("Né(e) le " + dateNaissance);
         lab.setForeground(vitaleFg);
         if (i == 0) {
            lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
         }
         p.add(new JLabel(" "));
         p.add(lab);

         p.changeLine();
         p.addVerticalStrut();
         p.changeLine();
      }

      p.terminate();

      JPanel buttonPanel = new JPanel();
      buttonPanel.setBackground(vitaleBg);
      buttonPanel.setForeground(vitaleFg);
      buttonPanel.setLayout(new BorderLayout());
      JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);
      p1.setForeground(vitaleFg);
      if (displaySendButton) {
         p1.add(sendbt);
      }
      vitaleDialog.getRootPane().setDefaultButton(sendbt);

      if (displaySaveButton) {
         JButton bt = new JButton("Sauver");
         bt.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  saveLocal();
               }
            });
         p1.add(bt);
      }

      JButton bt = new JButton("Fermer");
      bt.setMnemonic(KeyEvent.VK_ESCAPE);
      bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               vitaleDialog.dispose();
               checkEnd();
            }
         });
      p1.add(bt);
      buttonPanel.add(p1);

      JPanel titlePanel = new JPanel();
      titlePanel.setBackground(vitaleBg);
      titlePanel.setForeground(vitaleFg);
      titlePanel.setLayout(new BorderLayout());
      p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);
      p1.setForeground(vitaleFg);

      JLabel lab = new JLabel("Choisissez la personne en carte à envoyer");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p1.add(lab);
      titlePanel.add(p1);

      try {
         ImageIcon icon = new ImageIcon(VitaleReader.class.getResource("/zenvizo/tools/messagebox_info.png"));
         final JButton infobt = new JButton("", icon);
         infobt.setHorizontalAlignment(SwingConstants.LEFT);

         infobt.setContentAreaFilled(false);
         infobt.setMargin(new Insets(1, 1, 1, 1));
         infobt.setFocusable(false);
         infobt.setFocusPainted(false);
         infobt.setBorderPainted(false);
         infobt.setRolloverEnabled(false);
         infobt.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  showInfo();
               }
            });
         p1.add(infobt);
      } catch (Exception e) {
         e.printStackTrace();
      }

      JPanel jp = new JPanel();
      jp.setBackground(vitaleBg);
      jp.setForeground(vitaleFg);
      jp.setLayout(new BorderLayout());
      jp.add(titlePanel, BorderLayout.NORTH);

      JScrollPane jsp = new JScrollPane(p);
      jsp.getVerticalScrollBar().setUnitIncrement(10);
      jp.add(jsp, BorderLayout.CENTER);
      jp.add(buttonPanel, BorderLayout.SOUTH);

      // The height grows by 50 pixels per beneficiary over a 100-pixel base, capped at 750. Three
      // beneficiaries give 250, and thirteen reach exactly 750.
      int height = 100 + 50 * element.length;
      if (height > 750) {
         height = 750;
      }

      vitaleDialog.setSize(300, height);
      vitaleDialog.setContentPane(jp);
      vitaleDialog.pack();

      if (debug) {
         System.err.println("displayVitaleData: 300x" + height + " oneScreenMode=" +
            oneScreenMode + " twoScreenMode=" + twoScreenMode);
      }
      // In the screen modes there is no visible frame, so the dialog is centred on the screen
      // instead of relative to the frame.
      if (oneScreenMode || twoScreenMode) {
         UIFactory.CenterDialog(null, vitaleDialog);
      } else {
         UIFactory.CenterDialogRelative(frame, vitaleDialog);
      }

      vitaleDialog.setVisible(true);
   }

   // Shows a modal about box with the product name, vendor URL, server URL, demo expiry when set,
   // install folder and system details.
   private void showInfo() {
      final JDialog dlog = new JDialog((JFrame) null, "Informations", true);

      JPanel panel = new JPanel(new BorderLayout()) {
            private static final long serialVersionUID = -5062895855016210947L;

            @Override
            public void paintComponent(Graphics g) {
               super.paintComponent(g);
               Graphics2D g2d = (Graphics2D) g;

               // Paints a horizontal gradient, from white at the left edge to the panel background
               // at the right, over the default painting.
               g2d.setPaint(new GradientPaint(0, 0, Color.WHITE, getWidth(), 0,
                                                 getBackground()));
               g2d.fillRect(0, 0, getWidth(), getHeight());
            }
         };
      panel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
         BorderFactory.createEmptyBorder(8, 8, 12, 8)));

      JLabel titleLabel = new JLabel("A propos de " + productName);
      titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
      titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
      titleLabel.setOpaque(false);
      panel.add(titleLabel, BorderLayout.NORTH);

      JLabel subtitleLabel = new JLabel("Pour plus d'information visitez " + vendorUrl);
      subtitleLabel.setBorder(BorderFactory.createEmptyBorder(4, 18, 0, 0));
      subtitleLabel.setOpaque(false);
      panel.add(subtitleLabel, BorderLayout.CENTER);

      dlog.getContentPane().add(panel, BorderLayout.NORTH);

      JPanel content = new JPanel();

      content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

      content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

      content.add(new JLabel(productName + " - lecture de carte vitale et envoi securisé"));
      content.add(new JLabel(" "));
      content.add(new JLabel("Serveur de données : " + url));
      if (!StringUtility.isEmpty(demoDate)) {
         content.add(new JLabel("Version demo valide jusqu'au " + demoDate));
      }
      content.add(new JLabel(" "));

      // When init did not get far enough, execFile is null, new File throws, and the install
      // folder line is left out.
      try {
         File f = new File(execFile);
         String homeDir = f.getParent();
         content.add(new JLabel("Dossier d'installation : " + homeDir));
      } catch (Exception e) {}

      content.add(new JLabel("Système : " + System.getProperty("os.name") + " " + System.getProperty(
         "os.version") + " " + System.getProperty("os.arch")));
      content.add(new JLabel("Java : " + System.getProperty("java.vm.name") + " " + System.getProperty(
         "java.version")));

      dlog.getContentPane().add(content, BorderLayout.CENTER);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                                                                                               Color.GRAY),
                                                               BorderFactory.createEmptyBorder(16, 8, 8, 8)));
      dlog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      JButton closeButton = new JButton("Fermer");
      closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               dlog.dispose();
            }
         });
      buttonPanel.add(closeButton);
      dlog.getRootPane().setDefaultButton(closeButton);

      dlog.pack();

      UIFactory.CenterDialog(null, dlog);
      dlog.setVisible(true);
   }

   // With showConfig false, writes a config.properties that holds only the url line, when url is
   // set, and returns without a dialog. Otherwise shows a modal editor whose fields copy into
   // tmpConfig and tmpProperties as the user types. Only Sauver writes the file and copies the
   // edits back into properties, url, user and password.
   private void displayConfiguration(boolean chooseHomeDir) {
      if (!showConfig) {
         try {
            File config = new File(StringUtility.parseSystemProperty("${jbv.home}${/}config.properties"));
            PrintWriter pw = new PrintWriter(config);
            if (url != null) {
               pw.println("url=" + url);
            }

            pw.flush();
            pw.close();
            return;
         } catch (Exception e1) {}
         return;
      }

      configDialog = new JDialog(frame, "Configuration", true);
      configDialog.setBackground(vitaleBg);

      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setBackground(vitaleBg);
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);

      p.addVerticalStrut();
      p.changeLine();

      tmpProperties = new Properties();
      tmpConfig = new Properties();
      JLabel lab = new JLabel("URL serveur");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p.add(lab);

      String s = url;
      if (s == null) {
         s = "";
      }
      final JTextField ufld = new JTextField(s, 40);
      // The URL cannot be typed. The button beside it can only clear it, and it does so through
      // tmpConfig as well as the field.
      ufld.setEditable(false);
      tmpConfig.put("url", s);
      ufld.getDocument().addDocumentListener(new DocAdapter("url"));
      p.add(ufld);

      ImageIcon icon = new ImageIcon(VitaleReader.class.getResource("/zenvizo/tools/messagebox_critical.png"));
      JButton del = new JButton("", icon);
      del.setHorizontalAlignment(SwingConstants.LEFT);

      del.setContentAreaFilled(false);
      del.setMargin(new Insets(1, 1, 1, 1));
      del.setFocusable(false);
      del.setFocusPainted(false);
      del.setBorderPainted(false);
      del.setRolloverEnabled(false);
      del.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               tmpConfig.put("url", "");
               ufld.setText("");
            }
         });
      p.add(del);

      p.changeLine();

      lab = new JLabel("Nom d'utilisateur");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p.add(lab);
      s = user;
      if (s == null) {
         s = "";
      }
      tmpConfig.put("user", s);
      JTextField fld = new JTextField(s, 20);
      fld.getDocument().addDocumentListener(new DocAdapter("user"));
      p.add(fld);

      p.changeLine();

      lab = new JLabel("Mot de passe");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p.add(lab);
      s = password;
      if (s == null) {
         s = "";
      }
      tmpConfig.put("password", s);
      fld = new JTextField(s, 20);
      fld.getDocument().addDocumentListener(new DocAdapter("password"));
      p.add(fld);

      p.changeLine();

      p.addVerticalStrut();
      p.changeLine();
      for (int i = 0; i < userData.length; i++) {
         lab = new JLabel(userData[i][1]);
         lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
         p.add(lab);
         // Initial value: the config property first, then the -p value, and otherwise empty.
         s = properties.getProperty(userData[i][0]);
         if (s == null && argsProperties != null && argsProperties.getProperty(userData[i][0]) != null) {
            s = argsProperties.getProperty(userData[i][0]);
         }
         if (s == null) {
            s = "";
         }

         boolean editable = true;

         // A forced establishment code is shown read-only, and it is also what gets saved.
         if ("etablissement".equals(userData[i][0]) && !"alletab".equals(codeEtablissement)) {
            /*
             * n'autorisent que le code établissement imposé par la licence
             */
            s = codeEtablissement;
            editable = false;
         }

         tmpProperties.put(userData[i][0], s);
         fld = new JTextField(s, Integer.parseInt(userData[i][2]));
         fld.setEditable(editable);
         fld.getDocument().addDocumentListener(new DocAdapterHeader(userData[i][0]));
         p.add(fld);
         p.changeLine();
      }

      // The folder and file name fields appear only with -sb. The folder goes straight into
      // userDir and the file name into filename, bypassing tmpProperties.
      if (displaySaveButton) {
         p.addLabel("Répertoire d'écriture", true);
         final JTextField dirfld = new JTextField(userDir, 40);
         dirfld.setEditable(false);
         p.add(dirfld);
         JButton bt = new JButton("choisir");
         bt.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  JFileChooser jfc = new JFileChooser(userDir);
                  jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                  jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                  jfc.setDialogTitle("Choisissez un dossier");
                  if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                     userDir = jfc.getSelectedFile().getAbsolutePath();
                     dirfld.setText(userDir);
                  }
               }
            });
         p.add(bt, true);
         p.changeLine();

         p.addLabel("Nom du fichier local", true);
         if (filename == null) {
            filename = "vitale_data.xml";
         }
         JTextField fnfld = new JTextField(filename, 20);
         fnfld.getDocument().addDocumentListener(new DocAdapterHeader("filename"));
         p.add(fnfld);
         p.changeLine();
      }

      p.terminate();

      JPanel buttonPanel = new JPanel();
      buttonPanel.setBackground(vitaleBg);
      buttonPanel.setLayout(new BorderLayout());
      JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);

      JButton bt = null;

      if (!chooseHomeDir) {
         bt = new JButton("Tester");
         bt.setActionCommand("testCnx");
         bt.addActionListener(this);
         p1.add(bt);
      }
      bt = new JButton("Sauver");

      bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               configDialog.dispose();

               try {
                  File config = new File(StringUtility.parseSystemProperty("${jbv.home}${/}config.properties"));
                  PrintWriter pw = new PrintWriter(config);
                  // Only the userData keys are written as header.* lines, so other header keys
                  // from the previous file are dropped, and properties is then replaced by the
                  // same reduced set.
                  pw.println("url=" + tmpConfig.getProperty("url"));
                  if (!StringUtility.isEmpty(tmpConfig.getProperty("user"))) {
                     pw.println("user=" + tmpConfig.getProperty("user"));
                  }
                  if (!StringUtility.isEmpty(tmpConfig.getProperty("password"))) {
                     pw.println("password=" + tmpConfig.getProperty("password"));
                  }
                  for (Iterator it = tmpProperties.keySet().iterator(); it.hasNext(); ) {
                     String key = (String) it.next();
                     String value = tmpProperties.getProperty(key);
                     pw.println("header." + key + "=" + value);
                  }
                  // localDir and filename are always written, so the values chosen with -sb
                  // persist across runs through init's scan.
                  pw.println("localDir=" + userDir);
                  pw.println("filename=" + filename);

                  pw.flush();
                  pw.close();

                  // The live fields change only after the file has been written, so a write error
                  // leaves them as they were.
                  properties = tmpProperties;
                  url = tmpConfig.getProperty("url");
                  user = tmpConfig.getProperty("user");
                  password = tmpConfig.getProperty("password");
               } catch (Exception e2) {
                  e2.printStackTrace();

                  String[] m = new String[2];
                  int idx = 0;
                  m[idx++] = "Erreur d'écriture des préférences";
                  m[idx++] = e2.getMessage();
                  UIFactory.WarningBox(frame, "Erreur de préférences", m);
               }
            }
         });
      p1.add(bt);
      if (!chooseHomeDir) {
         bt = new JButton("Fermer");
         bt.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  configDialog.dispose();
               }
            });
         p1.add(bt);
      }
      buttonPanel.add(p1);

      JPanel titlePanel = new JPanel();
      titlePanel.setBackground(vitaleBg);
      titlePanel.setLayout(new BorderLayout());
      p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);
      lab = new JLabel("Configuration de votre installation");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p1.add(lab);

      titlePanel.add(p1);

      JPanel jp = new JPanel();
      jp.setBackground(vitaleBg);
      jp.setLayout(new BorderLayout());
      jp.add(titlePanel, BorderLayout.NORTH);

      JScrollPane jsp = new JScrollPane(p);
      jsp.getVerticalScrollBar().setUnitIncrement(10);

      jp.add(jsp, BorderLayout.CENTER);

      jp.add(buttonPanel, BorderLayout.SOUTH);
      int width = 640;
      // The dialog is 640 wide and 220 + 20 per userData row high, which is 300 for the four rows.
      // -sb adds 50 and 40, giving 690 by 340. The height is capped at 750.
      int height = 220 + 20 * userData.length;
      if (displaySaveButton) {
         width += 50;
         height += 40;
      }
      if (height > 750) {
         height = 750;
      }
      configDialog.setSize(width, height);
      configDialog.setContentPane(jp);

      UIFactory.CenterDialogRelative(frame, configDialog);
      configDialog.setVisible(true);
   }

   // Shows a modal PIN dialog centred on d, or on the frame when d is null. OK stores the typed
   // digits in pin, possibly empty, and Annuler sets it to null. Callers test for emptiness after
   // it returns.
   private void choosePin(JDialog d) {
      pinDialog = new JDialog(frame, "Code porteur de la carte CPS", true);

      JBGridLayoutPanel p = new JBGridLayoutPanel();
      p.setBackground(vitaleBg);
      p.setFill(GridBagConstraints.NONE);
      p.setAnchor(GridBagConstraints.NORTHWEST);

      p.addVerticalStrut();
      p.changeLine();

      JLabel lab = new JLabel("Code porteur");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p.add(lab);

      String s = pin;
      if (s == null) {
         s = "";
      }
      // 4 is the column width, not a length limit. The filter below enforces maxPinCodeSize.
      final JPasswordField ufld = new JPasswordField(s, 4);

      // n'accepte que des chiffres, dans la limite de maxPinCodeSize
      ((PlainDocument) ufld.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws
               BadLocationException {
               // The check uses the current text plus the inserted text and ignores the replaced
               // length. With "123" typed, "4" is accepted, while a fifth digit or any non-digit
               // is rejected whole.
               String s = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
               boolean isDigit = true;
               for (int i = 0; i < s.length(); i++) {
                  if (!Character.isDigit(s.charAt(i))) {
                     isDigit = false;
                  }
               }
               if (isDigit && s.length() <= maxPinCodeSize) {
                  super.replace(fb, offset, length, text, attrs);
               }
            }
         });

      ufld.setEditable(true);

      p.add(ufld);

      p.changeLine();

      JPanel buttonPanel = new JPanel();

      buttonPanel.setLayout(new BorderLayout());
      JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);

      JButton btok = new JButton("OK");

      btok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               pin = new String(ufld.getPassword());
               pinDialog.dispose();
            }
         });
      p1.add(btok);
      pinDialog.getRootPane().setDefaultButton(btok);

      JButton bt = null;

      bt = new JButton("Annuler");

      bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               pin = null;
               pinDialog.dispose();
            }
         });
      p1.add(bt);
      buttonPanel.add(p1);

      JPanel titlePanel = new JPanel();
      titlePanel.setBackground(vitaleBg);
      titlePanel.setLayout(new BorderLayout());
      p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
      p1.setBackground(vitaleBg);
      lab = new JLabel("Saisissez le code porteur de la carte CPS");
      lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
      p1.add(lab);

      titlePanel.add(p1);

      JPanel jp = new JPanel();
      jp.setBackground(vitaleBg);
      jp.setLayout(new BorderLayout());
      jp.add(titlePanel, BorderLayout.NORTH);

      JScrollPane jsp = new JScrollPane(p);
      jsp.getVerticalScrollBar().setUnitIncrement(10);

      jp.add(jsp, BorderLayout.CENTER);

      jp.add(buttonPanel, BorderLayout.SOUTH);
      int width = 300;
      int height = 150;

      pinDialog.setSize(width, height);
      pinDialog.setContentPane(jp);

      if (d != null) {
         UIFactory.CenterDialogRelative(d, pinDialog);
      } else {
         UIFactory.CenterDialogRelative(frame, pinDialog);
      }

      pinDialog.setVisible(true);
   }

   // Copies the whole field text into tmpConfig under its key on every insert, remove or attribute
   // change.
   class DocAdapter implements DocumentListener {
      String key;

      DocAdapter(String key) {
         this.key = key;
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
         update(e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
         update(e);
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
         update(e);
      }

      protected void update(DocumentEvent e) {
         try {
            Document doc = e.getDocument();
            String str = new String(doc.getText(0, doc.getLength()));
            tmpConfig.put(key, str);
         } catch (Exception ex) {}
      }
   }

   // Works like DocAdapter but stores into tmpProperties. The exception is "filename", which sets
   // the filename field directly and so takes effect even if the dialog is closed without Sauver.
   class DocAdapterHeader extends DocAdapter {
      DocAdapterHeader(String key) {
         super(key);
      }

      @Override
      protected void update(DocumentEvent e) {
         try {
            Document doc = e.getDocument();
            String str = new String(doc.getText(0, doc.getLength()));
            if ("filename".equals(key)) {
               filename = str;
            } else {
               tmpProperties.put(key, str);
            }
         } catch (Exception ex) {}
      }
   }

   // The constructor shows a non-modal progress dialog on the caller's thread, and run then
   // performs the read, send or test on the new thread. The dialog's close box calls checkEnd.
   class OperationThread extends Thread {
      Component parent;
      JProgressBar progressBar;
      JDialog dialog;
      int op;

      OperationThread(Component parent, String title, int op) {
         this.parent = parent;
         this.op = op;
         JBGridLayoutPanel pane = new JBGridLayoutPanel();
         pane.setBackground(vitaleBg);
         pane.setBorder(new EmptyBorder(15, 15, 15, 15));

         JLabel lab = UIFactory.CreateLabel(title);
         lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
         lab.setAlignmentX(JComponent.CENTER_ALIGNMENT);
         lab.setAlignmentY(JComponent.CENTER_ALIGNMENT);
         lab.setHorizontalAlignment(SwingConstants.CENTER);

         pane.add(lab, true);
         pane.changeLine();
         progressBar = new JProgressBar();
         progressBar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
         progressBar.setAlignmentY(JComponent.CENTER_ALIGNMENT);
         progressBar.setIndeterminate(true);
         progressBar.setStringPainted(true);
         progressBar.setString("Veuillez patienter SVP");
         pane.add(progressBar, true);
         pane.terminate();

         // Anything that is not a JFrame, null included, is cast to JDialog, so a null parent
         // yields an ownerless dialog.
         if (parent instanceof JFrame) {
            dialog = new JDialog((JFrame) parent, title, false);
         } else {
            dialog = new JDialog((JDialog) parent, title, false);
         }
         dialog.setBackground(vitaleBg);

         dialog.addWindowListener(new WindowAdapter() {
               @Override
               public void windowClosing(WindowEvent e) {
                  checkEnd();
               }
            });

         dialog.setContentPane(pane);

         try {
            progressBar.setBorder(new LineBorder(dialog.getBackground().darker()));
         } catch (Exception ex) {}

         dialog.setSize(400, 120);
         UIFactory.CenterDialog(parent, dialog);
         dialog.setVisible(true);
      }

      private boolean checkResponse(String text) {
         return true;
      }

      @Override
      public void run() {
         switch (op) {
         // After a good read the progress dialog is closed and the beneficiary list is shown. On
         // failure, read has already disposed it.
         case READ_OP:
            if (read(dialog)) {
               dialog.dispose();
               displayVitaleData();
            }
            break;
         case SEND_OP:
         case TEST_SEND_OP: {
            // op == SEND_OP chooses the card data over the test message. A null result means
            // sendData has already shown the error and closed the progress dialog.
            String text = sendData(dialog, op == SEND_OP);
            if (text == null) {
               return;
            }
            dialog.dispose();

            // In one-screen mode a successful reply exits the process here, before any reply
            // dialog is built.
            if (oneScreenMode && checkResponse(text)) {
               checkEnd();
            }

            final JDialog dlog =
               oneScreenMode ? new JDialog((JFrame) null, "Réponse du serveur", true) {
                  @Override
                  protected JRootPane createRootPane() {
                     KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
                     JRootPane rootPane = new JRootPane();
                     rootPane.registerKeyboardAction(new ActionListener() {
                           @Override
                           public void actionPerformed(ActionEvent e) {
                              checkEnd();
                           }
                        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
                     return rootPane;
                  }
               } : new JDialog(frame, "Réponse du serveur", true);

            dlog.setBackground(vitaleBg);

            dlog.addWindowListener(new WindowAdapter() {
                  @Override
                  public void windowClosing(WindowEvent e) {
                     checkEnd();
                  }
               });

            JBGridLayoutPanel p = new JBGridLayoutPanel();
            p.setBackground(vitaleBg);

            p.setFill(GridBagConstraints.NONE);
            p.setAnchor(GridBagConstraints.NORTHWEST);

            Font f = new Font(p.getFont().getName(), p.getFont().getStyle(), p.getFont().getSize() - 2);

            p.addHorizontalStrut(10);

            JTextPane tp = new JTextPane();

            tp.setEditable(false);
            tp.setBackground(p.getBackground());
            tp.setFont(f);
            tp.setMargin(new Insets(2, 2, 2, 2));
            tp.setContentType("text/html");
            // The reply text is converted to HTML for display in the read-only text pane.
            tp.setText(StringUtility.ToHtml(text));
            p.add(tp, true);
            p.terminate();

            JPanel buttonPanel = new JPanel();

            buttonPanel.setBackground(vitaleBg);
            buttonPanel.setLayout(new BorderLayout());
            JPanel p1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
            p1.setBackground(vitaleBg);
            JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
            p2.setBackground(vitaleBg);

            JButton bt = new JButton("Fermer");
            bt.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent e) {
                     dlog.dispose();
                     checkEnd();
                  }
               });
            p2.add(bt);
            dlog.getRootPane().setDefaultButton(bt);
            p1.add(p2);
            buttonPanel.add(p1, BorderLayout.CENTER);

            JPanel jp = new JPanel();
            jp.setBackground(vitaleBg);
            jp.setLayout(new BorderLayout());
            JScrollPane jsc = new JScrollPane(p);
            jsc.getHorizontalScrollBar().setUnitIncrement(15);
            jsc.getVerticalScrollBar().setUnitIncrement(15);
            jp.add(jsc, BorderLayout.CENTER);
            jp.add(buttonPanel, BorderLayout.SOUTH);

            dlog.setContentPane(jp);
            dlog.pack();

            // The packed size is widened by 30 pixels, and each side is capped at 700.
            int w = dlog.getWidth() + 30;
            if (w > 700) {
               w = 700;
            }
            int h = dlog.getHeight();
            if (h > 700) {
               h = 700;
            }
            dlog.setSize(w, h);

            if (oneScreenMode || twoScreenMode) {
               UIFactory.CenterDialog(parent, dlog);
            } else {
               UIFactory.CenterDialogRelative(frame, dlog);
            }

            bt.requestFocus();
            dlog.setVisible(true);

            // After a send2, the beneficiary dialog that owned the progress dialog is closed once
            // the reply is dismissed.
            if (parent == vitaleDialog) {
               vitaleDialog.dispose();
            }
         }
            break;
         default:
            break;
         }
      }
   }

   // Ends the JVM with status 0 in either screen mode. In normal mode it does nothing, and the
   // main window stays open.
   private void checkEnd() {
      if (oneScreenMode || twoScreenMode) {
         System.exit(0);
      }
   }

   // Writes the full message, or only the card XML with -svo, to a file after re-indenting it with
   // two-space tabs. If reparsing fails, the unformatted text is written.
   private void saveLocal() {
      try {
         String data = getData(true);
         // getData runs first even with -svo, so unless -usecdata is set, the card XML saved here
         // has already lost its XML declaration.
         if (saveVitaleDataonly) {
            data = vitaleData;
         }

         try {
            DomMappedRecord record = DelegateRec.createMappedRecord();
            XmlParser parser = new XmlParser();
            parser.parse(data, record, new Properties());
            record.setMetaData(new DomMetaDataImpl());
            record.getMetaData().putProperty("indent", "true");
            record.getMetaData().putProperty("tab", "2");

            record.getMetaData().putProperty("cdata-encoding", "true");
            data = (String) new XmlAssembler().assemble(record, null, null);
         } catch (Exception e) {
            e.printStackTrace();
         }

         int ret0 = JFileChooser.APPROVE_OPTION;
         File output = null;

         boolean confirm = false;

         // Without a configured filename, a save dialog filtered to .xml asks for the file and
         // remembers its folder in userDir. With one, the file in userDir is written without
         // asking.
         if (StringUtility.isEmpty(filename)) {
            JFileChooser jfc = new JFileChooser(userDir);
            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jfc.setDialogTitle("Sauvez les données SESAM-Vitale");

            jfc.setFileFilter(new FileFilter() {
                  @Override
                  public boolean accept(File f) {
                     if (f.isDirectory()) {
                        return true;
                     } else {
                        if (f.getName().toLowerCase().endsWith(".xml")) {
                           return true;
                        }
                     }
                     return false;
                  }

                  @Override
                  public String getDescription() {
                     return "Fichier XML";
                  }
               });

            ret0 = jfc.showSaveDialog(vitaleDialog);

            if (ret0 == JFileChooser.APPROVE_OPTION) {
               output = jfc.getSelectedFile();
               confirm = true;

               if (jfc.getSelectedFile().getParentFile() != null) {
                  userDir = jfc.getSelectedFile().getParent();
               }
            }
         } else {
            output = new File(userDir, filename);
         }

         if (ret0 == JFileChooser.APPROVE_OPTION) {
            String name = output.getName();
            // A name without any dot gets ".xml", so "card" becomes "card.xml", while "card.txt"
            // is kept as it is.
            if (name.indexOf('.') == -1) {
               name += ".xml";
               if (output.getParentFile() != null) {
                  output = new File(output.getParentFile(), name);
               } else {
                  output = new File(name);
               }
            }

            int ret = 0;
            // Overwriting is confirmed only for a file picked in the dialog, and a configured
            // filename is overwritten silently. ret stays 0 when nothing is asked, which allows
            // the write.
            if (confirm && output.exists()) {
               /*
                * Confirme l'overwrite du fichier
                */
               ret = UIFactory.YesNoDialog(vitaleDialog,
                                           "Le fichier " + output.getName() +
                                           " existe déjà - voulez-vous l'écraser ?",
                                           JOptionPane.YES_OPTION);
            }

            if (ret == 0) {
               PrintWriter out = new PrintWriter(output);
               out.println(data);
               out.flush();
               out.close();

               /*
                * Informe l'utilisateur du fichier écrit
                */
               if (!StringUtility.isEmpty(filename)) {
                  // The confirmation message appears only in the configured-filename case, since
                  // the dialog case already showed the chosen path.
                  String[] m = new String[2];
                  m[0] = "Informations enregistrées dans le fichier";
                  m[1] = output.getAbsolutePath();

                  UIFactory.MessageBox(frame, "Fichier enregistré", m, JOptionPane.INFORMATION_MESSAGE);
               }
            }
         }
      } catch (Exception e) {
         // Any failure, including one from getData before the file is chosen, is reported in an
         // alert owned by the beneficiary dialog.
         UIFactory.AlertBox(vitaleDialog, "Erreur lors de l'écriture des données", e);
      }
   }
}
