package zenvizo.tools;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;

/**
 * Swing tool for running SSL and HTTP(S) connection tests. Each panel writes the user's input
 * straight into this object's fields or into the shared Http instance, and the background
 * ProcessThread reads them from there.
 */
@ClassVersion(date = { "31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021" }, reason = { "new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj" })
public class TxTool implements ActionListener {

    JFrame frame;
    String file;

    /**
     * TCP
     */
    String host;
    // The SSL panel shows this port until the user types another.
    int port = 443;
    String keystore;
    String keypass;
    boolean handshake;
    String truststore;
    String trustpass;
    // This holds "ssl" or "http", the panel chosen as default. It is set only when a title
    // checkbox is ticked and is never cleared when one is unticked, so the last panel ticked wins.
    String defaultPanel;

    // Builds the SSL test panel. Every editable value is bound to a field of this object, so the
    // panel must be built after those fields hold their starting values.
    private JPanel createSslPanel()
    {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);

        // Titre
        JLabel lab = new JLabel("Test SSL");
        // Makes the title 5 points larger than the default label font, for example 12 to 17,
        // keeping the same font name.
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        jp.add(lab);

        // Starts ticked only when this panel is the default one. Unticking it has no effect on
        // defaultPanel.
        JCheckBox check = new JCheckBox("", "ssl".equals(defaultPanel));
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (((JCheckBox)e.getSource()).isSelected())
                    defaultPanel = "ssl";
            }
        });
        jp.add(check, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();

        // Nom du serveur
        jp.addLabel("Nom du serveur", true);
        // A null host is shown as an empty string because the text field is given text, not null.
        // The same null-to-"" rule applies to every other field built from stored state.
        JBTextField fld = UIFactory.CreateJBTextField(0, host==null?"":host, 40);
        // The key "host" tells DocumentAdapter which field to update on each edit. The keys
        // "port", "keypass" and "trustpass" below must match in the same way.
        fld.getDocument().addDocumentListener(new DocumentAdapter("host"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Port
        jp.addLabel("Port", true);
        // NUMBERED_FIELD is used for the port, which is later held as an int.
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, ""+port, 5);
        fld.getDocument().addDocumentListener(new DocumentAdapter("port"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Keystore
        jp.addLabel("Fichier Keystore", true);
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField ksfld = UIFactory.CreateJBTextField(0, keystore==null?"":keystore, 30);
        // The path cannot be typed in. It changes only through the chooser or the delete button,
        // so the field and the keystore value stay in step.
        ksfld.setEditable(false);
        ps.add(ksfld);

        JButton bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        // Directories are accepted so the user can move through folders. The
                        // extension check ignores case, so ".P12" passes as well as ".p12".
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ksfld.setText(p12file);
                        // The field shows the absolute path, and this is the value stored.
                        keystore = p12file;
                    }
                }
            }
        });
        ps.add(bt);
        JButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ksfld.setText("");
                // Deleting sets the keystore to null rather than "". This matches an unset value,
                // which the panel displays as an empty field.
                keystore = null;
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Keystore PassPhrase
        jp.addLabel("Passphrase", true);
        // This passphrase field shows its text in clear. The HTTP panel uses a masked field for
        // the same kind of value.
        fld = UIFactory.CreateJBTextField(0, keypass==null?"":keypass, 20);
        fld.getDocument().addDocumentListener(new DocumentAdapter("keypass"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Truststore
        jp.addLabel("Fichier Truststore", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField tsfld = UIFactory.CreateJBTextField(0, truststore==null?"":truststore, 30);
        tsfld.setEditable(false);
        ps.add(tsfld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier truststore");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        // Only .jks files are offered for the truststore, while the keystore also
                        // accepts .p12 and .pfx.
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier truststore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        tsfld.setText(p12file);
                        truststore = p12file;
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tsfld.setText("");
                truststore = null;
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Truststore PassPhrase
        jp.addLabel("Passphrase", true);
        fld = UIFactory.CreateJBTextField(0, trustpass==null?"":trustpass, 20);
        fld.getDocument().addDocumentListener(new DocumentAdapter("trustpass"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // StartHandshake
        jp.addLabel("Handshake", true);
        check = new JCheckBox("startHandshake", handshake);
        // The inverted ComponentEnabler is added as a listener before the listener that stores the
        // flag.
        ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true);
        check.addActionListener(ce);
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Keeps the field in step with the checkbox on every click, ticked or not.
                handshake = ((JCheckBox)e.getSource()).isSelected();
            }
        });
        jp.add(check);

        jp.changeLine();
        jp.terminate();

        // One row with as many columns as there are buttons, and a 5-pixel gap between them.
        JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
        bt = new JButton("Connexion");
        bt.setToolTipText("Effectuer un test de connexion");
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher le test de connexion dans une thread
                ProcessThread process = new ProcessThread("cnx", "ssl");
                JBPrefs dlog = process.createProgressDialog(frame);
                // The thread is started before the dialog is shown. If the dialog is modal,
                // setVisible blocks the event thread until it closes, so starting the work
                // afterwards would be too late.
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

    /**
     * Http
     */
    Http http = new Http();

    // Builds the HTTP(S) test panel. Its values go into the Http instance rather than into fields
    // of this class.
    private JPanel createHttpPanel()
    {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);

        // Titre
        JLabel lab = new JLabel("Test HTTP(s)");
        lab.setFont(new Font(lab.getFont().getName(), Font.BOLD, lab.getFont().getSize()+5));
        jp.add(lab);

        JCheckBox check = new JCheckBox("", "http".equals(defaultPanel));
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (((JCheckBox)e.getSource()).isSelected())
                    defaultPanel = "http";
            }
        });
        jp.add(check, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();

        // URL
        jp.addLabel("URL", true);
        JBTextField fld = UIFactory.CreateJBTextField(0, http.getUrl()==null?"":http.getUrl(), 60);
        // HttpDocumentAdapter maps each key, such as "url", "user" or "password", to a setter on
        // the Http instance, so each key must name the value its field edits.
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("url"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // User
        jp.addLabel("Utilisateur", true);
        fld = UIFactory.CreateJBTextField(0, http.getUser()==null?"":http.getUser(), 20);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("user"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Password
        jp.addLabel("Mot de passe", true);
        JPanel xx = new JPanel();
        xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
        final JPasswordField pwdfld = UIFactory.CreatePasswordField(http.getPassword()==null?"":http.getPassword(), 20);
        pwdfld.setEchoChar('*');
        pwdfld.getDocument().addDocumentListener(new HttpDocumentAdapter("password"));
        xx.add(pwdfld);
        JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // An echo char of (char)0 shows the text in clear, and '*' masks it, so each click
                // switches between the two states.
                pwdfld.setEchoChar( pwdfld.getEchoChar()==(char)0?'*':(char)0 );
            }
        });
        xx.add(bt2);
        jp.addRightComponent(xx, 2, 1);

        jp.changeLine();

        // IgnoreBadCertificate
        jp.addLabel("Accepter tous les certificats", true);
        check = new JCheckBox("ignoreBadCertificate", http.isIgnoreBadCertificate());
        ComponentEnabler ce = new ComponentEnabler(); ce.setInverted(true);
        check.addActionListener(ce);
        check.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Stores the checkbox state in Http on every click, whether ticked or unticked.
                http.setIgnoreBadCertificate(((JCheckBox)e.getSource()).isSelected());
            }
        });
        jp.add(check);

        jp.changeLine();

        // Header
        jp.addLabel("En-tête(s)", true);
        // The headers are edited as one string and passed under the key "httpHeader".
        fld = UIFactory.CreateJBTextField(0, http.getRequestHeaderAsString()==null?"":http.getRequestHeaderAsString(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("httpHeader"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Keystore
        jp.addLabel("Fichier Keystore", true);
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField ksfld = UIFactory.CreateJBTextField(0, http.getKeystore()==null?"":http.getKeystore(), 30);
        ksfld.setEditable(false);
        ps.add(ksfld);

        JButton bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true;
                        return false;
                    }

                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ksfld.setText(p12file);
                        // The chosen keystore path goes into Http, not into this class's own
                        // keystore field, so the SSL and HTTP panels keep separate keystores.
                        http.setKeystore(p12file);
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ksfld.setText("");
                http.setKeystore(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Keystore PassPhrase
        jp.addLabel("Passphrase", true);
        xx = new JPanel();
        xx.setLayout(new BoxLayout(xx, BoxLayout.X_AXIS));
        final JPasswordField passfld = UIFactory.CreatePasswordField(http.getKeypass()==null?"":http.getKeypass(), 20);
        passfld.setEchoChar('*');
        passfld.getDocument().addDocumentListener(new HttpDocumentAdapter("keypass"));
        xx.add(passfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                passfld.setEchoChar( passfld.getEchoChar()==(char)0?'*':(char)0 );
            }
        });
        xx.add(bt2);
        jp.addRightComponent(xx, 2, 1);

        jp.changeLine();
        jp.addVerticalStrut(10);
        jp.changeLine();

        // Parameters
        jp.addLabel("Paramètre(s)", true);
        // Form parameters and JSON parameters are separate values with their own keys.
        fld = UIFactory.CreateJBTextField(0, http.getParameters()==null?"":http.getParameters(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("parameters"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Parameters
        jp.addLabel("Paramètre(s) JSON", true);
        fld = UIFactory.CreateJBTextField(0, http.getJsonParameters()==null?"":http.getJsonParameters(), 60);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("jsonparameters"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Fichier d'entrée POST
        lab = jp.addLabel("Fichier d'entrée", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The read-only field shows the input filename from Http, while the chooser stores the
        // File object itself through setInputFile.
        final JBTextField dfld = UIFactory.CreateJBTextField(0, http.getInputFilename()==null?"":http.getInputFilename(), 30);
        dfld.setEditable(false);
        ps.add(dfld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier à envoyer");
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        dfld.setText(file);
                        // Only the File is passed to Http. The displayed text is its absolute
                        // path.
                        http.setInputFile(jfc.getSelectedFile());
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dfld.setText("");
                // Clearing passes null to Http so that no input file is set.
                http.setInputFile(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();

        // Nom du fichier envoyé POST
        jp.addLabel("Nom du fichier envoyé", true);
        // This editable field also starts from the input filename, but its edits go under the
        // "inputfile" key.
        fld = UIFactory.CreateJBTextField(0, http.getInputFilename()==null?"":http.getInputFilename(), 20);
        fld.getDocument().addDocumentListener(new HttpDocumentAdapter("inputfile"));
        jp.addRightComponent(fld, 2, 1);

        jp.changeLine();

        // Fichier de sortie GET
        lab = jp.addLabel("Fichier de sortie", true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JBTextField ofld = UIFactory.CreateJBTextField(0, http.getOutputFile()==null?"":http.getOutputFile(), 30);
        ofld.setEditable(false);
        ps.add(ofld);
        bt = new JButton("choisir");
        bt.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier où enregistrer le retour");
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
                {
                    String file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = JFileChooser.APPROVE_OPTION;
                    if (ret == JFileChooser.APPROVE_OPTION)
                    {
                        ofld.setText(file);
                        // Stores the absolute path as a string, unlike the input file, which is
                        // stored as a File.
                        http.setOutputFile(file);
                    }
                }
            }
        });
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ofld.setText("");
                http.setOutputFile(null);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps, 2, 1);

        jp.changeLine();
        jp.terminate();

        JPanel p2 = new JPanel(new GridLayout(1, 0, 5, 1));
        bt = new JButton("GET");
        bt.setToolTipText("Effectuer une requête HTTP GET");
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher le download dans une thread
                ProcessThread process = new ProcessThread("get", "http");
                JBPrefs dlog = process.createProgressDialog(frame);
                // Started before the progress dialog is shown, for the same reason as in the SSL
                // panel.
                process.start();
                dlog.setVisible(true);
            }
        });
        p2.add(bt);

        bt = new JButton("POST");
        bt.setToolTipText("Effectuer une requête HTTP POST");
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Déclencher l'upload dans une thread
                ProcessThread process = new ProcessThread("post", "http");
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
