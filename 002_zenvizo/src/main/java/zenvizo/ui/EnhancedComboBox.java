package zenvizo.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A text field with a list of choices that a click opens: choosing one calls updateValue(value,
 * display), which shows the display text and keeps the value.
 */
public class EnhancedComboBox extends JBTextField {

	private final JPopupMenu popup = new JPopupMenu();
	private String value;

	public EnhancedComboBox(int flags, String text, int columns) {
		super(flags, text, columns);
		value = text;
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (popup.getComponentCount() > 0) popup.show(EnhancedComboBox.this, 0, getHeight());
			}
		});
	}

	/** The choices: values, their display texts and tool tips (the values when null), icons, sorted or not. */
	public void buildPopup(String[] values, String[] displays, String[] tooltips, Icon[] icons, boolean sorted) {
		popup.removeAll();
		if (values == null) return;
		Integer[] order = new Integer[values.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		final String[] disp = displays != null ? displays : values;
		if (sorted) Arrays.sort(order, (a, b) -> disp[a].compareToIgnoreCase(disp[b]));
		for (final Integer i : order) {
			JMenuItem item = new JMenuItem(disp[i], icons != null ? icons[i] : null);
			if (tooltips != null) item.setToolTipText(tooltips[i]);
			final String v = values[i];
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) { updateValue(v, disp[i]); }
			});
			popup.add(item);
		}
	}

	public void updateValue(String value, String display) {
		this.value = value;
		setText(display);
	}

	public String getValue() { return value; }
}
