/*
 * Wraps one reflective Method and, when run, for example through AccessController.doPrivileged,
 * disables its access checks; it returns null.
 */
package zenvizo.util;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

class MethAccessible implements PrivilegedExceptionAction
{
  Method mt;

  MethAccessible(Method mt)
  {
    this.mt=mt;
  }

  public Object run() throws Exception
  {
    mt.setAccessible(true);
    return null; // nothing to return
  }
}
