package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.mail.Session;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import zenvizo.jms.JMimeMessage;
import zenvizo.jms.MailMessage;
import zenvizo.jms.gw.SMimeUtil;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;
import zenvizo.util.Serialization;
import zenvizo.util.StringUtility;

@ClassVersion(
		date = {"11/06/2014","12/08/2014","21/11/2014","18/05/2015","07/07/2016","15/09/2016","26/09/2016","29/11/2018","06/09/2021","22/09/2021"},
		reason = {"auth ntlm domain","bug fixed : close socket on connection error in getSocket()","replyTo + htmlContent","bug fixed : traces in SmtpClient","ldap","? menu","extends MailConsole (mail utilities) - only gui here","hide passwords","imap options","smtpDsn + smtpAddDnt"})public class Mail extends MailConsole implements ActionListener{

	
	private boolean filterMailExtension=true;

	
	private void readSignedMailAction(){
		try{
			JFileChooser jfc=new JFileChooser(currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail signé");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (!filterMailExtension) return true;
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return filterMailExtension?"Fichier mail":"Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				currentDir=file.getParentFile();
				MailMessage mm=new MailMessage();
				Session session=javax.mail.Session.getInstance(System.getProperties());
				java.io.FileInputStream fis=new java.io.FileInputStream(file);
				JMimeMessage mime=new JMimeMessage(session,fis);
				SMimeUtil mailReader=new SMimeUtil();
				mailReader.setDebug(debug);
				mailReader.setMailMessage(mm,mime,false);
				
				javax.swing.JPanel p=new javax.swing.JPanel();
				p.setLayout(new javax.swing.BoxLayout(p,javax.swing.BoxLayout.Y_AXIS));
				JTextArea ta=new JTextArea(20,100);
				ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
				ta.setBackground(Color.BLACK);
				ta.setForeground(Color.ORANGE);
				ta.setText(mm.toString());
				p.add(new JScrollPane(ta));
				
				JBPrefs dial=new JBPrefs(frame,"Mail '"+file.getName()+"'",true,3);
				dial.setButtonText(2,"Fermer");
				dial.setButtonText(1,"Sauver");
				
				dial.setMainPanel(p);
				zenvizo.ui.util.UIFactory.CenterDialog(frame,dial);
				dial.setVisible(true);
				if (dial.isValidated()){
					// save file
					jfc=new JFileChooser();
				
					jfc.setDialogType(JFileChooser.SAVE_DIALOG);
					jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					jfc.setDialogTitle("Enregistrer le fichier mail");
					jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
						public boolean accept(File f){
							if (f.isDirectory()) return true;
							if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
								return true;
							}
							return false;
						}
						public String getDescription(){
							return "Fichier mail (.eml)";
						}
					});
					if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
						File f=jfc.getSelectedFile();
						mm.writeTo(f);
					}
				}
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur de lecture du fichier mail","Le fichier mail n'a pu être lu",e);
		}
	}
	private void readEncryptedMailAction(){
		String filename="";
		try{
			final JFileChooser jfc=new JFileChooser(this.currentDir);
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Lire un fichier mail chiffré");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (!filterMailExtension) return true;
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return filterMailExtension?"Fichier mail":"Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(this.frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				filename=file.getAbsolutePath();
				this.currentDir=file.getParentFile();

				if ("BC".equals(this.keystoreProvider)){
					java.security.Security.addProvider((java.security.Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
				}
				if (StringUtility.isEmpty(this.keystorePassword)){
					throw new IOException("no password defined");
				}
				File x=new File(keystore);
				if (!x.exists() || !x.isFile()){
					throw new IOException(keystore+" not found");
				}
				java.security.KeyStore ks=Certificats.loadKeystore(keystoreType,keystoreProvider,keystore,keystorePassword);
				JMimeMessage encrypted=new JMimeMessage(file);
				SMimeUtil util=new SMimeUtil();
				util.setDebug(true);
				JMimeMessage clear=util.decryptMail(encrypted,ks,null,keystorePassword);
				clear.saveChanges();
				File tmp=File.createTempFile("uncrypted_",".eml");
				tmp.deleteOnExit();
				clear.writeTo(tmp);
				displayMail(tmp);
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur de lecture du mail chiffré","Le mail chiffré "+filename+" n'a pu être lu",e);
		}
	}
	private void writeMailAction(){
		try{
			JFileChooser jfc=new JFileChooser(this.currentDir);
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Enregistrer un fichier mail");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return "Fichier mail (.eml, .mail)";
				}
			});
			if (jfc.showOpenDialog(this.frame)==JFileChooser.APPROVE_OPTION){
				File file=jfc.getSelectedFile();
				
				this.currentDir=file.getParentFile();
				MailMessage mm=makeMail();
				mm.writeTo(file);
			}
		}catch(Exception e){
			zenvizo.ui.util.UIFactory.ExceptionBox(frame,"Erreur d'écriture du fichier mail","Le fichier mail n'a pu être écrit",e);
		}
	}
	
	
	private void displayMail(File file) throws Exception{
		MailMessage mm=null;
		if (file.getName().endsWith(".eml")){
			mm=new MailMessage(file,true,true);
		}else{
			// other files: try a serialized MailMessage first, then a raw mail
			try{
				mm=(MailMessage)Serialization.readObject(file);
			}catch(Exception e){
				mm=new MailMessage(file,true,true);
			}
		}
		displayMail(mm,file.getName(),null);
	}
	private void displayMail(final MailMessage mm,String filename,String traces) throws Exception{
		final MailMessage mmok=mm;
		
		final JBPrefs dial=new JBPrefs(frame,"Mail '"+filename+"'",true,3);
		JPanel p=new JPanel();
		p.setLayout(new BorderLayout());
		JTextArea ta=new JTextArea(20,100);
		ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
		ta.setBackground(Color.BLACK);
		ta.setForeground(Color.ORANGE);
		String text=mm.toString(true);
		if (!StringUtility.isEmpty(traces)){
			text+="\n\nTRACES : =================================\n"+traces;
		}
		ta.setText(text);
		p.add(new JScrollPane(ta),BorderLayout.NORTH);
		if (!StringUtility.isEmpty(mm.getText())){
			ta=new JTextArea(20,100);
			ta.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN,12));
			ta.setBackground(java.awt.Color.WHITE);
			ta.setForeground(java.awt.Color.BLACK);
			ta.setText(mm.getText());
			p.add(new JScrollPane(ta),BorderLayout.CENTER);
		}
		if (mm.getAttachmentCount()>0){
			JBGridLayoutPanel j=new JBGridLayoutPanel();
			j.setFill(GridBagConstraints.NONE);
			for(int i=0;i<mm.getAttachmentCount();i++){
				j.addLabel("Pièce jointe n° "+(i+1),true);
				j.addLabel(mm.getAttachmentName(i),false);
				JButton bt=new JButton("Voir");
				bt.setActionCommand(mm.getAttachmentFile(i).getAbsolutePath());
				bt.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						File f=new File(e.getActionCommand());
						if (f.getName().toLowerCase().endsWith(".pdf") && !StringUtility.isEmpty(pdfViewer)){
							try{
								SimpleExecutor se=new SimpleExecutor();
								se.execute(new String[]{pdfViewer,f.getAbsolutePath()});
							}catch(Exception e1){
								
							}
						}else if (!StringUtility.isEmpty(textViewer)){
							try{
								SimpleExecutor se=new SimpleExecutor();
								se.execute(new String[]{textViewer,f.getAbsolutePath()});
							}catch(Exception e1){
								
							}
							
						}else{
							if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)){
								try{Desktop.getDesktop().open(f);}catch(Exception e2){e2.printStackTrace();}
							}else{
								System.err.println("isDesktopSupported="+Desktop.isDesktopSupported()+" - isSupported(OPEN)="+Desktop.getDesktop().isSupported(Desktop.Action.OPEN));
							}
						}
					}
				});
				j.add(bt);
				bt=new JButton("Sauver");
				bt.setActionCommand(mm.getAttachmentFile(i).getAbsolutePath());
				final String attName=mm.getAttachmentName(i);
				bt.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						JFileChooser jfc=new JFileChooser(userDir);
						jfc.setDialogType(JFileChooser.SAVE_DIALOG);
						jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						jfc.setDialogTitle("Sauvez la pièce jointe");
						jfc.setSelectedFile(new File(userDir,attName));
						if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
							File orig=new File(e.getActionCommand());
							File dest=jfc.getSelectedFile();
							if (dest.isDirectory()){
								dest=new File(dest, orig.getName());
							}
							int ret=0;
							if (dest.exists()){
								ret=zenvizo.ui.util.UIFactory.YesNoDialog(dial,"Le fichier "+dest.getName()+" existe déjà - voulez-vous l'écraser ?",0);
							}
							if (ret==javax.swing.JOptionPane.OK_OPTION){
								try{
									FileUtility.CopyFile(orig,dest);
									System.err.println("file "+orig.getAbsolutePath()+" saved in "+dest.getAbsolutePath());
								}catch(Exception e1){e1.printStackTrace();}
							}
							
							if (jfc.getSelectedFile().getParentFile()!=null){
								userDir=jfc.getSelectedFile().getParentFile();
							}
						}
					}
				});
				j.add(bt,true);
				j.changeLine();
			}
			j.terminate();
			p.add(j,BorderLayout.SOUTH);
		}
		
		dial.setButtonText(2,"Fermer");
		dial.setButtonText(1,"Sauver");
		
		dial.setMainPanel(p);
		UIFactory.CenterDialog(frame,dial);
		dial.setVisible(true);
		if (dial.isValidated()){
			// save file
			JFileChooser jfc=new JFileChooser();
		
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setDialogTitle("Enregistrer le fichier mail");
			jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
				public boolean accept(File f){
					if (f.isDirectory()) return true;
					if (f.getName().toLowerCase().endsWith(".eml")||f.getName().toLowerCase().endsWith(".mail")){
						return true;
					}
					return false;
				}
				public String getDescription(){
					return "Fichier mail (.eml)";
				}
			});
			if (jfc.showSaveDialog(frame)==JFileChooser.APPROVE_OPTION){
				File f=jfc.getSelectedFile();
				if (f.getName().endsWith(".eml")){
					mmok.writeTo(f);
				}else{
					Serialization.writeObject(mmok,f);
				}
			}
		}
	}
	
}
