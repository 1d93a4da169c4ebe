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

import zenvizo.convert.JavaXML;
import zenvizo.port.ldap.LdapClient;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;

/**
 * Transfer test tool (FTP, CIFS, LDAP).
 */

@ClassVersion(date = { "31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020","25/03/2021" },
	reason = { "new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj" })
public class TxTool implements ActionListener
{
	JFrame frame;
	
	String remoteFile;
	String remoteFileRename;
	String file;

	// The smb object holds host, domain, share, user, password and directory. The smbj object
	// holds port, timeout, auth type, KDC and realm.
	Smb smb = new Smb();
	Smbj smbj = new Smbj();
	
	// toString is overridden so that the LDAP settings render as XML through JavaXML under the
	// "ldap" root, not as the default object text. Java-specific encodings, class comments and
	// generate-all output are switched off.
	LdapClient ldap = new LdapClient() {
		public String toString() {
			JavaXML xmlConv = new JavaXML("ldap");
			xmlConv.setFormat("allow-java-encodings=false");
			xmlConv.setFormat("class-comments=false");
			xmlConv.setFormat("generate-all=false");
			return (String) xmlConv.convert(this);
		}
	};
	
	// Holds "smb" or "ldap", as set by the panels' checkboxes. It also decides which checkbox
	// starts checked.
	String defaultPanel;

	/**
	 * Create the CIFS panel.
	 */

	private JPanel createSmbPanel()
	{
		JPanel p = new JPanel(); // SMB
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Test CIFS");
		// Title font keeps the default family, in bold, 5 points larger than the default size.
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);

