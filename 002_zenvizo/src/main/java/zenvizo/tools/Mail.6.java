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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
	date={	"11/06/2014", 
			"12/08/2014", 
			"21/11/2014", 
			"18/05/2015", 
			"07/07/2016", 
			"15/09/2016", 
			"26/09/2016",
			"29/11/2018",
			"06/09/2021",
			"22/09/2021"
	},
	reason={	"auth ntlm domain", 
			   "bug fixed : close socket on connection error in getSocket()",
			   "replyTo + htmlContent",
			   "bug fixed : traces in SmtpClient",
			   "ldap",
			   "? menu",
			   "extends MailConsole (mail utilities) - only gui here",
			   "hide passwords",
			   "imap options",
			   "smtpDsn + smtpAddDnt"
			  }
)
public class Mail extends MailConsole implements ActionListener {
	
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
		JPanel xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		final JPasswordField pwdfld = UIFactory.CreatePasswordField(smtpPassword==null?"":smtpPassword, 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new DocumentAdapter("smtpPassword")); 
		xx.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pwdfld.setEchoChar(pwdfld.getEchoChar()=='\u0000'?'*':'\u0000');
				}
			}
		);
		xx.add(bt2);
		jp.addRightComponent(xx, 2, 1);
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
		xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		JButton bt = new JButton(">>>");
		bt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeCenterPanel(createMailPanel());
			}

		});
		xx.add(bt);
		String rcpt = getAllRcpt();
		String pluriel = "";
		if (rcpt.indexOf(",") > 0) pluriel = "x";
		lab = new JLabel(" ( destinataire"+pluriel+" " + rcpt + " )");
		lab.setEnabled(false);
		xx.add(lab);
		jp.add(xx, true);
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
	
}
