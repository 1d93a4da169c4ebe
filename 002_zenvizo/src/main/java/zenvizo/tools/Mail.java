package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.Security;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.ApicryptClient;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.ClassVersionBean;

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

}
