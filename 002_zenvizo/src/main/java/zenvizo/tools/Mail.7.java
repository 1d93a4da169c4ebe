package zenvizo.tools;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.ui.ComponentEnabler;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBHyperlinkButton;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;

/**
 * Swing front end over MailConsole. Each control writes its value straight into an inherited field
 * as it changes, so the form keeps no copy of the mail settings.
 */
@ClassVersion( 
		date={
			"11/06/2014",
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
			}
		)

public class Mail extends MailConsole implements ActionListener {

    // Set only when useComboBox is true; otherwise these stay null and plain text fields are used
    // instead.
    MultipleComboBox fromCb;
    JComboBox toCb;
    JComboBox ccCb;
    JComboBox bccCb;
    
    // Builds the whole mail-creation form from the current field values, with a null value shown
    // as an empty field. Each call creates new components and listeners.
    private JPanel createMailPanel() {
        
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
        JBGridLayoutPanel jp = new JBGridLayoutPanel();
        // NONE keeps every component at its preferred size instead of stretching it to the grid
        // cell.
        jp.setFill(GridBagConstraints.NONE);
        p.add(jp);
        JLabel lab = new JLabel("Création de mail");
        lab.setFont(new Font(lab.getFont().getName(),Font.BOLD,lab.getFont().getSize()+5));
        jp.add(lab,3,1);
        jp.changeLine();
        
    	jp.addVerticalStrut(5);
    	jp.changeLine();
    	jp.addLabel("Expéditeur", true);
        
        if (useComboBox) {
        	jp.setBackground(Color.ORANGE);
        	String[] list = getList("from");
    		// A null from is shown as "" in the combo, but the field itself stays null until
    		// edited.
    		fromCb = new MultipleComboBox(0,from==null?"":from,40);
    		fromCb.buildPopup(list,null,null,null,true);
        	jp.add(fromCb);
        	JButton bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,from==null?"":from,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("from"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Destinataire", true);
        
        if (useComboBox) {
        	String[] list = getList("to");
            toCb = new JComboBox(list);
            // Preselects the first entry equal to to. With no match, or a null to, JComboBox keeps
            // its default selection (the first item of a non-empty list), but to is not updated
            // until the listener below fires. The shown value can therefore differ from the field.
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(to)) {
            		toCb.setSelectedIndex(i);
            		break;
            	}
            }
            toCb.setEditable(true);
            toCb.setMaximumRowCount(10);
            toCb.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		// For an editable combo the selected item may be free text typed by the user,
            		// not one of the listed entries.
            		to =  (String) ((JComboBox)e.getSource()).getSelectedItem();
            	}
            });
            jp.add(toCb);
        	JButton bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,to==null?"":to,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("to"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Copie à", true);
        
        if (useComboBox) {
        	JPanel ps = new JPanel();
        	ps.setLayout(new BoxLayout(ps,BoxLayout.X_AXIS));
        	String[] list = getList("cc");
            ccCb = new JComboBox(list);
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(cc)) {
            		ccCb.setSelectedIndex(i);
            		break;
            	}
            }
            ccCb.setEditable(true);
            ccCb.setMaximumRowCount(10);
            ccCb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	cc = (String) ((JComboBox)e.getSource()).getSelectedItem();
                }
            });
            ps.add(ccCb);
        	JButton bt = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
            bt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// setSelectedIndex fires the combo's action listener even when the selection
                	// is unchanged, so cc ends up as the first list entry rather than "".
                	// getList("cc") must return at least one entry, or setSelectedIndex(0) throws
                	// IllegalArgumentException.
                	cc = "";
                	ccCb.setSelectedIndex(0);
                }
            });
        	ps.add(bt);
            jp.add(ps);
        	bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,cc==null?"":cc,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("cc"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Copie cachée à", true);
        
        if (useComboBox) {
        	JPanel ps = new JPanel();
        	ps.setLayout(new BoxLayout(ps,BoxLayout.X_AXIS));
        	String[] list = getList("bcc");
            bccCb = new JComboBox(list);
            for (int i=0; i<list.length; i++) {
            	if (list[i].equals(bcc)) {
            		bccCb.setSelectedIndex(i);
            		break;
            	}
            }
            bccCb.setEditable(true);
            bccCb.setMaximumRowCount(10);
            bccCb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	bcc = (String) ((JComboBox)e.getSource()).getSelectedItem();
                }
            });
            ps.add(bccCb);
        	JButton bt = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
            bt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// Same as for cc: the listener fires on setSelectedIndex, so bcc ends up as
                	// the first list entry, and an empty getList("bcc") makes setSelectedIndex(0)
                	// throw.
                	bcc = "";
                	bccCb.setSelectedIndex(0);
                }
            });
        	ps.add(bt);
            jp.add(ps);
        	bt = new JButton(" + ");
        	bt.addActionListener(new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			completeAddressList();
        		}
        	});
        	jp.add(bt);
        }
        else {
        	JBTextField fld = UIFactory.CreateJBTextField(0,bcc==null?"":bcc,40);
        	fld.getDocument().addDocumentListener(new DocumentAdapter("bcc"));
        	jp.addRightComponent(fld,2,1);
        }
    	jp.changeLine();
    	jp.addLabel("Répondre à", true);
    	JBTextField fld = UIFactory.CreateJBTextField(0,replyTo==null?"":replyTo,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("replyTo"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Message-ID", true);
    	fld = UIFactory.CreateJBTextField(0,messageId==null?"":messageId,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("messageId"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("En-tête", true);
    	fld = UIFactory.CreateJBTextField(0,header==null?"":header,40);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("header"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Signer le mail", true);
    	JCheckBox check = new JCheckBox ("(le keystore doit être renseigné)", signMail);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			signMail   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Chiffrer le mail", true);
    	check = new JCheckBox ("(le certificat du destinataire doit être renseigné)", cryptMail);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			cryptMail   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Chiffrer par Apicrypt", true);
    	check = new JCheckBox ("(les paramètres Apicrypt doivent être renseignés)", cryptApicrypt);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			cryptApicrypt   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Header SpamWars", true);
    	check = new JCheckBox ("", spamwarsHeader);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			spamwarsHeader   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Mode test", true);
    	check = new JCheckBox ("Ne pas envoyer le mail, se connecter seulement (SmtpClient uniquement)", fake);
    	// components added to ce are disabled while test mode is checked
    	ComponentEnabler ce = new ComponentEnabler();
    	ce.setInverted(true);
    	// ce is registered before the listener that updates fake, so components toggle on the same
    	// click.
    	check.addActionListener(ce);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			fake   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Avis de réception", true);
    	check = new JCheckBox ("(si le serveur SMTP supporte le mode DSN)", smtpDsn);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			smtpDsn   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Notification d'état de distribution", true);
    	check = new JCheckBox ("(Ajoute le header 'Disposition-Notification-To')", smtpAddDnt);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			smtpAddDnt   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Sujet", true);
    	fld = UIFactory.CreateJBTextField(0,subject==null?"":subject,40);
    	// Only the components added to ce from here on follow the test-mode checkbox. Recipients,
    	// headers and the other options stay enabled.
    	ce.add(fld);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("subject"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Header From:", true);
    	fld = UIFactory.CreateJBTextField(0,fromHeader==null?"":fromHeader,40);
    	ce.add(fld);
    	fld.getDocument().addDocumentListener(new DocumentAdapter("fromHeader"));
    	jp.addRightComponent(fld,2,1);
    	jp.changeLine();
    	jp.addLabel("Format HTML", true);
    	check = new JCheckBox ("", htmlContent);
    	ce.add(check);
    	check.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			htmlContent   = ((JCheckBox) e.getSource()).isSelected();
    		}
    	});
    	jp.addRightComponent(check,2,1);
    	jp.changeLine();
    	jp.addLabel("Texte", true);
    	JTextArea ta = new JTextArea(5,40);
    	ta.setLineWrap(true);
    	ce.add(ta);
    	ta.setText(text==null?"":text);
    	ta.getDocument().addDocumentListener(new DocumentAdapter("text"));
    	jp.addRightComponent(new JScrollPane(ta),2,1);
    	jp.changeLine();
    	jp.addLabel("ou contenu d'un fichier", true);
    	final JBTextField txetfld = UIFactory.CreateJBTextField(0,textFile==null?"":textFile,30);
    	ce.add(txetfld);
    	// Read-only, so textFile changes only through the chooser or the delete button. The delete
    	// button sets it to "", not null.
    	txetfld.setEditable(false);
    	jp.add(txetfld);
    	JPanel xx = new JPanel();
    	xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
    	JButton bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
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
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			textFile = "";
    			txetfld.setText(textFile);
    		}
    	});
    	xx.add(bt2);
    	jp.add(xx,true);
    	jp.changeLine();
    	jp.addLabel("PJ 1", true);
    	final JBTextField fnfld = UIFactory.CreateJBTextField(0,attachment==null?"":attachment,30);
    	ce.add(fnfld);
    	fnfld.setEditable(false);
    	jp.add(fnfld);
    	xx = new JPanel();
    	xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
    	bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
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
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			attachment = "";
    			fnfld.setText(attachment);
    		}
    	});
    	xx.add(bt2);
    	jp.add(xx,true);
    	jp.changeLine();
    	jp.addLabel("PJ 2", true);
    	final JBTextField fnfld2 = UIFactory.CreateJBTextField(0,attachment2==null?"":attachment2,30);
    	ce.add(fnfld2);
    	fnfld2.setEditable(false);
    	jp.add(fnfld2);
    	xx = new JPanel();
    	xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
    	bt = new JButton("choisir");
    	ce.add(bt);
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			JFileChooser jfc = new JFileChooser();
    			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Choisissez un fichier");
    			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				attachment2 = jfc.getSelectedFile().getAbsolutePath();
    				fnfld2.setText(attachment2);
    			}
    		}
    	});
    	xx.add(bt);
    	bt2 = new JBHyperlinkButton(UIFactory.getImageIcon("deleteIcon"));
    	ce.add(bt2);
    	bt2.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			attachment2 = "";
    			fnfld2.setText(attachment2);
    		}
    	});
    	xx.add(bt2);
    	jp.add(xx,true);
    	jp.changeLine();
    	jp.addVerticalStrut(5);
    	jp.changeLine();
    	jp.addLabel("Paramètres d'envoi", true);
    	xx = new JPanel();
    	xx.setLayout(new BoxLayout(xx,BoxLayout.X_AXIS));
    	bt = new JButton("<<<");
    	bt.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			// Replaces this form with the SMTP settings panel. Values typed here survive
    			// because every control has already written them into fields.
    			changeCenterPanel(createSmtpPanel());
    		}
    	});
    	xx.add(bt);
		// Host and port are read once, when the panel is built. The label changes only when the
		// panel is rebuilt, for example after returning from the SMTP panel.
		lab = new JLabel(" ( serveur "+smtpHost+":"+smtpPort+" )");
		lab.setEnabled(false);
		xx.add(lab);
		jp.add(xx,true);
    	jp.changeLine();
    	jp.terminate();
    	// One row with any number of columns and a 5-pixel horizontal gap, so the four buttons get
    	// equal widths.
    	JPanel p2 = new JPanel(new java.awt.GridLayout(1,0,5,1));
        bt = new JButton("Envoyer");
        bt.setToolTipText("Envoyer le mail par le client SMTP Zenvizo");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		ProcessMailThread process = new ProcessMailThread("SMTP",false);
        		JBPrefs dlog = process.createProgressDialog(frame);
        		// The thread is started before the dialog is shown, so sending runs even if
        		// setVisible blocks the event thread. The boolean selects javax.mail (true) or the
        		// Zenvizo SMTP client (false), per the tooltips.
        		process.start();
        		dlog.setVisible(true);
            }
        });
        p2.add(bt);
        bt = new JButton("JavaMail");
        bt.setToolTipText("Envoyer le mail par les API javax.mail");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		ProcessMailThread process = new ProcessMailThread("SMTP",true);
        		JBPrefs dlog = process.createProgressDialog(frame);
        		process.start();
        		dlog.setVisible(true);
            }
        });
        p2.add(bt);
        bt = new JButton("Sauver");
        bt.setToolTipText("Sauver le mail dans un fichier au format .eml");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
    			// This chooser opens in userDir; the attachment and text-file choosers use the
    			// JFileChooser default directory.
    			JFileChooser jfc = new JFileChooser(userDir);
    			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
    			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    			jfc.setDialogTitle("Sauvez le mail généré");
    			if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
    				File orig = new File(e.getActionCommand());
    				File dest = jfc.getSelectedFile();
    				if (dest.isDirectory()) {
    					dest = new File(dest,orig.getName());
    				}
    				// The check is case-sensitive: "mail" becomes "mail.eml", and "mail.EML"
    				// becomes "mail.EML.eml".
    				if (!dest.getName().endsWith(".eml")) {
    					dest = new File(dest.getParent(),dest.getName()+".eml");
    				}
    				// ret stays 0 for a new file, so it is written without asking. An existing
    				// file is overwritten only when the dialog returns 0, the value of
    				// JOptionPane.YES_OPTION.
    				int ret = 0;
    				if (dest.exists()) {
    					ret = UIFactory.YesNoDialog(frame,"Le fichier "+dest.getName()+" existe déjà - voulez-vous l'écraser ?",JOptionPane.YES_OPTION);
    				}
    				if (ret==0) {
    					try {
        					// Same build, sign and encrypt sequence as "Afficher", so the saved
        					// file matches what is displayed. signCrypt runs after the MIME
        					// message is built, because it replaces msg.
        					MailMessage mm = makeMail();
        					JMimeMessage msg = (JMimeMessage)mm.getMimeMessage();
        					msg = signCrypt(msg);
        					FileOutputStream fos = new FileOutputStream(dest);
        					msg.writeTo(fos);
        					fos.flush();
        					fos.close();
        					System.err.println("mail saved in "+dest.getAbsolutePath());
    					}
    					catch (Exception e1) {
    						e1.printStackTrace();
    					}
    				}
    			}
        	}
        });
        p2.add(bt);
        bt = new JButton("Afficher");
        bt.setToolTipText("Afficher le mail généré au format .eml");
        bt.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
				try {
					MailMessage mm = makeMail();
					JMimeMessage msg = (JMimeMessage)mm.getMimeMessage();
					msg = signCrypt(msg);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					msg.writeTo(baos);
					baos.flush();
		    		JPanel p = new JPanel();
			        p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
			        JBGridLayoutPanel jp = new JBGridLayoutPanel();
			        jp.setFill(GridBagConstraints.NONE);
			        p.add(jp);
			        JTextArea ta = new JTextArea(30,50);
			        // Decodes the raw message bytes with the platform default charset, so
			        // non-ASCII parts may display differently from the saved .eml.
			        ta.setText(baos.toString());
			        jp.add(new JScrollPane(ta));
			        jp.changeLine();
			        JBPrefs dial = JBPrefs.CreateJBPrefs(frame,"Contenu du mail généré",p,0,0,1);
			        dial.setButtonText(1,"Fermer");
					UIFactory.CenterDialog(frame,dial);
					dial.setVisible(true);
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
            }
        });
        p2.add(bt);
        // Right-aligns the button row and keeps it at its preferred size.
        JPanel p1 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        p1.add(p2);
        p.add(p1);
		return p;
	}

}
