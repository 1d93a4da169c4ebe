package zenvizo.server.deploy;

import java.io.Serializable;
import zenvizo.util.XmlTransient;

/**
 * Base of the module descriptors; keeps the class loader the module was loaded with.
 */
public class Jar implements Serializable
{
	private static final long serialVersionUID = 1L;

	transient ClassLoader classLoader;

	@XmlTransient("not written to the descriptor")
	public ClassLoader getClassLoader()
	{
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}
}
