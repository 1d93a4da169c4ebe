package zenvizo.jms.gw;

import java.util.Comparator;

/** Orders TxFile by "name", "size" or "date" (the remote date), descending if asked. */
public class TxFileComparator implements Comparator<TxFile>
{
	String field;
	boolean descending;

	public TxFileComparator(String field, boolean descending) {
		this.field = field == null ? "name" : field;
		this.descending = descending;
	}

	public int compare(TxFile a, TxFile b) {
		int c;
		if ("size".equalsIgnoreCase(field))
			c = Long.compare(a.getSize(), b.getSize());
		else if ("date".equalsIgnoreCase(field))
			c = Long.compare(a.getRemoteDate(), b.getRemoteDate());
		else
			c = String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
		return descending ? -c : c;
	}
}
