package zenvizo.tools;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(
    date = { "11/06/2014", "12/08/2014",
             "21/11/2014", "18/05/2015", "07/07/2016", "15/09/2016", "26/09/2016",
             "29/11/2018", "06/09/2021", "22/09/2021"
  },
  reason = { "auth ntlm domain", "bug fixed : close socket on connection error in getSocket()",
             "replyTo + htmlContent", "bug fixed : traces in SmtpClient", "ldap",
  		     "? menu", "extends MailConsole (mail utilities) - only gui here", "hide passwords",
  		     "imap options", "smtpDsn + smtpAddDnt"
  }
)

public class Mail
       extends MailConsole
       implements ActionListener {

  private void completeAddressList() {
    JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(0);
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

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(0); panel.add(jp);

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
    final JBTextField txetfld = UIFactory.CreateJBTextField(0, textFile == null ? "" : textFile, 30); txetfld.setEditable(false);
    jp.add(txetfld);
    JPanel xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
            txetfld.setText(textFile);
        }
      }
    });
    xx.add(bt);
    JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    bt2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cleared to "" rather than null, so later readers see an empty path, not a missing one.
        textFile = ""; txetfld.setText(textFile);
      }
    });
    xx.add(bt2);
    jp.add(xx, true); jp.changeLine();
    
    jp.addLabel("PJ", true);
    // Same pattern as the text file: attachment is either an absolute path picked in the chooser
    // or "" after a delete.
    final JBTextField fnfld = UIFactory.CreateJBTextField(0, attachment == null ? "" : attachment, 30); fnfld.setEditable(false);
    jp.add(fnfld);
    xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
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
    xx.add(bt);
    bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        attachment = ""; fnfld.setText(attachment);
      }
    });
    xx.add(bt2);
    jp.add(xx, true); jp.changeLine();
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

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(0); panel.add(jp);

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

    JBGridLayoutPanel jp = new JBGridLayoutPanel(); jp.setFill(0); panel.add(jp);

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
    JPanel xx = new JPanel(); xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
    final JPasswordField pwdfld = UIFactory.CreatePasswordField(ldapPassword == null ? "" : ldapPassword, 20); pwdfld.setEchoChar('*');
    pwdfld.getDocument().addDocumentListener(new DocumentAdapter("ldapPassword"));
    xx.add(pwdfld);
    JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
    // toggles between hidden and visible password
    bt2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
          // An echo char of 0 makes JPasswordField show the text as typed. Any other value hides
          // it again behind '*'.
          pwdfld.setEchoChar(pwdfld.getEchoChar() == 0 ? '*' : 0);
      }
    });
    xx.add(bt2);
    jp.addRightComponent(xx, 2, 1); jp.changeLine();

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
}
