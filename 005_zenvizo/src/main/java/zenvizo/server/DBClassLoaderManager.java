package zenvizo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Classes kept in the repository database (table ZENVIZO_CLASSES: NAME, DATA), such as the
 * transformers and mapplets the data engine stores with its messages, and the class loader that
 * loads them.
 */
public class DBClassLoaderManager
{
	static final String TABLE = "ZENVIZO_CLASSES";

	final Connection connection;
	ClassLoader classLoader;

	public DBClassLoaderManager(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * A class loader that loads from the database the classes its parent (the thread's context
	 * class loader) does not find.
	 */
	public synchronized ClassLoader getClassLoader()
	{
		if (classLoader == null)
		{
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			if (parent == null) parent = DBClassLoaderManager.class.getClassLoader();
			classLoader = new ClassLoader(parent)
			{
				@Override
				protected Class<?> findClass(String name) throws ClassNotFoundException
				{
					byte[] b = read(name);
					if (b == null) throw new ClassNotFoundException(name);
					return defineClass(name, b, 0, b.length);
				}
			};
		}
		return classLoader;
	}

	/**
	 * The bytes of the class named name, or null.
	 */
	byte[] read(String name)
	{
		if (connection == null) return null;
		try
		{
			PreparedStatement ps = connection.prepareStatement("SELECT DATA FROM " + TABLE + " WHERE NAME=?");
			try
			{
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				byte[] b = rs.next() ? rs.getBytes(1) : null;
				rs.close();
				return b;
			}
			finally
			{
				ps.close();
			}
		}
		catch (SQLException e)
		{
			return null;
		}
	}
}
