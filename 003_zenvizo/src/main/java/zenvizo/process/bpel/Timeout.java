package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * An expiry of a wait, a pick's alarm or a scope: an absolute time (until, in milliseconds since
 * the epoch) or a duration (for, in milliseconds); 0 leaves either unset.
 */
public class Timeout implements Serializable {
	long untilCondition;
	long forCondition;

	public void setUntilCondition(long val) { untilCondition=val; }
	public long getUntilCondition() { return untilCondition; }
	public void setForCondition(long val) { forCondition=val; }
	public long getForCondition() { return forCondition; }
}
