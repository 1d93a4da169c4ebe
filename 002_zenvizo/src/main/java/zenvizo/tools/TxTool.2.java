package zenvizo.tools;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.Box;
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
import javax.swing.filechooser.FileFilter;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date = { "31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021" },
              reason = { "new", 
                         "ldap + http + ssl + tcp", 
                         "hide password + MPUT",
                         "FTP+SMB rename",
                         "smbj" } )
public class TxTool implements ActionListener {    
 
    JFrame frame;

    String remoteFile; 
    String remoteFileRename;
    String file;
    
    Ftp ftp = new Ftp();

    String defaultPanel;
    
    private JPanel createFtpPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(0);
        p.add(jp);

        JLabel lab = new JLabel("Test FTP");
        lab.setFont(new java.awt.Font(lab.getFont().getName(),java.awt.Font.BOLD,(lab.getFont().getSize()+5)));
        jp.add(lab);
        // Ticking sets this panel as the default; unticking leaves defaultPanel unchanged.
        JCheckBox check = new JCheckBox("","ftp".equals(defaultPanel));
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ((((JCheckBox)e.getSource()).isSelected())) {
                    defaultPanel = "ftp";
                }
            }
        });
        jp.add(check,2,1);
        jp.changeLine();
        jp.addVerticalStrut(5);
        jp.changeLine();
        
        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        jp.addLabel("Serveur",true);
        JBTextField fld = UIFactory.CreateJBTextField(0,(ftp.getHost() == null)?"":ftp.getHost(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("host"));
        ps.add(fld);
        ps.add(boldLabel("Port"));
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getPort()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("port"));
        ps.add(fld);
        ps.add(boldLabel("Timeout"));
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getTimeout()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("timeout"));
        ps.add(fld);
        
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        // These flags fix only the initial enabled state; after that the enablers driven by the
        // protocol buttons take over.
        final boolean isSsl = "ftps".equals(ftp.getProtocol());
        final boolean isSsh = "sftp".equals(ftp.getProtocol());
        // The truststore widgets start enabled only for FTPS with a truststore file already set,
        // even though the radio choice may say otherwise.
        final boolean isTrust = "ftps".equals(ftp.getProtocol()) && !StringUtility.isEmpty(ftp.getTruststoreFile());
        
        // Created before the loops because the TLS enabler and the trust-manager loop both need
        // the same instance; it starts selected whenever the trust manager is neither "valid" nor
        // "all", including null.
        final JRadioButton truststoreBtn = UIFactory.CreateRadioButton("Truststore",!"valid".equals(ftp.getTrustManager()) && !"all".equals(ftp.getTrustManager()));
        truststoreBtn.setName("truststore");
        
        final ComponentEnabler ssh = new ComponentEnabler();
        final ComponentEnabler trust = new ComponentEnabler();
        // enabling TLS also re-enables the truststore widgets, but only when the truststore choice is selected
        final ComponentEnabler tls = new ComponentEnabler() {
            public void doEnable(boolean btnStatus) {
                for (int i = 0; i < compList.size(); i++) {
                    String name = ((Component)compList.get(i)).getName();
                    try {
                        // A non-null constraint is a fixed Boolean that takes the place of the
                        // requested status for that one component; null means follow the requested
                        // status.
                        Object obj = constraintList.get(i);
                        boolean b;
                        if (obj == null)
                            b = btnStatus;
                        else
                            b = ((Boolean)obj).booleanValue();
                        enable((Component)compList.get(i),b,recursif);
                    }
                    catch (Exception ex) {}
                    // The truststore radio button is found by the name set on it above, so
                    // renaming it or changing that name silently breaks this link.
                    if ("truststore".equals(name)) {
                        trust.enableAll(truststoreBtn.isSelected());
                    }
                }
            }
        };

        jp.addLabel("Protocole",true);
        
        ButtonGroup grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Each label's lowercase form is the protocol value stored in ftp, so these strings must
        // match the values compared against getProtocol() below.
        String[] sec = { "FTP", "FTPA", "SFTP", "FTPS" };
        for (int i = 0; i < sec.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(sec[i],false);
            btn.setActionCommand(sec[i]);
            if (i == 0)
                btn.setToolTipText("connexion FTP utilisant le client Zenvizo");
            else if (i == 1)
                btn.setToolTipText("connexion FTP utilisant le client Apache commons-net");            
            else if (i == 2)
                btn.setToolTipText("connexion SFTP utilisant le protocole SSH");            
            else if (i == 3)
                btn.setToolTipText("connexion FTPS utilisant le protocole TLS ou SSL");
            if (i == 0 && "ftp".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 1 && "ftpa".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 2 && "sftp".equals(ftp.getProtocol()))
                btn.setSelected(true);
            else if (i == 3 && "ftps".equals(ftp.getProtocol()))
                btn.setSelected(true);
            // Added first so the protocol is already stored when the enabler listeners registered
            // next run; Swing fires listeners in reverse registration order, so this order is not
            // guaranteed and should not be relied on.
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    ftp.setProtocol(e.getActionCommand().toLowerCase());
                }
            });
            // FTPS turns on the TLS group; SFTP turns on the SSH group and turns off TLS and
            // truststore; plain FTP and FTPA turn all three off.
            if (i == 3)
                btn.addActionListener(tls);
            else if (i == 2) {
                btn.addActionListener(ssh);
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        // Widgets shared by the SSH and TLS groups are switched off here, which
                        // can override what the SSH enabler just switched on, depending on the
                        // order Swing fires these listeners.
                        tls.enableAll(false);
                        trust.enableAll(false);
                    }
                });
            }
            else
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        tls.enableAll(false);
                        ssh.enableAll(false);
                        trust.enableAll(false);
                    }
                });
            grp.add(btn);
            ps.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Securit\u00e9",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] secu = { "SSL", "TLS" };
        for (int i = 0; i < secu.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(secu[i],false);
            btn.setActionCommand(secu[i]);
            // Matched ignoring case, but the button stores the value upper case.
            if (i == 0 && "ssl".equalsIgnoreCase(ftp.getSecurityProtocol()))
                btn.setSelected(true); 
            else if (i == 1 && "tls".equalsIgnoreCase(ftp.getSecurityProtocol()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    ftp.setSecurityProtocol(e.getActionCommand().toUpperCase());
                }
            });
            btn.setEnabled(isSsl);
            grp.add(btn);
            ps.add(btn);
            tls.add(btn);
        }
        
        ps.add(Box.createHorizontalStrut(10));
        lab = boldLabel("Implicite");
        lab.setEnabled(isSsl);
        tls.add(lab);
        ps.add(lab);
        
        // Repeats the two lines above and registers the same label in the TLS group a second time.
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        
        String[] impl = { "Oui", "Non" };
        for (int i = 0; i < impl.length; i++) {
            // Selects "Oui" when implicit mode is on and "Non" otherwise, so exactly one button
            // starts selected.
            JRadioButton btn = UIFactory.CreateRadioButton(impl[i],(i == 0) == ftp.isImplicit());
            btn.setActionCommand(impl[i]);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    if ("Oui".equals(e.getActionCommand()))
                        ftp.setImplicit(true);
                    else
                        ftp.setImplicit(false);
                }
            });
            
            btn.setEnabled(isSsl);    
            grp.add(btn);
            ps.add(btn);
            tls.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Accepter certificat",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Only "Tous" and "Valides" map to fixed values; the third choice clears the trust manager
        // to null, and null means a truststore file is used.
        String[] tmgr = { "Tous", "Valides", "Truststore" };
        String[] tipsmgr = { "ne vérifie rien", "vérifie la date du certificat" , "utilise un fchier truststore" };
        for (int i = 0; i < tmgr.length; i++) {
            boolean b = false;
            if (i == 0)
                b = "all".equals(ftp.getTrustManager());
            else if (i == 1)
                b = "valid".equals(ftp.getTrustManager());
            else if (i == 2)
                b = !"valid".equals(ftp.getTrustManager()) && !"all".equals(ftp.getTrustManager());
            JRadioButton btn;
            if (i == 2)
                btn = truststoreBtn;
            else 
                btn = UIFactory.CreateRadioButton(tmgr[i],b);
            btn.setToolTipText(tipsmgr[i]);
            btn.setActionCommand(tmgr[i]);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    if ("Tous".equals(e.getActionCommand()))
                        ftp.setTrustManager("all");
                    else if ("Valides".equals(e.getActionCommand()))
                        ftp.setTrustManager("valid");
                    else
                        ftp.setTrustManager(null);
                }
            });
            // Only the truststore choice enables the file widgets; the other two always disable
            // them.
            if (i == 2) {
                btn.addActionListener(trust);
            }
            else {
                btn.addActionListener(new ActionListener() {
                    public void actionPerformed( ActionEvent e) {
                        trust.enableAll(false);
                    }
                });
            }
            // These buttons are also added to the TLS group, so switching protocols re-enables
            // them; the truststore button then also triggers the trust refresh in the TLS enabler.
            btn.setEnabled(isSsl);    
            grp.add(btn);
            ps.add(btn);
            tls.add(btn);
        }
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Truststore",true);
        lab.setName("trust-lab");
        lab.setEnabled(isTrust);
        trust.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Read-only: the path can only be set through the chooser or cleared with the delete
        // button, so ftp and the field stay in step.
        final JBTextField tsfld = UIFactory.CreateJBTextField(0,(ftp.getTruststoreFile() == null)?"":ftp.getTruststoreFile(),30);
        trust.add(tsfld);
        tsfld.setEditable(false);
        ps.add(tsfld);
        JButton bt = new JButton("choisir");
        bt.setName("trust-bt");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Set up as an open dialog with this filter, then shown with showSaveDialog, so
                // the dialog takes on save-dialog behaviour.
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        // Also accepts .jks, although the dialog title names only PKCS#12.
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true; 
                        return false;
                    }
                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    // ret is always 0, so the chosen path is always accepted.
                    int ret = 0;
                    if (ret == 0) {
                        tsfld.setText(p12file);
                        ftp.setTruststoreFile( p12file );
                    }
                }
            }
        });
        bt.setEnabled(isTrust);
        trust.add(bt);
        ps.add(bt);
        JBHyperlinkButton bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.setName("trust-bt2");
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The field is cleared to an empty string while ftp receives null, so ftp never
                // holds an empty truststore path.
                tsfld.setText("");
                ftp.setTruststoreFile(null);
            }
        });
        bt2.setEnabled(isTrust);
        trust.add(bt2);
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("MDP Truststore",true);
        lab.setEnabled(isTrust);
        trust.add(lab);
        JPanel xx = new JPanel();
        xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
        final JPasswordField tpassfld = UIFactory.CreatePasswordField((ftp.getTruststorePass() == null)?"":ftp.getTruststorePass(),20);
        tpassfld.setToolTipText("mot de passe du fichier truststore");
        tpassfld.setEchoChar('*');
        tpassfld.getDocument().addDocumentListener(new FtpDocumentAdapter("truststorePass"));
        // Enabled for SFTP too: it belongs to both the TLS and SSH groups, although it is labelled
        // as the truststore password.
        tpassfld.setEnabled(isSsl || isSsh);
        tls.add(tpassfld);
        ssh.add(tpassfld);
        xx.add(tpassfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An echo char of 0 shows the text in clear; this button toggles between that and
                // '*'.
                tpassfld.setEchoChar( (tpassfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        xx.add(bt2);
        jp.addRightComponent(xx,2,1);        
        jp.changeLine();

        lab = jp.addLabel("Options TLS",true);
        lab.setEnabled(isSsl);
        tls.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        check = new JCheckBox("Force PROT-P",ftp.isForceProtP());
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ftp.setForceProtP(((JCheckBox)e.getSource()).isSelected());
            }
        });
        check.setEnabled(isSsl);
        ps.add(check);
        tls.add(check);
        ps.add(Box.createHorizontalStrut(10));
        check = new JCheckBox("Re-use TLS Sess",ftp.isReuseTlsSession());
        check.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ftp.setReuseTlsSession(((JCheckBox)e.getSource()).isSelected());
            }
        });
        check.setEnabled(isSsl);
        tls.add(check);
        ps.add(check);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
         
        lab = jp.addLabel("Keystore",true);
        lab.setEnabled(isSsl || isSsh);
        tls.add(lab);
        ssh.add(lab);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Holds a PKCS#12 file for FTPS or a private key for SFTP, yet the chooser filter shows
        // only .jks/.p12/.pfx files apart from directories.
        final JBTextField ksfld = UIFactory.CreateJBTextField(0,(ftp.getKeystoreFile() == null)?"":ftp.getKeystoreFile(),30);
        ksfld.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        ksfld.setEditable(false);
        ps.add(ksfld);
        bt = new JButton("choisir");
        bt.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier PKCS#12");
                jfc.setFileFilter(new FileFilter() {
                    public boolean accept(File f) {
                        if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jks") || f.getName().toLowerCase().endsWith(".p12") || f.getName().toLowerCase().endsWith(".pfx"))
                            return true; 
                        return false;
                    }
                    public String getDescription() {
                        return "Fichier PKCS#12 (.p12, .pfx) ou Keystore (.jks)";
                    }
                });
                if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    String p12file = jfc.getSelectedFile().getAbsolutePath();
                    int ret = 0;
                    if (ret == 0) {
                        ksfld.setText(p12file);
                        ftp.setKeystoreFile( p12file );
                    }
                }
            }
        });
        bt.setEnabled(isSsl || isSsh);
        tls.add(bt);
        ssh.add(bt);
        ps.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.setToolTipText("fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ksfld.setText("");
                ftp.setKeystoreFile(null);
            }
        });
        bt2.setEnabled(isSsl || isSsh);
        tls.add(bt2);
        ssh.add(bt2);
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        lab = jp.addLabel("Passphrase",true);
        lab.setEnabled(isSsl || isSsh);
        tls.add(lab);
        ssh.add(lab);
        xx = new JPanel();
        xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
        final JPasswordField passfld = UIFactory.CreatePasswordField((ftp.getKeystorePass() == null)?"":ftp.getKeystorePass(),20);
        passfld.setToolTipText("mot de passe du fichier PKCS#12 (pour FTPS) ou clé privée (pour SFTP)");
        passfld.setEchoChar('*');
        passfld.getDocument().addDocumentListener(new FtpDocumentAdapter("keystorePass"));
        passfld.setEnabled(isSsl || isSsh);
        tls.add(passfld);
        ssh.add(passfld);
        xx.add(passfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                passfld.setEchoChar( (passfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        xx.add(bt2);
        jp.addRightComponent(xx,2,1);        
        jp.changeLine();
        
        jp.addLabel("Mode",true);
        grp = new ButtonGroup();
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String[] mod = { "Actif", "Passif" };
        for (int i = 0; i < mod.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(mod[i],false);
            btn.setActionCommand(mod[i]);
            // Neither button starts selected if the stored mode is neither "active" nor "pasv".
            if (i == 0 && "active".equalsIgnoreCase(ftp.getMode()))
                btn.setSelected(true); 
            else if (i == 1 && "pasv".equalsIgnoreCase(ftp.getMode()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    // Any command other than "Passif" stores "active".
                    if ("Passif".equals(e.getActionCommand()))
                        ftp.setMode("pasv");
                    else
                        ftp.setMode("active");
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }     
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Type"));
        grp = new ButtonGroup();
        String[] typ = { "Binaire", "ASCII" };
        for (int i = 0; i < typ.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(typ[i],false);
            btn.setActionCommand(typ[i]);
            if (i == 0 && "bin".equalsIgnoreCase(ftp.getType()))
                btn.setSelected(true); 
            else if (i == 1 && "ascii".equalsIgnoreCase(ftp.getType()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    if ("Binaire".equals(e.getActionCommand()))
                        ftp.setType("bin");
                    else
                        ftp.setType("ascii");
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }     
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
                
        jp.addLabel("Options",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getOptions() == null)?"":ftp.getOptions(),50);
        fld.setToolTipText("options supplémentaires key=value séparés par ;");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("options"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Post-commande",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getPostCommand() == null)?"":ftp.getPostCommand(),50);
        fld.setToolTipText("commande(s) effectuée(s) après transfert key=value séparés par ;");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("postCommand"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
                
        jp.addVerticalStrut(10);
        jp.changeLine();
        
        jp.addLabel("Utilisateur",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getUser() == null)?"":ftp.getUser(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("user"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
        
        jp.addLabel("Mot de passe",true); 
        xx = new JPanel();
        xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
        final JPasswordField pwdfld = UIFactory.CreatePasswordField((ftp.getPassword() == null)?"":ftp.getPassword(),20);
        pwdfld.setEchoChar('*');
        pwdfld.getDocument().addDocumentListener(new FtpDocumentAdapter("password"));
        xx.add(pwdfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pwdfld.setEchoChar( (pwdfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        xx.add(bt2);
        jp.addRightComponent(xx,2,1);        
        jp.changeLine();
        
        jp.addLabel("Répertoire distant",true);
        fld = UIFactory.CreateJBTextField(0,(ftp.getRemoteDir() == null)?"":ftp.getRemoteDir(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteDir"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();
        
        jp.addVerticalStrut(10);
        jp.changeLine();

        jp.addLabel("Fichier local",true);
        xx = new JPanel();
        xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
        // The local file lives on this tool, not on ftp, and the operation threads read it from
        // here.
        final JBTextField fnfld = UIFactory.CreateJBTextField(0,(this.file == null)?"":this.file,30);
        fnfld.setToolTipText("pour opérations PUT / APPEND / GET");
        fnfld.setEditable(false);
        xx.add(fnfld);
        bt = new JButton("choisir");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.OPEN_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jfc.setDialogTitle("Choisissez un fichier");
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // Updated only on approval, so cancelling keeps the previous file.
                    file = jfc.getSelectedFile().getAbsolutePath();
                    fnfld.setText(file);
                }
            }
        });
        xx.add(bt);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                file = null;
                fnfld.setText("");
            }
        });
        xx.add(bt2);
        jp.add(xx,true);
        jp.changeLine();
                
        jp.addLabel("Fichier distant",true); 
        // remoteFile and remoteFileRename are tool fields updated by the document adapter, which
        // is keyed by these names.
        fld = UIFactory.CreateJBTextField(0,(this.remoteFile == null)?"":this.remoteFile,20);
        fld.setToolTipText("pour opérations PUT / APPEND / GET");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFile"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Renommer le fichier distant",true); 
        fld = UIFactory.CreateJBTextField(0,(this.remoteFileRename == null)?"":this.remoteFileRename,20);
        fld.setToolTipText("pour opérations RENAME");
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("remoteFileRename"));
        jp.addRightComponent(fld,2,1);        
        jp.changeLine();

        jp.addLabel("Proxy",true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.add(boldLabel("Host"));
        fld = UIFactory.CreateJBTextField(0,(ftp.getProxyHost() == null)?"":ftp.getProxyHost(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyHost"));
        ps.add(fld);
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Port"));
        // A port of 0 or other default is shown as its number, since the int is turned into text
        // with no null check.
        fld = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,ftp.getProxyPort()+"",5);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyPort"));
        ps.add(fld);      
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Type"));
        grp = new ButtonGroup();
        String[] proxyType = { "HTTP", "SOCKS" };
        for (int i = 0; i < proxyType.length; i++) {
            JRadioButton btn = UIFactory.CreateRadioButton(proxyType[i],false);
            btn.setActionCommand(proxyType[i]);
            // Neither button starts selected if the stored proxy type is unset or unknown.
            if (i == 0 && "HTTP".equalsIgnoreCase(ftp.getProxyType()))
                btn.setSelected(true); 
            else if (i == 1 && "SOCKS".equalsIgnoreCase(ftp.getProxyType()))
                btn.setSelected(true);
            btn.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    ftp.setProxyType(e.getActionCommand().toUpperCase());
                }
            });    
            grp.add(btn);
            ps.add(btn);
        }              
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        jp.addLabel(" ",true);
        ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.add(boldLabel("User"));
        fld = UIFactory.CreateJBTextField(0,(ftp.getProxyUser() == null)?"":ftp.getProxyUser(),20);
        fld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyUser"));
        ps.add(fld);
        ps.add(Box.createHorizontalStrut(10));
        ps.add(boldLabel("Password"));
        final JPasswordField proxypassfld = UIFactory.CreatePasswordField((ftp.getProxyPassword() == null)?"":ftp.getProxyPassword(),20);
        proxypassfld.setEchoChar('*');
        proxypassfld.getDocument().addDocumentListener(new FtpDocumentAdapter("proxyPassword"));
        ps.add(proxypassfld);
        bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("content16Icon"));
        bt2.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                proxypassfld.setEchoChar( (proxypassfld.getEchoChar() == 0)?'*':(char)0);
            }
        });
        ps.add(bt2);
        jp.addRightComponent(ps,2,1);        
        jp.changeLine();
        
        // Closes the grid layout; it must come after the last row is added.
        jp.terminate();
        
        JPanel p2 = new JPanel(new GridLayout(1,0,5,1));
        bt = new JButton("Parser");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each button starts a fresh ProcessThread with an operation key and the "ftp"
                // target; the thread starts before the dialog is shown, because setVisible blocks
                // when the dialog is modal.
                ProcessThread process = new ProcessThread( "parse-list", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        p2.add(bt);
        
        bt = new JButton("Lister");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "list", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });
        
        p2.add(bt);
        
        bt = new JButton("PUT");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "put", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        p2.add(bt);
        bt = new JButton("APPEND");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "append", "ftp");
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        
        p2.add(bt);
        bt = new JButton("GET");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "get", "ftp");
                // GET, DELETE, RENAME and MKDIR pass the remote file name as their parameter; it
                // may be null if the field was never filled in.
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
            }
        });        
        
        p2.add(bt);
        
        bt = new JButton("MGET");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setDialogTitle("Choisissez un dossier de destination");
                // Declared as a save dialog, but shown with showOpenDialog; the chosen folder is
                // the local destination.
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    ProcessThread process = new ProcessThread( "mget", "ftp");
                    process.setParam(jfc.getSelectedFile().getAbsolutePath());
                    JBPrefs dlog = process.createProgressDialog(frame);
                    process.start();
                    dlog.setVisible(true);
                }
            }
        });        
        p2.add(bt);
        
        bt = new JButton("MPUT");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setDialogType(JFileChooser.SAVE_DIALOG);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setDialogTitle("Choisissez le dossier contenant les fichiers à envoyer");
                // Here the chosen folder is the local source of the files to send.
                if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    ProcessThread process = new ProcessThread( "mput", "ftp");
                    process.setParam(jfc.getSelectedFile().getAbsolutePath());
                    JBPrefs dlog = process.createProgressDialog(frame);
                    process.start();
                    dlog.setVisible(true);
                }
            }
        });        
        p2.add(bt);
        
        bt = new JButton("DELETE");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "delete", "ftp" );
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
                
            }
        });
        p2.add(bt);
        
        bt = new JButton("RENAME");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "rename", "ftp" );
                process.setParam(remoteFile);
                JBPrefs dlog = process.createProgressDialog(frame);
                process.start();
                dlog.setVisible(true);
                
            }
        });
        p2.add(bt);
        
        bt = new JButton("MKDIR");
        bt.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProcessThread process = new ProcessThread( "mkdir", "ftp" );
                process.setParam(remoteFile);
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
