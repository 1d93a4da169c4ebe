package zenvizo.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cells on alternate light rows, the selection in the table's colours.
 */
public class BasicTableRenderer extends DefaultTableCellRenderer {

	private static final Color ODD = new Color(240, 244, 250);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		if (!isSelected) c.setBackground(row % 2 == 1 ? ODD : table.getBackground());
		return c;
	}
}
