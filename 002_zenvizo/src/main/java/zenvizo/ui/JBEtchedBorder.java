package zenvizo.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * An etched border with round corners: a line of the given thickness and arc, in a highlight
 * and a shadow colour.
 */
public class JBEtchedBorder extends AbstractBorder {

	private final int thickness;
	private final int arc;
	private final Color highlight;
	private final Color shadow;

	public JBEtchedBorder(int thickness, int arc, Color highlight, Color shadow) {
		this.thickness = thickness;
		this.arc = arc;
		this.highlight = highlight;
		this.shadow = shadow;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int i = 0; i < thickness; i++) {
			g2.setColor(shadow);
			g2.drawRoundRect(x + i, y + i, w - 2 * i - 2, h - 2 * i - 2, arc, arc);
			g2.setColor(highlight);
			g2.drawRoundRect(x + i + 1, y + i + 1, w - 2 * i - 2, h - 2 * i - 2, arc, arc);
		}
		g2.dispose();
	}

	public Insets getBorderInsets(Component c) {
		int n = thickness + 1 + arc / 4;
		return new Insets(n, n, n, n);
	}
}
