/*
 * Tomcat valve that answers 403 to requests whose client address or host name is denied. A general
 * AccessControlBean is built once from the valve's comma-separated allow and deny attributes. For
 * /axis requests that name an application, that application's META-INF/access.xml can deny a
 * client further or re-allow a client that the general lists denied. Requests to /console skip all
 * checks, and permitted requests go on to the next valve.
 */
package zenvizo.tools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import zenvizo.util.StringUtility;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * AccessControlValve. 
 * 
 * This ensures access control, based on the list of allowed/denied IP, using first the general allow/deny settings of the valve, then an application specific access.xml file.
 */
public class AccessControlValve extends ValveBase
{
    /**
     * Comma-separated lists set as valve attributes. They are read only when the general bean is
     * first built.
     */
    String deny;
    String allow;
    boolean debug;
    boolean trace;

    /**
     * Volatile, so a bean built by one request thread is fully visible to the others. Concurrent
     * first requests may each build one from the same lists, and the last assignment is kept.
     */
    volatile AccessControlBean general;
    
    public String getDeny() 
    {
	return deny;
    }

    public void setDeny(String deny) 
    {
	this.deny = deny;
    }

    public String getAllow()         
    {
	return allow;
    }

    public void setAllow(String allow) 
    {
	this.allow = allow;
    }

    public boolean isDebug()         
    {
	return debug;
    }

    public void setDebug(boolean debug) 
    {
	this.debug = debug;
    }

    public boolean isTrace()         
    {
	return trace;
    }

    public void setTrace(boolean trace) 
    {
	this.trace = trace;
    }

    /**
     * Built lazily on the first checked request. Later calls to setAllow or setDeny do not change
     * the bean once it exists.
     */
    private void myinit()
    {
        if (general == null)
        {
            AccessControlBean acb = new AccessControlBean();
            acb.setAllowed(allow);
            acb.setDenied(deny);
            general = acb;
        }
    }

    public String getInfo() 
    {
	return "zenvizo.tools.AccessControlValve/1.0";
    }

    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        // Runs before myinit, so console requests never build or consult the lists.
        if ("/console".equals(request.getContextPath()))
        {
            // special case
            getNext().invoke(request, response);
            return;
        }
            
        myinit();

        boolean serviceDenied = false;
        
        // Dumps every readable bean property of the request through introspection. Exceptions from
        // individual getters are ignored, so one failing property does not stop the dump.
        if (debug)
        {
            System.err.println("---------------------------------");
            try
            {
                BeanInfo bi = Introspector.getBeanInfo(request.getClass());
                PropertyDescriptor[] pd = bi.getPropertyDescriptors();
                for (int i=0;i<pd.length;i++)
                {
                    String name = pd[i].getName();
                    Method met = pd[i].getReadMethod();
                    if (met==null || "class".equals(name)) continue;
                    try
                    {
                        Object obj = met.invoke(request);
                        System.err.println("-> Request."+name+"="+obj);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            System.err.println("---------------------------------");
        }

        // A general denial is only provisional here; the application's own file can still clear
        // it.
        if (general.isDenied(request.getRemoteAddr(),request.getRemoteHost())) 
        {
            if (debug || trace) System.err.println("=> ACV: denied for "+request.getRemoteAddr()+" / "+request.getRemoteHost());
            serviceDenied = true;
        }
        
        // get specific application
        try
        {
            // Only /axis requests whose path ends in "BpEjb" are checked against an application.
            // Removing that 5-character suffix gives the application name, matched
            // case-insensitively against the directories under zenvizo.base/apps.
            if ("/axis".equals(request.getContextPath()))
            {
                String path = request.getPathInfo();
                if (path!=null && path.endsWith("BpEjb"))
                {
                    path = path.substring(0, path.length()-5);
                    if (path.startsWith("/")) path = path.substring(1);
                    if (debug) System.err.println("PATH=["+path+"]");
                    // The apps directory is resolved from the zenvizo.base system property. If it
                    // cannot be listed, the loop throws, the outer catch absorbs it, and only the
                    // general decision applies.
                    File appDir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}apps"));
                    String[] apps = appDir.list();
                    for (int i=0;i<apps.length;i++)
                    {
                        if (apps[i].equalsIgnoreCase(path))
                        {
                            try
                            {
                                File d = new File(appDir, apps[i]);
                                File m = new File(d, "META-INF");
                                File f = new File(m, "access.xml");
                                // The file is read and parsed again on every matching request,
                                // with no caching. When the file is absent, the general decision
                                // stands.
                                if (f.exists())
                                {
                                    AccessControlBean acb = new AccessControlBean(f);
                                    // An application denial always wins. The else branch re-allows
                                    // only a client the general lists denied and the application
                                    // explicitly allows.
                                    if (acb.isDenied(request.getRemoteAddr(),request.getRemoteHost()))
                                    {
                                        serviceDenied = true;
                                        if (debug || trace) System.err.println("=> ACV: application '"+apps[i]+"' denied for "+request.getRemoteAddr()+" / "+request.getRemoteHost());
                                    }
                                    // if denied by general, and explicitly allowed in application
                                    else if (serviceDenied && acb.isAllowed(request.getRemoteAddr(),request.getRemoteHost())) 
                                    {
                                        serviceDenied = false;
                                        if (debug || trace) System.err.println("=> ACV: application '"+apps[i]+"' allowed for "+request.getRemoteAddr()+" / "+request.getRemoteHost());
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure reading or parsing the file is printed and the general
                                // decision stands. The break stops at the first directory whose
                                // name matches.
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures outside the per-application block are logged only in debug mode, and the
            // request continues with the decision reached so far.
            if (debug) e.printStackTrace();
        }
        if (serviceDenied)
        {
            if (debug || trace) System.err.println("=> ACV: "+request.getRequestURL()+" DENIED :-(");
            // After sending the error the method returns, so the next valve is never invoked for a
            // denied request.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (debug || trace) System.err.println("=> ACV: "+request.getRequestURL()+" ALLOWED :-)");
        getNext().invoke(request, response);
    } 
}
