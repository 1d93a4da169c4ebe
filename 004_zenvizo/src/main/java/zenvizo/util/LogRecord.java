/*
 * Extends SimpleLogRecord by finding the nested exception inside common J2EE, RMI and SQL
 * exception types.
 */
package zenvizo.util;

import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.resource.ResourceException;

/**
 * log record resolving the linked exception of J2EE exception types.
 * 
 */
public class LogRecord extends SimpleLogRecord
{

  /**
   * targetError wins when set; otherwise the first matching type supplies its own link. For
   * SQLException that is the next chained exception rather than the cause. Any other type falls
   * back to getCause, and a null error gives null.
   */
  @Override
  Throwable getLinkedException(Throwable error)
  {
    if (error != null)
    {
      Throwable linked = null;

      // an explicit target error takes precedence
      if (targetError != null)
         linked = targetError;
      else
      if (error instanceof ResourceException)
        linked = ((ResourceException) error).getLinkedException();
      else
      if (error instanceof DeploymentException)
        linked = ((DeploymentException) error).getLinkedException();
      else
      if (error instanceof EJBException)
        linked = ((EJBException) error).getCausedByException();
      else
      if (error instanceof java.rmi.RemoteException)
        linked = ((java.rmi.RemoteException) error).detail;
      else
      if (error instanceof SQLException)
        linked = ((SQLException) error).getNextException();
      else
        linked = error.getCause();

      return linked;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return super.toString();
  }
}
