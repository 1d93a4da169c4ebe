package zenvizo.jms.gw;

import java.io.Serializable;

/**
 * A gateway of jeefs.xml: every pollInterval seconds, what is found in readFrom is moved to
 * writeTo (files of a folder or a server into a queue, messages of a queue onto a server).
 */
public class GatewayDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	EndpointDefinition readFrom;
	EndpointDefinition writeTo;
	int pollInterval = 10;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public EndpointDefinition getReadFrom() { return readFrom; }
	public void setReadFrom(EndpointDefinition e) { readFrom = e; }
	public EndpointDefinition getWriteTo() { return writeTo; }
	public void setWriteTo(EndpointDefinition e) { writeTo = e; }
	public int getPollInterval() { return pollInterval; }
	public void setPollInterval(int seconds) { pollInterval = seconds; }
}
