/*
 * Orders SMB files for sorting by last-modified time, length or name, chosen by the type string,
 * with the reverse flag swapping the operands. Elements may be SmbFile objects or path strings,
 * which compare resolves against the client SmbFile before comparing.
 */
package zenvizo.util;

import java.util.Comparator;

import jcifs.smb.SmbFile;

/**
 * Sorting for SMB comparisons.
 * 
 */

public class SmbFileComparator implements Comparator {

	public static final int NAME = 1;
	public static final int DATE = 2;
	public static final int SIZE = 3;

	SmbFile client;
	String type;
	boolean reverse;

	public SmbFileComparator(SmbFile client, String type, boolean reverse) {
		this.client = client;
		this.type = type;
		this.reverse = reverse;
	}

	public void setReverse(boolean b) {
		this.reverse = b;
	}

	public int compare(Object o1, Object o2) {

		if (o1 instanceof SmbFile && o2 instanceof SmbFile)
			return compareFile((SmbFile) o1, (SmbFile) o2);

		// String elements are resolved relative to client; a cast or construction failure prints
		// the trace and the pair compares as equal (0).
		try {
			SmbFile f1 = new SmbFile(client, (String) o1);
			SmbFile f2 = new SmbFile(client, (String) o2);
			return compareFile(f1, f2);
		} catch (Exception x) {
			x.printStackTrace();
		}

		return 0;
	}

	private int compareFile(SmbFile f1, SmbFile f2) {
		if ("date".equalsIgnoreCase(type))
			if (reverse)
				return Long.compare(f2.getLastModified(), f1.getLastModified());
			else
				return Long.compare(f1.getLastModified(), f2.getLastModified());

		if ("size".equalsIgnoreCase(type)) {
			try {
				if (reverse)
					return Long.compare(f2.length(), f1.length());
				else
					return Long.compare(f1.length(), f2.length());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}

		// Any type other than "date" or "size", including null, falls through to a case-sensitive
		// name comparison.
		if (reverse)
			return f2.getName().compareTo(f1.getName());

		return f1.getName().compareTo(f2.getName());
	}

	public boolean equals(Object o1) {
		return false;
	}
}
