package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * The use of a reporter definition by a scope: when it fires (bits of Scope's FIRE_START 1,
 * FIRE_END 2, FIRE_FAULT 4, and 8) and the Java condition that filters it.
 */
public class Reporter implements Serializable {
	String reporterName;
	int fireType;
	String filter;

	public void setReporterName(String val) { reporterName=val; }
	public String getReporterName() { return reporterName; }
	public void setFireType(int val) { fireType=val; }
	public int getFireType() { return fireType; }
	public void setFilter(String val) { filter=val; }
	public String getFilter() { return filter; }
}
