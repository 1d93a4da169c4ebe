/*
 * Runs a Swing window that manages local TCP proxies, one tab per TcpProxy. main reads an optional
 * -prop path. gui then loads window geometry and saved proxies from that properties file and
 * builds the tabbed frame and its menu. New proxies come from saved cnx entries or from a form
 * dialog, all through addProxy, which checks the port, starts the proxy and records it in the map
 * under the same string that names its tab panel. Each proxy gets this tool as its launcher and
 * sends register and unregister events back, which update the connection count on its panel;
 * saveConfig writes geometry and proxies back to the same file.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

import zenvizo.ui.JBGridLayoutPanel;
import zenvizo.ui.JBPrefs;
import zenvizo.ui.JBTabbedPane;
import zenvizo.ui.JBTextField;
import zenvizo.ui.util.UIFactory;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Swing tool managing local TCP proxies, one tab per proxy
 */
@ClassVersion(date="19/08/2014",reason="creation")
public class ProxyTool implements ActionListener{

	/**
	 * The placeholders are resolved by StringUtility.parseSystemProperty before use; an explicit
	 * propfile replaces this path both when loading and when saving.
	 */
	final String DEFAULT_PROP_FILE = "${zenvizo.home}${/}.zenvizo${/}proxy.properties";
	
	String propfile;
		
	/**
	 * Frame geometry is filled from the properties file through these setters and written back by
	 * saveConfig; a negative posx or posy means the frame is centered instead.
	 */
	int width = 450;
	int height = 160;
	int posx = -1;
	int posy = -1;

	JFrame frame;
	
	JBTabbedPane tabs;
			
	/**
	 * Running proxies keyed by TcpProxy.toString(), the same string used as the panel name, so a
	 * closed tab finds its proxy by component name; saveConfig writes these keys as the cnx
	 * entries.
	 */
	HashMap<String,TcpProxy> proxies = new HashMap<String,TcpProxy>();
	
	
	public int getPosx() {
		return posx;
	}

	public void setPosx(int posx) {
		this.posx = posx;
	}

	public int getPosy() {
		return posy;
	}

