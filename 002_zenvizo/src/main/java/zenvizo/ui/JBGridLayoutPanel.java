package zenvizo.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form panel laid out line by line on a GridBagLayout: components are added left to right,
 * changeLine() starts the next line, terminate() fills what is left below.
 */
public class JBGridLayoutPanel extends JPanel {

	private int x;
	private int y;
	private int fill = GridBagConstraints.HORIZONTAL;
	private int anchor = GridBagConstraints.WEST;
	private Insets insets = new Insets(2, 3, 2, 3);

	public JBGridLayoutPanel() {
		super(new GridBagLayout());
	}

	public void setFill(int fill) { this.fill = fill; }
	public void setAnchor(int anchor) { this.anchor = anchor; }
	public void setInsets(Insets insets) { this.insets = insets; }

	private GridBagConstraints next(int w, int h, double weightx) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = w;
		c.gridheight = h;
		c.fill = fill;
		c.anchor = anchor;
		c.insets = insets;
		c.weightx = weightx;
		x += w;
		return c;
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints != null ? constraints : next(1, 1, 0), index);
	}

	/** Adds a component spanning w columns and h lines. */
	public void add(Component comp, int w, int h) {
		super.addImpl(comp, next(w, h, 0), -1);
	}

	/** Adds a component; the last of its line takes the width left. */
	public void add(Component comp, boolean last) {
		GridBagConstraints c = next(1, 1, 0);
		if (last) c.gridwidth = GridBagConstraints.REMAINDER;
		super.addImpl(comp, c, -1);
	}

	/** Adds a label, aligned to the right when asked. */
	public JLabel addLabel(String text, boolean right) {
		JLabel l = new JLabel(text);
		if (right) l.setHorizontalAlignment(JLabel.RIGHT);
		int a = anchor;
		anchor = right ? GridBagConstraints.EAST : GridBagConstraints.WEST;
		super.addImpl(l, next(1, 1, 0), -1);
		anchor = a;
		return l;
	}

	/** Adds a component that takes the width left on the line. */
	public void addRightComponent(Component comp, int w, int h) {
		super.addImpl(comp, next(w, h, 1), -1);
	}

	public void addVerticalStrut() { addVerticalStrut(10); }
	public void addVerticalStrut(int h) { super.addImpl(Box.createVerticalStrut(h), next(1, 1, 0), -1); }
	public void addHorizontalStrut(int w) { super.addImpl(Box.createHorizontalStrut(w), next(1, 1, 0), -1); }

	public void changeLine() {
		x = 0;
		y++;
	}

	/** Ends the form: an empty cell below takes the space left. */
	public void terminate() {
		changeLine();
		GridBagConstraints c = next(GridBagConstraints.REMAINDER, 1, 1);
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		super.addImpl(Box.createGlue(), c, -1);
	}
}
