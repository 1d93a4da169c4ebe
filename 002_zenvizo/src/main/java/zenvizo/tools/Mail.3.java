package zenvizo.tools;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileFilter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"11/06/2014", "12/08/2014", "21/11/2014", "18/05/2015", "07/07/2016", "15/09/2016", "26/09/2016",
		"29/11/2018", "06/09/2021", "22/09/2021" }, 
	reason = { "auth ntlm domain", "bug fixed : close socket on connection error in getSocket()", "replyTo + htmlContent",
		"bug fixed : traces in SmtpClient", "ldap", "? menu", "extends MailConsole (mail utilities) - only gui here",
		"hide passwords", "imap options", "smtpDsn + smtpAddDnt" })
public class Mail extends MailConsole implements ActionListener {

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
		JPanel xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
		xx.add(rb);

		b = "pop".equals(startPanel);
		rb = new JRadioButton("POP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "pop";
			}
		});
		grp.add(rb);
		xx.add(rb);

		b = "imap".equals(startPanel);
		rb = new JRadioButton("IMAP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "imap";
			}
		});
		grp.add(rb);
		xx.add(rb);

		b = "maildir".equals(startPanel);
		rb = new JRadioButton("Maildir", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "maildir";
			}
		});
		grp.add(rb);
		xx.add(rb);

		b = "mkmail".equals(startPanel);
		rb = new JRadioButton("Création mail", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mkmail";
			}
		});
		grp.add(rb);
		xx.add(rb);

		jp.add(xx);
		jp.changeLine();

		jp.addLabel(" ", true);
		xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));

		b = "mail".equals(startPanel);
		rb = new JRadioButton("Lecture mail", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mail";
			}
		});
		grp.add(rb);
		xx.add(rb);

		b = "mss".equals(startPanel);
		rb = new JRadioButton("MSSanté", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "mss";
			}
		});
		grp.add(rb);
		xx.add(rb);

		b = "ldap".equals(startPanel);
		rb = new JRadioButton("LDAP", b);
		rb.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startPanel = "ldap";
			}
		});
		grp.add(rb);
		xx.add(rb);
		jp.add(xx);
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
		xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
		xx.add(bt);
		jp.addRightComponent(xx, 2, 1);
		jp.changeLine();

		jp.addLabel("Lecteur texte", true);
		final JBTextField txtfld = UIFactory.CreateJBTextField(0, textViewer == null ? "" : textViewer, 30);
		txtfld.setEditable(false);
		jp.add(txtfld);
		xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
		xx.add(bt);
		jp.addRightComponent(xx, 2, 1);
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
		
		JPanel xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
		xx.add(bt);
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
		xx.add(bt2);
		jp.addRightComponent(xx, 2, 1);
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
		xx = new JPanel();
		xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
		xx.add(bt);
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
		xx.add(bt2);
		jp.addRightComponent(xx, 2, 1);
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
}
