package zenvizo.server.deploy.runtime;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.util.XmlTransient;

/**
 * resources.xml: the JDBC, SMTP, JMS, URL, web service and Hibernate resources of the server.
 */
public class Resources implements Serializable
{
	private static final long serialVersionUID = 1L;

	String path;
	JdbcResource[] jdbcResource;
	JdbcXaResource[] jdbcXaResource;
	Smtp[] smtp;
	Jms[] jms;
	UrlResource[] urlResource;
	ServiceResource[] serviceResource;
	HibernateResource[] hibernateResource;
	PortPlugin[] portPlugin;

	@XmlTransient("not written to the descriptor")
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public JdbcResource[] getJdbcResource()
	{
		return jdbcResource;
	}

	public void setJdbcResource(JdbcResource[] jdbcResource)
	{
		this.jdbcResource = jdbcResource;
	}

	public JdbcXaResource[] getJdbcXaResource()
	{
		return jdbcXaResource;
	}

	public void setJdbcXaResource(JdbcXaResource[] jdbcXaResource)
	{
		this.jdbcXaResource = jdbcXaResource;
	}

	public Smtp[] getSmtp()
	{
		return smtp;
	}

	public void setSmtp(Smtp[] smtp)
	{
		this.smtp = smtp;
	}

	public Jms[] getJms()
	{
		return jms;
	}

	public void setJms(Jms[] jms)
	{
		this.jms = jms;
	}

	public UrlResource[] getUrlResource()
	{
		return urlResource;
	}

	public void setUrlResource(UrlResource[] urlResource)
	{
		this.urlResource = urlResource;
	}

	public ServiceResource[] getServiceResource()
	{
		return serviceResource;
	}

	public void setServiceResource(ServiceResource[] serviceResource)
	{
		this.serviceResource = serviceResource;
	}

	public HibernateResource[] getHibernateResource()
	{
		return hibernateResource;
	}

	public void setHibernateResource(HibernateResource[] hibernateResource)
	{
		this.hibernateResource = hibernateResource;
	}

	public PortPlugin[] getPortPlugin()
	{
		return portPlugin;
	}

	public void setPortPlugin(PortPlugin[] portPlugin)
	{
		this.portPlugin = portPlugin;
	}

	/**
	 * Points each JDBC source back at the resource that holds it.
	 */
	public void crossReference()
	{
		JdbcResource[][] all = { jdbcResource, jdbcXaResource };
		for (int k = 0; k < all.length; k++)
		{
			if (all[k] == null) continue;
			for (int i = 0; i < all[k].length; i++)
			{
				JdbcSource[] s = all[k][i].getJdbcSource();
				for (int j = 0; s != null && j < s.length; j++) s[j].setResource(all[k][i]);
			}
		}
	}

	/**
	 * The JDBC source of a plain resource named jndiName, or null.
	 */
	public JdbcSource getJdbcSource(String jndiName)
	{
		for (int i = 0; jdbcResource != null && i < jdbcResource.length; i++)
		{
			JdbcSource s = jdbcResource[i].getJdbcSource(jndiName);
			if (s != null) return s;
		}
		return null;
	}

	/**
	 * The JDBC source of a plain or XA resource named jndiName ("jdbc/x" or "x"), or null.
	 */
	public JdbcSource getAnyJdbcSource(String jndiName)
	{
		if (jndiName == null) return null;
		String[] names = { jndiName, jndiName.startsWith("jdbc/") ? jndiName.substring(5) : "jdbc/" + jndiName };
		for (int n = 0; n < names.length; n++)
		{
			JdbcSource s = getJdbcSource(names[n]);
			for (int i = 0; s == null && jdbcXaResource != null && i < jdbcXaResource.length; i++)
				s = jdbcXaResource[i].getJdbcSource(names[n]);
			if (s != null) return s;
		}
		return null;
	}

	public Jms getJms(String name)
	{
		for (int i = 0; jms != null && i < jms.length; i++)
			if (name != null && name.equals(jms[i].getName())) return jms[i];
		return null;
	}

	/**
	 * The JMS provider that declares the connection factory named cfName, or null.
	 */
	public Jms getJmsByConnectionFactory(String cfName)
	{
		for (int i = 0; jms != null && i < jms.length; i++)
		{
			JmsConnectionFactory[] cf = jms[i].getJmsConnectionFactory();
			for (int j = 0; cf != null && j < cf.length; j++)
				if (cf[j].getName() != null && cf[j].getName().equals(cfName)) return jms[i];
		}
		return null;
	}

	public ServiceResource getServiceResource(String jndiName)
	{
		for (int i = 0; serviceResource != null && i < serviceResource.length; i++)
			if (jndiName != null && (jndiName.equals(serviceResource[i].getJndiName()) || jndiName.equals(serviceResource[i].getName())))
				return serviceResource[i];
		return null;
	}

	public UrlResource getUrlResource(String jndiName)
	{
		for (int i = 0; urlResource != null && i < urlResource.length; i++)
			if (jndiName != null && jndiName.equals(urlResource[i].getJndiName())) return urlResource[i];
		return null;
	}

	public HibernateResource getHibernateResource(String key)
	{
		for (int i = 0; hibernateResource != null && i < hibernateResource.length; i++)
			if (key != null && key.equals(hibernateResource[i].getKey())) return hibernateResource[i];
		return null;
	}

	/**
	 * Reads the resources.xml at path (by default ${zenvizo.base}/conf/resources.xml) into this
	 * bean; save() writes it back there.
	 */
	public void load() throws IOException
	{
		load(path != null ? path : System.getProperty("zenvizo.base") + File.separator + "conf" + File.separator + "resources.xml");
	}

	public void load(String path) throws IOException
	{
		this.path = path;
		DeployDescriptor.fromXml(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"), this);
		crossReference();
	}

	public void save() throws IOException
	{
		if (path == null) path = System.getProperty("zenvizo.base") + File.separator + "conf" + File.separator + "resources.xml";
		DeployDescriptor.save(new File(path), this);
	}
}
