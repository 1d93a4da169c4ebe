package zenvizo.process.bpel;

import zenvizo.util.StringUtility;

/**
 * A reporter of the process definitions, named by the scopes' reporters; the roles may read what
 * it reports.
 */
public class ReporterDefinition extends NamedDescription {
	String[] role;

	public void setRole(String[] val) { role=val; }
	public String[] getRole() { return role; }

	// A plain reporter is rebuilt from its name, description and a copy of the role array; each
	// subclass clones its own fields too.
	public Object clone() {
		ReporterDefinition r=new ReporterDefinition();
		r.setName(getName());
		r.setDescription(getDescription());
		r.setRole(StringUtility.cloneStringArray(getRole()));
		return r;
	}
}
