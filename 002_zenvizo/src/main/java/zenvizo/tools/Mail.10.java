package zenvizo.tools;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import zenvizo.port.ldap.LdapClient;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;

// Swing front end for the mail utilities of MailConsole.
@ClassVersion(
	date = {"11/06/2014","12/08/2014","21/11/2014","18/05/2015","07/07/2016","15/09/2016","26/09/2016","29/11/2018","06/09/2021","22/09/2021"}
	,reason = {"auth ntlm domain", "bug fixed : close socket on connection error in getSocket()","replyTo + htmlContent","bug fixed : traces in SmtpClient","ldap","? menu","extends MailConsole (mail utilities) - only gui here","hide passwords","imap options","smtpDsn + smtpAddDnt"}
)
public class Mail extends MailConsole  implements ActionListener {
	
	// Runs a mail action (POP, directory or MSS send, LDAP, connection test, or a general SMTP send)
	// in the background and then shows its traces or results in a dialog.
	class ProcessMailThread extends Thread {
		String type;
		int numberOfMailToRead;
		int mailId, min, max, last;
		long time;
		String action;
		String command;
		boolean userJavaMail;
		
		JProgressBar progressBar;
		JBPrefs progressDialog;
		
		JBPrefs dialog;
				
		File file;
		String filter;
		boolean deleteAfterSent;
		
