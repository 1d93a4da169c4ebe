package zenvizo.process.bpel;

/**
 * A reporter of the process definitions, named by the scopes' reporters; the roles may read what
 * it reports.
 */
public class ReporterDefinition extends NamedDescription {
	String[] role;

	public void setRole(String[] val) { role=val; }
	public String[] getRole() { return role; }
}
