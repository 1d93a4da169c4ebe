package zenvizo.tools;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Each date in the version annotation pairs with the reason at the same index, so both arrays must
 * stay the same length.
 */
@ClassVersion(date = {"31/12/2014", "24/02/2017", "29/11/2018", "25/09/2020", "25/03/2021"},
              reason = {"new", "ldap + http + ssl + tcp", "hide password + MPUT", "FTP+SMB rename", "smbj"})
public
class TxTool implements ActionListener
{
	JFrame              frame;
	private boolean     cancelAction;
	
	String              file;
	// One client per protocol is created with the tool and kept, so settings typed into a panel
	// stay in these objects when another panel is shown.
	Ftp                 ftp      = new Ftp();

	Http                http     = new Http();
	SmtpClient          smtp     = new SmtpClient();
	String              host;
	int                 port     = 443;
	int                 timeout  = 20;
	String              keypass;
	String              trustpass;
	String              header;
	String              footer;
	String              tcpfile;

	/**
	 * Copies the text of an edited field into the matching HTTP client setting.
	 */
	class HttpDocumentAdapter
		implements DocumentListener
	{
		String              field;
		
		public HttpDocumentAdapter(String f)
		{
			super();
			field = f;
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				// Each event re-reads the whole document, so the setting always holds the full
				// current text of the field, not just the inserted or removed part.
				String str = new String(doc.getText(0, doc.getLength()));
				// Field names that match no branch are ignored, so an adapter built with an
				// unknown name never changes anything.
				if      ("url".equals(field))
				{
					http.setUrl(str);
				}
				else if ("user".equals(field))
				{
					http.setUser(str);
				}
				else if ("password".equals(field))
				{
					http.setPassword(str);
				}
				else if ("inputfile".equals(field))
				{
					http.setInputFilename(str);
				}
				else if ("outputfile".equals(field))
				{
					http.setOutputFile(str);
				}
				else if ("keypass".equals(field))
				{
					http.setKeypass(str);
				}
				else if ("httpHeader".equals(field))
				{
					http.setRequestHeaderAsString(str);
				}
				else if ("parameters".equals(field))
				{
					http.setParameters(str);
				}
				else if ("jsonparameters".equals(field))
				{
					http.setJsonParameters(str);
				}
			}
			catch (Exception ex){}
		}
	}

	/**
	 * Copies the text of an edited field into the matching connection setting of the tool.
	 */
	class DocumentAdapter
		implements DocumentListener
	{
		String              field;
		
		public DocumentAdapter(String f)
		{
			super();
			field = f;
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if      ("host".equals(field))
				{
					host = str;
				}
				else if ("port".equals(field))
				{
					// While the text is not a valid integer (empty, partly typed or too large),
					// the previous port is kept, so the port stays at the last number that parsed,
					// starting from 443.
					try
					{
						port = Integer.parseInt(str);
					}
					catch (Exception ex){}
				}
				else if ("timeout".equals(field))
				{
					// Same rule as for the port: an unparsable value keeps the last valid timeout,
					// starting from 20.
					try
					{
						timeout = Integer.parseInt(str);
					}
					catch (Exception ex){}
				}
				else if ("keypass".equals(field))
				{
					keypass = str;
				}
				else if ("trustpass".equals(field))
				{
					trustpass = str;
				}
				else if ("header".equals(field))
				{
					header = str;
				}
				else if ("footer".equals(field))
				{
					footer = str;
				}
				else if ("tcpfile".equals(field))
				{
					tcpfile = str;
				}
			}
			catch (Exception ex){}
		}
	}

	/**
	 * Copies the text of an edited field into the matching SMTP client setting.
	 */
	class SmtpDocumentAdapter
		implements DocumentListener
	{
		String              field;
		
		public SmtpDocumentAdapter(String f)
		{
			super();
			field = f;
			System.err.println("SmtpDocumentAdapter "+field);
		}
		
		@Override
		public
		void insertUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void removeUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		@Override
		public
		void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private
		void update(DocumentEvent e)
		{
			try
			{
				Document doc = e.getDocument();
				String str = new String(doc.getText(0, doc.getLength()));
				if      ("host".equals(field))
				{
					smtp.setSmtpHost(str);
				}
				else if ("port".equals(field))
				{
					// An unparsable port is not passed on, so the SMTP client keeps its last valid
					// port.
					try
					{
						smtp.setSmtpPort(Integer.parseInt(str));
					}
					catch (Exception ex){}
				}
				else if ("timeout".equals(field))
				{
					try
					{
						smtp.setSmtpTimeout(Integer.parseInt(str));
					}
					catch (Exception ex){}
				}
				else if ("user".equals(field))
				{
					smtp.setSmtpUser(str);
				}
				else if ("password".equals(field))
				{
					smtp.setSmtpPassword(str);
				}
				else if ("domain".equals(field))
				{
					smtp.setDomain(str);
				}
				else if ("sslSocketFactory".equals(field))
				{
					smtp.setSslSocketFactory(str);
				}
			}
			catch (Exception ex){}
		}
	}

	// Builds the menu bar; each item's action command is the key tested in actionPerformed.
	private
	JMenuBar createMenuBar()
	{
		JMenuBar  mb   = new JMenuBar();
		
		JMenu     menu = new JMenu("Opérations");
		JMenuItem item = new JMenuItem("FTP");
		item.setActionCommand("ftp");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("CIFS");
		item.setActionCommand("cifs");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("HTTP");
		item.setActionCommand("http");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("LDAP");
		item.setActionCommand("ldap");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("SMTP");
		item.setActionCommand("smtp");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("SSL");
		item.setActionCommand("ssl");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("TCP");
		item.setActionCommand("tcp");
		item.addActionListener(this);
		menu.add(item);
		
		menu.addSeparator();
		
		item = new JMenuItem("Enregistrer la config");
		item.setActionCommand("saveConfig");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("Enregistrer la config sous");
		item.setActionCommand("saveConfigAs");
		item.addActionListener(this);
		menu.add(item);
		
		item = new JMenuItem("Lire une config");
		item.setActionCommand("readConfig");
		item.addActionListener(this);
		menu.add(item);
		
		menu.addSeparator();
		
		item = new JMenuItem("Quitter");
		item.setActionCommand("exit");
		item.addActionListener(this);
		menu.add(item);
		
		mb.add(menu);
		
		menu = new JMenu("?");
		item = new JMenuItem("about");
		item.setActionCommand("about");
		item.addActionListener(this);
		menu.add(item);
		mb.add(menu);
		return mb;
	}
	
	// Dispatches menu commands by action command string; the strings must match the ones set in
	// createMenuBar.
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if      ("exit".equals(e.getActionCommand()))
		{
			// A failure while disconnecting must not stop the exit, so it is ignored.
			try
			{
				ftp.disconnect(true);
			}
			catch (Exception e2)
			{
			}
			System.exit(0);
		}
		else if ("saveConfig".equals(e.getActionCommand()))
		{
			saveConfig("${zenvizo.home}${/}.zenvizo${/}txtool.properties");
		}
		else if ("saveConfigAs".equals(e.getActionCommand()))
		{
			JFileChooser jfc = new JFileChooser(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
			jfc.setDialogType(JFileChooser.SAVE_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new FileFilter()
			{
				@Override
				public
				boolean accept(File f)
				{
					// Directories stay visible so the user can navigate; only files ending in
					// ".properties", in any case, are shown.
					if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
					{
						return false;
					}
					return true;
				}
				
				@Override
				public
				String getDescription()
				{
					return "Fichier properties (.properties)";
				}
			});
			if (jfc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
				File file = jfc.getSelectedFile();
				// The extension check here is case-sensitive while the filter accepts any case, so
				// a chosen "x.PROPERTIES" is saved as "x.PROPERTIES.properties".
				if (!file.getName().endsWith(".properties"))
				{
					file = new File(file.getParent(), file.getName()+".properties");
				}
				// ret starts at 0, the index of "Ecraser", so a new file is saved without asking;
				// only an existing file brings up the dialog.
				int ret=0;
				if (file.exists())
				{
					String []buttons = { "Ecraser", "Annuler" };
					String []text    = { "Le fichier "+file.getName()+" existe déjà", "Voulez-vous l'écraser ?" };
					ret = JOptionPane.showOptionDialog(frame, text, "ATTENTION !", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, "Annuler");
				}
				// Closing the dialog returns -1 and "Annuler" returns 1, so only an explicit
				// overwrite choice saves.
				if (ret == 0)
				{
					saveConfig(file.getAbsolutePath());
				}
			}
		}
		else if ("readConfig".equals(e.getActionCommand()))
		{
			JFileChooser jfc = new JFileChooser(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
			jfc.setDialogType(JFileChooser.OPEN_DIALOG);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setFileFilter(new FileFilter()
			{
				@Override
				public
				boolean accept(File f)
				{
					if (!f.isDirectory() && !f.getName().toLowerCase().endsWith(".properties"))
					{
						return false;
					}
					return true;
				}
				
				@Override
				public
				String getDescription()
				{
					return "Fichier properties (.properties)";
				}
			});
			if (jfc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
				File file = jfc.getSelectedFile();
				// A typed name that does not exist is ignored without any message.
				if (file.exists())
				{
					try
					{
						// The FTP panel is rebuilt after reading so its fields show the loaded
						// values; a read failure skips the rebuild and only prints the stack
						// trace.
						readConfig(file);
						changeCenterPanel(createFtpPanel());
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
		else if ("about".equals(e.getActionCommand()))
		{
			String []buttons = { "Fermer" };
			String []text    = { "Java : "+System.getProperty("java.vendor"),
			                     System.getProperty("java.version") + " " + System.getProperty("java.vm.name"),
			                     "OS : "+System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"),
			                     "java.home : "+System.getProperty("java.home"),
			                     "zenvizo.home : "+System.getProperty("zenvizo.home"),
			                     "zenvizo.base : "+System.getProperty("zenvizo.base"),
			                     "jdk.tls.useExtendedMasterSecret : "+System.getProperty("jdk.tls.useExtendedMasterSecret") };
			JOptionPane.showOptionDialog(frame, text, "INFO", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, "Fermer");
		}
		else if ("ftp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createFtpPanel());
		}
		else if ("cifs".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSmbPanel());
		}
		else if ("ldap".equals(e.getActionCommand()))
		{
			changeCenterPanel(createLdapPanel());
		}
		else if ("http".equals(e.getActionCommand()))
		{
			changeCenterPanel(createHttpPanel());
		}
		else if ("ssl".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSslPanel());
		}
		else if ("tcp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createTcpPanel());
		}
		else if ("smtp".equals(e.getActionCommand()))
		{
			changeCenterPanel(createSmtpPanel());
		}
	}


	// Runs a protocol action away from the event thread while a modal progress dialog is shown.
	class ProcessThread
		extends Thread
	{
		String        action;
		String        protocole;
		String        param;
		JProgressBar  progressBar;
		JBPrefs       progressDialog;
		JBPrefs       dialog;
		private String errorssl;
		
		ProcessThread(String action, String protocole)
		{
			super();
			this.action    = action;
			this.protocole = protocole;
		}
		
		void setParam(String s)
		{
			param = s;
		}
		
		/**
		 * Builds the modal "connection in progress" dialog with an indeterminate bar and a cancel
		 * button.
		 */
		JBPrefs createProgressDialog(Component comp)
		{
			JPanel pane = new JPanel();
			pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
			
			JLabel  lab = UIFactory.CreateLabel("Connexion en cours");
			lab.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			lab.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			lab.setHorizontalAlignment(SwingConstants.CENTER);
			pane.add(lab);
			pane.add(Box.createVerticalStrut(5));
			
			progressBar = new JProgressBar();
			progressBar.setAlignmentX(JComponent.CENTER_ALIGNMENT);
			progressBar.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(true);
			progressBar.setString("Veuillez patientez S.V.P.");
			pane.add(progressBar);
			pane.add(Box.createVerticalStrut(5));
			
			// The cancel flag is reset each time a dialog is built, so a cancel from an earlier
			// run cannot stop the new one.
			cancelAction = false;
			JButton bt = new JButton("Abandonner");
			bt.addActionListener(new ActionListener()
			{
				@Override
				public
				void actionPerformed(ActionEvent e)
				{
					// Only sets the shared flag and closes the dialog; the running action has to
					// check cancelAction itself to stop.
					cancelAction = true;
					progressDialog.dispose();
				}
			});
			pane.add(bt);
			
			// progressDialog must be assigned before the button can be pressed, because the
			// listener disposes it through this field.
			progressDialog = JBPrefs.CreateJBPrefs(comp, "Connexion en cours", pane, 400, 120, 0);
			progressBar.setBorder(new LineBorder(progressDialog.getBackground().darker()));
			// Made modal after its creation, so showing it blocks the caller until the work
			// finishes or the user cancels.
			progressDialog.setModal(true);
			return progressDialog;
		}
	}
}
