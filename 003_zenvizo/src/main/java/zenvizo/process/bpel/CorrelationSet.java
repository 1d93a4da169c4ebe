package zenvizo.process.bpel;

/**
 * A correlation set of the process definitions: the names of the properties that correlate the
 * messages of one instance.
 */
public class CorrelationSet extends NamedDescription {
	String[] property;

	public void setProperty(String[] val) { property=val; }
	public String[] getProperty() { return property; }
}
