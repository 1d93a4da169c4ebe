/*
 * Builds a desktop launcher: a tray icon and a small window, each carrying a popup menu read from
 * a text description file whose entries run external commands. main turns command-line flags into
 * setter calls and then invokes run() on the calling thread. run loads the logo, builds two menus
 * from the same file, registers the tray icon and shows or iconifies the frame. createPopupMenu
 * parses the file with a field separator (":" outside Windows, "|" on Windows unless overridden)
 * and appends reload and quit entries. reload rebuilds both menus and swaps them into the tray
 * icon and the frame's menu bar.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import zenvizo.util.StringUtility;

/**
 * Although this extends Thread, main calls run() directly, so no separate thread is started there.
 */
public class TrayMenu extends Thread {
	SystemTray tray;
	TrayIcon trayIcon;
	PopupMenu trayMenu;
	PopupMenu frameMenu;

	JFrame frame;
	MenuBar menuBar;
	Image  image;
	String title     = "Outils";
	String tooltips  = "Boîte à outils";
	/**
	 * The ${...} placeholders in logo and menuFile are resolved by
	 * StringUtility.parseSystemProperty only when the path is used.
	 */
	String logo      = "${zenvizo.base}${/}conf${/}logo.png";
	String menuFile  = "${zenvizo.base}${/}conf${/}menu.rsc";
	boolean exitWithoutConfirm;
	boolean displayFrameOnStart;
	/**
	 * When null, the first createPopupMenu call picks the platform default and stores it here.
	 */
	String  separator;
	/**
	 * True for every OS whose name lacks "windows", not only Linux; it drives both the default
	 * separator and the nohup prefix.
	 */
	boolean linux = (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1);
	boolean enableTrayicon = true;

	public static void main(String[] args) throws Throwable {
		// If this look and feel cannot be loaded, the error is ignored and the default one stays.
		try {
			UIManager.setLookAndFeel("de.muntjak.tinylookandfeel.TinyLookAndFeel");
		} catch (Exception e) {
		}

		TrayMenu jst = new TrayMenu();
		jst.setDisplayFrameOnStart(true);

		// Each value option takes the next argument; if it is the last argument, the chain falls
		// through and it is ignored, as are unknown flags. For example "-f menu.rsc -nc" sets the
		// menu file, then disables the quit confirmation.
		for (int i = 0; i < args.length; i++) {
		    if ("-f".equals(args[i]) && i+1 < args.length) {
		    	i++;
		    	jst.setMenuFile(args[i]);
		    } else
		    if ("-l".equals(args[i]) && i+1 < args.length) {
                i++;
		    	jst.setLogo(args[i]);
		    } else
            if ("-t".equals(args[i]) && i+1 < args.length) {
                i++;
		    	jst.setTitle(args[i]);
		    } else
		    if ("-tt".equals(args[i]) && i+1 < args.length) {
                i++;
		    	jst.setTooltips(args[i]);
		    } else
		    if ("-c".equals(args[i]) && i+1 < args.length) {
				i++;
				jst.setSeparator(args[i]);
		    } else
		    if ("-nc".equals(args[i])) {
		    	jst.setExitWithoutConfirm(true);
            } else
            if ("-ndf".equals(args[i])) {
            	jst.setDisplayFrameOnStart(false);
			} else if ("-nt".equals(args[i])) {
				jst.enableTrayicon = false;
            }
		}

		jst.run();
	}