		JCheckBox check = new JCheckBox("", "smb".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Selecting this box makes SMB the default panel. Unselecting it leaves
				// defaultPanel unchanged, so it stays "smb" until another panel's box is selected.
				if (((JCheckBox) e.getSource()).isSelected()) {
					defaultPanel = "smb";
				}
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		
		// Collects the components that only apply when smbj is used, so one checkbox can enable or
		// disable them together.
		ComponentEnabler smbjce = new ComponentEnabler();
		
		// Collects the SPNEGO-only components (KDC and Realm).
		ComponentEnabler spnegoce = new ComponentEnabler();
		
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jp.addLabel("Serveur CIFS", true);
		// A null value is shown as an empty field rather than the text "null". The same pattern
		// applies to every text field below.
		JBTextField fld = UIFactory.CreateJBTextField(0, smb.getHost() == null ? "" : smb.getHost(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("host"));
		ps.add(fld);
		JLabel jl = boldLabel("Port");
		// The initial enabled state must be set here by hand. The enablers only act once their
		// checkbox or radio button fires.
		jl.setEnabled(isUseSmbj());
		smbjce.add(jl);
		ps.add(jl);
		// Numeric field. Port and timeout are shown with string concatenation because the getters
		// return numbers.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smbj.getPort(), 5);
		fld.setEnabled(isUseSmbj());
		smbjce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("port"));
		ps.add(fld);
		jl = boldLabel("Timeout");
		jl.setEnabled(isUseSmbj());
		smbjce.add(jl);
		ps.add(jl);
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + smbj.getTimeout(), 5);
		fld.setEnabled(isUseSmbj());
		smbjce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("timeout"));
		ps.add(fld);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("Utiliser SMJB", true);
		check = new JCheckBox("", isUseSmbj());
		// The enabler is registered before the listener that stores the new smbj flag. That
		// listener then sets both enablers explicitly, so the final state follows the stored flag.
		check.addActionListener(smbjce);
		check.addActionListener(new ActionListener()
		{
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				setUseSmbj(((JCheckBox)e.getSource()).isSelected());
				smbjce.enableAll(isUseSmbj());
				// The KDC and Realm fields need two conditions at once: the smbj option must be on
				// and the auth type must be exactly "SPNEGO". Turning smbj off therefore greys
				// them out even if SPNEGO stays selected.
				spnegoce.enableAll(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Domaine", true);
		fld = UIFactory.CreateJBTextField(0, smb.getDomain() == null ? "" : smb.getDomain(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("domain"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Partage", true);
		fld = UIFactory.CreateJBTextField(0, smb.getService() == null ? "" : smb.getService(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("service"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, smb.getUser() == null ? "" : smb.getUser(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("user"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Mot de passe", true);
		JPanel xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		// Starts masked with '*'. An empty string stands in for a null password.
		JPasswordField pwdfld = UIFactory.CreatePasswordField(smb.getPass() == null ? "" : smb.getPass(), 20);
		pwdfld.setEchoChar('*'); pwdfld.getDocument().addDocumentListener(new SmbDocumentAdapter("pass"));
		xx.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				// An echo char of 0 shows the password in clear text and '*' masks it. Each click
				// swaps between the two.
				pwdfld.setEchoChar(pwdfld.getEchoChar()==0?'*':0);
			}
		});
		xx.add(bt2);
		jp.addRightComponent(xx, 2, 1);
		jp.changeLine();
		
		lab = jp.addLabel("Type AUTH", true);
		lab.setEnabled(isUseSmbj());
		smbjce.add(lab);
		ButtonGroup grp = new ButtonGroup();
		ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		String[] secu = new String[] { "NTLM", "SPNEGO" };
		for (int i = 0; i < secu.length; i++) {
			JRadioButton btn = UIFactory.CreateRadioButton(secu[i], false);
			btn.setActionCommand(secu[i]);
			// The stored auth type is matched without regard to case. If it is null or neither
			// value, no radio button starts selected.
			if (i == 0 && "ntlm".equalsIgnoreCase(smbj.getAuthType())) btn.setSelected(true);
			else if (i==1 && "spnego".equalsIgnoreCase(smbj.getAuthType())) btn.setSelected(true);
			btn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					smbj.setAuthType(e.getActionCommand().toUpperCase());
					// The action command is the button label ("NTLM" or "SPNEGO"). Upper-casing it
					// keeps the stored auth type in the same form that the exact "SPNEGO"
					// comparisons expect.
					spnegoce.enableAll("SPNEGO".equals(smbj.getAuthType()));
				}
			});
			// The auth-type buttons belong to smbjce, so they follow the smbj checkbox like the
			// port and timeout fields.
			btn.setEnabled(isUseSmbj());
			grp.add(btn);
			ps.add(btn);
			smbjce.add(btn);
		}
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		lab = jp.addLabel("KDC", true);
		lab.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(lab);
		fld = UIFactory.CreateJBTextField(0, smbj.getKdc() == null ? "" : smbj.getKdc(), 20);
		fld.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(fld);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("kdc"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		lab = jp.addLabel("Realm", true);
		lab.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(lab);
		fld = UIFactory.CreateJBTextField(0, smbj.getRealm() == null ? "" : smbj.getRealm(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("realm"));
		fld.setEnabled(isUseSmbj() && "SPNEGO".equals(smbj.getAuthType()));
		spnegoce.add(fld);
		jp.addRightComponent(fld, 2, 1);
		
		
		
		
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		jp.addLabel("Répertoire distant", true);
		fld = UIFactory.CreateJBTextField(0, smb.getDirectory() == null ? "" : smb.getDirectory(), 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("directory"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(10);
		jp.changeLine();
		jp.addLabel("Fichier local", true);

		// Panel for choosing a local file
		xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		// Read-only. The file path changes only through the chooser or the delete button.
		final JBTextField fnfld = UIFactory.CreateJBTextField(0, file == null ? "" : file, 30);
		fnfld.setEditable(false); xx.add(fnfld);
		JButton bt = new JButton("choisir");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				jfc.setDialogType(JFileChooser.OPEN_DIALOG);
				jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jfc.setDialogTitle("Choisissez un fichier");
				if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					// Stores the absolute path, so later operations do not depend on the working
					// directory.
					file = jfc.getSelectedFile().getAbsolutePath();
					fnfld.setText(file);
				}
			}
		});
		xx.add(bt);
		bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
		bt2.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			// Clears the stored file to null and empties the displayed text.
			file = null; fnfld.setText("");
		} });
		xx.add(bt2);
		jp.add(xx, true);

		jp.changeLine();
		jp.addLabel("Fichier distant", true);
		fld = UIFactory.CreateJBTextField(0, remoteFile == null ? "" : remoteFile, 20);
		fld.getDocument().addDocumentListener(new SmbDocumentAdapter("remoteFile"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Renommer le fichier distant", true);
		fld = UIFactory.CreateJBTextField(0, remoteFileRename == null ? "" : remoteFileRename, 20);
		fld.setToolTipText("pour opérations RENAME");
		fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFileRename"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.terminate();

		// One row with as many columns as buttons, 5 pixels apart horizontally.
		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		bt = new JButton("Lister");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("list", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				// The worker thread is started before the progress dialog is shown. The operation
				// therefore does not wait for the setVisible call to return.
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("PUT");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("put", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("APPEND");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("append", "smb");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("GET");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("get", "smb");
				// GET, DELETE, RENAME and MKDIR pass the remote file name as the thread parameter.
				// It is read at click time, so it reflects the latest text typed. LIST, PUT and
				// APPEND pass no parameter.
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("DELETE");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("delete", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("RENAME");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("rename", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("MKDIR");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("mkdir", "smb");
				process.setParam(remoteFile);
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);
		
		return p;
	}

	/**
	 * Create the LDAP panel.
	 */

	private JPanel createLdapPanel()
	{
		JPanel p = new JPanel(); // LDAP
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		p.add(jp);

		JLabel lab = new JLabel("Annuaire LDAP");
		// Same enlarged bold title style as the CIFS panel.
		lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize() + 5));
		jp.add(lab);
		JCheckBox check = new JCheckBox("", "ldap".equals(defaultPanel));
		check.addActionListener(new ActionListener() {
			/**
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {
				// Selecting this box makes LDAP the default panel. Unselecting it leaves
				// defaultPanel unchanged.
				if (((JCheckBox) e.getSource()).isSelected()) defaultPanel = "ldap";
			}
		});
		jp.add(check, 2, 1);
		jp.changeLine();
		jp.addVerticalStrut(5);
		jp.changeLine();
		jp.addLabel("Serveur LDAP", true);
		
		JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JBTextField fld = UIFactory.CreateJBTextField(0, ldap.getHost() == null ? "" : ldap.getHost(), 20);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapHost")); ps.add(fld);
		ps.add(boldLabel("Port"));
		// Numeric field holding the LDAP port. Timeout and size limit below use the same kind of
		// field.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getPort(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapPort")); ps.add(fld);
		ps.add(boldLabel("Timeout"));
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getConnectionTimeout(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapTimeout")); ps.add(fld);
		// Starts checked only when the protocol is exactly "ldaps".
		check = new JCheckBox("SSL", "ldaps".equals(ldap.getProtocol()));
		ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true); check.addActionListener(ce);
		check.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			// The checkbox state maps directly to the protocol: checked gives "ldaps", unchecked
			// gives "ldap".
			ldap.setProtocol(((JCheckBox)e.getSource()).isSelected() ? "ldaps" : "ldap");
		} });
		ps.add(check);
		jp.addRightComponent(ps, 2, 1);
		jp.changeLine();
		jp.addLabel("BaseDN", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getBaseDN() == null ? "" : ldap.getBaseDN(), 40);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapBaseDn"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Utilisateur", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getUser() == null ? "" : ldap.getUser(), 30);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapUser"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Mot de passe", true);
		JPanel xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
		JPasswordField pwdfld = UIFactory.CreatePasswordField(ldap.getPassword() == null ? "" : ldap.getPassword(), 20);
		pwdfld.setEchoChar('*'); pwdfld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapPassword"));
		xx.add(pwdfld);
		JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
		bt2.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				pwdfld.setEchoChar(pwdfld.getEchoChar()==0?'*':0);
			}
		});
		xx.add(bt2);
		jp.addRightComponent(xx, 2, 1);
		jp.changeLine();
		jp.addLabel("DN", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getDn() == null ? "" : ldap.getDn(), 60);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapDn"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Filtre", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getFilter() == null ? "" : ldap.getFilter(), 60);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapFilter"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Attributs", true);
		fld = UIFactory.CreateJBTextField(0, ldap.getAttributes() == null ? "" : ldap.getAttributes(), 40);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapAttributes"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.addLabel("Nombre max", true);
		// Size limit for search results, edited as a number.
		fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, "" + ldap.getSizeLimit(), 5);
		fld.getDocument().addDocumentListener(new LdapDocumentAdapter("ldapSizelimit"));
		jp.addRightComponent(fld, 2, 1);
		jp.changeLine();
		jp.terminate();

		JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
		JButton bt = new JButton("Connexion"); bt.setToolTipText("Effectuer un test de connexion sur le serveur LDAP");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// "cnx" runs a connection test only. "list" below runs the search with the base
				// DN, filter and attributes given above.
				ProcessThread process = new ProcessThread("cnx", "ldap");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		bt = new JButton("Recherche"); bt.setToolTipText("Effectuer une recherche sur le serveur LDAP");
		bt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProcessThread process = new ProcessThread("list", "ldap");
				JBPrefs dlog = process.createProgressDialog(frame);
				process.start(); dlog.setVisible(true);
			}
		});
		p2.add(bt);
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p1.add(p2);
		p.add(p1);

		return p;
	}
}
