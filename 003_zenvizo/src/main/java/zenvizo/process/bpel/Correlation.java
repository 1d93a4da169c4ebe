package zenvizo.process.bpel;

import java.io.Serializable;

/**
 * The use of a correlation set by a receive, an invoke or a pick branch: the set's name, whether
 * this activity initiates it, and the pattern ("in", "out" or "in-out").
 */
public class Correlation implements Serializable {
	String correlationSetName;
	boolean initiate;
	String pattern;

	public void setCorrelationSetName(String val) { correlationSetName=val; }
	public String getCorrelationSetName() { return correlationSetName; }
	public void setInitiate(boolean val) { initiate=val; }
	public boolean getInitiate() { return initiate; }
	public void setPattern(String val) { pattern=val; }
	public String getPattern() { return pattern; }
}
