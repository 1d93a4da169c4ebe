package zenvizo.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A tool bar button whose border shows only while the mouse is over it.
 */
public class RolloverButton extends JButton {

	public RolloverButton(Icon icon) {
		super(icon);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) { if (isEnabled()) setBorderPainted(true); }
			public void mouseExited(MouseEvent e) { setBorderPainted(false); }
		});
	}
}
