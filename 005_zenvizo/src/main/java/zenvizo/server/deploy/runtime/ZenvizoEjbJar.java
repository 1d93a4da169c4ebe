package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * zenvizo-ejb-jar.xml.
 */
public class ZenvizoEjbJar implements Serializable
{
	private static final long serialVersionUID = 1L;

	RtEjbJar[] rtEjbJar;

	public RtEjbJar[] getRtEjbJar()
	{
		return rtEjbJar;
	}

	public void setRtEjbJar(RtEjbJar[] rtEjbJar)
	{
		this.rtEjbJar = rtEjbJar;
	}
}
