package zenvizo.server;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Binds an object under a compound name ("comp/env/jdbc/x"), creating the sub-contexts on the way
 * when the naming context needs them.
 */
public class NameBind
{
	public static void addBinding(Context root, String name, Object obj) throws NamingException
	{
		String[] parts = name.split("/");
		Context ctx = root;
		StringBuilder path = new StringBuilder();
		for (int i = 0; i < parts.length - 1; i++)
		{
			if (parts[i].length() == 0) continue;
			if (path.length() > 0) path.append('/');
			path.append(parts[i]);
			Object sub;
			try
			{
				sub = ctx.lookup(parts[i]);
			}
			catch (NameNotFoundException e)
			{
				sub = null;
			}
			if (sub instanceof Context) ctx = (Context) sub;
			else if (sub == null)
			{
				try
				{
					ctx = ctx.createSubcontext(parts[i]);
				}
				catch (NamingException | UnsupportedOperationException e)
				{
					// a flat name space: bind the whole name at the root
					root.rebind(name, obj);
					return;
				}
			}
			else throw new NamingException(path + " is bound to " + sub.getClass().getName());
		}
		ctx.rebind(parts[parts.length - 1], obj);
	}
}
