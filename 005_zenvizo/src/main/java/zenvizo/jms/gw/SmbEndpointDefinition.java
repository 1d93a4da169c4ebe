package zenvizo.jms.gw;

/**
 * A gateway side on an SMB share: url "smb://host/share/dir/", user ("DOMAIN;user" or user) and
 * password; filter holds regular expressions on the names of the files to read; options are
 * "name=value;..." settings of the SMB client.
 */
public class SmbEndpointDefinition extends EndpointDefinition
{
	private static final long serialVersionUID = 1L;

	String [] filter;
	String options;

	public String [] getFilter() { return filter; }
	public void setFilter(String [] filter) { this.filter = filter; }
	public String getOptions() { return options; }
	public void setOptions(String options) { this.options = options; }
}