	public void setPosy(int posy) {
		this.posy = posy;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public String getPropfile() {
		return propfile;
	}

	public void setPropfile(String propfile) {
		this.propfile = propfile;
	}

	/**
	 * Options are read left to right. "-prop file" sets the properties path and "-?" prints usage
	 * and exits. Anything else, including "-prop" with no following value, prints an error and
	 * usage without opening the window.
	 */
	public static void main(String[] args) {
		
		ProxyTool proxy = new ProxyTool();

		// parsing command line
		int i=0;
		while( i<args.length){
			if( "-prop".equals(args[i]) && i<args.length-1 ){ i++; proxy.setPropfile(args[i]); i++; }
			else if( "-?".equals(args[i] ) ){ usage(); return; }
			else { System.err.println(args[i]+" : unknown option"); usage(); return; }
		}

		proxy.gui();
		
	}

	private static void usage(){
		System.err.println("usage: ProxyTool [-prop properties_file]");
	}

	
	public void gui(){
		
		try{
			// A look-and-feel failure is ignored and the default look stays.
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		}
		catch(Exception e){}
		
		tabs = new JBTabbedPane() {
			
            // Called when a tab is closed. A dialog result above 0 keeps the tab and the proxy
            // running; otherwise the proxy is taken out of the map and stopped before the tab is
            // allowed to close.
            public boolean closeTabComponent(Component comp) {
            	             	            
            	String[] msg = new String[]{ "Vous êtes sur le point de supprimer le proxy TCP", comp.getName(), "Etes-vous sûr de vouloir continuer ?"};
            	int ret = UIFactory.YesNoDialog(comp, msg, 0);
            	if( ret > 0 ) return false;
            	
            	proxies.remove(comp.getName()).stopServer();
            	
                return true;
            }
        };
		

        // loading properties file
        try{
        	
        	String s = DEFAULT_PROP_FILE;
        	if( !StringUtility.isEmpty(propfile) ) s = propfile;
        	
        	File f = new File(StringUtility.parseSystemProperty(s));
        	
	        // Only an existing file is read. Its geometry keys are copied onto this object's
	        // setters first, and failures there are ignored so the cnx entries still load.
	        if( f.exists() ){
	        	// frame geometry properties
	        	try{ BeanProperties.setProperties(f,this,false); }catch(Exception e){}
	        	
	        	Properties p = new Properties();
	        	p.load(new FileInputStream(f));
	        	
	        	// Properties gives no order, so tabs may not appear in file order.
	        	Enumeration en = p.propertyNames();
	        	while( en.hasMoreElements() ){
	        		String name = (String)en.nextElement();
	        		if(name.startsWith("cnx.")){
	        			String value = p.getProperty(name);
	        			// Each cnx value holds four colon-separated fields: listen port, bind
	        			// address, host and target port. For example, "8080:*:host:80" becomes
	        			// addProxy(8080, "*", "host", 80), where "*" later means no bind address.
	        			// A malformed entry is printed and skipped so the rest still load.
	        			String[] t = StringUtility.toArray(value, ":", true);
	        			
	        			try{
	        				int inp = Integer.parseInt(t[0]);
	        				String b = t[1];
	        				String h = t[2];
	        				int outp = Integer.parseInt(t[3]);
	        				
	        				addProxy(inp, b, h, outp);
		        		}
		        		catch(Exception e){
		        			e.printStackTrace();
		        		}
	        		}
	        	}
	        }        	        	
        }
        catch(Exception e){
        	e.printStackTrace();
        }
		
        // MAIN FRAME 
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				
		frame.setTitle("TCP Proxy");
		
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());
        frame.setContentPane(jp);
        
        jp.add(tabs,BorderLayout.CENTER);
                
        frame.setJMenuBar(createMenuBar());
		
		//Display the window.
		frame.pack();
		// The stored size overrides the packed size.
		frame.setSize(width,height);
		if( posx >= 0 && posy >= 0 ) frame.setLocation(posx, posy);
		else UIFactory.CenterDialog(null, frame);
		
		
		frame.setVisible(true);
		
	}
	
