package zenvizo.tools;


import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.mail.Session;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.text.Document;
import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;
import zenvizo.jms.gw.SMimeUtil;
import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.ui.ArrayListTableModel;
import zenvizo.ui.BasicTableRenderer;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.EnhancedComboBox;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.ClassVersionBean;
import zenvizo.util.FileUtility;
import zenvizo.util.MailAccount;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;
@ClassVersion(date = { "11/06/2014", "12/08/2014", "21/11/2014", "18/05/2015", "07/07/2016",
		"15/09/2016", "26/09/2016", "29/11/2018", "06/09/2021", "22/09/2021" }, reason = { 
				"auth ntlm domain",
				"bug fixed : close socket on connection error in getSocket()",
				"replyTo + htmlContent",
				"bug fixed : traces in SmtpClient",
				"ldap",
				"? menu",
				"extends MailConsole (mail utilities) - only gui here",
				"hide passwords",
				"imap options",
				"smtpDsn + smtpAddDnt" })
public class Mail extends MailConsole implements ActionListener {

    // Set only when useComboBox is true; otherwise these stay null and plain text fields are used
    // instead.
    MultipleComboBox fromCb;
    JComboBox toCb;
    JComboBox ccCb;
    JComboBox bccCb;

	public static void main(String[] args) throws Exception {
		// Set before the instance is created, so that the constructor and runMain already see
		// standalone mode.
		System.setProperty("zenvizo.connector.standalone", "true");
		System.err.println("/!\\ WARNING : system property 'zenvizo.connector.standalone' has been set to 'true' by Mail.main() /!\\");
		Mail m = new Mail();
		m.runMain(args);
	}

	@Override
	public void gui() {

		try {
			// The look and feel is optional; if it cannot be loaded, the default Swing look and
			// feel stays.
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		} catch (Exception e) {
		}

		try {
			// BouncyCastle is loaded by reflection so the tool still starts without it on the
			// classpath. Throwable is caught to cover linkage errors as well as exceptions.
			// addProvider appends it after the existing providers.
			Provider p = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
			Security.addProvider(p);
		} catch (Throwable e) {
		}

		int dw = 0;
		int dh = 0;

		// An explicit position needs both x and y strictly positive. Otherwise the frame is
		// created on the first screen device, and that screen's size is kept in dw/dh for
		// centering.
		if (x > 0 && y > 0) {
			frame = new JFrame();
		} else {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] gs = ge.getScreenDevices();
			if (gs != null && gs.length > 0) {
				dw = gs[0].getDisplayMode().getWidth();
				dh = gs[0].getDisplayMode().getHeight();

				frame = new JFrame(gs[0].getDefaultConfiguration());
			}
		}

		// When embedded (dontExit), closing the window disposes only this frame instead of ending
		// the JVM.
		if (dontExit) {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		} else {
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		frame.setTitle("Mail utility");

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
		frame.setContentPane(jp);

		// An unknown or null startPanel falls through to popOnStart, then to the SMTP panel.
		if ("pop".equals(startPanel)) {
			changeCenterPanel(createPopPanel("pop3"));
		} else if ("imap".equals(startPanel)) {
			changeCenterPanel(createPopPanel("imap"));
		} else if ("maildir".equals(startPanel)) {
			changeCenterPanel(createPopPanel("maildir"));
		} else if ("smtp".equals(startPanel)) {
			changeCenterPanel(createSmtpPanel());
		} else if ("mail".equals(startPanel)) {
			changeCenterPanel(createMailTestPanel());
		} else if ("mkmail".equals(startPanel)) {
			changeCenterPanel(createMailPanel());
		} else if ("mss".equals(startPanel)) {
			changeCenterPanel(createMssPanel());
		} else if ("apicrypt".equals(startPanel)) {
			changeCenterPanel(createApicryptPanel());
		} else if ("ldap".equals(startPanel)) {
			changeCenterPanel(createLdapPanel());
		} else if (popOnStart) {
			changeCenterPanel(createPopPanel("pop3"));
		} else {
			changeCenterPanel(createSmtpPanel());
		}

		frame.setJMenuBar(createMenuBar());

		// pack() lays out the components first; setSize then replaces the packed size with the
		// configured width and height.
		frame.pack();
		frame.setSize(width, height);

		if (x > 0 && y > 0) {
			frame.setLocation(x,y);
		} else if (dw > 0) {
			Dimension sz = frame.getSize();
			// Centers on the first screen, e.g. dw=1920, width 800 gives x = 960 - 400 = 560.
			frame.setLocation((dw / 2) - (sz.width / 2), (dh / 2) - (sz.height / 2));
		} else {
			// Used when no screen size was read, that is, x/y were given but not both positive, or
			// no screen device was found.
			UIFactory.CenterDialog(null, frame);
		}
		frame.setVisible(true);
	}

	// Swaps the center area. centerPanel records the wrapper to remove on the next swap. The
	// toolbar is rebuilt into every new wrapper. The frame is resized to width/height after each
	// swap, so any size the user set is lost.
	private void changeCenterPanel(JPanel newPanel) {
		JPanel p = (JPanel) frame.getContentPane();

		if ((p != null) && (centerPanel != null)) {
			p.remove(centerPanel);
		}

		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());

		if (!hideToolbar) {
			jp.add(createToolPanel(), BorderLayout.NORTH);
		}
		JScrollPane jsp = new JScrollPane(newPanel);
		// 15 pixels per arrow or wheel step instead of the default of 1.
		jsp.getHorizontalScrollBar().setUnitIncrement(15);
		jsp.getVerticalScrollBar().setUnitIncrement(15);
		jp.add(jsp, BorderLayout.CENTER);
		centerPanel = jp;

		p.add(jp, BorderLayout.CENTER);

