package zenvizo.ui;

import java.awt.Component;
import java.util.ArrayList;

/**
 * A group of components enabled or disabled together; inverted, enableAll(b) sets them to !b.
 */
public class ComponentEnabler {

	private final ArrayList<Component> list = new ArrayList<Component>();
	private boolean inverted;

	public void add(Component c) { list.add(c); }
	public void setInverted(boolean inverted) { this.inverted = inverted; }

	public void enableAll(boolean b) {
		for (Component c : list) c.setEnabled(inverted ? !b : b);
	}
}
