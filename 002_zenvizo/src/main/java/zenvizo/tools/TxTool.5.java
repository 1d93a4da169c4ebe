package zenvizo.tools;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import zenvizo.convert.JavaXML;
import zenvizo.port.ldap.LdapClient;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"31/12/2014","24/02/2017","29/11/2018","25/09/2020","25/03/2021"},
		reason={"new","ldap + http + ssl + tcp","hide password + MPUT","FTP+SMB rename","smbj"})
public class TxTool implements ActionListener {
	JFrame frame;

	String remoteFile;
	String remoteFileRename;
	String file;	

	Ftp ftp = new Ftp();
	Smb smb = new Smb();
	Smbj smbj = new Smbj();

	SmtpClient smtp = new SmtpClient();

	// toString is overridden to render the client as XML under an "ldap" root. Encoding, class
	// comments and full generation are switched off in that output.
	LdapClient ldap = new LdapClient() {
		public String toString() {
			JavaXML xmlConv = new JavaXML("ldap");
			xmlConv.setFormat("allow-java-encodings=false");
			xmlConv.setFormat("class-comments=false");
			xmlConv.setFormat("generate-all=false");
			return (String) xmlConv.convert(this);
		}
	};

	String host;
	// These are the defaults shown in the TCP panel until the user edits them.
	int port = 443;
	int timeout = 20;

	boolean ssl;

	String header;

	String footer;

	String tcpfile;

