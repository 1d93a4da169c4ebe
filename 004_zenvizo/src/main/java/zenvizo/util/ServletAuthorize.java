/*
 * Contract for checking servlet requests: authorize gives the verdict, getCause a cause string,
 * and setters set debug output and the log4j logger.
 */
package zenvizo.util;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public interface ServletAuthorize {

  public boolean authorize(ServletConfig servletConfig, HttpServletRequest request);

  public String getCause(ServletConfig servletConfig, HttpServletRequest request);

  public void setDebug(boolean debug);

  public void setLog4j(Logger log4j);

}
