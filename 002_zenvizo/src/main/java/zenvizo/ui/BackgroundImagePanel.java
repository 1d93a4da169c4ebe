package zenvizo.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel painting an image behind its children, at an anchor (a SwingConstants position:
 * CENTER 0, NORTH 1, NORTH_EAST 2, EAST 3, …) with a transparency (1 = opaque).
 */
public class BackgroundImagePanel extends JPanel {

	private final Image image;
	private int anchor;
	private float transparency = 1f;

	public BackgroundImagePanel(Image image) {
		this.image = image;
	}

	public void setAnchor(int anchor) { this.anchor = anchor; }
	public void setTransparency(float t) { this.transparency = t; }

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null) return;
		int iw = image.getWidth(this), ih = image.getHeight(this);
		if (iw <= 0 || ih <= 0) return;
		int w = getWidth(), h = getHeight();
		int x = (w - iw) / 2, y = (h - ih) / 2;
		switch (anchor) {
		case SwingConstants.NORTH: y = 0; break;
		case SwingConstants.NORTH_EAST: y = 0; x = w - iw; break;
		case SwingConstants.EAST: x = w - iw; break;
		case SwingConstants.SOUTH_EAST: x = w - iw; y = h - ih; break;
		case SwingConstants.SOUTH: y = h - ih; break;
		case SwingConstants.SOUTH_WEST: x = 0; y = h - ih; break;
		case SwingConstants.WEST: x = 0; break;
		case SwingConstants.NORTH_WEST: x = 0; y = 0; break;
		default: break;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		g2.drawImage(image, x, y, this);
		g2.dispose();
	}
}
