package zenvizo.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;

/**
 * A group of components enabled or disabled together, as the listener of a check box or radio
 * button: selecting the button enables them (disables them when inverted). A component's
 * constraint, when not null, is the fixed Boolean it gets instead of the requested status.
 */
public class ComponentEnabler implements ActionListener {

	protected final ArrayList<Component> compList = new ArrayList<Component>();
	protected final ArrayList<Object> constraintList = new ArrayList<Object>();
	protected boolean recursif = true;
	private boolean inverted;

	public void add(Component c) { compList.add(c); constraintList.add(null); }
	public void setInverted(boolean inverted) { this.inverted = inverted; }

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof AbstractButton) enableAll(((AbstractButton) e.getSource()).isSelected());
	}

	public void enableAll(boolean b) {
		doEnable(inverted ? !b : b);
	}

	public void doEnable(boolean btnStatus) {
		for (int i = 0; i < compList.size(); i++) {
			Object obj = constraintList.get(i);
			enable(compList.get(i), obj == null ? btnStatus : ((Boolean) obj).booleanValue(), recursif);
		}
	}

	public void enable(Component c, boolean b, boolean recursive) {
		c.setEnabled(b);
		if (recursive && c instanceof Container)
			for (Component child : ((Container) c).getComponents()) enable(child, b, true);
	}
}
