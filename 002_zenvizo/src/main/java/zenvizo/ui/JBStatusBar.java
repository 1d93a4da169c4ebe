package zenvizo.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A status line at the bottom of a window.
 */
public class JBStatusBar extends JPanel {

	private final JLabel label = new JLabel(" ");

	public JBStatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(label, BorderLayout.CENTER);
	}

	public void setStatus(String status) { label.setText(status == null || status.length() == 0 ? " " : status); }
	public void setStatusColor(Color c) { label.setForeground(c); }
}