	private JMenuBar createMenuBar(){

		JMenuBar mb = new JMenuBar();
		
		//=============== FICHIER ===============
		
		JMenu menu = new JMenu("Fichier");
		JMenuItem item = new JMenuItem("Nouvelle connexion");
		item.setActionCommand("newCnx");
		item.addActionListener(this);
		menu.add(item);
		
		menu.addSeparator();
		
		item = new JMenuItem("Enregistrer la config");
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

	@Override
	public void actionPerformed(ActionEvent e){		
		// Menu items are told apart by action command. Other sources are taken to be proxies
		// reporting connections, and their data field holds the ProxyPanel set in addProxy.
		if( e.getSource() instanceof JMenuItem ){
			if( "exit".equals( e.getActionCommand()) ){
				System.exit(0);
			}
			else if( "saveConfig".equals( e.getActionCommand()) ){
				saveConfig();
			}
			else if( "newCnx".equals( e.getActionCommand()) ){
				newProxy();
			}
		}
		else if( "register".equals( e.getActionCommand()) ){
			TcpProxy p = (TcpProxy)e.getSource();
			((ProxyPanel)p.data).addCnx();
		}
		else if( "unregister".equals( e.getActionCommand()) ){
			TcpProxy p = (TcpProxy)e.getSource();
			((ProxyPanel)p.data).removeCnx();
		}
	}
	
	/**
	 * Rewrites the whole file from current state: geometry when the frame exists and one cnx.N
	 * entry per proxy numbered from 1, so any other keys in the file are lost. The saved values
	 * are the proxy keys, which gui can load again only if they have the four-field colon form.
	 */
	private void saveConfig(){
	 
		try{
			String s = DEFAULT_PROP_FILE;
	    	if( !StringUtility.isEmpty(propfile) ) s = propfile;
	    	
			File f = new File(StringUtility.parseSystemProperty(s));
		
			Properties p = new Properties();
			
			if( frame!=null ){
				p.put("width",""+frame.getWidth());
				p.put("height",""+frame.getHeight());
				p.put("posx",""+frame.getX());
				p.put("posy",""+frame.getY());
			}
			
			int cnx = 1;
			Iterator<String> it = proxies.keySet().iterator();
			while( it.hasNext() ){
				String key = it.next();
				p.put(("cnx."+(cnx++)),key);
			}
				
			p.store(new FileOutputStream(f),"");
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void newProxy(){
		
		JBGridLayoutPanel jp = new JBGridLayoutPanel();
		jp.setFill(GridBagConstraints.NONE);
		
		// listening port
		jp.addLabel("Port d'écoute", true);
		JBTextField inputPort = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,"",5);
		jp.addRightComponent(inputPort,2,1);
		
		jp.changeLine();
		jp.addLabel("Adresse Bind", true);
		JBTextField bind = UIFactory.CreateJBTextField(0,"",15);
		jp.addRightComponent(bind,2,1);

		jp.changeLine();
		jp.addLabel("Serveur", true);
		JBTextField host = UIFactory.CreateJBTextField(0,"",30);
		jp.addRightComponent(host,2,1);

		jp.changeLine();
		jp.addLabel("Port", true);
		JBTextField outputPort = UIFactory.CreateJBTextField(JBTextField.NUMBERED_FIELD,"",5);
		jp.addRightComponent(outputPort,2,1);
		
		jp.terminate();
		
		// The entered values are used only when the dialog is validated; cancelling adds nothing.
		JBPrefs dialog = new JBPrefs( frame, "Traces POP", true,3);
		dialog.setMainPanel(jp);
		dialog.setVisible(true);
		
		if( dialog.isValidated() ){
			addProxy(Integer.parseInt(inputPort.getText()), bind.getText(), host.getText(), Integer.parseInt(outputPort.getText()));
		}
		
	}
	
	/**
	 * The local port is checked before the proxy starts; on failure an alert is shown and nothing
	 * is started or recorded. Only after start is the proxy put in the map and given its panel,
	 * its launcher and a tab titled with the local port.
	 */
	private void addProxy(int localPort, String bind, String host, int remotePort){
		try{
			TcpProxy p = new TcpProxy();
			p.setLocalPort(localPort);
			
			if( "*".equals(bind) ) bind = null;
			p.setBindAddress(bind);
			
			p.setRemotePort(remotePort);
			p.setRemoteHost(host);
			
			try{
				p.checkLocalPort();
			}
			catch(Exception e){
				UIFactory.AlertBox(frame,"Erreur",(localPort+" : "+e.toString()));
				return;
			}
			
			p.start();
			
			proxies.put(p.toString(),p);
			
			ProxyPanel pp = new ProxyPanel(p.toString());
			// actionPerformed reads data back as this panel when the proxy reports a connection
			// opening or closing.
			p.launcher = this;
			p.data = pp;
			tabs.addTab(""+p.getLocalPort(), null, pp);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Tab content showing the proxy key and a live connection count; the panel name is the proxy
	 * key that closeTabComponent uses.
	 */
	private class ProxyPanel extends JPanel{
		
		JLabel title;
		JLabel log;
		
		int nbCnx;
		
		ProxyPanel(String name){
			super(new BorderLayout());
			
			setName(name);
			
			title = new JLabel(name);
			JPanel bp = new JPanel(new FlowLayout(FlowLayout.CENTER));
			bp.add(title);
			add(bp,BorderLayout.CENTER);
			
			log = new JLabel("0 connexion");
			bp = new JPanel(new FlowLayout(FlowLayout.CENTER));
			bp.add(log);
			add(bp,BorderLayout.SOUTH);
			
		}
				
		public void addCnx(){
			nbCnx++;
			log.setText(nbCnx+" connexion"+(nbCnx>1?"s":""));		
		}
		
		/**
		 * The count never goes below 0. The label uses the plural only above 1, so 0 and 1 both
		 * read "connexion".
		 */
		public void removeCnx(){
			if( nbCnx > 0 ) nbCnx--;
			log.setText(nbCnx+" connexion"+(nbCnx>1?"s":""));		
		}
	}
	
}