	public void run() {
		if (!StringUtility.isEmpty(logo)) {
			try {
				// getImage does not fail on a missing file here; any exception just leaves image
				// null.
				image = Toolkit.getDefaultToolkit().getImage(StringUtility.parseSystemProperty(logo));
			} catch (Exception e2) {
			}
		}

		// Two separate menus are built from the same file so that the tray icon and the frame's
		// menu bar each own their own instance.
		trayMenu  = createPopupMenu();
		frameMenu = createPopupMenu();

		if (enableTrayicon) {
		trayIcon = new TrayIcon(image, tooltips, trayMenu);

		// Activating the tray icon reopens a hidden frame or restores an iconified one; the frame
		// already exists because run ends by calling displayFrame.
		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!frame.isVisible()) {
					displayFrame(true);
					frame.setState(Frame.NORMAL);
				} else {
					if (frame.getState() == Frame.ICONIFIED) {
						frame.setState(Frame.NORMAL);
					}
				}
			}
		});
		}

		try {
			if (enableTrayicon) {
				tray = SystemTray.getSystemTray();
				tray.add(trayIcon);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The frame is created even when it stays hidden, so later tray clicks and reload can rely
		// on frame and menuBar.
		displayFrame(displayFrameOnStart);
		frame.setState(displayFrameOnStart ? Frame.NORMAL : Frame.ICONIFIED);
	}

	/**
	 * Builds the frame only on the first call; later calls just toggle visibility. HIDE_ON_CLOSE
	 * means closing the window leaves the tray icon in place to reopen it.
	 */
	private void displayFrame(boolean displayFrame) {
		if (frame == null) {
			frame = new JFrame();
			frame.setIconImage(image);
			frame.setTitle(title);
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

			JPanel jp = new JPanel();
			jp.setLayout(new BorderLayout());
			frame.setContentPane(jp);

			menuBar = new MenuBar();
			menuBar.add(frameMenu);
			frame.setMenuBar(menuBar);

			frame.pack();
			// Overrides the packed size, leaving a window barely larger than its menu bar.
			frame.setSize(70*1, 38*1);
			Rectangle sc = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension screenSize = new Dimension(sc.width, sc.height);
			// With a tray icon, the window sits at the bottom-left of the usable screen area: if
			// that area is 1040 pixels high, y = 1040 - 38 = 1002.
			if (enableTrayicon) frame.setLocation(0, screenSize.height - frame.getHeight());
			else frame.setLocation(0, 0);
		}

		frame.setVisible(displayFrame);
	}

	/**
	 * Rereads the menu file so that edits show without a restart. The old frame menu is removed
	 * before the new one is added, so the bar keeps a single menu.
	 */
	private void reload() {
		if (menuBar != null) menuBar.remove(frameMenu);
		trayMenu = createPopupMenu();
		frameMenu = createPopupMenu();
		if (trayIcon != null) trayIcon.setPopupMenu(trayMenu);
		if (menuBar != null) menuBar.add(frameMenu);
	}

	/**
	 * File format: lines are trimmed, and blank lines or lines starting with "#" are skipped. A
	 * line starting with "-" adds a separator. "+Name<sep>key" creates a top-level submenu
	 * registered under key. "key<sep>label<sep>command" adds to that submenu, or to the top level
	 * when key is empty. "label<sep>command" adds a top-level item. With ":", "+Outils:t" then
	 * "t:Editeur:gedit" yields Outils > Editeur.
	 */
	private PopupMenu createPopupMenu() {
		if (separator == null) {
			separator = (linux) ? ":" : "|";
		}

		//Create a popup menu components
		PopupMenu popupMenu = new PopupMenu(title);
		MenuItem menuItem;
		HashMap<String, Menu> submenus = new HashMap<String, Menu>();

		ArrayList<String> l = new ArrayList<String>();

		// A KEY=VALUE snapshot of the environment, passed to every command launched from this
		// menu.
		Iterator<String> it = System.getenv().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = System.getenv().get(key);
			l.add(key+"="+value);
		}
		final String[] env = l.toArray(new String[l.size()]);

		// description of menu

		BufferedReader br = null;
		try {

			File f = new File(StringUtility.parseSystemProperty(menuFile));
			// Without the file, the menu holds only the reload and quit entries.
			if (f.exists()) {
				br = new BufferedReader(new FileReader(f));
				String line;
				// Counts every line, comments and blanks included, so error messages match line
				// numbers in the file.
				int nblin = 0;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					nblin++;
					if (!line.startsWith("#") && line.length() != 0) {
						if (line.startsWith("-")) {
							popupMenu.addSeparator();
						} else {
							try {
								String[] tab = StringUtility.toArray(line,separator,true);
								if (tab[0].startsWith("+")) {
									String menuEntry = tab[0].substring(1);
									String index = tab[1];
									Menu menu = new Menu(menuEntry);
									popupMenu.add(menu);
									submenus.put(index,menu);
								
								} else if (tab.length == 3) {
									String idx = tab[0];
									String menuEntry = tab[1];
									String action = tab[2];
									Menu submenu;
									if (!StringUtility.isEmpty(idx)) {
										// An unknown key yields null here; the resulting exception
										// is caught by the per-line handler, which prints the
										// line, and parsing continues.
										submenu = submenus.get(idx);
									} else {
										submenu = popupMenu;
									}

									if (menuEntry.startsWith("-")) {
										submenu.addSeparator();
									} else
									if (menuEntry.startsWith("+")) {
										menuEntry = menuEntry.substring(1);
										// In a three-field line, "+Name" nests a submenu inside
										// the chosen menu and registers it under the third field
										// as its key.
										PopupMenu menu = new PopupMenu(menuEntry);
										submenus.put(action, menu);
										submenu.add(menu);
									} else {
										// sous Linux, la commande est lancée via nohup
										if (linux) {
											// Outside Windows, the command is prefixed with nohup
											// unless it already begins with it.
											if (!action.startsWith("nohup")) {
												action = "nohup "+action;
											}
										}
										final String act = action;
										menuItem = new MenuItem(menuEntry);
										menuItem.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent e) {
												try {
													// Placeholders are resolved at click time. The
													// command runs with the environment snapshot and the
													// JVM's user.dir as working directory; launch errors
													// are only printed.
													Runtime.getRuntime().exec(StringUtility.parseSystemProperty(act),env,new File(System.getProperty("user.dir")));
												} catch (Exception e1) {
													e1.printStackTrace();
												}
											}
										});
										submenu.add(menuItem);
									}
								} else if (tab.length == 2) {
									String menuEntry = tab[0];
									String action = tab[1];
									// sous Linux, la commande est lancée via nohup
									if (linux) {
										if (!action.startsWith("nohup")) {
											action = "nohup "+action;
										}
									}
									final String act = action;
									menuItem = new MenuItem(menuEntry);
									menuItem.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent e) {
											try {
												Runtime.getRuntime().exec(StringUtility.parseSystemProperty(act),env,new File(System.getProperty("user.dir")));
											} catch (Exception e1) {
												e1.printStackTrace();
											}
										}
									});
									popupMenu.add(menuItem);
								}
							} catch (Exception e) {
								System.err.println("erreur ligne "+nblin+" ["+line+"]");
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch (Exception il) {
			}
		}

		// -----------------------------------------------------

		popupMenu.addSeparator();

		menuItem = new MenuItem("Recharger");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reload();
			}
		});
		popupMenu.add(menuItem);
		
		popupMenu.addSeparator();

		menuItem = new MenuItem("Quitter");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] buttons = { "Quitter", "Annuler" };
				int ret = 0;
				// With confirmation disabled, ret stays 0 and the program exits. Otherwise index 0
				// is "Quitter", while "Annuler" (1) or closing the dialog (-1) keeps it running.
				if (!exitWithoutConfirm) {
					ret = JOptionPane.showOptionDialog(null,
					        "Etes-vous sûr de vouloir quitter ?",
					        "Quitter",
					        JOptionPane.DEFAULT_OPTION,
					        JOptionPane.WARNING_MESSAGE,
					        null, buttons, "Annuler");
				}
				if (ret == 0) {
					System.exit(0);
				}
			}
		});
		popupMenu.add(menuItem);

		return popupMenu;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getMenuFile() {
		return menuFile;
	}

	public void setMenuFile(String menuFile) {
		this.menuFile = menuFile;
	}

	public String getTooltips() {
		return tooltips;
	}

	public void setTooltips(String tooltips) {
		this.tooltips = tooltips;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isExitWithoutConfirm() {
		return exitWithoutConfirm;
	}
	public void setExitWithoutConfirm(boolean b) {
		exitWithoutConfirm = b;
	}
	public boolean isDisplayFrameOnStart() {
		return displayFrameOnStart;
	}
	public void setDisplayFrameOnStart(boolean b) {
		displayFrameOnStart = b;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
