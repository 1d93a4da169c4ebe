package zenvizo.tools;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"11/06/2014","12/08/2014","21/11/2014","18/05/2015","07/07/2016","15/09/2016","26/09/2016","29/11/2018","06/09/2021","22/09/2021"}, reason={"auth ntlm domain","bug fixed : close socket on connection error in getSocket()","replyTo + htmlContent","bug fixed : traces in SmtpClient","ldap","? menu","extends MailConsole (mail utilities) - only gui here","hide passwords","imap options","smtpDsn + smtpAddDnt"})
public class Mail extends MailConsole implements ActionListener {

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
		JPanel xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		// The keystore path cannot be typed. It changes only through the chooser or the delete
		// button, so keystore is either null or an absolute path. A null value is shown as an
		// empty field.
		final JBTextField fnfld=UIFactory.CreateJBTextField(0, keystore == null ? "":keystore, 30);
		fnfld.setEditable(false);
		xx.add(fnfld);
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
		xx.add(bt);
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
		xx.add(bt2);
		jp.add(xx, true);
		jp.changeLine();

		jp.addLabel("Mot de passe", true);
		xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		// A null password is shown as an empty field.
		final JPasswordField pwdfld=UIFactory.CreatePasswordField( keystorePassword == null ? "":keystorePassword, 20);
		pwdfld.setEchoChar('*');
		pwdfld.getDocument().addDocumentListener(new DocumentAdapter("keystorePassword"));
		xx.add(pwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				// An echo char of 0 shows the text in clear. Each click toggles between masked
				// ('*') and visible.
				pwdfld.setEchoChar(pwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}
		});
		xx.add(bt2);
		jp.addRightComponent(xx, 2,1);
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
		xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		final JPasswordField aliaspwdfld=UIFactory.CreatePasswordField(keystoreAliasPassword == null ? "":keystoreAliasPassword, 20);
		aliaspwdfld.setEchoChar('*');
		aliaspwdfld.getDocument().addDocumentListener(new DocumentAdapter("keystoreAliasPassword"));
		xx.add(aliaspwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				aliaspwdfld.setEchoChar(aliaspwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}
		});
		xx.add(bt2);
		jp.addRightComponent(xx, 2,1);
		jp.changeLine();

		jp.addVerticalStrut(20);
		jp.changeLine();
		
		jp.addLabel("Certificat du destinataire (pem)", true);
		xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		final JBTextField cerfld=UIFactory.CreateJBTextField(0, certificateFile == null ? "":certificateFile, 30);
		cerfld.setEditable(false);
		xx.add(cerfld);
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
		xx.add(bt);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				certificateFile=null;
				cerfld.setText("");
			}
		});
		xx.add(bt2);
		jp.add(xx, true);
		jp.changeLine();

		jp.addVerticalStrut(20);
		jp.changeLine();
		lab=new JLabel("Truststore");
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
		jp.add(lab , 2,1);
		jp.changeLine();

		jp.addLabel("Fichier PKCS#12", true);
		xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		final JBTextField fnfld2=UIFactory.CreateJBTextField(0, truststore == null ? "":truststore, 30);
		// Unlike the keystore path, the truststore path is editable. Typed text goes through the
		// DocumentAdapter for "truststore", and the chooser also writes the field directly.
		fnfld2.setEditable(true);
		fnfld2.getDocument().addDocumentListener(new DocumentAdapter("truststore"));
		xx.add(fnfld2);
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
		xx.add(bt);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				truststore=null;
				fnfld2.setText("");
			}
		});
		xx.add(bt2);
		jp.add(xx, true);
		jp.changeLine();

		jp.addLabel("Mot de passe", true);
		xx=new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		final JPasswordField trustpwdfld=UIFactory.CreatePasswordField( truststorePassword == null ? "":truststorePassword, 20);
		trustpwdfld.setEchoChar('*');
		trustpwdfld.getDocument().addDocumentListener(new DocumentAdapter("truststorePassword"));
		xx.add(trustpwdfld);
		bt2=new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				trustpwdfld.setEchoChar(trustpwdfld.getEchoChar() == (char)0 ? '*':(char)0);
			}		
		});
		xx.add(bt2);
		jp.addRightComponent(xx, 2,1);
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

}
