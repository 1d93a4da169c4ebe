package zenvizo.connector.data;

import javax.resource.cci.IndexedRecord;

/**
 * A terminal screen known to the data engine: the grid of its fields and where it stands in an
 * operation (begin, end ...).
 */
public class ScreenQualifier extends MessageQualifier
{
	private static final long serialVersionUID = 1L;

	public static final int BEGIN_OP = 1;
	public static final int END_OP = 2;
	public static final int ERROR_OP = 4;
	public static final int INFO_OP = 8;

	IndexedRecord gridRecord;
	int operationMark;

	public IndexedRecord getGridRecord()
	{
		return gridRecord;
	}

	public void setGridRecord(IndexedRecord gridRecord)
	{
		this.gridRecord = gridRecord;
	}

	public int getOperationMark()
	{
		return operationMark;
	}

	public void setOperationMark(int operationMark)
	{
		this.operationMark = operationMark;
	}
}
