package zenvizo.tools;

import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"11/06/2014","12/08/2014","21/11/2014","18/05/2015","07/07/2016","15/09/2016","26/09/2016", "29/11/2018", "06/09/2021", "22/09/2021"},
    reason={
            "auth ntlm domain",
            "bug fixed : close socket on connection error in getSocket()",
            "replyTo + htmlContent",
            "bug fixed : traces in SmtpClient",
            "ldap",
            "? menu",
            "extends MailConsole (mail utilities) - only gui here",
            "hide passwords",
            "imap options",
            "smtpDsn + smtpAddDnt"
    })
public class Mail extends MailConsole implements ActionListener {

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
    jp.setFill(0);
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

      JPanel xx = new JPanel();
      xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
      xx.add(bt);

      JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
      bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Clearing sets url to an empty string rather than null. Both cases fail the prefix test
          // above and fall back to the default folder.
          url = "";
          fnfld.setText(url);
        }
      });
      xx.add(bt2);

      jp.add(xx, true);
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
      JPanel xx = new JPanel();
      xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
      final JPasswordField pwdfld = UIFactory.CreatePasswordField(passwd == null ? "" : passwd, 20);
      pwdfld.setEchoChar('*');
      pwdfld.getDocument().addDocumentListener(new DocumentAdapter("passwd"));
      xx.add(pwdfld);

      JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
      bt2.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // An echo char of 0 shows the password in clear text, so this button toggles between
          // hidden and visible.
          pwdfld.setEchoChar(pwdfld.getEchoChar() == 0 ? '*' : 0);
        }
      });
      xx.add(bt2);

      jp.addRightComponent(xx, 2, 1);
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
        jp.setFill(0);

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
        jp.setFill(0);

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
}