	String defaultPanel;

	
	// This builds the TCP test panel: the title with a default-panel tick box, the connection
	// fields, the file picker and the connect button.
	private JPanel createTcpPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab = new JLabel("Test TCP");
		// The title uses the current font in bold and 5 points larger. For example, a 12 pt
		// default becomes 17 pt.
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		// The checkbox only ever sets defaultPanel. Unticking it leaves the value unchanged, so
		// another panel's box must be ticked to change it.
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
		// A null host is shown as an empty field. Editing it then stores the text through the
		// "host" adapter.
		fld = UIFactory.CreateJBTextField(0, host == null ? "" : host, 40);
		fld.getDocument().addDocumentListener(new DocumentAdapter("host"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Port", true);
		// NUMBERED_FIELD restricts input, but the adapter must still cope with an empty string
		// while the user edits.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + port, 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("port"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Timeout", true);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + timeout, 5);
		fld.getDocument().addDocumentListener(new DocumentAdapter("timeout"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("SSL", true);
		check = new JCheckBox("", ssl);
		check.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ssl = ((JCheckBox) e.getSource()).isSelected();
			}
		});
		jp.add(check);

		jp.changeLine();
		jp.addLabel("Header", true);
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
		// The path can only change through the chooser button or the delete button, never by
		// typing.
		ksfld.setEditable(false);
		ps.add(ksfld);
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier à envoyer");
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
				// Clearing sets tcpfile to null rather than "". The field then shows empty,
				// matching how a null tcpfile is displayed when the panel is built.
				tcpfile = null;
			}
		});
		ps.add(bt2);
		jp.addRightComponent(ps, 2, 1);

		jp.changeLine();
		jp.terminate();

		// One row with 0 columns means each added button gets its own column. Buttons are
		// separated by a 5 px horizontal and 1 px vertical gap.
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		bt = new JButton("Connexion");
		bt.setToolTipText("Effectuer un test de connexion");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The worker is started before the progress dialog is shown, so the test is
				// already running while the dialog is on screen.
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



	// This builds the SMTP test panel. Every field writes straight into the smtp client as the
	// user edits it.
	private JPanel createSmtpPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);
		JLabel lab = new JLabel("Test SMTP");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		// This follows the same rule as the TCP box: ticking sets "smtp", and unticking changes
		// nothing.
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
		// Null values from the client are shown as "", and the same pattern is used for each text
		// field below.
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
		
		JPanel xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		
		final JPasswordField pwdfld = UIFactory.CreatePasswordField(smtp.getSmtpPassword() == null ? "" : smtp.getSmtpPassword(), 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new SmtpDocumentAdapter("password"));
		xx.add(pwdfld);
		
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An echo char of 0 shows the password as plain text. Each click switches between
				// '*' and plain text.
				pwdfld.setEchoChar(pwdfld.getEchoChar() == (char) 0 ? '*' : (char) 0);
			}
		});
		xx.add(bt2);
		
		jp.addRightComponent(xx, 2, 1);
		
		jp.changeLine();
		jp.addLabel("Domaine (NTLM)", true);
		fld = UIFactory.CreateJBTextField(0, smtp.getDomain() == null ? "" : smtp.getDomain(), 15);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("domain"));
		jp.addRightComponent(fld, 2, 1);

		jp.changeLine();
		jp.addLabel("Authentification", true);
		ButtonGroup grp = new ButtonGroup();
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String auth[] = {"Par défaut", "LOGIN", "PLAIN", "DIGEST-MD5", "NTLM" };
		for (int i = 0; i < auth.length; i++) {
			boolean b = false;
			JRadioButton btn = UIFactory.CreateRadioButton(auth[i], b);
			btn.setActionCommand(auth[i]);
			// An empty or null preferred method selects the first button, "Par défaut". The
			// listener below turns that label back into null, so a null method and "Par défaut"
			// stay equivalent both ways.
			if (i == 0 && StringUtility.isEmpty(smtp.getPreferedAuthMethod())) {
				btn.setSelected(true);
			} else if (auth[i].equals(smtp.getPreferedAuthMethod())) {
				btn.setSelected(true);
			}
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					smtp.setPreferedAuthMethod(e.getActionCommand());
					// "Par défaut" is a display label only. It is cleared to null so the client
					// never receives it as a method name.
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
			// Any code other than 3, 1 or 2, including 0 or an unexpected value, falls back to
			// showing "Aucune" as selected.
			if (i == 0 && smtp.getSecurity() != 3 && smtp.getSecurity() != 1
					&& smtp.getSecurity() != 2) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == 3 && i==1) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == 1 && i==2) {
				btn.setSelected(true);
			} else if (smtp.getSecurity() == 2 && i==3) {
				btn.setSelected(true);
			}
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The button order differs from the stored codes. SSL stores 3, TRY_TLS stores
					// 1 and TLS stores 2. Any other command, which here means "Aucune", stores 0.
					if ("SSL".equals(e.getActionCommand())) smtp.setSecurity(3);
						else if ("TRY_TLS".equals(e.getActionCommand())) smtp.setSecurity(1);
						else if ("TLS".equals(e.getActionCommand())) smtp.setSecurity(2);
						else smtp.setSecurity(0);
				}
			});
			grp.add(btn);
			ps.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		
		jp.changeLine();
		jp.addLabel("SSL cnx factory", true);
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fld = UIFactory.CreateJBTextField(0, smtp.getSslSocketFactory() == null ? "" : smtp.getSslSocketFactory(), 20);
		fld.getDocument().addDocumentListener(new SmtpDocumentAdapter("sslSocketFactory"));
		ps.add(fld);
		// Entering "-" as the factory makes self-signed certificates accepted, as the label tells
		// the user.
		ps.add(new JLabel(" ( - = pour accepter les certificats auto-signés)"));
		jp.addRightComponent(ps, 2, 1);
		
		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		JButton bt = new JButton("Connexion");
		bt.setToolTipText("Effectuer un test de connexion");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This follows the same start-then-show order as the TCP test, with "smtp" as the
				// target.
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



	// This keeps the label's default font size and changes only the style to bold.
	private JLabel boldLabel(String s) {
		JLabel lab = new JLabel(s);
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()));
		return lab;
	}


	// This maps each edit of an LDAP text field to a setter chosen by the field key given at
	// construction.
	class LdapDocumentAdapter implements DocumentListener {
		String field = null;

		public LdapDocumentAdapter(String field) {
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

		/**
		 * Every event re-reads the whole document, so the model always holds the full current
		 * text. A number that fails to parse is dropped by the outer catch, so the previous value
		 * stays in place. For example, clearing the port field leaves the last port set.
		 */
		private void update(DocumentEvent e) {
			try {
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				// The keys here carry an "ldap" prefix, unlike the other adapters. Callers must
				// pass "ldapHost" rather than "host".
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

	// This maps SMB panel edits to the smb and smbj clients, or to remoteFile, chosen by field
	// key.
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

		/**
		 * The same full-text re-read applies here. Unknown field keys are ignored.
		 */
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
					// The inner try drops only this bad number. The port keeps its previous value
					// while the user types, for example an empty field or "4a".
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
					// remoteFile is shared with the FTP adapter, so whichever panel was edited
					// last sets the value.
					remoteFile = str;
				}
			} catch (Exception ex) {
			}
		}
	}

	// This maps FTP panel edits to the ftp client or to the shared remoteFile and remoteFileRename
	// fields.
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
					// This is the same remoteFile field the SMB adapter writes to. The last edit
					// from either panel wins.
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
					// An unparsable proxy port is ignored, and the earlier value is kept.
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

}
