package zenvizo.tools;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;

@ClassVersion(date = { "11/06/2014",
		"12/08/2014",
		"21/11/2014",
		"18/05/2015",
		"07/07/2016",
		"15/09/2016",
		"26/09/2016",
		"29/11/2018",
		"06/09/2021",
		"22/09/2021" },
		reason = { "auth ntlm domain",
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

	// Runs one mail, LDAP or test operation selected by `type`. Each constructor sets only its own
	// argument, so the other fields keep their defaults (0, false or null) unless the matching
	// setter is called before start.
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
		JProgressBar	progressBar;
		JBPrefs			progressDialog;
		JBPrefs			dialog;
		File			file;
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

	}

}
