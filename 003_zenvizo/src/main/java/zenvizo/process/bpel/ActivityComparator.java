package zenvizo.process.bpel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders activities by their sequence number.
 */
public class ActivityComparator implements Comparator, Serializable {
	public int compare(Object o1, Object o2) {
		int s1=((Activity) o1).getSequenceNumber();
		int s2=((Activity) o2).getSequenceNumber();
		return s1<s2 ? -1 : (s1==s2 ? 0 : 1);
	}
}
