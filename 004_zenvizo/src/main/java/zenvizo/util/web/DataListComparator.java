/*
 * Orders string-array rows by one column, given as a numeric string, in "asc" or "desc" direction,
 * comparing only the text before any '^' marker; an unparsable column or any other direction
 * leaves every pair equal.
 */
package zenvizo.util.web;

import java.util.Comparator;

import zenvizo.util.StringComparator;

public class DataListComparator implements Comparator<String[]>
{
	String direction;
	int column;

	public DataListComparator(String col, String dir) {
		try {
			column = Integer.parseInt(col);
		} catch(Exception e) {
			column = -1;
		}
		direction = dir;
	}

	public int compare(String a[], String b[]) {
		int res = 0;

		if(("asc".equals(direction) || "desc".equals(direction)) && column >= 0) {
			String str1 = a[column];
			String str2 = b[column];
			int idx;
			// Text from the first '^' on is ignored, so "b^2" sorts as "b".
			if(str1 != null && (idx = str1.indexOf('^')) >= 0) {
				str1 = str1.substring(0, idx);
			}
			if(str2 != null && (idx = str2.indexOf('^')) >= 0) {
				str2 = str2.substring(0, idx);
			}

			try {
				res = StringComparator.compare(str1, str2, false);
				if(direction.equals("desc")) {
					res = -1*res;
				}
			} catch(Exception e){
				res = 0;
			}
		}
		return res;
	}
}
