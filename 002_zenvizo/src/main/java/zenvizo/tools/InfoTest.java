/*
 * Shows the first command-line argument in a small centered window and ends the JVM when that
 * window is closed.
 */
package zenvizo.tools;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InfoTest extends JFrame {

	/**
	 * @param text text shown in the window, or null
	 */
	InfoTest(String text) {
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The brackets make an empty argument visible as "[]", and a missing argument is shown as
		// <NULL>.
		JLabel lab = new JLabel(text!=null?"["+text+"]":"<NULL>");
		JPanel pane = new JPanel();
		pane.add(lab);
		setContentPane(pane);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public static void main(String[] args) throws Exception {
		String text = null;
		if (args != null && args.length > 0 && args[0] != null) {
			text = args[0];
		}
		new InfoTest(text);
	}
}
