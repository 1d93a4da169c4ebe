/*
 * Privileged action that, when run, makes the stored method accessible and returns null.
 */
package zenvizo.port.dao;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public class MetAccessible implements PrivilegedExceptionAction
{
	Method mt;
	public MetAccessible(Method m)
	{
		mt = m;
	}
	
	@Override
	public Object run() throws Exception
	{
		mt.setAccessible(true);
		return null;
	}
}
