package zenvizo.ui;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button, shown like a link: no border, no background, a hand cursor.
 */
public class JBHyperlinkButton extends JButton {

	public JBHyperlinkButton(Icon icon) {
		super(icon);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public JBHyperlinkButton(String text) {
		this((Icon) null);
		setText(text);
	}
}