		public void run() {
			System.err.println("ProcessMailThread: type="+type);
			
			if ("POP".equals(type)) {
				boolean ok = false;
				int ret = 0;
				
                try {
                    MailAccount ma = makeAccount("imap".equalsIgnoreCase(proto));
                    System.err.println("type="+type+" MailAccount="+ma);
                    // A non-null command takes priority over the count and id fields. It drives
                    // the POP client directly and records its debug output into baosTrace for the
                    // trace view.
                    if (command != null) {
                    	zenvizo.jms.gw.PopClient pop = new zenvizo.jms.gw.PopClient(null, ma);
                    	baosTrace = new ByteArrayOutputStream();
                    	psTrace = new PrintStream(baosTrace);
                    	pop.setDebugOut(psTrace);
                    	pop.setDebug(true);
                    	pop.connect();
    					pop.logon();
                    	if ("delete".equals(command)) {
    						pop.deleteCmd(mailId);
    					} else if ("deleteBefore".equals(command)) {
    						// A time of zero or less leaves the mailbox untouched.
    						if (time > 0) pop.deleteOlderThan(time, 0);
    					} else if ("save".equals(command)) {
    						pop.retrCmd(mailId, guifile);
    					} 
                    	pop.close();
                    	baosTrace.flush();
                    } else if (numberOfMailToRead < 0) {
						if ("list".equals(action))
							ret = checkMailbox(ma, timeout, true, true, min, max, last, -1, progressBar);
						else
							ret = checkMailbox(ma, timeout, true);
					} else if (mailId > 0) {
						ret = checkMailbox(ma, timeout, true, false, 0, 0, 0, mailId, null);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
						
						// The download directory is created once, then reused for later reads. Its
						// name is POP_ followed by the current time in yyyyMMdd_HHmm form, under
						// the zenvizo.home property.
						if (guidir == null) {
							guidir = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}POP_" + sdf.format(new Date())));
							if (guidir.mkdirs())
								stdout.println("tmp directory is "+guidir.getAbsolutePath());
							else
								stdout.println("can't create tmp directory "+guidir.getAbsolutePath()+" :-(");
						}
										
						// item is set to the negated count, so reading 5 mails stores -5.
						item = numberOfMailToRead * -1;
						debug = true;
						
						// Trace streams left from an earlier action are closed before new ones
						// replace them. Errors while closing are ignored.
						if (psTrace != null) {
							try { psTrace.close(); } catch(Exception e) {}
							try { baosTrace.close(); } catch(Exception e) {}
						}
						baosTrace = new ByteArrayOutputStream();
						// Auto-flush is on, so each println reaches baosTrace without an explicit
						// flush.
						pwTrace = new PrintWriter(baosTrace, true);
						
						pwTrace.println("readMail " + numberOfMailToRead + " from " + ma.getEmail());
						readMail();
						ret = numberOfMailToRead;
					}
					ok = true;
                } catch (Exception e) {
                	e.printStackTrace();
                }
            	// Every branch returns here when the action was cancelled. The work has already
            	// run, but the progress dialog is not disposed and no result is shown.
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
            	JPanel p = new JPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                
                if (ok) {
                	if (command != null)
                		p.add(new JLabel("Résultat de la commande"));
                	else if (mailId > 0)
                		p.add(new JLabel("Contenu du mail " + mailId));
                	else
                		p.add(new JLabel("Nombre de mails dans la BAL : " + ret));
                	
					if (numberOfMailToRead > 0)
						p.add(new JLabel("Mails ecrits dans le repertoire " + guidir.getAbsolutePath()));
				} else {
					p.add(new JLabel("Erreur lors de la lecture de la BAL"));
				}
                dialog = new JBPrefs(frame, "Traces POP", true, 1);
                dialog.setButtonText(1, "Fermer");

                // The table appears only for a "list" action that found mails. In every other case
                // the protocol trace is shown.
                if ("list".equals(action) && mailList.size() > 0) {
                	if (min > 1 || max > 0)
                		p.add(new JLabel("Liste des mails " + min + " -> " + (max != 0 ? max : ret)));
                	else
                		p.add(new JLabel("Liste des mails"));
                	JTable table = getMailTable(dialog);
                	p.add(new JScrollPane(table));
                } else {
                	p.add(new JLabel("Traces du protocole " + proto.toUpperCase()));
                
	                JTextArea ta = new JTextArea(32, 100);
					ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setText(getTrace());
	                p.add(new JScrollPane(ta));
                }
                dialog.setMainPanel(p);
                UIFactory.CenterDialog(frame, dialog);
                dialog.setVisible(true);
			} else if ("DIR".equals(type)) {
				SmtpClient smtp = createSmtpClient(smtpHost, smtpPort);
				
				smtp.setDirectory(file);
				smtp.setFilter(filter);
				smtp.setDeleteAfterSent(deleteAfterSent);
				
				// Returns true only when the whole directory was sent. Otherwise the dialog lists
				// the planned count, the sent count and each recorded error.
				boolean b = smtp.sendEmlDirectoryContent(progressBar);
				
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
				if (b) {
					displayResultDialog("Envoi des mails", "Les " + smtp.getNbMailSent()+" mails du dossier " + file.getAbsolutePath() + " ont été envoyés", null, JOptionPane.INFORMATION_MESSAGE);
				} else {
					StringBuilder sb = new StringBuilder("Dossier ").append(file.getAbsolutePath()).append(" : ").append(smtp.getNbMailToSend()).append(" mail(s) à envoyer.\n");
					sb.append("Nombre de mails envoyés : ").append(smtp.getNbMailSent()).append("\n");
					if (smtp.getSentError() != null) {
						for(int i = 0; i < smtp.getSentError().size(); i++)
							sb.append("  ").append(smtp.getSentError().get(i)).append("\n");
					}
					String traces = sb.toString();
					
					displayResultDialog("Erreur lors de l'envoi de mail", "Les mails du dossier " + file.getAbsolutePath() + " n'ont pu être envoyés", traces, JOptionPane.ERROR_MESSAGE);
				}
			} else if ("MSS".equals(type)) {
				boolean ok = false;
				
				debug = true;
				verbose = true;
				
				// Any exception from sendMss is swallowed. ok then stays false and the trace is
				// shown.
				String dataCommandResponse = "";
				try {
                    dataCommandResponse = sendMss();
					ok = true;
					if (!StringUtility.isEmpty(dataCommandResponse))
						dataCommandResponse = " (" + dataCommandResponse + ")";
                } catch (Exception e) {
                }
				
            	if (cancelAction) return;
            	progressDialog.dispose();
            	
				// Traces are always shown on failure. On success they are shown only when
				// hideTracesWhenOk is false.
				if (!ok || !hideTracesWhenOk) {
	            	JPanel p = new JPanel();
	                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                if (ok) {
	                	// This keeps a literal "null" out of the label when no response text was
	                	// returned.
	                	if (dataCommandResponse == null) dataCommandResponse = "";
	                	p.add(new JLabel("Envoi OK" + dataCommandResponse));
	                } else {
	                	p.add(new JLabel("Erreur lors de l'envoi du mail"));
					}
	                p.add(new JLabel("Traces du protocole SMTP :"));
					
	                JTextArea ta = new JTextArea(32, 100);
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setText(getTrace());
	                p.add(new JScrollPane(ta));
	                
	                JBPrefs dialog = new JBPrefs(frame, "Traces SMTP", true, 1);
	                dialog.setButtonText(1, "Fermer");
	                dialog.setMainPanel(p);
	                UIFactory.CenterDialog(frame, dialog);
	                dialog.setVisible(true);
				}
			} else if ("LDAP".equals(type)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// This writer has no auto-flush. It is flushed and closed before any result is
				// shown, so the Traces button later reads the complete buffer.
				PrintWriter pw = new PrintWriter(baos);
				pw.println("Traces du connecteur LDAP :");
				LdapClient ldap = new LdapClient();
				ldap.setInitialized(true);
				ldap.setInProcess(false);
				ldap.setDebug(true);
				ldap.setVerbose(true);
				ldap.setDebugInProcessTrace(true);
				ldap.setDebugWriter(pw);
				ldap.setHost(ldapHost);
				ldap.setProtocol(ldapSsl ? "ldaps" : "ldap");
				ldap.setPort(ldapPort);
				ldap.setBaseDN(ldapBaseDn);
				ldap.setUser(ldapUser);
				ldap.setPassword(ldapPassword);
				ldap.setScope(ldapScope);
				ldap.setReferrals(ldapReferrals);
				ldap.setConnectionTimeout(ldapTimeout);
				ldap.setDerefAliases(ldapDerefAliases);
				ldap.setSizeLimit(ldapSizelimit);
				DomMappedRecord record = null;
				Throwable t = null;
				try {
					// The "connexion" command, matched without case, only checks the connection.
					// Anything else runs a search.
					if ("connexion".equalsIgnoreCase(ldapCmd)) {
						record = ldap.check();
					} else {
						String attr = ldapAttributes;
						// With neither attributes nor a DN given, the search asks only for
						// distinguishedName.
						if (StringUtility.isEmpty(attr) && StringUtility.isEmpty(ldapDn)) {
							attr = "distinguishedName";
						}
						record = ldap.search(ldapDn, ldapFilter, attr, ldapScope);
					}
				} catch(Throwable e) {
					t = e;
				}
				pw.flush();
				pw.close();
				
				if (cancelAction) return;
				progressDialog.dispose();
				
				JPanel p = new JPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                if (t != null) {
					p.add(new JLabel("Erreur lors de la requête LDAP"));
                } else
 					p.add(new JLabel("Résultat" + (record != null ? " (" + record.size() + " rec.)" : "")));
 				
 				JButton btn = new JButton("Traces");
 				btn.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						JPanel p = new JPanel();
						p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
						
						JTextArea ta = new JTextArea(32, 100);
						ta.setBackground(Color.BLACK);
						ta.setForeground(Color.YELLOW);
						ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
						ta.setText(baos.toString());
						p.add(new JScrollPane(ta));
						
						JBPrefs dialog = new JBPrefs(frame, "Trace du connecteur LDAP :", true, 1);
						dialog.setButtonText(1, "Fermer");
						dialog.setMainPanel(p);
						UIFactory.CenterDialog(frame, dialog);
						dialog.setVisible(true);
					}
				});
 				p.add(btn);
 				
 				JTextArea ta = new JTextArea(32, 100);
 				ta.setBackground(Color.WHITE);
 				ta.setForeground(Color.BLACK);
				ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
 				if (t != null) {
					ByteArrayOutputStream da = new ByteArrayOutputStream();
					PrintWriter pw1 = new PrintWriter(da);
					t.printStackTrace(pw1);
					pw1.flush();
					pw1.close();
	                ta.setText(da.toString());
 				} else if (record != null) {
 					if (record.size() == 0) {
 						ta.setText("Aucun résultat pour cette recherche...");
 					} else
						ta.setText((String) record.assemble());
 				} else
 					ta.setText("Aucun résultat pour cette recherche...");
 				p.add(new JScrollPane(ta));
 				
	            JBPrefs dialog = new JBPrefs(frame, "Résultat LDAP", true, 1);
	            dialog.setButtonText(1, "Fermer");
	            dialog.setMainPanel(p);
	            UIFactory.CenterDialog(frame, dialog);
	            dialog.setVisible(true);
			} else if ("TEST".equals(type)) {
				StringBuilder sb = new StringBuilder();
				try {
					Socket socket = null;
					
					// The test speaks the protocol by hand over a raw socket and logs each line,
					// marking sent lines with " >> " and received lines with " << ".
					if ("imap".equalsIgnoreCase(proto)) {
						socket = new Socket(imapHost, imapPort);
						// A 2000 ms read timeout makes a silent server end the test with an
						// exception in the trace rather than a hang.
						socket.setSoTimeout(2000);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						OutputStream out = socket.getOutputStream();
						String line;
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "A0 AUTHENTICATE PLAIN";
						sb.append(" >> ").append(line).append("\n");
						// Commands are written with the platform default charset.
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// credentials are sent but masked in the displayed trace
						line = Base64Coder.encode("\0" + user + "\0" + passwd);
						sb.append(" >> ").append("********").append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// EXAMINE opens INBOX read-only, so the test changes no message flags.
						line = "A1 EXAMINE INBOX";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());

						// EXAMINE answers with several untagged lines. Reading continues until the
						// tagged A1 completion line.
						do {
							line = in.readLine();
							sb.append(" << ").append(line).append("\n");
						} while(!line.startsWith("A1"));
						
						line = "A2 CLOSE";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "A3 LOGOUT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						socket.close();
					} else {
						socket = new Socket(host, port);
						
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						OutputStream out = socket.getOutputStream();
						String line;
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// The POP3 check performs USER, PASS, STAT and QUIT, reading one reply
						// line after each.
						line = "USER " + user;
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						// the password is sent but masked in the displayed trace
						line = "PASS " + passwd;
						sb.append(" >> ").append("PASS ********").append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "STAT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						line = "QUIT";
						sb.append(" >> ").append(line).append("\n");
						out.write(line.getBytes());
						out.write("\n".getBytes());
						
						line = in.readLine();
						sb.append(" << ").append(line).append("\n");
						
						socket.close();
					}
				} catch(Exception e) {
					// The error is appended after whatever exchange was already logged, so the
					// trace shows how far the test got.
					sb.append("\n\nerror : ").append(e.toString());
				}
				if (cancelAction) return;
				progressDialog.dispose();
				
				JPanel p = new JPanel();
				p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
				p.add(new JLabel("Résultat du test"));
				
				JTextArea ta = new JTextArea(32, 100);
				ta.setBackground(Color.BLACK);
				ta.setForeground(Color.YELLOW);
				ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
				ta.setText(sb.toString());
				p.add(new JScrollPane(ta));
				
				JBPrefs dialog = new JBPrefs(frame, "Résultat", true, 1);
				dialog.setButtonText(1, "Fermer");
				dialog.setMainPanel(p);
				UIFactory.CenterDialog(frame, dialog);
				dialog.setVisible(true);
			} else {
				boolean ok = false;
				
				debug = true;
				verbose = true;
				
				String dataCommandResponse = "";
				
				// emlFile and output are saved because a "MAIL" send overrides them. The finally
				// block restores them.
				boolean oemlFile = emlFile;
				String ooutput = output;
				
				try {
					if (nbrMailToSend < 2) {
						// A "MAIL" send always goes through sendSmtp, even when userJavaMail is
						// set.
						if (userJavaMail == true && !"MAIL".equals(type)) {
							dataCommandResponse = sendMail();
						} else { 
							if ("MAIL".equals(type)) {
								emlFile = true;
								output = file.getAbsolutePath();
							}
							dataCommandResponse = sendSmtp();
						}
					} else if (!concurrentSend) {
						indexMailToSend = 0;
						// Mails go out one by one, with a pause of deliveryInterval seconds
						// between them but not before the first. For example, 3 mails at 5 s make
						// two pauses, 10 s in all. Only the last response is kept.
						while (indexMailToSend < nbrMailToSend) {
							if (indexMailToSend > 0)
								Thread.sleep(1000 * deliveryInterval);
							// The progress text counts from 1, for example "2 / 3".
							progressBar.setString("Envoi du mail " + (indexMailToSend + 1) + " / " + nbrMailToSend);
							if (userJavaMail == true)
								dataCommandResponse = sendMail();
							else
								dataCommandResponse = sendSmtp();
							indexMailToSend++;
						}
					} else {
						// One thread is started per mail, and then all of them are joined. A
						// child's exception is printed only to stderr, so ok stays true and
						// dataCommandResponse stays empty.
						Thread[] childs = new Thread[nbrMailToSend];
						indexMailToSend = 0;
						while (indexMailToSend < nbrMailToSend) {
							childs[indexMailToSend] = new Thread() {
								public void run() {
									try {
										if (userJavaMail == true)
											sendMail();
										else
											sendSmtp();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							childs[indexMailToSend].start();
							indexMailToSend++;
						}
	
						for (int i = 0; i < childs.length; i++)
							childs[i].join();
					}
					ok = true;
					if (!StringUtility.isEmpty(dataCommandResponse))
						dataCommandResponse = " (" + dataCommandResponse + ")";
				} catch (Exception e) {
					// The stack trace goes into the trace buffer, which is created if missing, so
					// the error appears in the SMTP trace dialog.
					if (baosTrace == null) {
						baosTrace = new ByteArrayOutputStream();
						psTrace = new PrintStream(baosTrace);
					}
					if (psTrace != null)
						e.printStackTrace(psTrace);
					else
						e.printStackTrace();
					try { baosTrace.flush(); } catch(IOException ex) {}
				} finally {
					if ("MAIL".equals(type)) {
						emlFile = oemlFile;
						output = ooutput;
					}
				}
				
				if (cancelAction) return;
				progressDialog.dispose();
				
				if (!ok || !hideTracesWhenOk) {
					JButton btn = new JButton("Propriétés SMTP");
	                btn.addActionListener(new ActionListener() {
	                    public void actionPerformed(ActionEvent arg0) {
	                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                        PrintStream ps = new PrintStream(baos);
	                        
	                        ps.println("Propriétés SMTP :");
	                        // The SMTP properties are built on demand if they have not been built
	                        // yet.
	                        if (prop == null)
	                        	buildSmtpProperties();
	                        Map<String, String> tm = new TreeMap<String, String>();
	                        for(Enumeration en = prop.propertyNames(); en.hasMoreElements(); ) {
	                            String key = (String) en.nextElement();
	                            // JVM path and URL keys are left out. The TreeMap prints the
	                            // remaining keys in sorted order.
	                            if ("java.ext.dirs".equals(key) || "sun.boot.class.path".equals(key) || "sun.boot.library.path".equals(key) || "java.endorsed.dirs".equals(key)
	                               || "java.vendor.url.bug".equals(key) || "java.class.path".equals(key))
	                                continue;
	                            String value = prop.getProperty(key);
	                            tm.put(key, value);
	                        }
	                        
	                        for(Iterator<String> it = tm.keySet().iterator(); it.hasNext(); ) {
	                            String key = it.next();
	                            String value = tm.get(key);
	                            ps.println("\t" + key + "=" + value);
	                        }
	                        ps.close();
	                        
	                        JPanel p = new JPanel();
	                        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                        
	                        JTextArea ta = new JTextArea(32, 100);
	                        ta.setBackground(Color.BLACK);
	                        ta.setForeground(Color.WHITE);
	                        ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                        ta.setText(baos.toString());
	                        p.add(new JScrollPane(ta));
	                        
	                        JBPrefs dialog = new JBPrefs(frame, "Propriétés SMTP utilisées pour la connexion :", true, 1);
	                        dialog.setButtonText(1, "Fermer");
	                        dialog.setMainPanel(p);
	                        UIFactory.CenterDialog(frame, dialog);
	                        dialog.setVisible(true);
	                    }
	                });
	                
	                JPanel p = new JPanel();
	                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
	                if (ok) {
	                	if (dataCommandResponse == null) dataCommandResponse = "";
	                	p.add(new JLabel("Envoi OK" + dataCommandResponse));
	                } else {
	                	p.add(new JLabel("Erreur lors de l'envoi du mail"));
					}
					// The Message-id appears both in the label and at the head of the trace text.
					p.add(new JLabel("Message-id : " + lastMessageId));
	                p.add(btn);
	                p.add(new JLabel("Traces du protocole SMTP :"));
					
	                JTextArea ta = new JTextArea(32, 100);
	                ta.setBackground(Color.BLACK);
	                ta.setForeground(Color.YELLOW);
	                ta.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	                ta.setText("Message-id : " + lastMessageId + "\n\n" + getTrace());
	                p.add(new JScrollPane(ta));
	                
	                JBPrefs dialog = new JBPrefs(frame, "Traces SMTP", true, 1);
	                dialog.setButtonText(1, "Fermer");
	                dialog.setMainPanel(p);
	                UIFactory.CenterDialog(frame, dialog);
	                dialog.setVisible(true);
				}
			}
		}
	}
	
}
