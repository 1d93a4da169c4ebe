package zenvizo.server.deploy.runtime;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import zenvizo.process.bi.HibernateDialect;
import zenvizo.process.bi.HibernateSessionProxy;

/**
 * A Hibernate configuration of the server: the folders of mapping files (*.hbm.xml) of the
 * ports that use it (their ids) and the dialect of their database; its sessions work on the
 * connection they are given.
 */
public class Hibernate
{
	final List<String> paths = new ArrayList<String>();
	final List<String> ids = new ArrayList<String>();
	String driver;
	String dialect;
	SessionFactory sessionFactory;

	public void addPath(String path)
	{
		if (!paths.contains(path)) paths.add(path);
	}

	public void addId(String id)
	{
		if (!ids.contains(id)) ids.add(id);
	}

	public List<String> getIds()
	{
		return ids;
	}

	/**
	 * The JDBC driver name of the database, which gives the dialect.
	 */
	public void setDriver(String driver)
	{
		this.driver = driver;
		dialect = HibernateDialect.getDialect(driver);
	}

	public String getDriver()
	{
		return driver;
	}

	/**
	 * Reads the mapping files of the folders and builds the session factory.
	 */
	public synchronized void configure() throws Exception
	{
		Configuration cfg = new Configuration();
		if (dialect != null) cfg.setProperty("hibernate.dialect", dialect);
		for (String p : paths) cfg.addDirectory(new File(p));
		sessionFactory = cfg.buildSessionFactory();
	}

	/**
	 * A session on connection.
	 */
	public HibernateSessionProxy getSession(Connection connection) throws Exception
	{
		if (sessionFactory == null) configure();
		return new HibernateSessionProxy(sessionFactory.openSession(connection));
	}
}
