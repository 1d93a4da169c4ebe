package zenvizo.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only table model over a list of rows; a subclass names the columns in initColname()
 * and gives the cells in getValueAt().
 */
public abstract class ArrayListTableModel extends AbstractTableModel {

	protected String[] colName = new String[0];
	protected List<?> dataList;

	public ArrayListTableModel(List<?> dataList) {
		this.dataList = dataList;
		initColname();
	}

	public abstract void initColname();

	public List<?> getDataList() { return dataList; }
	public void remove(int row) { dataList.remove(row); fireTableRowsDeleted(row, row); }
	public int getRowCount() { return dataList == null ? 0 : dataList.size(); }
	public int getColumnCount() { return colName.length; }
	public String getColumnName(int col) { return colName[col]; }
}
