package zenvizo.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import zenvizo.ui.JBTextField;

/**
 * Factory of the widgets and message boxes that the Swing tools share.
 */
public class UIFactory {

	// ---------------------------------------------------------------- widgets

	public static JBTextField CreateJBTextField(int type, String text, int columns) {
		return new JBTextField(type, text, columns);
	}

	public static JPasswordField CreatePasswordField(String text, int columns) {
		return new JPasswordField(text, columns);
	}

	/** A text area of the given size, its lines wrapped on words. */
	public static JTextArea CreateTextArea(int rows, int columns) {
		JTextArea a = new JTextArea(rows, columns);
		a.setLineWrap(true);
		a.setWrapStyleWord(true);
		return a;
	}

	public static JButton CreateButton(String text) {
		return new JButton(text);
	}

	public static JLabel CreateLabel(String text) {
		return new JLabel(text);
	}

	public static JLabel CreateLabel(String text, Icon icon) {
		return new JLabel(text, icon, JLabel.LEFT);
	}

	public static JRadioButton CreateRadioButton(String text) {
		return new JRadioButton(text);
	}

	public static JRadioButton CreateRadioButton(String text, boolean selected) {
		return new JRadioButton(text, selected);
	}

	/** The icon UIFactory.&lt;name&gt; of the widgets' icon loader (blank when absent). */
	public static ImageIcon getImageIcon(String name) {
		return UIConstant.UIResLoader.getImageIcon("UIFactory." + name);
	}

	public static void changeFontStyle(JComponent c, int style) {
		c.setFont(c.getFont().deriveFont(style));
	}

	public static void increaseFontSize(JComponent c) {
		Font f = c.getFont();
		c.setFont(f.deriveFont(f.getSize2D() + 2f));
	}

	/** Paints a gradient from c1 to c2 over the component, vertical (0) or horizontal (1). */
	public static void paintGradient(JComponent c, Graphics g, Color c1, Color c2, int direction) {
		Graphics2D g2 = (Graphics2D) g;
		int w = c.getWidth(), h = c.getHeight();
		g2.setPaint(direction == 0 ? new GradientPaint(0, 0, c1, 0, h, c2) : new GradientPaint(0, 0, c1, w, 0, c2));
		g2.fillRect(0, 0, w, h);
	}

	public static void SetLookAndFeel(String name, String theme, boolean decorated) {
		try {
			if (name == null || "system".equalsIgnoreCase(name)) UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			else if (name.indexOf('.') > 0) UIManager.setLookAndFeel(name);
			else UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			// the default look and feel stays
		}
	}

	// ---------------------------------------------------------------- windows

	public static Window getParentWindow(Component c) {
		return c == null ? null : c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	public static Frame GetFrame(Component c) {
		Window w = getParentWindow(c);
		while (w != null && !(w instanceof Frame)) w = w.getOwner();
		return (Frame) w;
	}

	/** Centres the window over the parent, or on the screen when there is no parent. */
	public static void CenterDialog(Component parent, Window w) {
		w.pack();
		w.setLocationRelativeTo(parent);
	}

	/** Centres the window over the parent without packing it. */
	public static void CenterDialogRelative(Component parent, Window w) {
		w.setLocationRelativeTo(parent);
	}

	/** Sizes the window to a part of the screen and places it at a part of the screen. */
	public static void SetOptimalSizeFromScreen(Window w, Component ref, float sizeRatio, float positionRatio) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle r = new Rectangle((int) (d.width * positionRatio), (int) (d.height * positionRatio), (int) (d.width * sizeRatio),
				(int) (d.height * sizeRatio));
		w.setBounds(r);
	}

	public static void showWebSite(Component parent, String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			showError(parent, "Can't open " + url, e);
		}
	}

	// ---------------------------------------------------------------- message boxes

	public static void MessageBox(Component parent, String title, Object message, int type) {
		JOptionPane.showMessageDialog(parent, message, title, type);
	}

	public static void AlertBox(Component parent, String title, Object message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void WarningBox(Component parent, String title, Object message) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}

	/** A message and the stack trace of the exception, in a scrolled area. */
	public static void ExceptionBox(Component parent, String title, String message, Throwable t) {
		StringWriter sw = new StringWriter();
		if (t != null) t.printStackTrace(new PrintWriter(sw));
		JTextArea area = new JTextArea(sw.toString(), 12, 60);
		area.setEditable(false);
		JOptionPane.showMessageDialog(parent, new Object[] { message, new JScrollPane(area) }, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showError(Component parent, String message, Throwable t) {
		ExceptionBox(parent, "Erreur", message, t);
	}

	/** Yes (0) or no (1). */
	public static int YesNoDialog(Component parent, Object message, int defaultOption) {
		String[] options = { "Oui", "Non" };
		return JOptionPane.showOptionDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[defaultOption == 1 ? 1 : 0]);
	}

	/** The index of the button chosen, -1 when the box is closed. */
	public static int AskDialog(Component parent, Object message, String[] buttons, int defaultButton) {
		return JOptionPane.showOptionDialog(parent, message, "Question", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				buttons, buttons[defaultButton]);
	}

	// ---------------------------------------------------------------- strings

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The words of the string, separated by blanks or commas. */
	public static String[] tokenize(String s) {
		StringTokenizer st = new StringTokenizer(s == null ? "" : s, " \t\r\n,");
		String[] t = new String[st.countTokens()];
		for (int i = 0; i < t.length; i++) t[i] = st.nextToken();
		return t;
	}
}
