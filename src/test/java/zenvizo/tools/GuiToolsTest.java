package zenvizo.tools;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The Swing tools, driven in this JVM on the display (.ci/run starts Xvfb): one action through each to its result. */
public class GuiToolsTest {

	@Before
	public void display() {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) w.dispose();
			}
		});
	}

	static <T extends Component> T find(Class<T> type, String text) {
		for (Window w : Window.getWindows()) {
			T c = find(w, type, text);
			if (c != null && w.isShowing()) return c;
		}
		return null;
	}

	static <T extends Component> T find(Component c, Class<T> type, String text) {
		if (type.isInstance(c)) {
			String t = c instanceof javax.swing.JTabbedPane ? "" : c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText()
					: c instanceof javax.swing.text.JTextComponent ? ((javax.swing.text.JTextComponent) c).getText() : null;
			if (t != null && t.contains(text)) return type.cast(c);
		}
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			T f = find(k, type, text);
			if (f != null) return f;
		}
		return null;
	}

	/** Waits up to 20 s for a showing component of that type and text. */
	static <T extends Component> T await(Class<T> type, String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			T c = find(type, text);
			if (c != null) return c;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " [" + text + "] on screen");
	}

	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	@Test
	public void genkeyGeneratesAKeyPair() throws Exception {
		File key = new File(Launch.dir(), "gui_key");
		Genkey.main(new String[] { "-gui", "-f", key.getPath(), "-p", "secret", "-c", "me@here", "-rsa" });
		click(await(AbstractButton.class, "Générer"));
		await(JLabel.class, "Finger print : ");
		assertTrue(key.exists() && new File(key.getPath() + ".pub").exists());
		close();
		Genkey.main(new String[] { "-gui", "-p", "secret" });
		click(await(AbstractButton.class, "Générer"));
		await(JLabel.class, "Vous devez définir un fichier de sortie");
	}

	@Test
	public void genTemoinCreatesTheMarkerFiles() throws Exception {
		File dir = new File(Launch.dir(), "gui-temoin");
		dir.mkdirs();
		Launch.write("gui-temoin/a.dat", "a");
		Launch.write("gui-temoin/b.txt", "b");
		GenTemoin.main(new String[] { "-gui", "-d", dir.getPath(), "-f", "*.dat", "-s", "ok" });
		click(await(AbstractButton.class, "Exécuter"));
		await(JLabel.class, "1 fichier(s) témoins créé(s)");
		assertTrue(new File(dir, "a.ok").exists() && !new File(dir, "b.ok").exists());
	}

	@Test
	public void tailFollowsTheFile() throws Exception {
		final File log = Launch.write("gui-tail.log", "first line\n");
		Tail.main(new String[] { log.getPath() });
		java.nio.file.Files.write(log.toPath(), "second line\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		assertTrue(await(JTextArea.class, "second line").getText().startsWith("first line"));
	}

	@Test
	public void infoTestShowsItsText() throws Exception {
		InfoTest.main(new String[] { "é à ü" });
		await(JLabel.class, "[é à ü]");
		close();
		InfoTest.main(new String[0]);
		await(JLabel.class, "<NULL>");
	}

	@Test
	public void proxyToolForwardsAConnection() throws Exception {
		int port = Launch.freePort(), local = Launch.freePort();
		Process echo = Launch.start(port, "zenvizo.tools.TcpServer", "-port", "" + port, "-echo");
		try {
			File conf = Launch.write("proxytool.properties", "cnx.1=" + local + ":localhost:localhost:" + port + "\n");
			ProxyTool.main(new String[] { "-prop", conf.getPath() });
			await(javax.swing.JTabbedPane.class, "");
			java.net.Socket s = null;
			for (int i = 0; i < 50 && s == null; i++) {
				try {
					s = new java.net.Socket("localhost", local);
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			s.setSoTimeout(10000);
			s.getOutputStream().write("ping\r".getBytes());
			byte[] buf = new byte[16];
			int n = s.getInputStream().read(buf);
			s.close();
			assertTrue(new String(buf, 0, n).startsWith("ping"));
		} finally {
			echo.destroy();
		}
	}

	@Test
	public void mailSendsFromItsSmtpPanel() throws Exception {
		int port = Launch.freePort();
		File mails = new File(Launch.dir(), "gui-mails");
		Process srv = Launch.start(port, "zenvizo.tools.SmtpServer", "-p", "" + port, "-d", mails.getPath());
		try {
			new Mail().runMain(new String[] { "-f", "none", "-dontExit", "true", "-smtpPort", "" + port, "-from", "a@example.org", "-to", "b@example.org", "-subject", "from the gui" });
			click(await(javax.swing.JButton.class, "SmtpClient"));
			await(JLabel.class, "Envoi OK (250 OK");
			assertTrue(new File(mails, "b@example.org").list().length == 1);
			close();
			new Mail().runMain(new String[] { "-f", "none", "-dontExit", "true", "-smtpPort", "" + Launch.freePort() }); // no server there
			click(await(javax.swing.JButton.class, "JavaMail"));
			await(JLabel.class, "Erreur lors de l'envoi du mail");
		} finally {
			srv.destroy();
		}
	}

	@Test
	public void vitaleReaderStopsAtItsLicenceCheck() throws Exception {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Thread t = new Thread() {
				public void run() {
					try {
						VitaleReader.main(new String[] { "-license", "XYZ" });
					} catch (Throwable e) {
					}
				}
			};
			t.start();
			await(JLabel.class, "Mauvaise licence définie dans le fichier JNLP");
			close();
			t.join(10000);
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void txToolEnablesTheTlsSettingsForFtps() throws Exception {
		java.util.Properties saved = (java.util.Properties) System.getProperties().clone();
		try {
			System.setProperty("zenvizo.home", Launch.dir().getPath());
			TxTool.main(new String[0]);
			AbstractButton truststore = await(AbstractButton.class, "Truststore");
			assertTrue(!truststore.isEnabled());
			click(await(javax.swing.JRadioButton.class, "FTPS"));
			for (int i = 0; i < 50 && !truststore.isEnabled(); i++) Thread.sleep(100);
			assertTrue(truststore.isEnabled());
		} finally {
			System.setProperties(saved);
		}
	}

	@Test
	public void zenvizoUpdatePanelShowsAStage() throws Exception {
		ZenvizoUpdatePanel.main(new String[0]);
		await(AbstractButton.class, "Vérifier");
		click(await(AbstractButton.class, "DONT_NEED_UPD"));
		await(javax.swing.JTextArea.class, "Votre version est à jour.");
	}

	@Test
	public void trayMenuRunsTheCommandOfAnEntry() throws Throwable {
		Assume.assumeTrue("no system tray (.ci/run starts trayer)", java.awt.SystemTray.isSupported());
		File done = new File(Launch.dir(), "tray-clicked.txt");
		File menu = Launch.write("menu.rsc", "# entries\n:Touch:touch " + done + "\n+Outils:o\no:Date:date\n");
		TrayMenu.main(new String[] { "-f", menu.getPath(), "-t", "Outils", "-nc", "-ndf" });
		java.awt.TrayIcon icon = java.awt.SystemTray.getSystemTray().getTrayIcons()[0];
		try {
			java.awt.MenuItem touch = icon.getPopupMenu().getItem(0);
			assertTrue(touch.getLabel().equals("Touch"));
			touch.getActionListeners()[0].actionPerformed(new java.awt.event.ActionEvent(touch, 0, "Touch"));
			for (int i = 0; i < 50 && !done.exists(); i++) Thread.sleep(100);
			assertTrue(done.exists());
		} finally {
			java.awt.SystemTray.getSystemTray().remove(icon);
		}
	}

	@Test
	public void trayMenuIconShowsTheHiddenWindow() throws Throwable {
		Assume.assumeTrue("no system tray (.ci/run starts trayer)", java.awt.SystemTray.isSupported());
		File menu = Launch.write("menu-ndf.rsc", ":Date:date\n");
		TrayMenu.main(new String[] { "-f", menu.getPath(), "-t", "Outils caches", "-nc", "-ndf" });
		java.awt.TrayIcon icon = java.awt.SystemTray.getSystemTray().getTrayIcons()[0];
		try {
			icon.getActionListeners()[0].actionPerformed(new java.awt.event.ActionEvent(icon, 0, null));
			boolean shown = false;
			for (Window w : Window.getWindows()) shown |= w.isShowing() && w instanceof java.awt.Frame && "Outils caches".equals(((java.awt.Frame) w).getTitle());
			assertTrue(shown);
		} finally {
			java.awt.SystemTray.getSystemTray().remove(icon);
		}
	}
}
