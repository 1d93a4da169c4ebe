/*
 * Runs an XMPP chat client either as a Swing window or as a console command loop, on top of the
 * parent client's connection, chats map, recipients and file transfer manager. main loads a
 * properties file, applies command-line options, then calls gui() or execute(). In the window,
 * Enter in the input area calls writeLine, and processMessage appends incoming lines to the output
 * area, optionally with a sound. currentRcpt picks the single chat that writeLine and
 * sendFile(File) target, and null or empty means every open chat. connect and disconnect also
 * toggle input editability and the menu items that depend on a live connection.
 */
package zenvizo.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import zenvizo.server.log.LogMessageEvent;
import zenvizo.superviser.Superviser;
import zenvizo.ui.BasicTableRenderer;
import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class Xmpp extends XmppClient implements ActionListener
{
	/**
	 * Shared clock formatter, used by the Enter handler and by processMessage to prefix each
	 * transcript line, e.g. "(14:05:09)".
	 */
	SimpleDateFormat	sdf = new SimpleDateFormat("HH:mm:ss");

	// current recipient for send 
	String								currentRcpt;
	// execution mode
	boolean								gui;
	/**
	 * Created only by gui(); saveConfig reads its size and position, so saving needs the window to
	 * exist.
	 */
	JFrame								frame;
	/**
	 * output is the read-only transcript and input is the typing area; both are built by
	 * createPanel, and input is editable only while connected.
	 */
	JTextArea							input, output;
	
	/**
	 * Kept as fields so connect and disconnect can flip their enabled state; those methods
	 * null-check them because they exist only after createMenuBar or a setter has run.
	 */
	JMenuItem							cnxItem, dcnxItem, rosterItem, sendFileItem;
	
	/**
	 * A negative posx or posy makes gui() center the window instead of placing it; saveConfig
	 * writes all four values back under the keys width, height, posx and posy.
	 */
	int									posx=-1, posy=-1, width=400, height=400;
	/**
	 * When false, displayRoster skips every entry whose presence is not available.
	 */
	boolean								displayUnavailables;
	/**
	 * When true, gui() connects before showing the window.
	 */
	boolean								autoConnect;
	// play sound on receive message
	boolean								playSound;
	/**
	 * Checked first in playsound, so it overrides both tone and the bundled wav resource.
	 */
	boolean								beep;
	/**
	 * Tone spec in the form "hz:msecs:volume", e.g. "880:200:0.5", parsed by tone(String).
	 */
	String								tone;
    /**
     * Roster group name; in GUI mode connect opens a chat with each entry of this group.
     */
    String				group;

    /**
     * Used by main; gui stays false until "-gui", a property or setGui changes it.
     */
    public Xmpp()
	{
		super();
	}

	public Xmpp(boolean gui)
	{
		super();
		this.gui = gui;
	}

	/**
	 * Builds and shows the window. The menu bar and panel are created before any connect, because
	 * connect touches input and the menu items. A failed look-and-feel switch falls back to the
	 * default, and a failed auto-connect is ignored so the window still appears and the user can
	 * connect from the menu.
	 */
	private void gui()
	{
        try
        {
            UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
        }
        catch(Exception exc){}
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setTitle("XMPP Client");
		frame.setJMenuBar(createMenuBar());
		// 60 columns wide for both text areas.
		frame.setContentPane(createPanel(60));
		frame.pack();
		// setSize after pack replaces the packed size with the configured width and height, 400 by
		// 400 by default.
		frame.setSize(width, height);
		if(posx >=0 && posy >= 0) frame.setLocation(posx, posy);
		else UIFactory.CenterDialog(null, frame);

		try
		{
			// Any connection error is swallowed here; the menu items stay in their disconnected
			// state because connect throws before changing them.
			if(autoConnect) connect();
		}
		catch(Exception e) {}

		frame.setVisible(true);
	}
	
	/**
	 * Create the chat component.
	 * @return a chat container.
	 */
	public Container createPanel(int cols) 
	{
		output = new JTextArea(10, cols);
		output.setEditable(false);
		output.setText("");
		
		input = new JTextArea(2, cols);
		input.addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {}

			public void keyPressed(KeyEvent e)
			{
				// Enter without Shift sends. The trimmed text is echoed locally with the "moi"
				// label, then handed to writeLine; typing "hi" at 14:05:09 appends "(14:05:09)
				// moi: hi". The echo is written whether or not writeLine finds a chat to send to.
				if(e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown())
				{
					String data = input.getText().trim();
					String line = "("+sdf.format(new Date())+") moi: " + data;
					String out = output.getText() + "\n" + line;
					// trim drops the leading newline that would otherwise start an empty
					// transcript.
					output.setText(out.trim());
					try
					{
						writeLine(data);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// Consuming the key stops the text area from inserting the Enter newline after
					// the input has been cleared.
					e.consume();
					input.setText("");
				}
				else if(e.getKeyCode() == KeyEvent.VK_ENTER && e.isShiftDown())
				{
					// Shift+Enter adds the newline by hand, so multi-line messages can be typed
					// without sending.
					input.setText(input.getText() + "\n");
				}
                else if(e.isControlDown() && e.getKeyChar() == 'l')
                {
                    // A Control key with 'l' clears both the transcript and the pending input.
                    output.setText("");
                    input.setText("");
                }
			}
		});
		// Typing stays disabled until connect enables it.
		input.setEditable(false);
		input.setText("");

		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JScrollPane(output), new JScrollPane(input));
		sp.setDividerSize(8);
		// 0.9 gives nine tenths of any extra height to the transcript pane.
		sp.setResizeWeight(0.9);
		sp.setOneTouchExpandable(true);

		return sp;
	}

	/**
	 * Builds the single "Fichier" menu; each item's action command is dispatched in
	 * actionPerformed. Disconnect, roster and file sending start disabled and are turned on by
	 * connect.
	 */
	protected JMenuBar createMenuBar()
	{
		JMenuBar mb = new JMenuBar();
		JMenu menu = new JMenu("Fichier");

		cnxItem = new JMenuItem("Connexion");
		cnxItem.setActionCommand("connect");
		cnxItem.addActionListener(this);
		menu.add(cnxItem);

		dcnxItem = new JMenuItem("Déconnexion");
		dcnxItem.setActionCommand("disconnect");
		dcnxItem.setEnabled(false);
		dcnxItem.addActionListener(this);
		menu.add(dcnxItem);

		menu.addSeparator();

		rosterItem = new JMenuItem("Liste des contacts");
		rosterItem.setEnabled(false);
		rosterItem.setActionCommand("roster");
		rosterItem.addActionListener(this);
		menu.add(rosterItem);

		sendFileItem = new JMenuItem("Envoi de fichier");
		sendFileItem.setEnabled(false);
		sendFileItem.setActionCommand("sendfile");
		sendFileItem.addActionListener(this);
		menu.add(sendFileItem);
		
		JMenuItem item = new JMenuItem("Vider la conversation");
		item.setActionCommand("clearText");
		item.addActionListener(this);
		menu.add(item);

		item = new JMenuItem("Enregistrer la conversation");
		item.setActionCommand("saveText");
		item.addActionListener(this);
		menu.add(item);

		menu.addSeparator();

		item = new JMenuItem("Paramètres");
		item.setActionCommand("configure");
		item.addActionListener(this);
		menu.add(item);

		item = new JMenuItem("Enregister la configuration");
		item.setActionCommand("saveConfig");
		item.addActionListener(this);
		menu.add(item);

		menu.addSeparator();
		
		item = new JMenuItem("Quitter");
		item.setActionCommand("exit");
		item.addActionListener(this);
		menu.add(item);
		
		mb.add(menu);

		return mb;
	}

	/**
	 * Dispatches menu commands by their action command string; connection failures are shown in an
	 * error dialog instead of propagating.
	 */
	public void actionPerformed(ActionEvent  e)
	{
		if("exit".equals(e.getActionCommand()))
		{
			System.exit(0);
		}
		else if("connect".equals(e.getActionCommand()))
		{
			try
			{
				// The connected guard keeps a second click from reconnecting an open session.
				if(!connected) connect();
			}
			catch(Exception ex)
			{
				UIFactory.showError(frame, ex.getMessage(), ex);
			}
		}
		else if("disconnect".equals(e.getActionCommand()))
		{
			try
			{
				if(connected) disconnect();
			}
			catch(Exception ex)
			{
				UIFactory.showError(frame, ex.getMessage(), ex);
			}
		}
		else if("configure".equals(e.getActionCommand()))
		{
			configure(frame);
		}
		else if("saveConfig".equals(e.getActionCommand()))
		{
			saveConfig();
		}
		else if("clearText".equals(e.getActionCommand()))
		{
			output.setText("");
		}
		else if("roster".equals(e.getActionCommand()))
		{
			try
			{
				// The roster needs a live connection, so this connects first when needed.
				if(!connected) connect();
				displayRoster(frame);
			}
			catch(Exception ex)
			{
				UIFactory.showError(frame, ex.getMessage(), ex);
			}
		}
		else if("saveText".equals(e.getActionCommand()))
		{
			saveText();
		}
		else if("sendfile".equals(e.getActionCommand()))
		{
			sendFile();
		}
	}
	
	/**
	 * Connects through the parent, then in GUI mode enables typing, opens chats for the configured
	 * group and swaps the menu items to their connected state. If super.connect throws, none of
	 * the UI changes happen.
	 */
	public void connect() throws XMPPException
	{
		super.connect();
		if(gui)
		{
			input.setEditable(true);
			if(!StringUtility.isEmpty(group))
			{
				addGroup(group);
			}
			if(cnxItem != null) cnxItem.setEnabled(false);
			if(dcnxItem != null) dcnxItem.setEnabled(true);
			if(rosterItem != null) rosterItem.setEnabled(true);
			if(sendFileItem != null) sendFileItem.setEnabled(true);
		}
	}
	/**
	 * Reverses every UI change made by connect, after the parent has closed the session.
	 */
	public void disconnect()
	{
		super.disconnect();
		if(gui)
		{
			input.setEditable(false);
			if(cnxItem != null) cnxItem.setEnabled(true);
			if(dcnxItem != null) dcnxItem.setEnabled(false);
			if(rosterItem != null) rosterItem.setEnabled(false);
			if(sendFileItem != null) sendFileItem.setEnabled(false);
		}
	}
	
    /**
     * Opens a chat, through the parent's addChat, with each entry of the named roster group.
     * Presence is read only to be logged, so unavailable members get a chat too. A missing group
     * is logged and ignored, and other errors are printed instead of thrown.
     */
    public void addGroup(String groupName)
	{
		log("addGroup("+groupName+")");
		try
		{
			Roster roster = connection.getRoster();
			RosterGroup rg = roster.getGroup(groupName);
			if(rg == null)
			{
				log("addGroup: group "+groupName+" does not exists");
                return;
            }
            Iterator<RosterEntry> it = rg.getEntries().iterator();
			while(it.hasNext())
			{
				RosterEntry entry = it.next();
				Presence presence = roster.getPresence(entry.getUser());
				log("addGroup: checking user '"+entry.getUser()+"' in group '"+groupName+"' : available="+presence.isAvailable()+" away="+presence.isAway());
				addChat(entry.getUser());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a modal settings dialog prefilled from the current fields. The locals host, port,
	 * user, group and recipients shadow the fields of the same name, hence the "this." prefixes.
	 * Values are copied back only when the dialog is validated, and the port text is parsed as an
	 * int at that point.
	 */
	public void configure(JFrame parent)
	{
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
        jp.setFill(GridBagConstraints.NONE);
		jp.addLabel("Serveur", true);
		JBTextField	host = UIFactory.CreateJBTextField(0, (this.host != null ? this.host : ""), 20);
		jp.addRightComponent(host, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Port", true);
		JBTextField	port = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD, this.port + "", 5);
		jp.addRightComponent(port, 2, 1);
		jp.changeLine();

		jp.addLabel("Nom d'utilisateur", true);
		JBTextField	user = UIFactory.CreateJBTextField(0, (this.user != null ? this.user : ""), 20);
		jp.addRightComponent(user, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Mot de passe", true);
		JBTextField	pass = UIFactory.CreateJBTextField(0, (password != null ? password : ""), 20);
		jp.addRightComponent(pass, 2, 1);
        jp.terminate();

        jp.addLabel("Groupe", true);
        JBTextField    group = UIFactory.CreateJBTextField(0, (this.group != null ? this.group : ""), 20);
        jp.addRightComponent(group, 2, 1);
        jp.changeLine();

        jp.addLabel("Correspondant", true);
		JBTextField	recipients = UIFactory.CreateJBTextField(0, (this.recipients != null ? this.recipients : ""), 20);
		jp.addRightComponent(recipients, 2, 1);
		jp.changeLine();

		jp.addVerticalStrut(10);
		jp.changeLine();

		jp.addLabel("Connexion au démarrage", true);
		JCheckBox autocnx = new JCheckBox("", autoConnect);
		jp.addRightComponent(autocnx, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Afficher les déconnectés", true);
		JCheckBox avail = new JCheckBox("", displayUnavailables);
		jp.addRightComponent(avail, 2, 1);
		jp.changeLine();
		
		jp.addLabel("Jouer un son", true);
		JCheckBox sound = new JCheckBox("", playSound);
		jp.addRightComponent(sound, 2, 1);
		jp.changeLine();

		jp.terminate();
		
		JBPrefs dialog = new JBPrefs(parent, "Paramètres de connexion au serveur XMPP", true, 3);
		dialog.setMainPanel(jp);
		dialog.setVisible(true);
		
		// Cancelling the dialog leaves every setting unchanged.
		if(dialog.isValidated())
		{
			this.host = host.getText();
			this.port = Integer.parseInt(port.getText());
			this.user = user.getText();
			password = pass.getText();
			this.recipients = recipients.getText();
            this.group = group.getText();

            displayUnavailables = avail.isSelected();
			playSound = sound.isSelected();
			autoConnect = autocnx.isSelected();
		}
	}

	/**
	 * Writes the connection settings and window geometry to xmpp.properties under
	 * zenvizo.home/.zenvizo; main reads the same path at startup. The port is stored under the
	 * upper-case key "PORT". Properties rejects null values, so only recipients is defaulted to an
	 * empty string, and any failure ends in the error dialog.
	 */
	private void saveConfig()
	{
		try
		{
			File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}.zenvizo${/}xmpp.properties"));
			Properties p = new Properties();
			p.put("host", host);
			p.put("PORT", port+"");
			p.put("user", user);
			p.put("password", password);
			p.put("recipients", recipients == null ? "" : recipients);
			p.put("width", frame.getWidth()+"");
			p.put("height", frame.getHeight()+"");
			p.put("posx", frame.getX()+"");
			p.put("posy", frame.getY()+"");
			p.put("gui", gui+"");
			p.put("displayUnavailables", displayUnavailables+"");
			p.put("playSound", playSound+"");
			p.put("autoConnect", autoConnect+"");
			p.store(new FileOutputStream(f), "");
		}
		catch(Exception e)
		{
			UIFactory.showError(frame, e.getMessage(), e);
		}
	}
	
	/**
	 * Display the roster table for selecting contact for send.
	 */
	public void displayRoster(JFrame parent)
	{
		if(!connected) return;
		
		ArrayList<String> list = new ArrayList<String>();
		int idx = 0;
		int selectedIndex = -1;
		
		try
		{
			Roster roster = connection.getRoster();
            Iterator<RosterEntry> it = roster.getEntries().iterator();
			while(it.hasNext())
			{
				RosterEntry entry = it.next();
				Presence presence = roster.getPresence(entry.getUser());
				// Unavailable contacts are skipped unless displayUnavailables is set.
				if(!displayUnavailables && !presence.isAvailable()) continue;
				
                StringBuilder sb = new StringBuilder();
                Iterator<RosterGroup> it2 = entry.getGroups().iterator();
                while(it2.hasNext())
                {
                    RosterGroup rg = it2.next();
                    if(sb.length() > 0) sb.append(",");
                    sb.append(rg.getName());
                }
                // Row layout is user, presence type, status, available, away, nickname,
                // comma-joined groups, e.g.
                // "bob@host\tavailable\tLunch\ttrue\tfalse\tBob\tWork,Friends". Only the first
                // five fields become columns; the nickname serves as the tooltip for column 0.
                list.add(entry.getUser()+
							"\t"+StringUtility.notNull(presence.getType().toString())+
							"\t"+StringUtility.notNull(presence.getStatus())+
							"\t"+presence.isAvailable()+
							"\t"+presence.isAway()+
							"\t"+StringUtility.notNull(entry.getName())+
                            "\t"+sb.toString());
				
				// idx counts only rows actually added, so selectedIndex matches the table row even
				// when entries were skipped.
				if(entry.getUser().equals(recipients)) selectedIndex = idx;
				idx++;
			}
			
			String[] data = list.toArray(new String[list.size()]);
			final JTable table = new JTable(new RosterTableModel(data));
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			if(selectedIndex >= 0)
			{
				// Preselects the current recipient's row, if it is shown.
				table.getSelectionModel().setSelectionInterval(selectedIndex, selectedIndex);
			}
			
			table.setDefaultRenderer(String.class, new RosterRenderer());
			
			JScrollPane sc = new JScrollPane(table);
			final JBPrefs dialog = JBPrefs.CreateJBPrefs(parent, "Liste de contacts", sc, 0, 0, 1);
			table.addMouseListener(new MouseListener()
			{
				public void mouseClicked(MouseEvent e)
				{
					if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
					{
						int row = table.getSelectedRow();
						if(row >= 0)
						{
							// Reads the raw row from the model, because the user address is field
							// 0 of that tab-separated line.
							String line = ((RosterTableModel) ((JTable) e.getSource()).getModel()).data[row];
							String[] data = StringUtility.toArray(line, "\t");
							String user = data[0];
							if(!user.equals(recipients))
							{
								// Only one chat per configured recipient is kept here; the old one
								// is dropped before switching.
								if(recipients != null) chats.remove(recipients);
								recipients = user;
								XmppChat chat = addChat(recipients);
								chat.setEnable(true);
								dialog.dispose();
							}
						}
					}
				}
				public void mousePressed(MouseEvent e) {}
				public void mouseReleased(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
			});
			dialog.setButtonText(1, "Fermer");
			dialog.setVisible(true);
		}
		catch(Exception e)
		{
			UIFactory.showError(parent, e.getMessage(), e);
		}
	}
	
	/**
	 * Table model holding roster entries (for display).
	 */
	private class RosterTableModel extends AbstractTableModel 
	{
		/**
		 * Public so the renderer and the mouse listener can read the raw tab-separated rows.
		 */
		public String[] data;
		/**
		 * Five names, so fields 5 and 6 of each row never get a column of their own.
		 */
		String[] columnNames = { "Utilisateur", "Type", "Statut", "Disponible", "Absent"};
		RosterTableModel(String[] rowData)
		{
			data = rowData;
		}
		public int getColumnCount()
		{
			return columnNames.length;
		}
		public int getRowCount()
		{
			return data.length;
		}
		public String getColumnName(int col)
		{
			return columnNames[col];
		}
		public Object getValueAt(int row, int col)
		{
			// The row is split again on every call; nothing is cached.
			return StringUtility.toArray(data[row], "\t")[col];
		}
		public Class getColumnClass(int c)
		{
			return String.class;
		}
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
		/**
		 * Empty because isCellEditable returns false for every cell.
		 */
		public void setValueAt(Object value, int row, int col) { }
	}	

	/**
	 * Renderer for RosterTableModel ;)
	 */
	private class RosterRenderer extends BasicTableRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			// Each cell's tooltip is its full field, except column 0, whose tooltip is the
			// nickname at field 5.
			JLabel lab = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			String[] data = StringUtility.toArray(((RosterTableModel) table.getModel()).data[row], "\t");
			lab.setToolTipText(data[col]);
			if(col == 0)
				lab.setToolTipText(data[5]);
			
			// The available and away columns show a tick icon for "true" and nothing for any other
			// value, centered, instead of text.
			if(col == 3 || col == 4)
			{
				lab.setText(null);
				if("true".equals(data[col]))
					lab.setIcon(Superviser.getImageIcon("bulletTickIcon"));
				else
					lab.setIcon(null);
				
				lab.setHorizontalAlignment(SwingConstants.CENTER);
			}
			else
			{
				// The icon is cleared because the renderer component is reused across cells, and a
				// tick set for columns 3 or 4 would otherwise carry over.
				lab.setIcon(null);
				lab.setHorizontalAlignment(SwingConstants.LEFT);
			}
			
			return lab;
		}
	}

	/**
	 * Sending a file.
	 */
	private void sendFile()
	{
		// Lets the user pick a file, starting in the zenvizo.home directory. currentRcpt is set to
		// the configured recipients, and sendFile(File) then runs on the calling thread, which
		// waits until the transfer finishes, fails or times out.
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Envoi de fichier");

		File homeDir = new File(System.getProperty("zenvizo.home"));
		chooser.setCurrentDirectory(homeDir);
		currentRcpt = recipients;

		if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();
			try
			{
				sendFile(f);
			}
			catch(Exception e)
			{
				UIFactory.showError(frame, e.getMessage(), e);
			}
		}
	}

	/**
	 * Enregistrement du texte de la conversation dans un fichier.
	 */
	private void saveText()
	{
		// Saves the transcript to a chosen file. An existing file is overwritten only if the user
		// answers "Oui"; ret keeps its value 0 when the file is new. PrintWriter(File) writes with
		// the platform's default charset.
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle("Enregistrer la conversation");

		File homeDir = new File(System.getProperty("zenvizo.home"));
		chooser.setCurrentDirectory(homeDir);

		if(chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
		{
			File f = chooser.getSelectedFile();

			int ret = 0;
			if(f.exists())
			{
				String[] message = new String[2];
				message[0] = "Le fichier existe déjà.";
				message[1] = "Voulez-vous l'écraser ?";
				String[] btn = { "Oui", "Non" };
				ret = UIFactory.AskDialog(frame, message, btn, 0);
			}

			if(ret == 0)
			{
				try
				{
					PrintWriter pw = new PrintWriter(f);
					pw.print(output.getText());
					pw.flush();
					pw.close();
				}
				catch(Exception e)
				{
					UIFactory.showError(frame, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Play tone...
	 */
	public void tone(String tone)
	{
		try
		{
			String[] t = StringUtility.toArray(tone, ":", true);
			int hz = Integer.parseInt(t[0]);
			int msecs = Integer.parseInt(t[1]);
			double vol = Double.parseDouble(t[2]);

			byte[] buf = new byte[1];
			float SAMPLE_RATE = 8000f;
			AudioFormat af = new AudioFormat(SAMPLE_RATE,8,1,true,false);
			SourceDataLine sdl = AudioSystem.getSourceDataLine(af);
			sdl.open(af);
			sdl.start();
			for(int i=0; i < msecs*8; i++)
			{
				double angle = i/(SAMPLE_RATE/hz)*2.0*Math.PI;
				buf[0] = (byte)(Math.sin(angle)*127.0 * vol);
				sdl.write(buf,0,1);
			}

			sdl.drain();
			sdl.stop();
			sdl.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Process the next message sent to this chat.
	 *
	 */
	public void processMessage(Chat chat, Message message)
	{
		String text = message.getBody();
		String from = chat.getParticipant();

		int slash = from.indexOf('/');
		if(slash > 0) 	from = from.substring(0, slash);
		String line = "("+sdf.format(new Date())+") " + from + ": " + text;
		if(gui)
		{
			if(playSound)
			{
				playsound();
			}
			output.setText(output.getText() + "\n" + line);
		}
		else
		{
			System.out.println(line);
			System.out.print("Xmpp> ");
		}
	}

	/**
	 * Picks one notification in priority order: the system beep, then the configured tone, then
	 * the bundled receive.wav. Only the wav is played on a new thread; tone() blocks the caller
	 * for the tone's length.
	 */
	private void playsound()
	{
		try
		{
			if(beep)
			{
				Toolkit.getDefaultToolkit().beep();
			}
			else if(!StringUtility.isEmpty(tone))
			{
				tone(tone);
			}
			else
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// The clip is started and not closed, so playback continues after run
							// returns.
							Clip clip = AudioSystem.getClip();
							AudioInputStream inputStream =
									AudioSystem.getAudioInputStream(
											this.getClass().getResourceAsStream("/zenvizo/tools/receive.wav"));
							clip.open(inputStream);
							clip.start();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A file transfer has been requested.
	 */
	public void fileTransferRequest(FileTransferRequest request)
	{
		if(!gui)
		{
			System.out.println("file '"+request.getFileName()+"' ("+ request.getFileSize()+" bytes) will be transfert ["+request.getDescription()+"]");
			super.fileTransferRequest(request);
			System.out.print("Xmpp> ");
			return;
		}

		String msg[] = {
				"L'utilisateur "+request.getRequestor()+" se propose de vous envoyer le fichier",
				request.getFileName()+" ("+ request.getFileSize()+" bytes).",
				(request.getDescription() == null ? " " : "[ "+request.getDescription()+" ]"),
				"Voulez-vous l'accepter ?"};
		if(UIFactory.YesNoDialog(frame, msg, 0) == 0)
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle("Enregistrer le fichier "+request.getFileName());

			File homeDir = new File(System.getProperty("zenvizo.home"));
			File defaultFile = new File(homeDir, request.getFileName());
			chooser.setSelectedFile(defaultFile);

			if(chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			{
				File f = chooser.getSelectedFile();

				int ret = 0;
				if(f.exists())
				{
					String[] message = new String[2];
					message[0] = "Le fichier existe déjà.";
					message[1] = "Voulez-vous l'écraser ?";
					String[] btn = { "Oui", "Non" };
					ret = UIFactory.AskDialog(frame, message, btn, 0);
				}

				if(ret == 0)
				{
					try
					{
						try
						{
							// Errors while accepting or receiving are logged by the inner catch,
							// and the "file received" box is not shown.
							IncomingFileTransfer transfer = request.accept();
							transfer.recieveFile(f);

							String[] mess = { "Le fichier "+f.getName()+" a été reçu."};
							UIFactory.MessageBox(frame, "Fichier reçu", mess, 0);
						}
						catch(Exception e)
						{
							log("error in transfert", e);
						}
					}
					catch(Exception e)
					{
						UIFactory.showError(frame, e.getMessage(), e);
					}
				}
				else request.reject();
			}
		}
		else request.reject();
	}

	/**
	 * Execution en mode console.
	 */
	public void execute()
	{
		try
		{
			if(!connected) connect();

			String line = null;
			System.out.print("Xmpp> ");
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			currentRcpt = null;

			while( (line = stdin.readLine()) != null)
			{
				if(line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("q"))
				{
					break;
				}
				else if(line.toLowerCase().startsWith("s: "))
				{
					File file = new File(line.substring(3));
					if(debug) System.err.println("prepare to send file "+file.getAbsolutePath());

					if(!file.exists() || !file.isFile() || currentRcpt == null)
					{
						if(!file.exists()) System.out.println(file.getName() + ": file does not exists");
						else if(!file.isFile()) System.out.println(file.getName() + " is no a file...");
						else System.out.println(file.getAbsolutePath() + " ???");
					}
					else
					{
						sendFile(file);
					}
				}
				else if("off".equals(line))
				{
					debug = false;
				}
				else if("on".equals(line))
				{
					debug = true;
				}
				else if("who".equals(line))
				{
					// Numbering follows the keySet iteration order, the same order ">N" walks, so
					// a number stays valid only while the set of chats is unchanged. The current
					// recipient is marked with " +".
					int idx = 1;
					Iterator<String> it = chats.keySet().iterator();
					while(it.hasNext())
					{
						String addr = it.next();
						System.err.println("-> "+idx+" "+addr+ (addr.equals(currentRcpt) ? " +" : ""));
						idx++;
					}
				}
                else if(line.startsWith("group:"))
                {
                    try
                    {
                        String grp = line.substring(6);
                        Roster roster = connection.getRoster();
                        RosterGroup rg = roster.getGroup(grp);
                        if(rg == null)
                        {
                            System.out.println("le groupe n'existe pas");
                        }
                        else
                        {
                            Iterator<RosterEntry> it = rg.getEntries().iterator();
                            while(it.hasNext())
                            {
                                RosterEntry entry = it.next();
                                System.out.println("name=" + entry.getName() + " user=" + entry.getUser() + " status=" + entry.getStatus() + " type=" + entry.getType());

                                Presence presence = roster.getPresence(entry.getUser());
                                printPresence(presence);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if(line.startsWith("roster"))
				{
					try
					{
						Roster roster = connection.getRoster();
						int idx = 1;
                        Iterator<RosterEntry> it = roster.getEntries().iterator();
						while(it.hasNext())
						{
							RosterEntry entry = it.next();
							System.err.println(idx+") name="+entry.getName()+" user="+entry.getUser()+" status="+entry.getStatus()+" type="+entry.getType());
							Presence presence = roster.getPresence(entry.getUser());
							printPresence(presence);
							System.err.println("groups:");
                            Iterator<RosterGroup> it2 = entry.getGroups().iterator();
                            while(it2.hasNext())
							{
                                RosterGroup rg = it2.next();
                                System.err.println("\t"+rg.getName());
							}
							idx++;
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				else if(line.startsWith(">"))
				{
					// Text after '>' selects the recipient. "all" clears it so later lines go to
					// every chat, "+addr" opens a chat, and "-addr" closes one.
					String addr = line.substring(1);

					if("all".equals(addr)) 
					{
						currentRcpt = null;
					}
					else if(addr.startsWith("+"))
					{
						addr = addr.substring(1);
						if(addr.length() > 0)
						{
							if(chats.get(addr) == null)
							{
								// A chat is created only when none is open for that address; the
								// new one is wrapped in an XmppChat and stored under the address.
								Chat chat = createChat(addr);
								if(chat != null)
								{
									XmppChat xchat = new XmppChat(chat);
									chats.put(addr, xchat);
								}
								else System.err.println("can't create chat with " + addr);
							}
							else System.err.println("chat with " + addr + " already opened");
						}
					}
					else if(addr.startsWith("-"))
					{
						addr = addr.substring(1);
						// After the chat is removed, a directed available presence is sent to that
						// address.
						XmppChat xchat = chats.remove(addr);
						if(xchat != null)
						{
							Presence presence = new Presence(Presence.Type.available);
							presence.setMode(Presence.Mode.available);
							presence.setTo(addr);
							connection.sendPacket(presence);
							System.err.println("chat with "+addr+" is closed");
						}
						else System.err.println(addr+": no such contact...");
					}
					else
					{
						try
						{
							// A number picks the Nth open chat in "who" order, e.g. ">2" with
							// chats a and b makes b current. Text that is not a number fails
							// parseInt and is taken as a raw address instead, e.g. ">bob@host".
							int nb = Integer.parseInt(addr);
                            int idx = 1;
							boolean found = false;
                            Iterator<String> it = chats.keySet().iterator();
							while(it.hasNext())
							{
                                String x = it.next();
                                if(nb == idx)
								{
									currentRcpt = x;
									System.err.println("current is "+currentRcpt);
									found = true;
									break;
								}
								idx++;
							}
							if(!found)
								System.err.println(nb+": no such index...");
						}
						catch(Exception e)
						{
	                        currentRcpt = addr;
						}
					}
				}
				else if(line.length() > 0)
				{
					// Empty lines are ignored; anything else goes through writeLine.
					writeLine(line);
				}
				System.out.print("Xmpp> ");
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs after normal exit, end of input or any error.
			disconnect();
		}
	}
	
	/**
	 * Sends nothing when no chat is open. With a non-empty currentRcpt it sends only to that chat,
	 * and prints an error if the address has no open chat. Otherwise the same body is sent, as a
	 * chat message, to every open chat.
	 */
	private void writeLine(String line) throws Exception
	{
		log("writeline [ "+line+" ] to "+chats.size()+" rcpt - currentRcpt="+currentRcpt);
		
		if(chats.size() > 0)
		{
			if(!StringUtility.isEmpty(currentRcpt))
			{
				XmppChat xchat = chats.get(currentRcpt);
				if(xchat != null)
				{
					Message msg = new Message(currentRcpt, Message.Type.chat);
					msg.setBody(line);
					xchat.getChat().sendMessage(msg);
				}
				else
					System.err.println(currentRcpt+": no such contact...");
			}
			else
			{
                Iterator<String> it = chats.keySet().iterator();
				while(it.hasNext())
				{
                    String addr = it.next();
					// Each chat gets its own Message addressed to its key.
					Message msg = new Message(addr, Message.Type.chat);
					msg.setBody(line);
					(chats.get(addr)).getChat().sendMessage(msg);
					if(debug) System.err.println("msg sent to ["+addr+"]");
				}
			}
		}
	}
	
	/**
	 * Starts an outgoing transfer to currentRcpt and polls it once per second, printing status and
	 * progress, until it is done. The timeout, forced to 20 seconds when not positive, is checked
	 * only while the status is still negotiating, but it is measured from the start of sending. An
	 * amount written of -1 is reported as a refusal.
	 */
	private void sendFile(File file) throws Exception
	{
		OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(currentRcpt);
		if(debug) System.err.println("OutgoingFileTransfer created for ["+currentRcpt+"]");
		
		transfer.sendFile(file, file.getName());
		
		long t0 = System.currentTimeMillis();
		boolean aborted = false;
		if(xfileTimeout <= 0) xfileTimeout = 20;
		
		while(!transfer.isDone())
		{
			System.out.println("status="+transfer.getStatus()+" prog="+transfer.getProgress()+" ("+transfer.getAmountWritten()+")");
			
			if(transfer.getStatus().equals(FileTransfer.Status.error))
				System.out.println("ERROR!!! " + transfer.getError());
			
			Thread.sleep(1000);
			
			// A transfer that is already streaming is never cut off by the timeout.
			if(transfer.getStatus().equals(FileTransfer.Status.negotiating_transfer) ||
				transfer.getStatus().equals(FileTransfer.Status.negotiating_stream))
			{
				long t = System.currentTimeMillis();
				// Rearranged elapsed-time test: true once more than xfileTimeout seconds have
				// passed since t0, e.g. after 20001 ms with a timeout of 20.
				if(t - xfileTimeout*1000 > t0)
				{
					aborted = true;
					break;
				}
			}
		}
		
		// The aborted flag only chooses the message printed; nothing here cancels the transfer.
		if(aborted)
			System.out.println("transfer timeout ellapsed ("+xfileTimeout+") - aborting file transfer");
		else
		{
			long length = transfer.getAmountWritten();
			if(length == -1) System.out.println("file "+file.getName() + " has been refused");
			else System.out.println("file " + file.getName() + " sent (" +transfer.getAmountWritten()+" bytes)");
		}
	}

    /**
     * Always returns false; logMessage, start and stop below do nothing.
     */
    public boolean isStopped() {
		return false;
	}

	public void logMessage(LogMessageEvent lme) {
		
	}

	public void start() {
		
	}

	public void stop() {
		
	}

	/**
	 * main consults this flag to choose between gui() and execute(); connect, disconnect and
	 * processMessage check it to decide whether to touch the window.
	 */
	public boolean isGui()
	{
		return gui;
	}
	public void setGui(boolean gui)
	{
		this.gui = gui;
	}
	public boolean isDisplayUnavailables()
	{
		return displayUnavailables;
	}
	
	public void setDisplayUnavailables(boolean b)
	{
		displayUnavailables = b;
	}
	
	public boolean isAutoConnect()
	{
		return autoConnect;
	}
	
	public void setAutoConnect(boolean b)
	{
		autoConnect = b;
	}
	
	public boolean isPlaySound()
	{
		return playSound;
	}
	
	public void setPlaySound(boolean b)
	{
		playSound = b;
	}

	/**
	 * These setters let another container supply its own menu items, which connect and disconnect
	 * then enable and disable.
	 */
	public JMenuItem getCnxItem()
	{
		return cnxItem;
	}

	public void setCnxItem(JMenuItem cnxItem)
	{
		this.cnxItem = cnxItem;
	}

	public JMenuItem getDcnxItem()
	{
		return dcnxItem;
	}

	public void setDcnxItem(JMenuItem dcnxItem)
	{
		this.dcnxItem = dcnxItem;
	}

	public JMenuItem getRosterItem()
	{
		return rosterItem;
	}

	public void setRosterItem(JMenuItem rosterItem)
	{
		this.rosterItem = rosterItem;
	}

	public JMenuItem getSendFileItem()
	{
		return sendFileItem;
	}

	public void setSendFileItem(JMenuItem sendFileItem)
	{
		this.sendFileItem = sendFileItem;
	}

	/**
	 * Properties from the xmpp.properties file are applied first, so later command-line options
	 * override them. A "-prop" file is applied at its position among the arguments. Options that
	 * need a value are ignored when they are the last argument, "-?" prints usage and exits, and
	 * unknown arguments are skipped.
	 */
	public static void main(String[] args) throws Exception
	{
		// create a new instance
		Xmpp xmpp = new Xmpp();
		try
		{
			// load configuration properties if any...
			File f = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}.zenvizo${/}xmpp.properties"));
			if(f.exists())
			{
				BeanProperties.setProperties(f, xmpp, false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		for(int i=0; i<args.length; i++)
		{
			// The bound check keeps args[++i] inside the array.
			if("-h".equals(args[i]) && i < args.length -1)
			{
                xmpp.setHost(args[++i]);
            }
            else if("-P".equals(args[i]) && i < args.length -1)
			{
                xmpp.setPort(Integer.parseInt(args[++i]));
            }
            else if("-s".equals(args[i]) && i < args.length -1)
			{
                xmpp.setServiceName(args[++i]);
            }
            else if("-u".equals(args[i]) && i < args.length -1)
			{
                xmpp.setUser(args[++i]);
            }
            else if("-p".equals(args[i]) && i < args.length -1)
			{
                xmpp.setPassword(args[++i]);
            }
            else if("-r".equals(args[i]) && i < args.length -1)
			{
                xmpp.setResource(args[++i]);
            }
            else if("-to".equals(args[i]) && i < args.length -1)
			{
                xmpp.setRecipients(args[++i]);
            }
			else if("-d".equals(args[i]))
			{
                xmpp.debug = true;
            }
			else if("-gui".equals(args[i]))
			{
				xmpp.setGui(true);
			}
			else if("-prop".equals(args[i]) && i < args.length -1)
			{
				BeanProperties.setProperties(args[++i], xmpp, false);
			}
			else if("-?".equals(args[i]))
			{
				System.err.println("usage: Xmpp -h host [-P port] -u user -p pass -to recipients");
				return;
			}
		}
		
		// Chooses the mode only after every option has been applied.
		if(xmpp.isGui()) xmpp.gui();
		else xmpp.execute();
	}

	/**
	 * beep and tone are read by playsound when a message arrives.
	 */
	public boolean isBeep()
	{
		return beep;
	}

	public void setBeep(boolean beep)
	{
		this.beep = beep;
	}

	public String getTone()
	{
		return tone;
	}

	public void setTone(String tone)
	{
		this.tone = tone;
	}

    /**
     * Read by connect, which opens chats with this group's members in GUI mode.
     */
    @Override
    public String getGroup()
    {
        return group;
    }

    @Override
    public void setGroup(String group)
    {
        this.group = group;
    }
}