		frame.pack();
		frame.setSize(width, height);
		frame.repaint();
	}

	private JPanel createToolPanel() {
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// One row with as many columns as buttons, so every button gets the same width, with a
		// 5-pixel horizontal gap.
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		JButton bt;

		bt = createButton("SMTP", "/zenvizo/ui/resources/images/regular/smtp-icon.png");

		bt.setToolTipText("Test d'envoi de mail (SMTP)");
		// Each action command here must match a branch in actionPerformed, or the button does
		// nothing.
		bt.setActionCommand("checkSmtp");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("Create Mail", "/zenvizo/ui/resources/images/regular/create-mail-icon.png");
		bt.setToolTipText("Création de mail");
		bt.setActionCommand("mkmail");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("POP", "/zenvizo/ui/resources/images/regular/pop3-icon.png");

		bt.setToolTipText("Test de réception de mail (POP)");
		bt.setActionCommand("checkPop");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("IMAP", "/zenvizo/ui/resources/images/regular/imap-icon.png");

		bt.setToolTipText("Test de réception de mail (IMAP)");
		bt.setActionCommand("checkImap");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("Maildir", "/zenvizo/ui/resources/images/regular/maildir-icon.png");

		bt.setToolTipText("Test de lecture de mail (Maildir)");
		bt.setActionCommand("checkMaildir");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("Send MSG", "/zenvizo/ui/resources/images/regular/sndmail.png");

		bt.setToolTipText("Permet d'envoyer des mails");
		bt.setActionCommand("sendEml");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("Send MSG", "/zenvizo/ui/resources/images/regular/check_p12.png");

		bt.setToolTipText("Paramètres S/MIME");
		bt.setActionCommand("smime");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("Test Mail", "/zenvizo/ui/resources/images/regular/test-mail-icon.png");

		bt.setToolTipText("Tests mail");
		bt.setActionCommand("mailTest");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("MSS", "/zenvizo/ui/resources/images/regular/mss-icon.png");

		bt.setToolTipText("Test d'envoi de mail MSS");
		bt.setActionCommand("sendMss");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("APICRPYT", "/zenvizo/ui/resources/images/regular/apicrypt-icon.png");

		bt.setToolTipText("Permet de chiffrer les e-mail au format APicrypt");
		bt.setActionCommand("apicrypt");
		bt.addActionListener(this);
		p2.add(bt);

		bt = createButton("LDAP", "/zenvizo/ui/resources/images/regular/ldap-icon.png");

		bt.setToolTipText("Test l'accès à un annuaire LDAP");
		bt.setActionCommand("checkLdap");
		bt.addActionListener(this);
		p2.add(bt);

		p1.add(p2);
		return p1;
	}

	private JButton createButton(String text, String image) {
		JButton btn = null;
		try {
			ImageIcon imageIcon = new ImageIcon(HprimNet.class.getResource(image));
			// Icons are scaled to 48x48; hint 0 is Image.SCALE_DEFAULT.
			imageIcon = new ImageIcon(imageIcon.getImage().getScaledInstance(48, 48, 0));
			btn = new JButton(imageIcon);
			btn.setContentAreaFilled(false);
			btn.setMargin(new Insets(1, 1, 1, 1));
			btn.setBorderPainted(false);
		} catch (Exception e) {
			// Any failure while loading or scaling the image falls back to a button showing the
			// text.
			btn = new JButton(text);
		}
		return btn;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		System.err.println("actionPerformed: " + e.getActionCommand());

		if ("exit".equals(e.getActionCommand())) {
			if (!dontExit) {
				System.exit(0);
			} else {
				frame.dispose();
			}
		} else if ("checkSmtp".equals(e.getActionCommand())) {
			changeCenterPanel(createSmtpPanel());
		} else if ("mkmail".equals(e.getActionCommand())) {
			changeCenterPanel(createMailPanel());
		} else if ("checkPop".equals(e.getActionCommand())) {
			changeCenterPanel(createPopPanel("pop3"));
		} else if ("checkImap".equals(e.getActionCommand())) {
			changeCenterPanel(createPopPanel("imap"));
		} else if ("checkMaildir".equals(e.getActionCommand())) {
			changeCenterPanel(createPopPanel("maildir"));
		} else if ("sendMss".equals(e.getActionCommand())) {
			changeCenterPanel(createMssPanel());
		} else if ("sendEml".equals(e.getActionCommand())) {
			changeCenterPanel(createSendEmlPanel());
		} else if ("mailTest".equals(e.getActionCommand())) {
			changeCenterPanel(createMailTestPanel());
		} else if ("hprimnet".equals(e.getActionCommand())) {
			HprimNet hpnet = new HprimNet(true);
			hpnet.displayMain();
		} else if ("parameters".equals(e.getActionCommand())) {
			changeCenterPanel(createParametersPanel());
		} else if ("smime".equals(e.getActionCommand())) {
			changeCenterPanel(createP12ParamPanel());
		} else if ("readMail".equals(e.getActionCommand()) ||
				"readMailBt".equals(e.getActionCommand())) {
			
			// The toolbar variant clears the center area before the file is chosen; the menu
			// variant keeps the current panel.
			if ("readMailBt".equals(e.getActionCommand())) {
				changeCenterPanel(new JPanel());
			}
			readMailAction();
		} else if ("readSignedMail".equals(e.getActionCommand())) {
			readSignedMailAction();
		} else if ("readEncryptedMail".equals(e.getActionCommand())) {
			readEncryptedMailAction();
		} else if ("writeMail".equals(e.getActionCommand())) {
			writeMailAction();
		} else if ("checkLdap".equals(e.getActionCommand())) {
			changeCenterPanel(createLdapPanel());
		} else if ("apicrypt".equals(e.getActionCommand())) {
			changeCenterPanel(createApicryptPanel());
		} else if ("saveConfig".equals(e.getActionCommand())) {
			saveConfig();
		} else if ("saveConfigAs".equals(e.getActionCommand())) {
			JFileChooser jfc = new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Enregistrer la configuration");
			jfc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory() || f.getName().toLowerCase().endsWith(".properties")) {
						return true;
					}
					return false;
				}

				public String getDescription() {
					return "Fichier properties (.properties)";
				}
			});

			if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				// Remembered so the next file chooser opens in the same folder.
				currentDir = file.getParentFile();
				// The extension is appended when missing, e.g. "mail" becomes "mail.properties".
				if (!file.getName().endsWith(".properties")) {
					file = new File(file.getParent(), file.getName() + ".properties");
				}

				saveConfig(file.getAbsolutePath());
			}
		} else if ("readConfig".equals(e.getActionCommand())) {
			JFileChooser jfc = new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire une configuration");
			jfc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (f.isDirectory() || f.getName().toLowerCase().endsWith(".properties")) {
						return true;
					}
					return false;
				}

				public String getDescription() {
					return "Fichier properties (.properties)";
				}
			});

			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				currentDir = file.getParentFile();

				// A selected file that does not exist is ignored without a message.
				if (file.exists()) {
					try {
						// The SMTP panel is rebuilt after loading, so it is created from the
						// updated settings.
						BeanProperties.setProperties(file, this, false);

						changeCenterPanel(createSmtpPanel());
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		} else if ("help".equals(e.getActionCommand())) {
			UIFactory.MessageBox(frame, "Help", "Not yet available", 2);
		} else if ("about".equals(e.getActionCommand())) {

			ClassVersionBean cvb = ClassVersionBean.createClassVersionBean(Mail.class);

			String[] messages = { "Version Mail : " + cvb.getVersion(),
					"Java home : " + System.getProperty("java.home"),
					"Version Java : " + System.getProperty("java.version") };

			UIFactory.MessageBox(frame, "A propos", messages, 1);
		}
	}

	// Shared by the mail file choosers and updated after each pick. A file with .eml, .ser or
	// .mail keeps the extension filter on; any other file turns it off, so the next chooser lists
	// every file.
	private boolean filterMailExtension = true;

	private void readMailAction() {
		MailMessage mm = null;
		try {
			JFileChooser jfc = new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail");
			jfc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (!filterMailExtension) {
						return true;
					} else {
						// Names with no dot at all also pass the filter.
						if (f.isDirectory() || f.getName().toLowerCase().endsWith(".eml")
								|| f.getName().toLowerCase().endsWith(".ser")
								|| f.getName().toLowerCase().endsWith(".mail")
								|| f.getName().indexOf('.') == -1) {
							return true;
						} else {
							return false;
						}
					}
				}

				public String getDescription() {
					return (filterMailExtension ? "Fichier mail" : "Fichier mail (.eml, .ser, .mail)");
				}
			});

			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				if ((file.getName().endsWith(".eml")) || (file.getName().endsWith(".ser")) || (file.getName().endsWith(".mail"))) {
					filterMailExtension = true;
				} else {
					filterMailExtension = false;
				}
				currentDir = file.getParentFile();
				displayMail(file);
			}
		} catch (Exception e1) {

			UIFactory.ExceptionBox(frame, "Erreur de lecture du fichier mail", "Le fichier mail n'a pu être lu", e1);
		} finally {
			try {
				if (mm != null) {
					mm.removeAttachments();
				}

			} catch (Exception e) {
			}
		}
	}

	// Decrypts a chosen mail file with the keys under apicryptDir. The client's debug output is
	// captured in memory and shown alongside the decrypted message.
	private void readApicryptMailAction() {
		MailMessage mm = null;
		MailMessage uncrypted = null;
		try {
			JFileChooser jfc = new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail Apicrypt");
			jfc.setFileFilter(new FileFilter() {
				public boolean accept(File f) {
					if (!filterMailExtension) {
						return true;
					} else {
						if (f.isDirectory() || f.getName().toLowerCase().endsWith(".eml")
								|| f.getName().toLowerCase().endsWith(".msg")
								|| f.getName().toLowerCase().endsWith(".mail")
								|| f.getName().indexOf('.') == -1) {
							return true;
						} else {
							return false;
						}
					}
				}

				public String getDescription() {
					return (filterMailExtension ? "Fichier mail" : "Fichier mail (.eml, .msg, .mail)");
				}
			});

			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File file = jfc.getSelectedFile();
				ApicryptClient client = new ApicryptClient(null);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The writer flushes automatically, and baos is flushed again before reading, so
				// the trace text is complete when displayed.
				client.setDebugWriter(new PrintWriter(baos, true));
				client.setDebug(true);
				client.setLaconicDebug(true);
				client.setKeypath(apicryptDir);
				client.setIgnorePartialError(false);
				mm = new MailMessage(file, true, false);
				uncrypted = client.uncryptMail(mm);
				baos.flush();
				String traces = baos.toString();
				displayMail(uncrypted, file.getName(), traces);
			}
		} catch (Exception e1) {
			UIFactory.ExceptionBox(frame, "Erreur de lecture du fichier mail Apicrypt", "Le fichier mail n'a pu être lu", e1);
		} finally {
			// Attachments of both the source and the decrypted message are removed whichever step
			// failed. Exceptions here are swallowed so they never replace the error already
			// reported.
			try {
				if (mm != null) {
					mm.removeAttachments();
				}
				if (uncrypted != null) {
					uncrypted.removeAttachments();
				}
			} catch (Exception e) {
			}
		}
	}

	
	private void readSignedMailAction(){
		try{
			JFileChooser jfc=new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail signé");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (!filterMailExtension) return true;
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return filterMailExtension?"Fichier mail":"Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				currentDir=file.getParentFile();
				MailMessage mm=new MailMessage();
				Session session=javax.mail.Session.getInstance(System.getProperties());
				java.io.FileInputStream fis=new java.io.FileInputStream(file);
				JMimeMessage mime=new JMimeMessage(session,fis);
				SMimeUtil mailReader=new SMimeUtil();
				mailReader.setDebug(debug);
				mailReader.setMailMessage(mm,mime,false);
				
				javax.swing.JPanel p=new javax.swing.JPanel();
				p.setLayout(new javax.swing.BoxLayout(p,javax.swing.BoxLayout.Y_AXIS));
				JTextArea ta=new JTextArea(20,100);
				ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
				ta.setBackground(Color.BLACK);
				ta.setForeground(Color.ORANGE);
				ta.setText(mm.toString());
				p.add(new JScrollPane(ta));
				
				JBPrefs dial=new JBPrefs(frame,"Mail '"+file.getName()+"'",true,3);
				dial.setButtonText(2,"Fermer");
				dial.setButtonText(1,"Sauver");
				
				dial.setMainPanel(p);
				zenvizo.ui.util.UIFactory.CenterDialog(frame,dial);
				dial.setVisible(true);
				if (dial.isValidated()){
					// save file
					jfc=new JFileChooser();
				
					jfc.setDialogType(JFileChooser.SAVE_DIALOG);
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setDialogTitle("Enregistrer le fichier mail");
					jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
						public boolean accept(File f){
							if (f.isDirectory()) return true;
							if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
								return true;
							}
							return false;
						}
						public String getDescription(){
							return "Fichier mail (.eml)";
						}
					});
					if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
						File f=jfc.getSelectedFile();
						mm.writeTo(f);
					}
				}
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur de lecture du fichier mail","Le fichier mail n'a pu être lu",e);
		}
	}
	private void readEncryptedMailAction(){
		String filename="";
		try{
			final JFileChooser jfc=new JFileChooser(this.currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail chiffré");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (!filterMailExtension) return true;
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return filterMailExtension?"Fichier mail":"Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(this.frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				filename=file.getAbsolutePath();
				this.currentDir=file.getParentFile();

				if ("BC".equals(this.keystoreProvider)){
					java.security.Security.addProvider((java.security.Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
				}
				if (StringUtility.isEmpty(this.keystorePassword)){
					throw new IOException("no password defined");
				}
				File x=new File(keystore);
				if (!x.exists() || !x.isFile()){
					throw new IOException(keystore+" not found");
				}
				java.security.KeyStore ks=Certificats.loadKeystore(keystoreType,keystoreProvider,keystore,keystorePassword);
				JMimeMessage encrypted=new JMimeMessage(file);
				SMimeUtil util=new SMimeUtil();
				util.setDebug(true);
				JMimeMessage clear=util.decryptMail(encrypted,ks,null,keystorePassword);
				clear.saveChanges();
				File tmp=File.createTempFile("uncrypted_",".eml");
				tmp.deleteOnExit();
				clear.writeTo(tmp);
				displayMail(tmp);
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur de lecture du mail chiffré","Le mail chiffré "+filename+" n'a pu être lu",e);
		}
	}
	private void writeMailAction(){
		try{
			JFileChooser jfc=new JFileChooser(this.currentDir);
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Enregistrer un fichier mail");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return "Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(this.frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				
				this.currentDir=file.getParentFile();
				MailMessage mm=makeMail();
				mm.writeTo(file);
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur d'écriture du fichier mail","Le fichier mail n'a pu être écrit",e);
		}
	}
	
	
	private void displayMail(File file) throws Exception{
		MailMessage mm=null;
		if (file.getName().endsWith(".eml")){
			mm=new MailMessage(file,true,true);
		}else{
			// other files: try a serialized MailMessage first, then a raw mail
			try{
				mm=(MailMessage)Serialization.readObject(file);
			}catch(Exception e){
				mm=new MailMessage(file,true,true);
			}
		}
		displayMail(mm,file.getName(),null);
	}
	private void displayMail(final MailMessage mm,String filename,String traces) throws Exception{
		final JBPrefs dial=new JBPrefs(frame,"Mail '"+filename+"'",true,3);
		JPanel p=new JPanel();
		p.setLayout(new BorderLayout());
		JTextArea ta=new JTextArea(20,100);
		ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
		ta.setBackground(Color.BLACK);
		ta.setForeground(Color.ORANGE);
		String text=mm.toString(true);
		if (!StringUtility.isEmpty(traces)){
			text+="\n\nTRACES : =================================\n"+traces;
		}
		ta.setText(text);
		p.add(new JScrollPane(ta),BorderLayout.NORTH);
		if (!StringUtility.isEmpty(mm.getText())){
			ta=new JTextArea(20,100);
			ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
			ta.setBackground(java.awt.Color.WHITE);
			ta.setForeground(java.awt.Color.BLACK);
			ta.setText(mm.getText());
			p.add(new JScrollPane(ta),BorderLayout.CENTER);
		}
		if (mm.getAttachmentCount()>0){
			JBGridLayoutPanel j=new JBGridLayoutPanel();
			j.setFill(GridBagConstraints.NONE);
			for(int i=0;i<mm.getAttachmentCount();i++){
				j.addLabel("Pièce jointe n° "+(i+1),true);
				j.addLabel(mm.getAttachmentName(i),false);
				JButton bt=new JButton("Voir");
				bt.setActionCommand(mm.getAttachmentFile(i).getAbsolutePath());
				bt.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						File f=new File(e.getActionCommand());
						if (f.getName().toLowerCase().endsWith(".pdf") && !StringUtility.isEmpty(pdfViewer)){
							try{
								SimpleExecutor se=new SimpleExecutor();
								se.execute(new String[]{pdfViewer,f.getAbsolutePath()});
							}catch(Exception e1){
								
							}
						}else if (!StringUtility.isEmpty(textViewer)){
							try{
								SimpleExecutor se=new SimpleExecutor();
								se.execute(new String[]{textViewer,f.getAbsolutePath()});
							}catch(Exception e1){
								
							}
							
						}else{
							if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)){
								try{Desktop.getDesktop().open(f);}catch(Exception e2){e2.printStackTrace();}
							}else{
								System.err.println("isDesktopSupported="+Desktop.isDesktopSupported()+" - isSupported(OPEN)="+Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
							}
						}
					}
				});
				j.add(bt);
				bt=new JButton("Sauver");
				bt.setActionCommand(mm.getAttachmentFile(i).getAbsolutePath());
				final String attName=mm.getAttachmentName(i);
				bt.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						JFileChooser jfc=new JFileChooser(userDir);
						jfc.setDialogType(JFileChooser.SAVE_DIALOG);
						jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						jfc.setDialogTitle("Sauvez la pièce jointe");
						jfc.setSelectedFile(new File(userDir,attName));
						if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
							File orig=new File(e.getActionCommand());
							File dest=jfc.getSelectedFile();
							if (dest.isDirectory()){
								dest=new File(dest, orig.getName());
							}
							int ret=0;
							if (dest.exists()){
								ret=zenvizo.ui.util.UIFactory.YesNoDialog(dial,"Le fichier "+dest.getName()+" existe déjà - voulez-vous l'écraser ?",0);
							}
							if (ret==javax.swing.JOptionPane.OK_OPTION){
								try{
									FileUtility.CopyFile(orig,dest);
									System.err.println("file "+orig.getAbsolutePath()+" saved in "+dest.getAbsolutePath());
								}catch(Exception e1){e1.printStackTrace();}
							}
							
							if (jfc.getSelectedFile().getParentFile()!=null){
								userDir=jfc.getSelectedFile().getParentFile();
							}
						}
					}
				});
				j.add(bt,true);
				j.changeLine();
			}
			j.terminate();
			p.add(j,BorderLayout.SOUTH);
		}
		
		dial.setButtonText(2,"Fermer");
		dial.setButtonText(1,"Sauver");
		
		dial.setMainPanel(p);
		UIFactory.CenterDialog(frame,dial);
		dial.setVisible(true);
		if (dial.isValidated()){
			// save file
			JFileChooser jfc=new JFileChooser();
		
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Enregistrer le fichier mail");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return "Fichier mail (.eml)";
				}
			});
			if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
				File f=jfc.getSelectedFile();
				if (f.getName().endsWith(".eml")){
					mm.writeTo(f);
				}else{
					Serialization.writeObject(mm,f);
				}
			}
		}
	}

	// Settings panel. Each control updates its field as soon as it changes, but only the
	// Enregistrer button persists the values.
	private JPanel createParametersPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));


		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Paramètres");
		// Title uses the current label font, bold and 5 points larger.
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Afficher la barre d'outils", true);
		// The checkbox shows the inverse of hideToolbar, and the listener below stores the inverse
		// back.
		JCheckBox check = new JCheckBox("", !hideToolbar);
		ComponentEnabler ce = new ComponentEnabler();
		ce.setInverted(true);
		check.addActionListener(ce);
		check.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				hideToolbar = !((JCheckBox) e.getSource()).isSelected();
				// Rebuilds this panel and swaps it in, so the checkbox and everything else are
				// redrawn from the new hideToolbar value.
				changeCenterPanel(createParametersPanel());
			}
		});
		jp.addRightComponent(check, 2, 1);
		jp.changeLine();

		jp.addLabel("Dialogue au démarrage", true);
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		// One group spans both rows of radio buttons, so exactly one start dialog can be selected
		// across all seven.
		ButtonGroup grp = new ButtonGroup();
		// equals is called on the literal, so a null startPanel just leaves every button
		// unselected. The same holds for a value matching none of them.
		boolean b = "smtp".equals(startPanel);
		JRadioButton rb = new JRadioButton("SMTP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "smtp";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "pop".equals(startPanel);
		rb = new JRadioButton("POP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "pop";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "imap".equals(startPanel);
		rb = new JRadioButton("IMAP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "imap";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "maildir".equals(startPanel);
		rb = new JRadioButton("Maildir", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "maildir";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "mkmail".equals(startPanel);
		rb = new JRadioButton("Création mail", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mkmail";
			}
		});
		grp.add(rb);
		row.add(rb);

		jp.add(row);
		jp.changeLine();

		jp.addLabel(" ", true);
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

		b = "mail".equals(startPanel);
		rb = new JRadioButton("Lecture mail", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mail";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "mss".equals(startPanel);
		rb = new JRadioButton("MSSanté", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mss";
			}
		});
		grp.add(rb);
		row.add(rb);

		b = "ldap".equals(startPanel);
		rb = new JRadioButton("LDAP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "ldap";
			}
		});
		grp.add(rb);
		row.add(rb);
		jp.add(row);
		jp.changeLine();


		jp.addLabel("Afficher toujours les traces", true);
		// Inverse mapping: checked means traces are shown even when the operation succeeds.
		check = new JCheckBox("", !hideTracesWhenOk);
		check.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				hideTracesWhenOk = !((JCheckBox) e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);
		jp.changeLine();


		jp.addLabel("Lecteur PDF", true);
		// A null viewer path is shown as an empty field.
		final JBTextField pdffld = UIFactory.CreateJBTextField(0, pdfViewer == null ? "" : pdfViewer, 30);
		// Read-only; the path is set only through the chooser below.
		pdffld.setEditable(false);
		jp.add(pdffld);
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier");
				int ret = jfc.showOpenDialog(frame);
				if (ret == JFileChooser.APPROVE_OPTION) {
					// The path is kept in memory only. It is written out when the user clicks
					// Enregistrer, which calls saveConfig.
					pdfViewer = jfc.getSelectedFile().getAbsolutePath();
					pdffld.setText(pdfViewer);
				}
			}
		});
		row.add(bt);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();

		jp.addLabel("Lecteur texte", true);
		final JBTextField txtfld = UIFactory.CreateJBTextField(0, textViewer == null ? "" : textViewer, 30);
		txtfld.setEditable(false);
		jp.add(txtfld);
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier");
				int ret = jfc.showOpenDialog(frame);
				if (ret == JFileChooser.APPROVE_OPTION) {
					textViewer = jfc.getSelectedFile().getAbsolutePath();
					txtfld.setText(textViewer);
				}
			}
		});
		row.add(bt);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();

		jp.terminate();
		bt = new JButton("Enregistrer");
		bt.setToolTipText("Enregistrer la configuration");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveConfig();
			}
		});
		// Right-aligns the button row under the grid.
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// One row with as many columns as needed and a 5 px gap, so all buttons get the same
		// width.
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		p1.add(p2);
		p2.add(bt);
		p.add(p1);

		return p;
	}


	/*
	 * Dialog for testing mail
	 */
	private JPanel createMailTestPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));


		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Test de lecture / écriture sur des fichiers mails");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Lire un mail normal", true);
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// ReadMail
				readMailAction();
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Lire un mail chiffré", true);
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// ReadEncryptedMail
				readEncryptedMailAction();
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Lire un mail signé", true);
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// ReadSignedMail
				readSignedMailAction();
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Lire un mail Apicrypt", true);
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				readApicryptMailAction();
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Ecrire un fichier mail", true);
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				writeMailAction();
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.addLabel("Envoyer un fichier .eml", true);
		bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeCenterPanel(createSendEmlPanel());
			}
		});
		jp.add(bt);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		jp.terminate();

		return p;
	}


	/*
	 * Dialog for sending .eml file(s) by SMTP
	 */
	private JPanel createSendEmlPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Envoi de fichier(s) .eml par SMTP");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		lab = new JLabel("Définissez les paramètres d'envoi en cliquant sur le bouton SMTP");
		jp.add(lab, 2, 1);
		jp.changeLine();
		lab = new JLabel("Vous pouvez alors envoyer au serveur SMTP soit un fichier .eml unique, soit");
		jp.add(lab, 2, 1);
		jp.changeLine();
		lab = new JLabel("les fichiers .eml contenu dans le dossier spécifié, en utilisant un filtre ou pas.");
		jp.add(lab, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();

		// The folder field always starts empty, even when emlDir holds an earlier choice. A
		// multiple send therefore needs the folder chosen or typed again each time.
		final JBTextField emlDirfld = UIFactory.CreateJBTextField(0, "", 40);
		final JBTextField emlFilefld = UIFactory.CreateJBTextField(0, 
				singleEmlFile == null ? "" : singleEmlFile, 40);

		ButtonGroup grp = new ButtonGroup();
		// Single mode is preselected only when a previous single file path exists. Otherwise both
		// radios start unselected until the user picks one.
		boolean b = !StringUtility.isEmpty(singleEmlFile);
		final JRadioButton single = new JRadioButton("Envoi fichier unique", b);
		grp.add(single);
		jp.add(single);
		jp.changeLine();
		// The single-file field and its buttons are registered with ceSingle, which listens to the
		// single radio button.
		ComponentEnabler ceSingle = new ComponentEnabler();
		single.addActionListener(ceSingle);
		
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		jp.addLabel("Fichier Mail", true);
		ceSingle.add(emlFilefld);
		emlFilefld.setEditable(true);
		jp.add(emlFilefld);
		JButton bt = new JButton("choisir");
		ceSingle.add(bt);
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(userDir);
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Lire un fichier .eml");
				jfc.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Directories must be accepted so the user can navigate into them. The
						// extension test ignores case, so "MSG.EML" is listed.
						if (f.isDirectory() || f.getName().toLowerCase().endsWith(".eml")) {
							return true;
						}
						return false;
					}
					@Override
					public String getDescription() {
						return "Fichier mail (.eml)";
					}
				});
				int ret = jfc.showOpenDialog(frame);
				if (ret == JFileChooser.APPROVE_OPTION) {
					singleEmlFile = jfc.getSelectedFile().getAbsolutePath();
					emlFilefld.setText(singleEmlFile);
					if (jfc.getSelectedFile().getParentFile() != null) {
						// remember the folder of the chosen file
						userDir = jfc.getSelectedFile().getParentFile();
					}
				}
			}
		});
		row.add(bt);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		ceSingle.add(bt2);
		bt2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears only the field. singleEmlFile keeps its value, and that value preselects
				// single mode when the panel is next built.
				emlFilefld.setText("");
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();

		jp.addVerticalStrut(10);
		jp.changeLine();
		jp.addLabel("ou", true);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();

		// Multiple mode is never preselected.
		final JRadioButton multiple = new JRadioButton("Envoi multiple", false);
		grp.add(multiple);
		jp.add(multiple);
		jp.changeLine();
		// The folder and filter controls are registered with ceMultiple, which listens to the
		// multiple radio button.
		ComponentEnabler ceMultiple = new ComponentEnabler();
		multiple.addActionListener(ceMultiple);
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		jp.addLabel("Dossier contenant les mails", true);
		
		
		ceMultiple.add(emlDirfld);
		emlDirfld.setEditable(true);
		jp.add(emlDirfld);
		bt = new JButton("choisir");
		ceMultiple.add(bt);
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser(emlDir);
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jfc.setDialogTitle("Dossier contenant les fichiers .eml");
				int ret = jfc.showOpenDialog(frame);
				if (ret == JFileChooser.APPROVE_OPTION) {
					emlDirfld.setText(jfc.getSelectedFile().getAbsolutePath());
					// Stores the parent of the chosen folder, not the folder itself, so the next
					// chooser opens one level up. Choosing /data/out/mails gives emlDir =
					// /data/out.
					emlDir = jfc.getSelectedFile().getParent();
				}
			}
		});
		row.add(bt);
		bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		ceMultiple.add(bt2);
		bt2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Also resets emlDir, so the next folder chooser no longer starts from the
				// previous location.
				emlDir = "";
				emlDirfld.setText(emlDir);
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();

		jp.addLabel("Filtre", true);
		final JBTextField filterfld = UIFactory.CreateJBTextField(0, "", 20);
		ceMultiple.add(filterfld);
		jp.addRightComponent(filterfld, 3, 1);
		jp.changeLine();

		jp.addLabel("Supprimer", true);
		// This checkbox is not registered with ceMultiple, and it is read only in the
		// multiple-send branch.
		final JCheckBox deleteAfterSent = new JCheckBox("Effacer les fichiers du dossier après envoi", false);
		jp.addRightComponent(deleteAfterSent, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Expéditeur", true);
		JBTextField fld = UIFactory.CreateJBTextField(0, smtpFrom == null ? "" : smtpFrom, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpFrom"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();

		jp.addLabel("Destinataire", true);
		fld = UIFactory.CreateJBTextField(0, smtpRcpt == null ? "" : smtpRcpt, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpRcpt"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();

		jp.terminate();
		
		bt = new JButton("Envoyer");
		bt.setToolTipText("Envoyer le(s) mail(s)");
		bt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				File f;
				ProcessMailThread snd;
				JBPrefs dialog2;
				
				// If neither radio button is selected, neither branch runs and nothing is sent.
				// The file or folder path is taken from the text field, so typed or cleared text
				// is what gets sent.
				if (single.isSelected()) {
					f = new File(emlFilefld.getText());					
					// "MAIL" sends one file. The "DIR" branch sends the files of a folder, with an
					// optional filter.
					snd = new ProcessMailThread("MAIL", f);		
					dialog2 = snd.createProgressDialog(frame);
					snd.start();
					dialog2.setVisible(true);
				} else if (multiple.isSelected()) {
					f = new File(emlDirfld.getText());					
					snd = new ProcessMailThread("DIR", f);
					// The filter and the delete flag must be set before start(). Values set after
					// the thread starts are not guaranteed to be seen by it.
					snd.setFilter(filterfld.getText());
					snd.deleteAfterSent = deleteAfterSent.isSelected();
					dialog2 = snd.createProgressDialog(frame);
					snd.start();
					dialog2.setVisible(true);					
				}
			}
		});	
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		p1.add(p2);
		p2.add(bt);
		p.add(p1);
		
		
		return p;
	}

	// Builds the certificate settings panel: a grid with keystore, recipient certificate and
	// truststore sections, followed by a right-aligned Test button row. Path fields are written
	// back when a chooser is approved or a delete button is clicked; the other fields use a
	// DocumentAdapter keyed by the field's name.
	private JPanel createP12ParamPanel(){
		JPanel p=new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		JBGridLayoutPanel jp=new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab=new JLabel("Certificat pour envoi de courrier chiffré (S/MIME)");
		// Section headings are drawn in bold, 5 points larger than the label's default font.
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab , 2,1);
		jp.changeLine();
		lab=new JLabel("ou pour une connexion POP3/IMAP avec échange de certificat client");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab , 2,1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		lab=new JLabel("Pour signer un mail ou pour une connexion POP3 / IMAP, il faut renseigner les paramètres Keystore");
		jp.add(lab , 2,1);
		jp.changeLine();
		lab=new JLabel("Pour crypter un mail, il faut renseigner le certificat du destinataire");
		jp.add(lab , 2,1);
		jp.changeLine();
		lab=new JLabel("Pour crypter ET signer, il faut renseigner les 2...");
		jp.add(lab , 2,1);
		jp.changeLine();
		lab=new JLabel("Par défaut, provider = SunJSSE (ou BC) et type = PKCS12");
		jp.add(lab , 2,1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		lab=new JLabel("Keystore");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab , 2,1);
		jp.changeLine();

		jp.addLabel("Fichier PKCS#12", true);
		JPanel row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		// The keystore path cannot be typed. It changes only through the chooser or the delete
		// button, so keystore is either null or an absolute path. A null value is shown as an
		// empty field.
		final JBTextField fnfld=UIFactory.CreateJBTextField(0, keystore == null ? "":keystore, 30);
		fnfld.setEditable(false);
		row.add(fnfld);
		JButton bt=new JButton("choisir");
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				JFileChooser jfc=new JFileChooser(userDir);
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier PKCS#12");
				jfc.setFileFilter(new FileFilter(){
						@Override 
						public boolean accept(File f){
							// Names are lowercased before the suffix check, so ".P12" and ".PFX"
							// also match. Directories are accepted so the user can navigate into
							// them.
							if (f.isDirectory() || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
								return(true);
							else
								return(false);
						}
						@Override
						public String getDescription(){
							return("Fichier PKCS#12 (.p12, .pfx)");
						}
				});
				// keystore changes only when the dialog is approved. Cancelling keeps the previous
				// value.
				if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
					keystore=jfc.getSelectedFile().getAbsolutePath();
					fnfld.setText(keystore);
				}	
			}
		});
		row.add(bt);
		JBHyperlinkButton bt2=new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// Clearing sets null rather than "", so the Test handler's isEmpty check skips the
				// keystore section.
				keystore=null;
				fnfld.setText("");
			}
		});
		row.add(bt2);
		jp.add(row, true);
		jp.changeLine();

		jp.addLabel("Mot de passe", true);
		row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		// A null password is shown as an empty field.
		final JPasswordField pwdfld=UIFactory.CreatePasswordField( keystorePassword == null ? "":keystorePassword, 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new DocumentAdapter("keystorePassword"));
		row.add(pwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// An echo char of 0 shows the text in clear. Each click toggles between masked
				// ('*') and visible.
				pwdfld.setEchoChar(pwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2,1);
		jp.changeLine();

		jp.addLabel("Type",true);
		JBTextField fld=UIFactory.CreateJBTextField(0, keystoreType == null ? "":keystoreType, 10);
		fld.getDocument().addDocumentListener(new DocumentAdapter("keystoreType"));
		jp.addRightComponent(fld, 2,1);
		jp.changeLine();
		
		jp.addLabel("Provider",true);
		fld=UIFactory.CreateJBTextField(0, keystoreProvider == null ? "":keystoreProvider, 10);
		fld.getDocument().addDocumentListener(new DocumentAdapter("keystoreProvider"));
		jp.addRightComponent(fld, 2,1);
		jp.changeLine();

		jp.addLabel("Alias",true);
		fld=UIFactory.CreateJBTextField(0, keystoreAlias == null ? "":keystoreAlias, 30);
		fld.getDocument().addDocumentListener(new DocumentAdapter("keystoreAlias"));
		jp.addRightComponent(fld, 2,1);
		jp.changeLine();
		
		jp.addLabel("Mot de passe alias", true);
		row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JPasswordField aliaspwdfld=UIFactory.CreatePasswordField(keystoreAliasPassword == null ? "":keystoreAliasPassword, 20);
		aliaspwdfld.setEchoChar('*');
		aliaspwdfld.getDocument().addDocumentListener(new DocumentAdapter("keystoreAliasPassword"));
		row.add(aliaspwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				aliaspwdfld.setEchoChar(aliaspwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}
		});
		row.add(bt2);
		jp.addRightComponent(row, 2,1);
		jp.changeLine();

		jp.addVerticalStrut(20);
		jp.changeLine();
		
		jp.addLabel("Certificat du destinataire (pem)", true);
		row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JBTextField cerfld=UIFactory.CreateJBTextField(0, certificateFile == null ? "":certificateFile, 30);
		cerfld.setEditable(false);
		row.add(cerfld);
		bt=new JButton("choisir");
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				JFileChooser jfc=new JFileChooser(userDir);
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier PEM");
				jfc.setFileFilter(new FileFilter(){
					@Override 
					public boolean accept(File f){
						if (f.isDirectory() || f.getName().toLowerCase().endsWith(".pem") || f.getName().toLowerCase().endsWith(".cert"))
							return(true);
						else
							return(false);
					}
					@Override
					public String getDescription(){
						return("Fichier Certificat (.pem, .cert)");
					}
				});
				if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
					certificateFile=jfc.getSelectedFile().getAbsolutePath();
					cerfld.setText(certificateFile);
				}	
			}
		});
		row.add(bt);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				certificateFile=null;
				cerfld.setText("");
			}
		});
		row.add(bt2);
		jp.add(row, true);
		jp.changeLine();

		jp.addVerticalStrut(20);
		jp.changeLine();
		lab=new JLabel("Truststore");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab , 2,1);
		jp.changeLine();

		jp.addLabel("Fichier PKCS#12", true);
		row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JBTextField fnfld2=UIFactory.CreateJBTextField(0, truststore == null ? "":truststore, 30);
		// Unlike the keystore path, the truststore path is editable. Typed text goes through the
		// DocumentAdapter for "truststore", and the chooser also writes the field directly.
		fnfld2.setEditable(true);
		fnfld2.getDocument().addDocumentListener(new DocumentAdapter("truststore"));
		row.add(fnfld2);
		bt=new JButton("choisir");
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				JFileChooser jfc=new JFileChooser(userDir);
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier PKCS#12");
				jfc.setFileFilter(new FileFilter(){
						@Override 
						public boolean accept(File f){
							if (f.isDirectory() || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
								return(true);
							else
								return(false);
						}
						@Override
						public String getDescription(){
							return("Fichier PKCS#12 (.p12, .pfx)");
						}
				});
				if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
					truststore=jfc.getSelectedFile().getAbsolutePath();
					fnfld2.setText(truststore);
				}	
			}
		});
		row.add(bt);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				truststore=null;
				fnfld2.setText("");
			}
		});
		row.add(bt2);
		jp.add(row, true);
		jp.changeLine();

		jp.addLabel("Mot de passe", true);
		row=new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JPasswordField trustpwdfld=UIFactory.CreatePasswordField( truststorePassword == null ? "":truststorePassword, 20);
		trustpwdfld.setEchoChar('*');
		trustpwdfld.getDocument().addDocumentListener(new DocumentAdapter("truststorePassword"));
		row.add(trustpwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				trustpwdfld.setEchoChar(trustpwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}		
		});
		row.add(bt2);
		jp.addRightComponent(row, 2,1);
		jp.changeLine();

		jp.addLabel("Type",true);
		fld=UIFactory.CreateJBTextField(0, truststoreType == null ? "":truststoreType, 10);
		fld.getDocument().addDocumentListener(new DocumentAdapter("truststoreType"));
		jp.addRightComponent(fld, 2,1);
		jp.changeLine();

		jp.addLabel("Provider",true);
		fld=UIFactory.CreateJBTextField(0, truststoreProvider == null ? "":truststoreProvider, 10);
		fld.getDocument().addDocumentListener(new DocumentAdapter("truststoreProvider"));
		jp.addRightComponent(fld, 2,1);
		jp.changeLine();

		// Closes the grid before the Test button row is added below it.
		jp.terminate();

		bt=new JButton("Test");
		bt.setToolTipText("Tester les paramètres s/mime");
		bt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				try{
					StringBuilder sb=new StringBuilder();
					if (!StringUtility.isEmpty(keystore)){
						// The provider is registered only when the text is exactly "BC". It is
						// loaded by reflection, so the class must be on the classpath at run time;
						// otherwise the exception reaches the generic error box.
						// Security.addProvider does nothing if a provider with the same name is
						// already installed, so repeated clicks do not stack copies.
						if ("BC".equals(keystoreProvider)){
							Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
						}
					
						// Replaces a null password with "" before loading. This also changes the
						// stored keystorePassword.
						if (keystorePassword == null)
							keystorePassword="";

						File x=new File(keystore);
						// Checking first gives a plain "not found" message instead of whatever the
						// loader would raise for a missing path or a directory.
						if (!x.exists() || !x.isFile()){
							throw new IOException(keystore+" not found");
						}
						final KeyStore ks=Certificats.loadKeystore(keystoreType, keystoreProvider, keystore, keystorePassword);
						sb.append("Lecture du certificat OK.\r\n");
						sb.append("Provider: ").append(ks.getProvider()).append("\r\n");
						sb.append("Type: ").append(ks.getType()).append("\r\n");
						sb.append("\r\n\r\nListe des alias trouvé(s) :\r\n");
						Enumeration<String> en=ks.aliases();
						while (en.hasMoreElements()){
							String aliasName=en.nextElement();
							// "(clé)" marks entries that hold a private key.
							sb.append("\r\nAlias [ "+aliasName+" ] "+ks.getCreationDate(aliasName)+" "+(ks.isKeyEntry(aliasName) ? "(clé)":""));
							sb.append("== Chaine complète du certificat de l'alias '").append(aliasName).append("':\r\n");
							// getCertificateChain returns null for entries without a chain, such
							// as trusted-certificate entries. The loop guard then prints only the
							// alias line.
							Certificate[] chain = ks.getCertificateChain(aliasName);
							for (int ii=0; chain != null && ii < chain.length; ii++) {
								// Every certificate is assumed to be X.509. Any other type throws
								// ClassCastException, which is caught by the outer handler.
								X509Certificate x509 = (X509Certificate) chain[ii];
								sb.append("\r\nCertificat X509 ["+ii+"] :\r\n");
								sb.append("  subject-DN : ").append(x509.getSubjectDN().toString()).append("\r\n");
								sb.append("  issuer-DN : ").append(x509.getIssuerDN().toString()).append("\r\n");
								sb.append("  subject-X500-principal : ").append(x509.getSubjectX500Principal()).append("\r\n");
								sb.append("  issuer-X500-principal : ").append(x509.getIssuerX500Principal()).append("\r\n");
								// Returns null when the extension is absent. Each element is a
								// two-item list [type, value], and it is printed as it stands.
								if (x509.getSubjectAlternativeNames() != null) {
									Object[] t = x509.getSubjectAlternativeNames().toArray();
									for (int j=0; j < t.length; j++) {
										sb.append("  subject-alternative-name [").append(j).append("] : ").append(t[j]).append("\r\n");
									}
								}
								if (x509.getIssuerAlternativeNames() != null) {
									Object[] t = x509.getIssuerAlternativeNames().toArray();
									for (int j=0; j < t.length; j++) {
										sb.append("  issuer-alternative-name [").append(j).append("] : ").append(t[j]).append("\r\n");
									}
								}
								// Extended key usages are OID strings. The list is null when the
								// extension is absent.
								if (x509.getExtendedKeyUsage() != null) {
									for (int j = 0; j < x509.getExtendedKeyUsage().size(); j++) {
										sb.append("  extended-key-usage[").append(j).append("] : ").append(x509.getExtendedKeyUsage().get(j)).append("\r\n");
									}
								}
								sb.append("  Serial-number : ").append(x509.getSerialNumber()).append("\r\n");
								sb.append("  signature-alg-oid : ").append(x509.getSigAlgOID()).append("\r\n");
								// Prints -1 for a non-CA certificate. Otherwise it prints the
								// allowed path length, with Integer.MAX_VALUE meaning no limit.
								sb.append("  BasicConstraints : ").append(x509.getBasicConstraints()).append("\r\n");
								// Validity dates are printed as day/month/year, with no time of
								// day.
								SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
								try {
									sb.append("  Valide à partir du : ").append(sdf.format(x509.getNotBefore())).append("\r\n");
								}
								catch(Exception e1) {}
								try {
									sb.append("  Valide jusqu'au : ").append(sdf.format(x509.getNotAfter())).append("\r\n");
								}
								catch(Exception e1) {}
								sb.append("  ----------------------\r\n");
							}
						}

					}
					// The recipient certificate is read independently of the keystore. Either,
					// both or neither may be set. With neither, the dialog opens with empty text.
					if (!StringUtility.isEmpty(certificateFile)) {
						X509Certificate x509=Certificats.loadPEMCertificate(certificateFile);
						sb.append("\r\n\r\nLecture du certificat X509 client "+certificateFile+" OK :\r\n");
						sb.append("  subject-DN : ").append(x509.getSubjectDN().toString()).append("\r\n");
						sb.append("  issuer-DN : ").append(x509.getIssuerDN().toString()).append("\r\n");
						sb.append("  subject-X500-principal : ").append(x509.getSubjectX500Principal()).append("\r\n");
						sb.append("  issuer-X500-principal : ").append(x509.getIssuerX500Principal()).append("\r\n");
						if (x509.getSubjectAlternativeNames() != null) {
							Object[] t = x509.getSubjectAlternativeNames().toArray();
							for (int j=0; j < t.length; j++) {
								sb.append("  subject-alternative-name [").append(j).append("] : ").append(t[j]).append("\r\n");
							}
						}
						if (x509.getIssuerAlternativeNames() != null) {
							Object[] t = x509.getIssuerAlternativeNames().toArray();
							for (int j=0; j < t.length; j++) {
								sb.append("  issuer-alternative-name [").append(j).append("] : ").append(t[j]).append("\r\n");
							}
						}
						if (x509.getExtendedKeyUsage() != null) {
							for (int j = 0; j < x509.getExtendedKeyUsage().size(); j++) {
								sb.append("  extended-key-usage[").append(j).append("] : ").append(x509.getExtendedKeyUsage().get(j)).append("\r\n");
							}
						}
						sb.append("  Serial-number : ").append(x509.getSerialNumber()).append("\r\n");
						sb.append("  signature-alg-oid : ").append(x509.getSigAlgOID()).append("\r\n");
						sb.append("  BasicConstraints : ").append(x509.getBasicConstraints()).append("\r\n");
						SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
						try {
							sb.append("  Valide à partir du : ").append(sdf.format(x509.getNotBefore())).append("\r\n");
						}
						catch(Exception e1) {}
						try {
							sb.append("  Valide jusqu'au : ").append(sdf.format(x509.getNotAfter())).append("\r\n");
						}
						catch(Exception e1) {}
						sb.append("  ----------------------\r\n");
					}
					JPanel p=new JPanel();
					p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
					// 30 rows by 100 columns in a monospaced font, so the indented certificate
					// fields line up.
					JTextArea ta=new JTextArea(30, 100);
					ta.setFont(new Font("Monospaced", Font.PLAIN,12));
					ta.setBackground(Color.BLACK);
					ta.setForeground(Color.ORANGE);
					ta.setText(sb.toString());
					p.add(new JScrollPane(ta));
					JBPrefs dial=JBPrefs.CreateJBPrefs(frame, "Alias du certificat", p, 0, 0, 1);
					dial.setButtonText(1, "Fermer");
					UIFactory.CenterDialog(frame, dial);
					dial.setVisible(true);
				}
				catch(Exception e2){
					// Matches message text from the PKCS#12 loader. These two messages (wrong
					// password, or a file that is not PKCS#12) get a plain alert with the message.
					// Any other exception, or one with no message, gets the full exception box.
					if (e2.getMessage() != null && e2.getMessage().indexOf("wrong password") != -1)
						UIFactory.AlertBox(frame, "Erreur de lecture fichier PKCS#12", e2.getMessage());
					else if (e2.getMessage() != null && e2.getMessage().indexOf("stream does not represent a PKCS12 key store") != -1)
						UIFactory.AlertBox(frame, "Erreur de lecture fichier PKCS#12", e2.getMessage());
					else
						UIFactory.ExceptionBox(frame, "Erreur de lecture fichier PKCS#12", "Le certificat n'a pu être lu", e2);
				}
			}
		});
		JPanel p1=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// One row with any number of columns and 5-pixel gaps, so more buttons would sit side by
		// side. The outer FlowLayout keeps the row right-aligned.
		JPanel p2=new JPanel(new GridLayout(1, 0, 5, 1));
		p1.add(p2);
		p2.add(bt);
		p.add(p1);		


		return(p);
	}

  // --------------------------------------------------------------------------
  // Settings panel for a mail connection (maildir, POP or IMAP) with its action buttons
  // --------------------------------------------------------------------------
  private JPanel createPopPanel(final String what) {
    // Builds the receive-settings panel for the kind named by what: "maildir" gets a directory
    // chooser, "imap" gets its own host, port, security and authentication fields, and any other
    // value gets the POP fields. "pop3" alone swaps the MailBox field for the POP client options.
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

    final JBGridLayoutPanel jp = new JBGridLayoutPanel();
    jp.setFill(GridBagConstraints.NONE);
    p.add(jp);

    // The shared proto field is overwritten on every call, so the title below and anything else
    // reading proto reflects the panel built most recently.
    proto = what;

    JLabel lab = new JLabel("Paramètres de connexion " + proto.toUpperCase() + " (réception de mail)");
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
    jp.add(lab, 2, 1);
    jp.changeLine();

    jp.addVerticalStrut(5);
    jp.changeLine();

    if ("maildir".equals(what)) {
      jp.addLabel("URL", true);
      final JBTextField fnfld = UIFactory.CreateJBTextField(0, url == null ? "" : url, 30);
      fnfld.setEditable(false);
      jp.add(fnfld);

      JButton bt = new JButton("choisir");
      bt.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          String maildir = StringUtility.parseSystemProperty("${zenvizo.home}${/}Maildir");
          if (url != null && url.startsWith("maildir:///")) {
            maildir = url.substring(11);
          }
          File home = new File(maildir);
          final JFileChooser jfc = new JFileChooser(home);
          jfc.setDialogType(jfc.OPEN_DIALOG);
          jfc.setFileSelectionMode(jfc.DIRECTORIES_ONLY);
          jfc.setDialogTitle("Choisissez un répertoire");
          int returnVal = jfc.showOpenDialog(frame);
          if (returnVal == jfc.APPROVE_OPTION) {
            // The URL is always rebuilt from the fixed prefix plus the absolute path, so the
            // prefix test above keeps matching on the next open.
            url = "maildir:///" + jfc.getSelectedFile().getAbsolutePath();
            fnfld.setText(url);
          }
        }
      });

      JPanel row = new JPanel();
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      row.add(bt);

      JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
      bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Clearing sets url to an empty string rather than null. Both cases fail the prefix test
          // above and fall back to the default folder.
          url = "";
          fnfld.setText(url);
        }
      });
      row.add(bt2);

      jp.add(row, true);
      jp.changeLine();

    } else {

      if ("imap".equals(what)) {
        jp.addLabel("Serveur IMAP", true);
        JBTextField fld = UIFactory.CreateJBTextField(0, imapHost == null ? "" : imapHost, 20);
        // Each DocumentAdapter gets the name of the field this box edits. Keep that string in step
        // with the field name when renaming.
        fld.getDocument().addDocumentListener(new DocumentAdapter("imapHost"));
        jp.addRightComponent(fld, 2, 1);
        jp.changeLine();

        jp.addLabel("Port", true);
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + imapPort, 5);
        fld.getDocument().addDocumentListener(new DocumentAdapter("imapPort"));
        jp.addRightComponent(fld, 2, 1);
        jp.changeLine();

      } else {

        jp.addLabel("Serveur POP", true);
        JBTextField fld = UIFactory.CreateJBTextField(0, host == null ? "" : host, 20);
        fld.getDocument().addDocumentListener(new DocumentAdapter("host"));
        jp.addRightComponent(fld, 2, 1);
        jp.changeLine();

        jp.addLabel("Port", true);
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + port, 5);
        fld.getDocument().addDocumentListener(new DocumentAdapter("port"));
        jp.addRightComponent(fld, 2, 1);
        jp.changeLine();
      }
      jp.addLabel("Utilisateur", true);
      JBTextField fld = UIFactory.CreateJBTextField(0, user == null ? "" : user, 40);
      fld.getDocument().addDocumentListener(new DocumentAdapter("user"));
      jp.addRightComponent(fld, 2, 1);
      jp.changeLine();

      jp.addLabel("Mot de passe", true);
      JPanel row = new JPanel();
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      final JPasswordField pwdfld = UIFactory.CreatePasswordField(passwd == null ? "" : passwd, 20);
      pwdfld.setEchoChar('*');
      pwdfld.getDocument().addDocumentListener(new DocumentAdapter("passwd"));
      row.add(pwdfld);

      JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
      bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // An echo char of 0 shows the password in clear text, so this button toggles between
          // hidden and visible.
          pwdfld.setEchoChar(pwdfld.getEchoChar() == 0 ? '*' : 0);
        }
      });
      row.add(bt2);

      jp.addRightComponent(row, 2, 1);
      jp.changeLine();

      JCheckBox check;
      if ("imap".equals(what)) {
        jp.addLabel("SSL", true);
        // IMAP keeps its own SSL and STARTTLS flags, separate from the POP ssl and startTls. The
        // socket factory, secure auth and client certificate settings below are shared by both.
        check = new JCheckBox("", imapSsl);
        check.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            imapSsl = ((JCheckBox)e.getSource()).isSelected();
          }
        });
        jp.addRightComponent(check, 2, 1);
        jp.changeLine();

        jp.addLabel("STARTTLS", true);
        check = new JCheckBox("", imapStartTls);
        check.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            imapStartTls = ((JCheckBox)e.getSource()).isSelected();
          }
        });
        jp.addRightComponent(check, 2, 1);
        jp.changeLine();

        jp.addLabel("Authentification", true);
        ButtonGroup grp = new ButtonGroup();
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] auth = new String[]{"Par défaut", "PLAIN", "NTLM"};
        for (int i = 0; i < auth.length; i++) {
          boolean b = false;
          JRadioButton btn = UIFactory.CreateRadioButton(auth[i], b);
          btn.setActionCommand(auth[i]);
          // The default button is selected when no mechanism is stored. Otherwise the stored value
          // must match a label exactly; a value matching none leaves every button unselected.
          if (i == 0 && StringUtility.isEmpty(imapAuthMechanisms)) {
            btn.setSelected(true);
          } else {
            if (auth[i].equals(imapAuthMechanisms)) btn.setSelected(true);
          }
          btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              imapAuthMechanisms = e.getActionCommand();
              // The "Par défaut" label is never stored. Choosing it resets the mechanism to null,
              // which is what selects the default button on the next build.
              if ("Par défaut".equals(imapAuthMechanisms)) imapAuthMechanisms = null;
            }
          });
          grp.add(btn);
          ps.add(btn);
        }
        jp.addRightComponent(ps, 2, 1);
        jp.changeLine();
      } else {
        jp.addLabel("SSL", true);
        check = new JCheckBox("", ssl);
        check.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            ssl = ((JCheckBox)e.getSource()).isSelected();
          }
        });
        jp.addRightComponent(check, 2, 1);
        jp.changeLine();

        jp.addLabel("STARTTLS", true);
        check = new JCheckBox("", startTls);
        check.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            startTls = ((JCheckBox)e.getSource()).isSelected();
          }
        });
        jp.addRightComponent(check, 2, 1);
        jp.changeLine();
      }

      jp.addLabel("SSL cnx factory", true);
      fld = UIFactory.CreateJBTextField(0, sslSocketFactory == null ? "" : sslSocketFactory, 40);
      fld.getDocument().addDocumentListener(new DocumentAdapter("sslSocketFactory"));
      jp.addRightComponent(fld, 2, 1);
      jp.changeLine();

      jp.addLabel("Auth sécurisé", true);
      check = new JCheckBox("", secureAuth);
      check.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          secureAuth = ((JCheckBox)e.getSource()).isSelected();
        }
      });
      jp.addRightComponent(check, 2, 1);
      jp.changeLine();

      jp.addLabel("Certificat client", true);
      check = new JCheckBox("", useClientCertificate);
      check.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          useClientCertificate = ((JCheckBox)e.getSource()).isSelected();
        }
      });
      jp.addRightComponent(check, 2, 1);
      jp.changeLine();
    }


    // Maildir and IMAP take a mailbox name. Only the exact value "pop3" gets the POP client
    // options instead.
    if (!"pop3".equals(what)) {
      jp.addLabel("MailBox", true);
      JBTextField fld = UIFactory.CreateJBTextField(0, mbox == null ? "" : mbox, 10);
      fld.getDocument().addDocumentListener(new DocumentAdapter("mbox"));
      jp.addRightComponent(fld, 2, 1);
      jp.changeLine();

      if ("imap".equals(what)) {
        jp.addLabel("Options", true);
        fld = UIFactory.CreateJBTextField(0, imapOptions == null ? "" : imapOptions, 40);
        fld.getDocument().addDocumentListener(new DocumentAdapter("imapOptions"));
        jp.addRightComponent(fld, 2, 1);
        jp.changeLine();
      }

    } else {
      jp.addLabel("JBPopClient", true);
      JCheckBox check = new JCheckBox("", useJBPopClient);
      check.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          useJBPopClient = ((JCheckBox)e.getSource()).isSelected();
        }
      });
      jp.addRightComponent(check, 2, 1);
      jp.changeLine();

      jp.addLabel("IgnoreError", true);
      check = new JCheckBox("", ignorePopError);
      check.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          ignorePopError = ((JCheckBox)e.getSource()).isSelected();
        }
      });
      jp.addRightComponent(check, 2, 1);
      jp.changeLine();
    }

    jp.addVerticalStrut(10);
    jp.changeLine();

    ButtonGroup grp = new ButtonGroup();
    // "Last N mails" is the initial choice. The radio state is not saved anywhere and is only read
    // by the Lister button.
    final JRadioButton radio2 = new JRadioButton("", true);
    grp.add(radio2);

    jp.addLabel("Lire les ", true);

    JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ps.add(radio2);

    JBTextField fld3 = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + lastNumberOfMailToRead, 3);
    fld3.getDocument().addDocumentListener(new DocumentAdapter("lastNumberOfMailToRead"));
    ps.add(fld3);
    lab = new JLabel(" derniers mails");
    ps.add(lab);

    jp.addRightComponent(ps, 2, 1);
    jp.changeLine();

    jp.addLabel("ou", false);
    jp.changeLine();

    final JRadioButton radio1 = new JRadioButton("", false);
    grp.add(radio1);

    jp.addLabel("Lire du ", true);

    ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ps.add(radio1);

    JBTextField fld1 = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + firstMailToRead, 3);
    fld1.getDocument().addDocumentListener(new DocumentAdapter("firstMailToRead"));
    ps.add(fld1);

    lab = new JLabel(" au ");
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
    ps.add(lab);

    JBTextField fld2 = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + lastMailToRead, 3);
    fld2.getDocument().addDocumentListener(new DocumentAdapter("lastMailToRead"));
    ps.add(fld2);

    // A last-mail value of 0 means reading up to the newest mail.
    lab = new JLabel("(0 = dernier mail)");
    lab.setFont(new Font(lab.getFont().getName(), Font.ITALIC, lab.getFont().getSize()));
    ps.add(lab);

    jp.addRightComponent(ps, 2, 1);
    jp.changeLine();


    jp.terminate();

    // One row with as many columns as buttons, so all action buttons get the same width.
    JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));

    JButton bt = new JButton("Sauver");
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The Sauver dialog builds its own panel. Its count starts at 1, independent of
        // lastNumberOfMailToRead and of the radio choice above.
        final JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);

        jp.addLabel("Lire les ", true);
        JBTextField fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "1", 3);
        jp.add(fld);
        JLabel lab = new JLabel("derniers mails");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
        jp.add(lab);
        jp.changeLine();

        jp.addLabel("Dossier de sortie", true);
        // guidir keeps the chosen output folder between openings of this dialog. While it is still
        // null, the field stays empty.
        final JBTextField fnfld = UIFactory.CreateJBTextField(0, guidir == null ? "" : guidir.getAbsolutePath(), 30);
        fnfld.setEditable(false);
        jp.add(fnfld, 2, 1);

        JButton bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
          public void actionPerformed(final ActionEvent e) {
            File home = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
            final JFileChooser jfc = new JFileChooser(home);
            jfc.setDialogType(jfc.SAVE_DIALOG);
            jfc.setFileSelectionMode(jfc.DIRECTORIES_ONLY);
            jfc.setDialogTitle("Choisissez un répertoire");
            int returnVal = jfc.showOpenDialog(frame);
            if (returnVal == jfc.APPROVE_OPTION) {
              guidir = jfc.getSelectedFile();
              fnfld.setText(guidir.getAbsolutePath());
            }
          }
        });
        jp.add(bt, true);
        jp.changeLine();

        jp.terminate();

        JBPrefs dialog = JBPrefs.CreateJBPrefs(frame, "Nombre de message à lire", jp, 0, 0, 3);
        UIFactory.CenterDialog(frame, dialog);
        dialog.setVisible(true);
        if (dialog.isValidated()) {
          // The count comes straight from the dialog field. Empty text makes parseInt throw
          // NumberFormatException.
          ProcessMailThread process = new ProcessMailThread("POP", Integer.parseInt(fld.getText()));
          JBPrefs dlog = process.createProgressDialog(frame);
          // The thread is started before the progress dialog is shown, so the work is already
          // running when the dialog appears.
          process.start();
          dlog.setVisible(true);
        }
      }
    });
    p2.add(bt);

    bt = new JButton("Lister");
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);

        // A count of -1 is passed here; listing is driven by setMin, setMax and setReadLast
        // instead.
        ProcessMailThread process = new ProcessMailThread("POP", -1);
        process.setAction("list");
        // Range mode passes the first and last numbers and sets readLast to 0. "Last N" mode
        // zeroes both bounds and passes N instead, so only one of the two settings is ever
        // non-zero.
        if (radio1.isSelected()) {
          process.setMin(firstMailToRead);
          process.setMax(lastMailToRead);
          process.setReadLast(0);
        } else {
          process.setMin(0);
          process.setMax(0);
          process.setReadLast(lastNumberOfMailToRead);
        }
        JBPrefs dlog = process.createProgressDialog(frame);
        process.start();
        try {
          dlog.setVisible(true);
        } catch (Exception e2) {
          e2.printStackTrace();
        }
      }
    });
    p2.add(bt);

    bt = new JButton("Connexion");
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ProcessMailThread process = new ProcessMailThread("POP", -1);
        JBPrefs dlog = process.createProgressDialog(frame);
        process.start();
        dlog.setVisible(true);
      }
    });
    p2.add(bt);

    bt = new JButton("Tester");
    bt.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Same flow as Connexion, but in "TEST" mode rather than "POP".
        ProcessMailThread process = new ProcessMailThread("TEST", -1);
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

  // --------------------------------------------------------------------------
  private JLabel boldLabel(String s) {
    // Keeps the current font family and size and changes only the style to bold.
    JLabel lab = new JLabel(s);
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
    return lab;
  }
	
	// S M T P //
	////////////
	
	private JPanel createSmtpPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel(); 
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab = new JLabel("Envoi de mail (SMTP)");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab, 3, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Serveur SMTP", true);
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JBTextField fld = UIFactory.CreateJBTextField(0, smtpHost==null?"":smtpHost, 20);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpHost")); 
		ps.add(fld);
		ps.add(boldLabel("Port"));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, smtpPort+"", 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpPort")); 
		ps.add(fld);
		ps.add(boldLabel("Timeout"));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, timeout+"", 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("timeout")); 
		ps.add(fld);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, smtpUser==null?"":smtpUser, 30);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpUser")); 
		jp.addRightComponent(fld, 2, 1);		
		jp.changeLine();
		jp.addLabel("Mot de passe", true);	
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JPasswordField pwdfld = UIFactory.CreatePasswordField(smtpPassword==null?"":smtpPassword, 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new DocumentAdapter("smtpPassword")); 
		row.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pwdfld.setEchoChar(pwdfld.getEchoChar()=='\u0000'?'*':'\u0000');
				}
			}
		);
		row.add(bt2);
		jp.addRightComponent(row, 2, 1);
		jp.changeLine();
		jp.addLabel("Domaine (NTLM)", true);
		fld = UIFactory.CreateJBTextField(0, domain==null?"":domain, 15);
		fld.getDocument().addDocumentListener(new DocumentAdapter("domain")); 
		jp.addRightComponent(fld, 2, 1);			
		jp.changeLine();
		jp.addLabel("EHLO param", true);
		fld = UIFactory.CreateJBTextField(0, smtpIdentity==null?"":smtpIdentity, 20);
		fld.getDocument().addDocumentListener(new DocumentAdapter("smtpIdentity")); 
		jp.addRightComponent(fld, 2, 1);			
		jp.changeLine();
		jp.addLabel("Authentification", true);
		ButtonGroup grp = new ButtonGroup();
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String[] auth = new String[]{"Par défaut", "LOGIN", "PLAIN", "DIGEST-MD5", "NTLM"};
		for (int i=0; i<auth.length; i++) {
			boolean b = false;
			JRadioButton btn = UIFactory.CreateRadioButton(auth[i], b); 
			btn.setActionCommand(auth[i]);
			if (i==0 && StringUtility.isEmpty(authMechanisms)) btn.setSelected(true);
			else if (auth[i].equals(authMechanisms)) btn.setSelected(true);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					authMechanisms = e.getActionCommand();
					if ("Par défaut".equals(authMechanisms)) authMechanisms = null;
				}
			});
			grp.add(btn);
			ps.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("Username in LOGIN", true);
		JCheckBox check = new JCheckBox("le nom d'utilisateur est passé en paramètre de AUTH LOGIN", useAuthLoginFull);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				useAuthLoginFull = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);		
		jp.changeLine();
		jp.addLabel("Sécurité", true);
		grp = new ButtonGroup();
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String[] sec = new String[]{"Aucune", "SSL", "TRY_TLS", "TLS"};
		for (int i=0; i<sec.length; i++) {
			boolean b = false;
			JRadioButton btn = UIFactory.CreateRadioButton(sec[i], b); 
			btn.setActionCommand(sec[i]);
			if (i==0 && smtpSSL==false && smtpTryTLS==false && smtpTLS==false) btn.setSelected(true); 
			else if (smtpSSL && i==1) btn.setSelected(true);
			else if (smtpTryTLS && i==2) btn.setSelected(true);
			else if (smtpTLS && i==3) btn.setSelected(true);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if ("SSL".equals(e.getActionCommand())) { smtpSSL = true; smtpTryTLS = false; smtpTLS = false; }
					else if ("TRY_TLS".equals(e.getActionCommand())) { smtpSSL = false; smtpTryTLS = true; smtpTLS = false; }
					else if ("TLS".equals(e.getActionCommand())) { smtpSSL = false; smtpTryTLS = false; smtpTLS = true; }
					else  {smtpSSL = false; smtpTryTLS = false; smtpTLS = false; }
				}
			});
			grp.add(btn);
			ps.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();

		jp.addLabel("SSL cnx factory", true);
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fld = UIFactory.CreateJBTextField(0, sslSocketFactory==null?"":sslSocketFactory, 20);
		fld.getDocument().addDocumentListener(new DocumentAdapter("sslSocketFactory")); 
		ps.add(fld);
		ps.add(new JLabel(" ( - = pour accepter les certificats auto-signés)"));
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Options", true);
		fld = UIFactory.CreateJBTextField(0, options==null?"":options, 30);
		fld.getDocument().addDocumentListener(new DocumentAdapter("options")); 
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		
		jp.addLabel("DKIM", true);
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		check = new JCheckBox("", dkim);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dkim = ((JCheckBox)e.getSource()).isSelected();
			}
		});		
		ps.add(check);
		ps.add(boldLabel("Domain"));
		fld = UIFactory.CreateJBTextField(0, dkimDomain==null?"":dkimDomain, 20);
		fld.getDocument().addDocumentListener(new DocumentAdapter("dkimDomain")); 
		ps.add(fld);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("Selector", true);
		fld = UIFactory.CreateJBTextField(0, dkimSelector==null?"":dkimSelector, 30);
		fld.getDocument().addDocumentListener(new DocumentAdapter("dkimSelector")); 
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Private Key", true);
		fld = UIFactory.CreateJBTextField(0, dkimPrivateKey==null?"":dkimPrivateKey, 30);
		fld.getDocument().addDocumentListener(new DocumentAdapter("dkimPrivateKey")); 
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();		

		jp.addLabel("Mode test", true);
		check = new JCheckBox("Ne pas envoyer le mail, se connecter seulement (SmtpClient uniquement)", fake);
		ComponentEnabler ce = new ComponentEnabler();
		ce.setInverted(true);
		check.addActionListener(ce);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fake = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);			
		jp.changeLine();
		jp.addLabel("Mode verbeux", true);
		check = new JCheckBox("affiche toutes les traces (SmtpClient uniquement)", veryVerbose);
		ce = new ComponentEnabler();
		ce.setInverted(true);
		check.addActionListener(ce);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				veryVerbose = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);
		jp.changeLine();
		jp.addLabel("Envoyer le certificat client", true);
		check = new JCheckBox("(le keystore doit être renseigné)", userClientCertificate);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				userClientCertificate = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);		
		jp.changeLine();
		jp.addLabel("Envoyer RSET", true);
		check = new JCheckBox("Envoyer une commande RSET après DATA (pour test uniquement)", sendRset);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendRset = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		jp.addRightComponent(check, 2, 1);		
		jp.changeLine();
		
		jp.addLabel("Nbr de mails", true);
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, nbrMailToSend+"", 3);
		fld.getDocument().addDocumentListener(new DocumentAdapter("nbrMailToSend")); 
		ps.add(fld);
		ps.add(boldLabel("Espacés de (en s.)"));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, deliveryInterval + "", 4);
		fld.getDocument().addDocumentListener(new DocumentAdapter("deliveryInterval")); 
		ps.add(fld);
		ps.add(boldLabel("ou "));
		check = new JCheckBox("envoyés simultanément", concurrentSend);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				concurrentSend = ((JCheckBox)e.getSource()).isSelected();
			}
		});
		ps.add(check);
		jp.addRightComponent(ps, 2, 1);
		
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Contenu du mail", true);
		row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		JButton bt = new JButton(">>>");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeCenterPanel(createMailPanel());
			}

		});
		row.add(bt);
		String rcpt = getAllRcpt();
		String pluriel = "";
		if (rcpt.indexOf(",") > 0) pluriel = "x";
		lab = new JLabel(" ( destinataire"+pluriel+" " + rcpt + " )");
		lab.setEnabled(false);
		row.add(lab);
		jp.add(row, true);
		jp.changeLine();		
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		bt = new JButton("JavaMail");
		bt.setToolTipText("Envoyer le mail en utilisant les API javax.mail");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProcessMailThread process = new ProcessMailThread("SMTP", true);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start();
				dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("SmtpClient");
		bt.setToolTipText("Envoyer le mail en utilisant le client SMTP Zenvizo");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ProcessMailThread process = new ProcessMailThread("SMTP", false);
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
    
    // Builds the whole mail-creation form from the current field values, with a null value shown
    // as an empty field. Each call creates new components and listeners.
    private JPanel createMailPanel() {
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        // NONE keeps every component at its preferred size instead of stretching it to the grid
        // cell.
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);
        JLabel lab = new JLabel("Création de mail");
        lab.setFont(new Font(lab.getFont().getName(),Font.BOLD,lab.getFont().getSize()+5));
        jp.add(lab,3,1);
        jp.changeLine();
        
    	jp.addVerticalStrut(5);
    	jp.changeLine();
    	jp.addLabel("Expéditeur", true);
        
        if (useComboBox) {
        	jp.setBackground(Color.ORANGE);
        	String[] list = getList("from");
    		// A null from is shown as "" in the combo, but the field itself stays null until
    		// edited.
    		fromCb = new MultipleComboBox(0,from==null?"":from,40);
    		fromCb.buildPopup(list,null,null,null,true);
        	jp.add(fromCb);
        	JButton bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,from==null?"":from,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("from"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Destinataire", true);
        
        if (useComboBox) {
        	String[] list = getList("to");
            toCb = new JComboBox(list);
            // Preselects the first entry equal to to. With no match, or a null to, JComboBox keeps
            // its default selection (the first item of a non-empty list), but to is not updated
            // until the listener below fires. The shown value can therefore differ from the field.
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(to)) {
            		toCb.setSelectedIndex(i);
            		break;
            	}
            }
            toCb.setEditable(true);
            toCb.setMaximumRowCount(10);
            toCb.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		// For an editable combo the selected item may be free text typed by the user,
            		// not one of the listed entries.
            		to =  (String) ((JComboBox)e.getSource()).getSelectedItem();
            	}
            });
            jp.add(toCb);
        	JButton bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,to==null?"":to,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("to"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Copie à", true);
        
        if (useComboBox) {
        	JPanel ps = new JPanel();
        	ps.setLayout(new BoxLayout(ps,BoxLayout.X_AXIS));
        	String[] list = getList("cc");
            ccCb = new JComboBox(list);
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(cc)) {
            		ccCb.setSelectedIndex(i);
            		break;
            	}
            }
            ccCb.setEditable(true);
            ccCb.setMaximumRowCount(10);
            ccCb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	cc = (String) ((JComboBox)e.getSource()).getSelectedItem();
                }
            });
            ps.add(ccCb);
        	JButton bt = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
            bt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// setSelectedIndex fires the combo's action listener even when the selection
                	// is unchanged, so cc ends up as the first list entry rather than "".
                	// getList("cc") must return at least one entry, or setSelectedIndex(0) throws
                	// IllegalArgumentException.
                	cc = "";
                	ccCb.setSelectedIndex(0);
                }
            });
        	ps.add(bt);
            jp.add(ps);
        	bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,cc==null?"":cc,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("cc"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Copie cachée à", true);
        
        if (useComboBox) {
        	JPanel ps = new JPanel();
        	ps.setLayout(new BoxLayout(ps,BoxLayout.X_AXIS));
        	String[] list = getList("bcc");
            bccCb = new JComboBox(list);
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(bcc)) {
            		bccCb.setSelectedIndex(i);
            		break;
            	}
            }
            bccCb.setEditable(true);
            bccCb.setMaximumRowCount(10);
            bccCb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	bcc = (String) ((JComboBox)e.getSource()).getSelectedItem();
                }
            });
            ps.add(bccCb);
        	JButton bt = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
            bt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// Same as for cc: the listener fires on setSelectedIndex, so bcc ends up as
                	// the first list entry, and an empty getList("bcc") makes setSelectedIndex(0)
                	// throw.
                	bcc = "";
                	bccCb.setSelectedIndex(0);
                }
            });
        	ps.add(bt);
            jp.add(ps);
        	bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,bcc==null?"":bcc,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("bcc"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Répondre à", true);
    	JBTextField fld = UIFactory.CreateJBTextField(0,replyTo==null?"":replyTo,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("replyTo"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Message-ID", true);
    	fld = UIFactory.CreateJBTextField(0,messageId==null?"":messageId,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("messageId"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("En-tête", true);
    	fld = UIFactory.CreateJBTextField(0,header==null?"":header,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("header"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Signer le mail", true);
    	JCheckBox check = new JCheckBox ("(le keystore doit être renseigné)", signMail);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			signMail   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Chiffrer le mail", true);
    	check = new JCheckBox ("(le certificat du destinataire doit être renseigné)", cryptMail);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			cryptMail   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Chiffrer par Apicrypt", true);
    	check = new JCheckBox ("(les paramètres Apicrypt doivent être renseignés)", cryptApicrypt);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			cryptApicrypt   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Header SpamWars", true);
    	check = new JCheckBox ("", spamwarsHeader);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			spamwarsHeader   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Mode test", true);
    	check = new JCheckBox ("Ne pas envoyer le mail, se connecter seulement (SmtpClient uniquement)", fake);
    	// components added to ce are disabled while test mode is checked
    	ComponentEnabler ce = new ComponentEnabler();
    	ce.setInverted(true);
    	// ce is registered before the listener that updates fake, so components toggle on the same
    	// click.
    	check.addActionListener(ce);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			fake   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Avis de réception", true);
    	check = new JCheckBox ("(si le serveur SMTP supporte le mode DSN)", smtpDsn);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			smtpDsn   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Notification d'état de distribution", true);
    	check = new JCheckBox ("(Ajoute le header 'Disposition-Notification-To')", smtpAddDnt);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			smtpAddDnt   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Sujet", true);
    	fld = UIFactory.CreateJBTextField(0,subject==null?"":subject,40);
    	// Only the components added to ce from here on follow the test-mode checkbox. Recipients,
    	// headers and the other options stay enabled.
    	ce.add(fld);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("subject"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Header From:", true);
    	fld = UIFactory.CreateJBTextField(0,fromHeader==null?"":fromHeader,40);
    	ce.add(fld);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("fromHeader"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Format HTML", true);
    	check = new JCheckBox ("", htmlContent);
    	ce.add(check);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			htmlContent   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Texte", true);
    	JTextArea ta = new JTextArea(5,40);
    	ta.setLineWrap(true);
    	ce.add(ta);
    	ta.setText(text==null?"":text);
    	ta.getDocument().addDocumentListener(new DocumentAdapter("text"));
    	jp.addRightComponent(new JScrollPane(ta),2,1);
    	jp.changeLine();
    	jp.addLabel("ou contenu d'un fichier", true);
    	final JBTextField textFilefld = UIFactory.CreateJBTextField(0,textFile==null?"":textFile,30);
    	ce.add(textFilefld);
    	// Read-only, so textFile changes only through the chooser or the delete button. The delete
    	// button sets it to "", not null.
    	textFilefld.setEditable(false);
    	jp.add(textFilefld);
    	JPanel row = new JPanel();
    	row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
    	JButton bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			JFileChooser jfc = new JFileChooser();
    			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Choisissez un fichier");
    			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				textFile = jfc.getSelectedFile().getAbsolutePath();
    				textFilefld.setText(textFile);
    			}
    		}
    	});
    	row.add(bt);
    	JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			textFile = "";
    			textFilefld.setText(textFile);
    		}
    	});
    	row.add(bt2);
    	jp.add(row,true);
    	jp.changeLine();
    	jp.addLabel("PJ 1", true);
    	final JBTextField fnfld = UIFactory.CreateJBTextField(0,attachment==null?"":attachment,30);
    	ce.add(fnfld);
    	fnfld.setEditable(false);
    	jp.add(fnfld);
    	row = new JPanel();
    	row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
    	bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			JFileChooser jfc = new JFileChooser();
    			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Choisissez un fichier");
    			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				attachment = jfc.getSelectedFile().getAbsolutePath();
    				fnfld.setText(attachment);
    			}
    		}
    	});
    	row.add(bt);
    	bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			attachment = "";
    			fnfld.setText(attachment);
    		}
    	});
    	row.add(bt2);
    	jp.add(row,true);
    	jp.changeLine();
    	jp.addLabel("PJ 2", true);
    	final JBTextField fnfld2 = UIFactory.CreateJBTextField(0,attachment2==null?"":attachment2,30);
    	ce.add(fnfld2);
    	fnfld2.setEditable(false);
    	jp.add(fnfld2);
    	row = new JPanel();
    	row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
    	bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			JFileChooser jfc = new JFileChooser();
    			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Choisissez un fichier");
    			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				attachment2 = jfc.getSelectedFile().getAbsolutePath();
    				fnfld2.setText(attachment2);
    			}
    		}
    	});
    	row.add(bt);
    	bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			attachment2 = "";
    			fnfld2.setText(attachment2);
    		}
    	});
    	row.add(bt2);
    	jp.add(row,true);
    	jp.changeLine();
    	jp.addVerticalStrut(5);
    	jp.changeLine();
    	jp.addLabel("Paramètres d'envoi", true);
    	row = new JPanel();
    	row.setLayout(new BoxLayout(row,BoxLayout.X_AXIS));
    	bt = new JButton("<<<");
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			// Replaces this form with the SMTP settings panel. Values typed here survive
    			// because every control has already written them into fields.
    			changeCenterPanel(createSmtpPanel());
    		}
    	});
    	row.add(bt);
		// Host and port are read once, when the panel is built. The label changes only when the
		// panel is rebuilt, for example after returning from the SMTP panel.
		lab = new JLabel(" ( serveur "+smtpHost+":"+smtpPort+" )");
		lab.setEnabled(false);
		row.add(lab);
		jp.add(row,true);
    	jp.changeLine();
    	jp.terminate();
    	// One row with any number of columns and a 5-pixel horizontal gap, so the four buttons get
    	// equal widths.
    	JPanel p2 = new JPanel(new java.awt.GridLayout(1,0,5,1));
        bt = new JButton("Envoyer");
        bt.setToolTipText("Envoyer le mail par le client SMTP Zenvizo");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		ProcessMailThread process = new ProcessMailThread("SMTP",false);
        		JBPrefs dlog = process.createProgressDialog(frame);
        		// The thread is started before the dialog is shown, so sending runs even if
        		// setVisible blocks the event thread. The boolean selects javax.mail (true) or the
        		// Zenvizo SMTP client (false), per the tooltips.
        		process.start();
        		dlog.setVisible(true);
            }
        });
        p2.add(bt);
        bt = new JButton("JavaMail");
        bt.setToolTipText("Envoyer le mail par les API javax.mail");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		ProcessMailThread process = new ProcessMailThread("SMTP",true);
        		JBPrefs dlog = process.createProgressDialog(frame);
        		process.start();
        		dlog.setVisible(true);
            }
        });
        p2.add(bt);
        bt = new JButton("Sauver");
        bt.setToolTipText("Sauver le mail dans un fichier au format .eml");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
    			// This chooser opens in userDir; the attachment and text-file choosers use the
    			// JFileChooser default directory.
    			JFileChooser jfc = new JFileChooser(userDir);
    			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Sauvez le mail généré");
    			if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				File orig = new File(e.getActionCommand());
    				File dest = jfc.getSelectedFile();
    				if (dest.isDirectory()) {
    					dest = new File(dest,orig.getName());
    				}
    				// The check is case-sensitive: "mail" becomes "mail.eml", and "mail.EML"
    				// becomes "mail.EML.eml".
    				if (!dest.getName().endsWith(".eml")) {
    					dest = new File(dest.getParent(),dest.getName()+".eml");
    				}
    				// ret stays 0 for a new file, so it is written without asking. An existing
    				// file is overwritten only when the dialog returns 0, the value of
    				// JOptionPane.YES_OPTION.
    				int ret = 0;
    				if (dest.exists()) {
    					ret = UIFactory.YesNoDialog(frame,"Le fichier "+dest.getName()+" existe déjà - voulez-vous l'écraser ?",JOptionPane.YES_OPTION);
    				}
    				if (ret==0) {
    					try {
        					// Same build, sign and encrypt sequence as "Afficher", so the saved
        					// file matches what is displayed. signCrypt runs after the MIME
        					// message is built, because it replaces msg.
        					MailMessage mm = makeMail();
        					JMimeMessage msg = (JMimeMessage)mm.getMimeMessage();
        					msg = signCrypt(msg);
        					FileOutputStream fos = new FileOutputStream(dest);
        					msg.writeTo(fos);
        					fos.flush();
        					fos.close();
        					System.err.println("mail saved in "+dest.getAbsolutePath());
    					}
    					catch (Exception e1) {
    						e1.printStackTrace();
    					}
    				}
    			}
        	}
        });
        p2.add(bt);
        bt = new JButton("Afficher");
        bt.setToolTipText("Afficher le mail généré au format .eml");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
				try {
					MailMessage mm = makeMail();
					JMimeMessage msg = (JMimeMessage)mm.getMimeMessage();
					msg = signCrypt(msg);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					msg.writeTo(baos);
					baos.flush();
		    		JPanel p = new JPanel();
			        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
			        JBGridLayoutPanel jp = new JBGridLayoutPanel();
			        jp.setFill(GridBagConstraints.NONE);
			        p.add(jp);
			        JTextArea ta = new JTextArea(30,50);
			        // Decodes the raw message bytes with the platform default charset, so
			        // non-ASCII parts may display differently from the saved .eml.
			        ta.setText(baos.toString());
			        jp.add(new JScrollPane(ta));
			        jp.changeLine();
			        JBPrefs dial = JBPrefs.CreateJBPrefs(frame,"Contenu du mail généré",p,0,0,1);
			        dial.setButtonText(1,"Fermer");
					UIFactory.CenterDialog(frame,dial);
					dial.setVisible(true);
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
            }
        });
        p2.add(bt);
        // Right-aligns the button row and keeps it at its preferred size.
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(p2);
        p.add(p1);
		return p;
	}

  private void completeAddressList() {
    JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(GridBagConstraints.NONE);
    p.add(jp);

    // Commas become line breaks so each stored address sits on its own line. A null list is shown
    // as an empty area.
    JTextArea ta = new JTextArea(10, 50); ta.setText(addressList == null ? "" : addressList.replace(',','\n'));
    jp.add(new JScrollPane(ta)); jp.changeLine();

    JBPrefs dial = JBPrefs.CreateJBPrefs(frame, "Adresses e-mail", p, 0, 0, 3);
    UIFactory.CenterDialog(frame, dial);
    dial.setVisible(true);
    // If the dialog is cancelled, addressList is left exactly as it was.
    if (dial.isValidated()) {
      String[] tab = StringUtility.toArray(ta.getText(), "\n", true);
      // uniquifie
      ArrayList<String> l = new ArrayList<String>();
      for (int i=0; i<tab.length; i++) {
        // A line without '@' is discarded without any message, and so is a blank line.
        if (tab[i].indexOf('@') != -1) {
          boolean found = false;
          // Linear scan of the kept list makes the loop quadratic in the number of lines. This is
          // acceptable for a hand-edited list.
          for (int j=0; j<l.size(); j++) {
            // Case-insensitive comparison, so a later entry that differs only in case is dropped
            // and the first spelling is kept.
            if (tab[i].equalsIgnoreCase(l.get(j))) {
              found = true; break;
            }
          }
          if (!found) l.add(tab[i]);
        }
      }
      addressList = StringUtility.ToString(l.toArray(new String[l.size()]), ",");
    }
  }
  
  // Builds the MSS sending form. Each text field is bound through a DocumentAdapter given a field
  // name, so edits reach the matching field as the user types, with no separate save step. The
  // name passed must match the field that the box shows.
  private JPanel createMssPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(GridBagConstraints.NONE); panel.add(jp);

    JLabel lab = new JLabel("Envoi de mail MSSanté (pour devl seulement)");
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
    jp.add(lab, 3, 1); jp.changeLine(); jp.addVerticalStrut(5); jp.changeLine();

    // ------------------------ Mail
    jp.addLabel("Serveur SMTP MSS", true);
    JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JBTextField fld = UIFactory.CreateJBTextField(0, smtpHost == null ? "" : smtpHost, 20);
    fld.getDocument().addDocumentListener(new DocumentAdapter("smtpHost"));
    ps.add(fld);
    ps.add(boldLabel("Port"));
    // Numeric fields start from the current int value turned into text. A port of 0 therefore
    // shows as "0", not as an empty box.
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smtpPort, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("smtpPort"));
    ps.add(fld);
    ps.add(boldLabel("Timeout"));
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + timeout, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("timeout"));
    ps.add(fld);
    jp.addRightComponent(ps, 2, 1); jp.changeLine();
    jp.addVerticalStrut(10); jp.changeLine();

    jp.addLabel("Fichier de config MSS", true);
    fld = UIFactory.CreateJBTextField(0, mssConfigFile == null ? "" : mssConfigFile, 50);
    fld.getDocument().addDocumentListener(new DocumentAdapter("mssConfigFile"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine(); jp.addVerticalStrut(10); jp.changeLine();

    jp.addLabel("Expéditeur", true);
    fld = UIFactory.CreateJBTextField(0, from == null ? "" : from, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("from"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Destinataire", true);
    fld = UIFactory.CreateJBTextField(0, to == null ? "" : to, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("to"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Copie à", true);
    fld = UIFactory.CreateJBTextField(0, cc == null ? "" : cc, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("cc"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Copie cachée à", true);
    fld = UIFactory.CreateJBTextField(0, bcc == null ? "" : bcc, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("bcc"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Répondre à", true);
    fld = UIFactory.CreateJBTextField(0, replyTo == null ? "" : replyTo, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("replyTo"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Sujet", true);
    fld = UIFactory.CreateJBTextField(0, subject == null ? "" : subject, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("subject"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Format HTML", true);
    // The check box has no document, so htmlContent is updated from its action event instead of
    // through a DocumentAdapter.
    JCheckBox check = new JCheckBox("", htmlContent);
      check.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          htmlContent = ((JCheckBox)e.getSource()).isSelected();
        }
      });
    jp.addRightComponent(check, 2, 1); jp.changeLine();

    jp.addLabel("Texte", true);
    JTextArea ta = new JTextArea(5, 40); ta.setText(text == null ? "" : text);
    ta.getDocument().addDocumentListener(new DocumentAdapter("text"));
    jp.addRightComponent(ta, 2, 1); jp.changeLine();

    jp.addLabel("ou contenu d'un fichier", true);
    // The path field is read-only. textFile changes only through the chooser, which stores an
    // absolute path, or through the delete button, which stores "".
    final JBTextField textFilefld = UIFactory.CreateJBTextField(0, textFile == null ? "" : textFile, 30); textFilefld.setEditable(false);
    jp.add(textFilefld);
    JPanel row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    JButton bt = new JButton("choisir");
    bt.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser jfc = new JFileChooser();
      jfc.setDialogType(JFileChooser.OPEN_DIALOG);
         jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
         jfc.setDialogTitle("Choisissez un fichier");
         if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            textFile = jfc.getSelectedFile().getAbsolutePath();
            textFilefld.setText(textFile);
        }
      }
    });
    row.add(bt);
    JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    bt2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cleared to "" rather than null, so later readers see an empty path, not a missing one.
        textFile = ""; textFilefld.setText(textFile);
      }
    });
    row.add(bt2);
    jp.add(row, true); jp.changeLine();
    
    jp.addLabel("PJ", true);
    // Same pattern as the text file: attachment is either an absolute path picked in the chooser
    // or "" after a delete.
    final JBTextField fnfld = UIFactory.CreateJBTextField(0, attachment == null ? "" : attachment, 30); fnfld.setEditable(false);
    jp.add(fnfld);
    row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    bt = new JButton("choisir");
    bt.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser jfc = new JFileChooser();
      jfc.setDialogType(JFileChooser.OPEN_DIALOG);
         jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
         jfc.setDialogTitle("Choisissez un fichier");
         if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        attachment = jfc.getSelectedFile().getAbsolutePath();
            fnfld.setText(attachment);
        }
      }
    });
    row.add(bt);
    bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        attachment = ""; fnfld.setText(attachment);
      }
    });
    row.add(bt2);
    jp.add(row, true); jp.changeLine();
    jp.terminate();

    JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
    bt = new JButton("Envoyer"); bt.setToolTipText("Envoyer le mail en utilisant le client SMTP Zenvizo");
    bt.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { 
      // The mail is sent from a separate thread. The progress dialog is created before start() so
      // it exists while the thread runs. It is shown only after start() so that a blocking
      // setVisible cannot hold up the start.
      ProcessMailThread process = new ProcessMailThread("MSS", false);
      JBPrefs dlog = process.createProgressDialog(frame);
      process.start();
      dlog.setVisible(true); }
    });
    p2.add(bt);
    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    p1.add(p2);
    panel.add(p1);

    return panel;
  }
 
  // Apicrypt settings form with three live-bound text fields. It has no action button of its own.
  private JPanel createApicryptPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(GridBagConstraints.NONE); panel.add(jp);

    JLabel lab = new JLabel("Apicrypt");
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
    jp.add(lab, 3, 1); jp.changeLine(); jp.addVerticalStrut(5); jp.changeLine();

    // ------------------------ mail
    jp.addLabel("Dossier Apicrypt", true);
    JBTextField fld = UIFactory.CreateJBTextField(0, apicryptDir == null ? "" : apicryptDir, 30);
    fld.getDocument().addDocumentListener(new DocumentAdapter("apicryptDir"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Nom de la clef Apicrypt", true);
    fld = UIFactory.CreateJBTextField(0, apicryptKey == null ? "" : apicryptKey, 30);
    fld.getDocument().addDocumentListener(new DocumentAdapter("apicryptKey"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Domaine", true);
    fld = UIFactory.CreateJBTextField(0, apicryptDomain == null ? "" : apicryptDomain, 30);
    fld.getDocument().addDocumentListener(new DocumentAdapter("apicryptDomain"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.terminate();
    return panel;
  }

  // Builds the LDAP connection and search form. Text fields are bound live like the MSS form, and
  // the chosen action is kept in ldapCmd.
  private JPanel createLdapPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(GridBagConstraints.NONE); panel.add(jp);

    JLabel lab = new JLabel("Annuaire LDAP");
    lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
    jp.add(lab, 3, 1); jp.changeLine(); jp.addVerticalStrut(5); jp.changeLine();

    // ------------------------ Serveur
    jp.addLabel("Serveur LDAP", true);
    JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JBTextField fld = UIFactory.CreateJBTextField(0, ldapHost == null ? "" : ldapHost, 20);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapHost"));
    ps.add(fld);
    ps.add(boldLabel("Port"));
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldapPort, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapPort"));
    ps.add(fld);
    ps.add(boldLabel("Timeout"));
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldapTimeout, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapTimeout"));
    ps.add(fld);
    jp.addRightComponent(ps, 2, 1); jp.changeLine();

    jp.addLabel("BaseDN", true);
    fld = UIFactory.CreateJBTextField(0, ldapBaseDn == null ? "" : ldapBaseDn, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapBaseDn"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Utilisateur", true);
    fld = UIFactory.CreateJBTextField(0, ldapUser == null ? "" : ldapUser, 30);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapUser"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Mot de passe", true);
    JPanel row = new JPanel(); row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    final JPasswordField pwdfld = UIFactory.CreatePasswordField(ldapPassword == null ? "" : ldapPassword, 20); pwdfld.setEchoChar('*');
    pwdfld.getDocument().addDocumentListener(new DocumentAdapter("ldapPassword"));
    row.add(pwdfld);
    JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
    // toggles between hidden and visible password
    bt2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
          // An echo char of 0 makes JPasswordField show the text as typed. Any other value hides
          // it again behind '*'.
          pwdfld.setEchoChar(pwdfld.getEchoChar() == 0 ? '*' : 0);
      }
    });
    row.add(bt2);
    jp.addRightComponent(row, 2, 1); jp.changeLine();

    jp.addLabel("SSL", true);
    JCheckBox check = new JCheckBox("", ldapSsl);
    ComponentEnabler ce = new ComponentEnabler();
    ce.setInverted(true);
    check.addActionListener(ce);
    check.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        ldapSsl = ((JCheckBox)e.getSource()).isSelected();
      }
    });
    jp.addRightComponent(check, 2, 1); jp.changeLine();
 
    // ------------------------ action
    if (StringUtility.isEmpty(ldapCmd)) ldapCmd = "Connexion";
    jp.addLabel("Action", true);
    ButtonGroup grp = new ButtonGroup();
    ps = new JPanel(new FlowLayout(FlowLayout.LEFT)); 
    String[] auth = { "Connexion", "Recherche" };
    for (int i=0; i<auth.length; i++) {
      // Buttons are always created unselected. The selection comes only from the match against
      // ldapCmd below.
      boolean b = false;
      JRadioButton btn = UIFactory.CreateRadioButton(auth[i], b);
      btn.setActionCommand(auth[i]);
      // The match ignores case. If ldapCmd holds anything other than the two labels, no button
      // starts selected.
      if (auth[i].equalsIgnoreCase(ldapCmd)) btn.setSelected(true);
      btn.addActionListener(new ActionListener() {
        // Stores the exact label text, so after a click ldapCmd is always "Connexion" or
        // "Recherche".
        public void actionPerformed(ActionEvent e) { ldapCmd = e.getActionCommand(); }
      });
      grp.add(btn);
      ps.add(btn);
    }
    jp.addRightComponent(ps, 2, 1); jp.changeLine();

    // ------------------------ Recherche
    jp.addLabel("DN", true);
    fld = UIFactory.CreateJBTextField(0, ldapDn == null ? "" : ldapDn, 60);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapDn"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Filtre", true);
    fld = UIFactory.CreateJBTextField(0, ldapFilter == null ? "" : ldapFilter, 60);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapFilter"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.addLabel("Attributs", true);
    fld = UIFactory.CreateJBTextField(0, ldapAttributes == null ? "" : ldapAttributes, 40);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapAttributes"));
    jp.addRightComponent(fld, 2, 1); jp.changeLine();

    jp.add(boldLabel("Nombre max"));
    fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldapSizelimit, 5);
    fld.getDocument().addDocumentListener(new DocumentAdapter("ldapSizelimit"));
    jp.add(fld);
    jp.changeLine();

    jp.terminate();

    JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
    JButton bt = new JButton("LDAP"); bt.setToolTipText("Se connecter au serveur LDAP");
    bt.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { 
      // Same thread-then-dialog order as the MSS send button. Here the "LDAP" command is run with
      // the current ldap fields.
      ProcessMailThread process = new ProcessMailThread("LDAP", true);
      JBPrefs dlog = process.createProgressDialog(frame);
      process.start();
      dlog.setVisible(true); }
    });
    p2.add(bt);
    JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    p1.add(p2);
    panel.add(p1);

    return panel;
  }

	// Copies the whole text of one document into the MailConsole field named by `field` on every
	// insert, remove or attribute change. A name that matches no branch is silently ignored, so
	// the string passed in must match a branch below exactly.
	class DocumentAdapter implements DocumentListener {

		String	field;

		public DocumentAdapter(final String field) {
			this.field = field;
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			update(e);
		}

		@Override
		public void removeUpdate(final DocumentEvent e) {
			update(e);
		}

		@Override
		public void changedUpdate(final DocumentEvent e) {
			update(e);
		}

		private void update(final DocumentEvent e) {
			// Any failure here, including a bad offset from getText, is swallowed, so a failed
			// update leaves the field unchanged without any message.
			try {
				Document doc = e.getDocument();
				// The full text is re-read on each event rather than applying the change, so the
				// field always equals the current document content.
				String str = new String(doc.getText(0, doc.getLength()));
				if ("smtpHost".equals(field)) smtpHost = str;
				else if ("smtpPort".equals(field)) {
					try {
						// Numeric fields only take text that parses as an int. Empty, partial
						// ("-") or out-of-range input leaves the previous value in place. For
						// example, deleting "25" one character at a time sets 2, then the empty
						// text keeps 2, so a cleared field does not reset the value to zero.
						smtpPort = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("timeout".equals(field)) {
					try {
						timeout = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("smtpUser".equals(field)) smtpUser = str;
				else if ("smtpPassword".equals(field)) smtpPassword = str;
				else if ("smtpIdentity".equals(field)) smtpIdentity = str;
				else if ("workstation".equals(field)) workstation = str;
				else if ("domain".equals(field)) domain = str;
				else if ("host".equals(field)) host = str;
				else if ("imapHost".equals(field)) imapHost = str;
				else if ("sslSocketFactory".equals(field)) sslSocketFactory = str;
				else if ("port".equals(field)) {
					try {
						port = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("imapPort".equals(field)) {
					try {
						imapPort = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("minimumMailIndex".equals(field)) {
					try {
						minimumMailIndex = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("maximumMailIndex".equals(field)) {
					try {
						maximumMailIndex = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("user".equals(field)) user = str;
				else if ("passwd".equals(field)) passwd = str;
				else if ("from".equals(field)) from = str;
				else if ("to".equals(field)) to = str;
				else if ("cc".equals(field)) cc = str;
				else if ("replyTo".equals(field)) replyTo = str;
				else if ("header".equals(field)) header = str;
				else if ("messageId".equals(field)) messageId = str;
				else if ("bcc".equals(field)) bcc = str;
				else if ("subject".equals(field)) subject = str;
				else if ("reportState".equals(field)) reportState = str;
				else if ("fromHeader".equals(field)) fromHeader = str;
				else if ("text".equals(field)) text = str;
				else if ("mbox".equals(field)) mbox = str;
				else if ("url".equals(field)) url = str;
				else if ("keystore".equals(field)) keystore = str;
				else if ("keystorePassword".equals(field)) keystorePassword = str;
				else if ("keystoreType".equals(field)) keystoreType = str;
				else if ("keystoreProvider".equals(field)) keystoreProvider = str;
				else if ("keystoreAlias".equals(field)) keystoreAlias = str;
				else if ("keystoreAliasPassword".equals(field)) keystoreAliasPassword = str;
				else if ("truststore".equals(field)) truststore = str;
				else if ("truststorePassword".equals(field)) truststorePassword = str;
				else if ("truststoreType".equals(field)) truststoreType = str;
				else if ("truststoreProvider".equals(field)) truststoreProvider = str;
				else if ("mssConfigFile".equals(field)) mssConfigFile = str;
				else if ("nbrMailToSend".equals(field)) {
					try {
						nbrMailToSend = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("deliveryInterval".equals(field)) {
					try {
						deliveryInterval = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("ldapHost".equals(field)) ldapHost = str;
				else if ("ldapBaseDn".equals(field)) ldapBaseDn = str;
				else if ("ldapUser".equals(field)) ldapUser = str;
				else if ("ldapPassword".equals(field)) ldapPassword = str;
				else if ("ldapDn".equals(field)) ldapDn = str;
				else if ("ldapFilter".equals(field)) ldapFilter = str;
				else if ("ldapAttributes".equals(field)) ldapAttributes = str;
				else if ("apicryptDir".equals(field)) apicryptDir = str;
				else if ("apicryptKey".equals(field)) apicryptKey = str;
				else if ("apicryptDomain".equals(field)) apicryptDomain = str;
				else if ("dkimDomain".equals(field)) dkimDomain = str;
				else if ("dkimSelector".equals(field)) dkimSelector = str;
				else if ("dkimPrivateKey".equals(field)) dkimPrivateKey = str;
				else if ("ldapPort".equals(field)) {
					try {
						ldapPort = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("ldapTimeout".equals(field)) {
					try {
						ldapTimeout = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("ldapSizelimit".equals(field)) {
					try {
						ldapSizelimit = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("firstMailToRead".equals(field)) {
					try {
						firstMailToRead = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("lastMailToRead".equals(field)) {
					try {
						lastMailToRead = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("lastNumberOfMailToRead".equals(field)) {
					try {
						lastNumberOfMailToRead = Integer.parseInt(str);
					} catch (Exception ee) {}
				}
				else if ("smtpFrom".equals(field)) smtpFrom = str;
				else if ("smtpRcpt".equals(field)) smtpRcpt = str;
				else if ("options".equals(field)) options = str;
				else if ("imapOptions".equals(field)) imapOptions = str;
			} catch (Exception e1) {}
		}

	}

	// Every item routes to this object's actionPerformed through its action command, so each
	// command string must match a case handled there. Renaming a label is harmless, but renaming a
	// command is not.
	private JMenuBar createMenuBar() {
		JMenuBar mb = new JMenuBar();
		JMenu menu = new JMenu("Options");
		JMenuItem item = new JMenuItem("Envoi SMTP");
		item.setActionCommand("checkSmtp");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Création de mail");
		item.setActionCommand("mkmail");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Lecture POP");
		item.setActionCommand("checkPop");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Lecture IMAP");
		item.setActionCommand("checkImap");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Lecture Maildir");
		item.setActionCommand("checkMaildir");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Envoi MSS");
		item.setActionCommand("sendMss");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Tests Mail");
		item.setActionCommand("mailTest");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("LDAP");
		item.setActionCommand("checkLdap");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Apicrypt");
		item.setActionCommand("apicrypt");
		item.addActionListener(this);
		menu.add(item);
		// The HprimNet item is only offered when dontExit is false.
		if (!dontExit) {
			item = new JMenuItem("Outil HprimNet");
			item.setActionCommand("hprimnet");
			item.addActionListener(this);
			menu.add(item);
		}
		menu.addSeparator();
		item = new JMenuItem("Paramètres");
		item.setActionCommand("parameters");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("Paramètres S/MIME");
		item.setActionCommand("smime");
		item.addActionListener(this);
		menu.add(item);
		menu.addSeparator();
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
		item = new JMenuItem("Aide");
		item.setActionCommand("help");
		item.addActionListener(this);
		menu.add(item);
		item = new JMenuItem("A propos");
		item.setActionCommand("about");
		item.addActionListener(this);
		menu.add(item);
		mb.add(menu);
		return mb;
	}
	
	// Runs a mail action (POP, directory or MSS send, LDAP, connection test, or a general SMTP send)
	// in the background and then shows its traces or results in a dialog.
	class ProcessMailThread extends Thread {

		String			type;
		int				numberOfMailToRead;
		int				mailId;
		int				min;
		int				max;
		int				last;
		long			time;
		String			action;
		String			command;
		boolean			userJavaMail;
		
		JProgressBar progressBar;
		JBPrefs			progressDialog;
		
		JBPrefs dialog;
				
		File file;
		String			filter;

		boolean			deleteAfterSent;

		ProcessMailThread(final String type, final int numberOfMailToRead) {
			this.type = type;
			this.numberOfMailToRead = numberOfMailToRead;
		}

		ProcessMailThread(final String type, final boolean userJavaMail) {
			this.type = type;
			this.userJavaMail = userJavaMail;
		}

		ProcessMailThread(final String type, final File file) {
			this.type = type;
			this.file = file;
		}

		void setFilter(final String s) {
			filter = s;
		}

		void setAction(final String s) {
			action = s;
		}

		void setCommand(final String s) {
			command = s;
		}

		void setTime(final long t) {
			time = t;
		}

		void setMailId(final int x) {
			mailId = x;
		}

		void setMin(final int x) {
			min = x;
		}

		void setMax(final int x) {
			max = x;
		}

		void setReadLast(final int x) {
			last = x;
		}

		/**
		 * Builds the wait dialog and stores it and its progress bar in this thread's fields. A
		 * second call replaces the earlier references.
		 */
		JBPrefs createProgressDialog(final Component comp) {
			JPanel pane = new JPanel();
			pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
			// Any type other than POP, LDAP or TEST is titled as sending mail, including DIR and
			// MAIL.
			String what = "POP".equals(type) ? "Lecture de mail" : "Envoi de mail";
			if ("LDAP".equals(type)) what = "Test connexion LDAP";
			else if ("TEST".equals(type)) what = "Test connexion";
			JLabel lab = UIFactory.CreateLabel(what + " en cours");
			lab.setAlignmentX(Component.CENTER_ALIGNMENT);
			lab.setAlignmentY(Component.CENTER_ALIGNMENT);
			lab.setHorizontalAlignment(SwingConstants.CENTER);
			pane.add(lab);
			pane.add(Box.createVerticalStrut(5));
			progressBar = new JProgressBar();
			progressBar.setAlignmentX(Component.CENTER_ALIGNMENT);
			progressBar.setAlignmentY(Component.CENTER_ALIGNMENT);
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(true);
			progressBar.setString("Veuillez patientez S.V.P.");
			pane.add(progressBar);
			pane.add(Box.createVerticalStrut(5));
			// Reset before each run so that a cancel from an earlier dialog does not stop this
			// one.
			cancelAction = false;
			// DIR and MAIL runs get no cancel button, so their dialog can only be closed by the
			// code that created it.
			if (!"DIR".equals(type) && !"MAIL".equals(type)) {
				JButton bt = new JButton("Abandonner");
				bt.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(final ActionEvent e) {
						// The button only raises the shared flag and closes the dialog; it does
						// not stop this thread, so the work must check cancelAction itself to end
						// early.
						cancelAction = true;
						progressDialog.dispose();
					}

				});
				pane.add(bt);
			}
			progressDialog = JBPrefs.CreateJBPrefs(comp, what, pane, 400, 120, 0);
			// Set after the dialog exists because the border colour is derived from the dialog's
			// background.
			progressBar.setBorder(new LineBorder(progressDialog.getBackground().darker()));
			// Modal, so while it is visible it blocks input to the other windows of the
			// application until it is disposed.
			progressDialog.setModal(true);
			return progressDialog;
		}
		
		public void run() {
			System.err.println("ProcessMailThread: type="+type);
			
			if ("POP".equals(type)) {
				boolean ok = false;
				int ret = 0;
				
                try {
                    MailAccount ma = makeAccount("imap".equalsIgnoreCase(proto));
                    System.err.println("type="+type+" MailAccount="+ma);
                    // A non-null command takes priority over the count and id fields. It drives
                    // the POP client directly and records its debug output into baosTrace for the
                    // trace view.
                    if (command != null) {
                    	zenvizo.jms.gw.PopClient pop = new zenvizo.jms.gw.PopClient(null, ma);
                    	baosTrace = new ByteArrayOutputStream();
                    	psTrace = new PrintStream(baosTrace);
                    	pop.setDebugOut(psTrace);
                    	pop.setDebug(true);
                    	pop.connect();
    					pop.logon();
                    	if ("delete".equals(command)) {
    						pop.deleteCmd(mailId);
    					} else if ("deleteBefore".equals(command)) {
    						// A time of zero or less leaves the mailbox untouched.
    						if (time > 0) pop.deleteOlderThan(time, 0);
    					} else if ("save".equals(command)) {
    						pop.retrCmd(mailId, guifile);
    					} 
                    	pop.close();
                    	baosTrace.flush();
                    } else if (numberOfMailToRead < 0) {
						if ("list".equals(action))
							ret = checkMailbox(ma, timeout, true, true, min, max, last, -1, progressBar);
						else
							ret = checkMailbox(ma, timeout, true);
					} else if (mailId > 0) {
						ret = checkMailbox(ma, timeout, true, false, 0, 0, 0, mailId, null);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
						
						// The download directory is created once, then reused for later reads. Its
						// name is POP_ followed by the current time in yyyyMMdd_HHmm form, under
						// the zenvizo.home property.
						if (guidir == null) {
							guidir = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}POP_" + sdf.format(new Date())));
							if (guidir.mkdirs())
								stdout.println("tmp directory is "+guidir.getAbsolutePath());
							else
								stdout.println("can't create tmp directory "+guidir.getAbsolutePath()+" :-(");
						}
										
						// item is set to the negated count, so reading 5 mails stores -5.
						item = numberOfMailToRead * -1;
						debug = true;
						
						// Trace streams left from an earlier action are closed before new ones
						// replace them. Errors while closing are ignored.
						if (psTrace != null) {
							try { psTrace.close(); } catch(Exception e) {}
							try { baosTrace.close(); } catch(Exception e) {}
						}
						baosTrace = new ByteArrayOutputStream();
						// Auto-flush is on, so each println reaches baosTrace without an explicit
						// flush.
						pwTrace = new PrintWriter(baosTrace, true);
						
						pwTrace.println("readMail " + numberOfMailToRead + " from " + ma.getEmail());
						readMail();
						ret = numberOfMailToRead;
					}
					ok = true;
                } catch (Exception e) {
                	e.printStackTrace();
                }
            	// Every branch returns here when the action was cancelled. The work has already
            	// run, but the progress dialog is not disposed and no result is shown.
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
            	JPanel p = new JPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                
                if (ok) {
                	if (command != null)
                		p.add(new JLabel("Résultat de la commande"));
                	else if (mailId > 0)
                		p.add(new JLabel("Contenu du mail " + mailId));
                	else
                		p.add(new JLabel("Nombre de mails dans la BAL : " + ret));
                	
					if (numberOfMailToRead > 0)
						p.add(new JLabel("Mails ecrits dans le repertoire " + guidir.getAbsolutePath()));
				} else {
					p.add(new JLabel("Erreur lors de la lecture de la BAL"));
				}
                dialog = new JBPrefs(frame, "Traces POP", true, 1);
                dialog.setButtonText(1, "Fermer");

                // The table appears only for a "list" action that found mails. In every other case
                // the protocol trace is shown.
                if ("list".equals(action) && mailList.size() > 0) {
                	if (min > 1 || max > 0)
                		p.add(new JLabel("Liste des mails " + min + " -> " + (max != 0 ? max : ret)));
                	else
                		p.add(new JLabel("Liste des mails"));
                	JTable table = getMailTable(dialog);
                	p.add(new JScrollPane(table));
                } else {
                	p.add(new JLabel("Traces du protocole " + proto.toUpperCase()));
                
	                JTextArea ta = new JTextArea(32, 100);
					ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setText(getTrace());
	                p.add(new JScrollPane(ta));
                }
                dialog.setMainPanel(p);
                UIFactory.CenterDialog(frame, dialog);
                dialog.setVisible(true);
			} else if ("DIR".equals(type)) {
				SmtpClient smtp = createSmtpClient(smtpHost, smtpPort);
				
				smtp.setDirectory(file);
				smtp.setFilter(filter);
				smtp.setDeleteAfterSent(deleteAfterSent);
				
				// Returns true only when the whole directory was sent. Otherwise the dialog lists
				// the planned count, the sent count and each recorded error.
				boolean b = smtp.sendEmlDirectoryContent(progressBar);
				
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
				if (b) {
					displayResultDialog("Envoi des mails", "Les " + smtp.getNbMailSent()+" mails du dossier " + file.getAbsolutePath() + " ont été envoyés", null, JOptionPane.INFORMATION_MESSAGE);
				} else {
					StringBuilder sb = new StringBuilder("Dossier ").append(file.getAbsolutePath()).append(" : ").append(smtp.getNbMailToSend()).append(" mail(s) à envoyer.\n");
					sb.append("Nombre de mails envoyés : ").append(smtp.getNbMailSent()).append("\n");
					if (smtp.getSentError() != null) {
						for(int i = 0; i < smtp.getSentError().size(); i++)
							sb.append("  ").append(smtp.getSentError().get(i)).append("\n");
					}
					String traces = sb.toString();
					
					displayResultDialog("Erreur lors de l'envoi de mail", "Les mails du dossier " + file.getAbsolutePath() + " n'ont pu être envoyés", traces, JOptionPane.ERROR_MESSAGE);
				}
			} else if ("MSS".equals(type)) {
				boolean ok = false;
				
				debug = true;
				verbose = true;
				
				// Any exception from sendMss is swallowed. ok then stays false and the trace is
				// shown.
				String dataCommandResponse = "";
				try {
                    dataCommandResponse = sendMss();
					ok = true;
					if (!StringUtility.isEmpty(dataCommandResponse))
						dataCommandResponse = " (" + dataCommandResponse + ")";
                } catch (Exception e) {
                }
				
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
				// Traces are always shown on failure. On success they are shown only when
				// hideTracesWhenOk is false.
				if (!ok || !hideTracesWhenOk) {
	            	JPanel p = new JPanel();
	                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                if (ok) {
	                	// This keeps a literal "null" out of the label when no response text was
	                	// returned.
	                	if (dataCommandResponse == null) dataCommandResponse = "";
	                	p.add(new JLabel("Envoi OK" + dataCommandResponse));
	                } else {
	                	p.add(new JLabel("Erreur lors de l'envoi du mail"));
					}
	                p.add(new JLabel("Traces du protocole SMTP :"));
					
	                JTextArea ta = new JTextArea(32, 100);
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setText(getTrace());
	                p.add(new JScrollPane(ta));
	                
	                JBPrefs dialog = new JBPrefs(frame, "Traces SMTP", true, 1);
	                dialog.setButtonText(1, "Fermer");
	                dialog.setMainPanel(p);
	                UIFactory.CenterDialog(frame, dialog);
	                dialog.setVisible(true);
				}
			} else if ("LDAP".equals(type)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// This writer has no auto-flush. It is flushed and closed before any result is
				// shown, so the Traces button later reads the complete buffer.
				PrintWriter pw = new PrintWriter(baos);
				pw.println("Traces du connecteur LDAP :");
				LdapClient ldap = new LdapClient();
				ldap.setInitialized(true);
				ldap.setInProcess(false);
				ldap.setDebug(true);
				ldap.setVerbose(true);
				ldap.setDebugInProcessTrace(true);
				ldap.setDebugWriter(pw);
				ldap.setHost(ldapHost);
				ldap.setProtocol(ldapSsl ? "ldaps" : "ldap");
				ldap.setPort(ldapPort);
				ldap.setBaseDN(ldapBaseDn);
				ldap.setUser(ldapUser);
				ldap.setPassword(ldapPassword);
				ldap.setScope(ldapScope);
				ldap.setReferrals(ldapReferrals);
				ldap.setConnectionTimeout(ldapTimeout);
				ldap.setDerefAliases(ldapDerefAliases);
				ldap.setSizeLimit(ldapSizelimit);
				DomMappedRecord record = null;
				Throwable t = null;
				try {
					// The "connexion" command, matched without case, only checks the connection.
					// Anything else runs a search.
					if ("connexion".equalsIgnoreCase(ldapCmd)) {
						record = ldap.check();
					} else {
						String attr = ldapAttributes;
						// With neither attributes nor a DN given, the search asks only for
						// distinguishedName.
						if (StringUtility.isEmpty(attr) && StringUtility.isEmpty(ldapDn)) {
							attr = "distinguishedName";
						}
						record = ldap.search(ldapDn, ldapFilter, attr, ldapScope);
					}
				} catch(Throwable e) {
					t = e;
				}
				pw.flush();
				pw.close();
				
				if (cancelAction) return;
				progressDialog.dispose();
				
				JPanel p = new JPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                if (t != null) {
					p.add(new JLabel("Erreur lors de la requête LDAP"));
                } else
 					p.add(new JLabel("Résultat" + (record != null ? " (" + record.size() + " rec.)" : "")));
 				
 				JButton btn = new JButton("Traces");
 				btn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						JPanel p = new JPanel();
						p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
						
						JTextArea ta = new JTextArea(32, 100);
						ta.setBackground(Color.BLACK);
						ta.setForeground(Color.YELLOW);
						ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
						ta.setText(baos.toString());
						p.add(new JScrollPane(ta));
						
						JBPrefs dialog = new JBPrefs(frame, "Trace du connecteur LDAP :", true, 1);
						dialog.setButtonText(1, "Fermer");
						dialog.setMainPanel(p);
						UIFactory.CenterDialog(frame, dialog);
						dialog.setVisible(true);
					}
				});
 				p.add(btn);
 				
 				JTextArea ta = new JTextArea(32, 100);
 				ta.setBackground(Color.WHITE);
 				ta.setForeground(Color.BLACK);
				ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
 				if (t != null) {
					ByteArrayOutputStream da = new ByteArrayOutputStream();
					PrintWriter pw1 = new PrintWriter(da);
					t.printStackTrace(pw1);
					pw1.flush();
					pw1.close();
	                ta.setText(da.toString());
 				} else if (record != null) {
 					if (record.size() == 0) {
 						ta.setText("Aucun résultat pour cette recherche...");
 					} else
						ta.setText((String) record.assemble());
 				} else
 					ta.setText("Aucun résultat pour cette recherche...");
 				p.add(new JScrollPane(ta));
 				
	            JBPrefs dialog = new JBPrefs(frame, "Résultat LDAP", true, 1);
	            dialog.setButtonText(1, "Fermer");
	            dialog.setMainPanel(p);
	            UIFactory.CenterDialog(frame, dialog);
	            dialog.setVisible(true);
			} else if ("TEST".equals(type)) {
				StringBuilder sb = new StringBuilder();
				try {
					Socket socket = null;
					
					// The test speaks the protocol by hand over a raw socket and logs each line,
					// marking sent lines with " >> " and received lines with " << ".
					if ("imap".equalsIgnoreCase(proto)) {
						socket = new Socket(imapHost, imapPort);
						// A 2000 ms read timeout makes a silent server end the test with an
						// exception in the trace rather than a hang.
						socket.setSoTimeout(2000);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						OutputStream out = socket.getOutputStream();
						String line;
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "A0 AUTHENTICATE PLAIN";
						sb.append(" >> ").append(line).append("\n");
						// Commands are written with the platform default charset.
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// credentials are sent but masked in the displayed trace
						line = Base64Coder.encode("\0" + user + "\0" + passwd);
						sb.append(" >> ").append("********").append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// EXAMINE opens INBOX read-only, so the test changes no message flags.
						line = "A1 EXAMINE INBOX";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());

						// EXAMINE answers with several untagged lines. Reading continues until the
						// tagged A1 completion line.
						do {
							line = in.readLine();
							sb.append(" << ").append(line).append("\n");
						} while(!line.startsWith("A1"));
						
						line = "A2 CLOSE";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "A3 LOGOUT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						socket.close();
					} else {
						socket = new Socket(host, port);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						OutputStream out = socket.getOutputStream();
						String line;
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// The POP3 check performs USER, PASS, STAT and QUIT, reading one reply
						// line after each.
						line = "USER " + user;
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// the password is sent but masked in the displayed trace
						line = "PASS " + passwd;
						sb.append(" >> ").append("PASS ********").append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "STAT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "QUIT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						socket.close();
					}
				} catch(Exception e) {
					// The error is appended after whatever exchange was already logged, so the
					// trace shows how far the test got.
					sb.append("\n\nerror : ").append(e.toString());
				}
				if (cancelAction) return;
				progressDialog.dispose();
				
				JPanel p = new JPanel();
				p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
				p.add(new JLabel("Résultat du test"));
				
				JTextArea ta = new JTextArea(32, 100);
				ta.setBackground(Color.BLACK);
				ta.setForeground(Color.YELLOW);
				ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
				ta.setText(sb.toString());
				p.add(new JScrollPane(ta));
				
				JBPrefs dialog = new JBPrefs(frame, "Résultat", true, 1);
				dialog.setButtonText(1, "Fermer");
				dialog.setMainPanel(p);
				UIFactory.CenterDialog(frame, dialog);
				dialog.setVisible(true);
			} else {
				boolean ok = false;
				
				debug = true;
				verbose = true;
				
				String dataCommandResponse = "";
				
				// emlFile and output are saved because a "MAIL" send overrides them. The finally
				// block restores them.
				boolean oemlFile = emlFile;
				String ooutput = output;
				
				try {
					if (nbrMailToSend < 2) {
						// A "MAIL" send always goes through sendSmtp, even when userJavaMail is
						// set.
						if (userJavaMail == true && !"MAIL".equals(type)) {
							dataCommandResponse = sendMail();
						} else { 
							if ("MAIL".equals(type)) {
								emlFile = true;
								output = file.getAbsolutePath();
							}
							dataCommandResponse = sendSmtp();
						}
					} else if (!concurrentSend) {
						indexMailToSend = 0;
						// Mails go out one by one, with a pause of deliveryInterval seconds
						// between them but not before the first. For example, 3 mails at 5 s make
						// two pauses, 10 s in all. Only the last response is kept.
						while (indexMailToSend < nbrMailToSend) {
							if (indexMailToSend > 0)
								Thread.sleep(1000 * deliveryInterval);
							// The progress text counts from 1, for example "2 / 3".
							progressBar.setString("Envoi du mail " + (indexMailToSend + 1) + " / " + nbrMailToSend);
							if (userJavaMail == true)
								dataCommandResponse = sendMail();
							else
								dataCommandResponse = sendSmtp();
							indexMailToSend++;
						}
					} else {
						// One thread is started per mail, and then all of them are joined. A
						// child's exception is printed only to stderr, so ok stays true and
						// dataCommandResponse stays empty.
						Thread[] childs = new Thread[nbrMailToSend];
						indexMailToSend = 0;
						while (indexMailToSend < nbrMailToSend) {
							childs[indexMailToSend] = new Thread() {
								public void run() {
									try {
										if (userJavaMail == true)
											sendMail();
										else
											sendSmtp();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							childs[indexMailToSend].start();
							indexMailToSend++;
						}
	
						for (int i = 0; i < childs.length; i++)
							childs[i].join();
					}
					ok = true;
					if (!StringUtility.isEmpty(dataCommandResponse))
						dataCommandResponse = " (" + dataCommandResponse + ")";
				} catch (Exception e) {
					// The stack trace goes into the trace buffer, which is created if missing, so
					// the error appears in the SMTP trace dialog.
					if (baosTrace == null) {
						baosTrace = new ByteArrayOutputStream();
						psTrace = new PrintStream(baosTrace);
					}
					if (psTrace != null)
						e.printStackTrace(psTrace);
					else
						e.printStackTrace();
					try { baosTrace.flush(); } catch(IOException ex) {}
				} finally {
					if ("MAIL".equals(type)) {
						emlFile = oemlFile;
						output = ooutput;
					}
				}
				
				if (cancelAction) return;
				progressDialog.dispose();
				
				if (!ok || !hideTracesWhenOk) {
					JButton btn = new JButton("Propriétés SMTP");
	                btn.addActionListener(new ActionListener() {
	                    public void actionPerformed(ActionEvent arg0) {
	                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                        PrintStream ps = new PrintStream(baos);
	                        
	                        ps.println("Propriétés SMTP :");
	                        // The SMTP properties are built on demand if they have not been built
	                        // yet.
	                        if (prop == null)
	                        	buildSmtpProperties();
	                        Map<String, String> tm = new TreeMap<String, String>();
	                        for(Enumeration en = prop.propertyNames(); en.hasMoreElements(); ) {
	                            String key = (String) en.nextElement();
	                            // JVM path and URL keys are left out. The TreeMap prints the
	                            // remaining keys in sorted order.
	                            if ("java.ext.dirs".equals(key) || "sun.boot.class.path".equals(key) || "sun.boot.library.path".equals(key) || "java.endorsed.dirs".equals(key)
	                               || "java.vendor.url.bug".equals(key) || "java.class.path".equals(key))
	                                continue;
	                            String value = prop.getProperty(key);
	                            tm.put(key, value);
	                        }
	                        
	                        for(Iterator<String> it = tm.keySet().iterator(); it.hasNext(); ) {
	                            String key = it.next();
	                            String value = tm.get(key);
	                            ps.println("\t" + key + "=" + value);
	                        }
	                        ps.close();
	                        
	                        JPanel p = new JPanel();
	                        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                        
	                        JTextArea ta = new JTextArea(32, 100);
	                        ta.setBackground(Color.BLACK);
	                        ta.setForeground(Color.WHITE);
	                        ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                        ta.setText(baos.toString());
	                        p.add(new JScrollPane(ta));
	                        
	                        JBPrefs dialog = new JBPrefs(frame, "Propriétés SMTP utilisées pour la connexion :", true, 1);
	                        dialog.setButtonText(1, "Fermer");
	                        dialog.setMainPanel(p);
	                        UIFactory.CenterDialog(frame, dialog);
	                        dialog.setVisible(true);
	                    }
	                });
	                
	                JPanel p = new JPanel();
	                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                if (ok) {
	                	if (dataCommandResponse == null) dataCommandResponse = "";
	                	p.add(new JLabel("Envoi OK" + dataCommandResponse));
	                } else {
	                	p.add(new JLabel("Erreur lors de l'envoi du mail"));
					}
					// The Message-id appears both in the label and at the head of the trace text.
					p.add(new JLabel("Message-id : " + lastMessageId));
	                p.add(btn);
	                p.add(new JLabel("Traces du protocole SMTP :"));
					
	                JTextArea ta = new JTextArea(32, 100);
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setText("Message-id : " + lastMessageId + "\n\n" + getTrace());
	                p.add(new JScrollPane(ta));
	                
	                JBPrefs dialog = new JBPrefs(frame, "Traces SMTP", true, 1);
	                dialog.setButtonText(1, "Fermer");
	                dialog.setMainPanel(p);
	                UIFactory.CenterDialog(frame, dialog);
	                dialog.setVisible(true);
				}
			}
		}
    }

    // The message label is added only when msg is not empty. The trace button is added only when
    // trace is non-null.
    private void displayResultDialog(String title, String msg, final String trace, int typeMsg) {
        JPanel pa = new JPanel();
        pa.setLayout(new BoxLayout(pa, BoxLayout.Y_AXIS));
        if (!StringUtility.isEmpty(msg))
            pa.add(new JLabel(msg));
        if (trace != null) {
            pa.add(Box.createVerticalStrut(20));
            JButton bt = new JButton("Voir les traces");
            bt.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JPanel p = new JPanel();
                    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                    JTextArea ta = new JTextArea(20, 100);
                    ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
                    ta.setBackground(Color.BLACK);
                    ta.setForeground(Color.YELLOW);
                    ta.setText(trace);
                    p.add(new JScrollPane(ta));
                    // The trace dialog has a single button, labelled "Fermer".
                    JBPrefs dial = new JBPrefs(UIFactory.GetFrame(frame), "Traces", true, 1);
                    dial.setButtonText(1, "Fermer");
                    dial.setMainPanel(p);
                    UIFactory.CenterDialog(frame, dial);
                    dial.setVisible(true);
                }
            });
            pa.add(bt);
        }
        UIFactory.MessageBox(frame, " " + title + " ", pa, typeMsg);
    }


    private JTable getMailTable(final JBPrefs dialog) {
        ArrayListTableModel tm = new ArrayListTableModel(mailList) {
            public Object getValueAt(int rowIndex, int columnIndex) {
                try {
                    // A missing row or a row array shorter than five entries yields an empty cell
                    // and a printed stack trace instead of an exception.
                    return mailList.get(rowIndex)[columnIndex];
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            public void initColname() {
                // The column order matches the index in each String[] row: 0 is the mail number, 1
                // the date parsed by MailAction, 2 to 4 the text columns.
                colName = new String[5];
                colName[0] = "#";
                colName[1] = "Date";
                colName[2] = "Sujet";
                colName[3] = "Expéditeur";
                colName[4] = "Destinataire";
            }
        };
        final JTable table = new JTable(tm);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumn tc;

        table.setDefaultRenderer(Object.class, new BasicTableRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
            }
        });

        // popup menu options , in JTable
        final JPopupMenu popup = new JPopupMenu();
        popup.add("Actions");
        popup.addSeparator();
        JMenuItem item1 = new JMenuItem("Voir");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("view", table));
        popup.add(item1);
        item1 = new JMenuItem("Sauver");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("save", table));
        popup.add(item1);
        item1 = new JMenuItem("Effacer");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("delete", table));
        popup.add(item1);
        item1 = new JMenuItem("Effacer les anciens mails");
        item1.setEnabled(true);
        item1.addActionListener(new MailAction("deleteBefore", table));
        popup.add(item1);

        tc = table.getColumnModel().getColumn(0);
        tc.setPreferredWidth(50);

        table.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // Popup triggers arrive on mouse press on some platforms and on release on others,
                // so both events go through the same check.
                mouseReleased(e);
            }

            public void mouseReleased(MouseEvent e) {
                // The popup is shifted 5 pixels right of the pointer.
                if (e.isPopupTrigger()) popup.show(table, e.getPoint().x + 5, e.getPoint().y);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        ArrayListTableModel lstModel = (ArrayListTableModel) table.getModel();
                        String[] obj = (String[]) lstModel.getDataList().get(row);
                        for (int ii = 0; ii < obj.length; ii++)
                            System.err.println("obj[" + ii + "]=[" + obj[ii] + "]");
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        // A double-click opens the mail whose number is in column 0 of the
                        // selected row.
                        process.setMailId(Integer.parseInt(obj[0]));
                        JBPrefs dlog = process.createProgressDialog(dialog);
                        process.start();
                        dlog.setVisible(true);
                    }
                }
            }
        });
        return table;
    }


    // One instance is created per popup item. what selects the branch: "view", "save", "delete" or
    // "deleteBefore".
    private class MailAction implements ActionListener {
        String what;
        JTable table;
        long time;
        /**
         * This pattern must match the text of the Date column, both for parsing and for the
         * confirmation message.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        MailAction(String what, JTable table) {
            this.what = what;
            this.table = table;
        }

        public void actionPerformed(ActionEvent e) {
            int nbMail = 0;
            long t = 0;
            // Every action needs a selected row. With no selection, nothing happens.
            int row = table.getSelectedRow();
            if (row != -1) {
                ArrayListTableModel lstModel = (ArrayListTableModel) table.getModel();
                String[] obj = (String[]) lstModel.getDataList().get(row);
                // Column 0 must hold the mail number as a decimal integer, otherwise parseInt
                // throws NumberFormatException.
                nbMail = Integer.parseInt(obj[0]);
                try {
                    // If column 1 does not parse with the dd/MM/yyyy HH:mm pattern, t stays 0.
                    // deleteBefore then uses the epoch instant as its cutoff.
                    t = sdf.parse(obj[1]).getTime();
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                if ("delete".equals(what)) {
                    // Only a return of 0 from the dialog goes ahead with the deletion.
                    if (UIFactory.YesNoDialog(frame, "Etes-vous sûr de vouloir effacer le mail " + nbMail, 0) == 0) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("delete");
                        process.setMailId(nbMail);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                        ((ArrayListTableModel) table.getModel()).remove(row);
                        table.repaint();
                    }
                } else if ("save".equals(what)) {
                    JBGridLayoutPanel jp = new JBGridLayoutPanel();
                    jp.setFill(GridBagConstraints.NONE);
                    jp.addLabel("Enregistrer le mail sous", true);
                    // The field is read-only, so the file name can only be set through the
                    // "choisir" chooser.
                    final JBTextField fnfld = UIFactory.CreateJBTextField(0, guifile == null ? "" : guifile.getAbsolutePath(), 30);
                    fnfld.setEditable(false);
                    jp.add(fnfld, 2, 1);

                    final JButton bt = new JButton("choisir");
                    bt.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            File home = new File(StringUtility.parseSystemProperty("${zenvizo.home}"));
                            JFileChooser jfc = new JFileChooser(home);
                            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                            jfc.setDialogTitle("Choisissez le nom du fichier");
                            if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                                File f = jfc.getSelectedFile();
                                // ".eml" is appended only when the name has no dot at all. "mail"
                                // becomes "mail.eml", while "mail.txt" and "v1.2" are kept as they
                                // are.
                                int dot = f.getName().lastIndexOf('.');
                                if (dot == -1)
                                    f = new File(f.getParentFile(), f.getName() + ".eml");
                                // The last chosen file is kept in guifile and prefills the field
                                // on the next save, even if this dialog is then cancelled.
                                guifile = f;
                                fnfld.setText(guifile.getAbsolutePath());
                            }
                        }
                    });
                    jp.add(bt, true);
                    jp.terminate();
                    final JBPrefs dialog = JBPrefs.CreateJBPrefs(frame, "Enregistrer le mail", jp, 0, 0, 3);
                    UIFactory.CenterDialog(frame, dialog);
                    dialog.setVisible(true);
                    if (dialog.isValidated()) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("save");
                        process.setMailId(nbMail);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                    }
                } else if ("deleteBefore".equals(what)) {
                    // The cutoff shown is formatted with the same pattern, so it has minute
                    // precision, matching the value parsed from the table.
                    if (UIFactory.YesNoDialog(frame, "Etes-vous sûr de vouloir effacer les mails antérieurs au " + sdf.format(new java.util.Date(t)), 0) == 0) {
                        ProcessMailThread process = new ProcessMailThread("POP", 0);
                        process.setCommand("deleteBefore");
                        process.setTime(t);
                        JBPrefs dlog = process.createProgressDialog(frame);
                        process.start();
                        dlog.setVisible(true);
                    }
                } else if ("view".equals(what)) {
                    stdout.println("TODO : voir le mail " + nbMail);
                }
            }
        }
    }

    // A combo box that accumulates several selections, keeping each value and its display text at
    // the same index in vl and dl.
    class MultipleComboBox extends EnhancedComboBox {
        ArrayList<String> vl = new ArrayList<String>();
        ArrayList<String> dl = new ArrayList<String>();

        public MultipleComboBox(int flags, String text, int columns) {
            super(flags, text, columns);
        }

        @Override
        public void updateValue(String value, String display) {
            // Choosing a value that is already selected removes it, so each choice toggles. vl and
            // dl must stay index-aligned, so they are always added to and removed from together.
            int idx = vl.indexOf(value);
            if (idx >= 0) {
                vl.remove(idx);
                dl.remove(idx);
            } else {
                vl.add(value);
                dl.add(display);
            }

            StringBuffer val = new StringBuffer();
            StringBuffer dis = new StringBuffer();
            // The entries are joined with ", " and no trailing separator. For example, values "a"
            // and "b" give "a, b".
            for (int j = 0; j < vl.size(); j++) {
                val.append(vl.get(j));
                dis.append(dl.get(j));
                if (j < vl.size() - 1) {
                    val.append(", ");
                    dis.append(", ");
                }
            }
            // The display text is capped at 30 characters, 27 kept plus "...". For example, a
            // 35-character list shows its first 27 characters followed by "...". The full value
            // string is never shortened.
            if (dis.length() > 27) {
                dis = dis.delete(27, dis.length());
                dis.append("...");
            }
            System.err.println("");
            System.err.println("  value:" + val.toString());
            System.err.println("display:" + dis.toString());
            super.updateValue(val.toString(), dis.toString());

        }
    }
}
