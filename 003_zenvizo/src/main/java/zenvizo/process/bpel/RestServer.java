package zenvizo.process.bpel;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.rest.TLSServer;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.FileContent;
import zenvizo.util.FindFiles;
import zenvizo.util.URLParser;

/**
 * REST interface XML specification in the external.xml (at application or server level) configuration file
 * <pre>
 *  &lt;external&gt;
 *   &lt;name&gt;restServe&lt;/name&gt;
 *   &lt;enable&gt;true&lt;/enable&gt;
 *   &lt;implementation&gt;zenvizo.rest.HttpServer&lt;/implementation&gt;
 *   &lt;serverBaseUrl&gt;myhost:port/zenvizoApp&lt;/serverBaseUrl&gt;
 *   &lt;accessBaseUrl&gt;rest.example:8080/zenvizoApp&lt;/accessBaseUrl&gt;
 *   &lt;serverUrlDescription&gt;&lt;/serverUrlDescription&gt;
 *   &lt;dataDbResource&gt;jdbc/RestData&lt;/dataDbResource&gt;
 *   &lt;managerDbResource&gt;jdbc/RestManager&lt;/managerDbResource&gt;
 *   &lt;property&gt;
 *    &lt;name&gt;nioPort&lt;/name&gt; &lt;value&gt;8025&lt;/value&gt;
 *   &lt;/property&gt;
 *  &lt;/external&gt;
 * </pre>
 */
public class RestServer {

	boolean enable;
	String serverBaseUrl;
	String accessBaseUrl;
	String serverUrlDescription;
	String dataDbResource;
	String managerDbResource;
	ConfigProperty property[];

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean getEnable() {
		return enable;
	}

	public void setServerBaseUrl(String serverBaseUrl) {
		this.serverBaseUrl = serverBaseUrl;
	}

	public String getServerBaseUrl() {
		return serverBaseUrl;
	}

	public void setAccessBaseUrl(String accessBaseUrl) {
		this.accessBaseUrl = accessBaseUrl;
	}

	public String getAccessBaseUrl() {
		return accessBaseUrl;
	}

	public void setServerUrlDescription(String serverUrlDescription) {
		this.serverUrlDescription = serverUrlDescription;
	}

	public String getServerUrlDescription() {
		return serverUrlDescription;
	}

	public void setDataDbResource( String dataDbResource) {
		this.dataDbResource = dataDbResource;
	}

	public String getDataDbResource() {
		return dataDbResource;
	}

	public void setManagerDbResource( String managerDbResource) {
		this.managerDbResource = managerDbResource;
	}

	/**
	 * Resolved lazily on first call: when unset, the value comes from the "jndiJdbcMgr" property
	 * of the manager entry in server.xml and is cached, so later edits to server.xml are not seen
	 * by this instance.
	 */
	public String getManagerDbResource() {
		if (managerDbResource == null) {
			try {
				ExternalConfig mgrConf = getManagerConfig();
				if (mgrConf != null) {
					managerDbResource = ConfigProperty.getStringValue("jndiJdbcMgr", mgrConf.getConfigProperty());
				}
			} catch (java.io.IOException ioe) {
				// server configuration not readable: no manager resource
			}
		}
		return managerDbResource;
	}

	public void setProperty(ConfigProperty property[]) {
		this.property = property;
	}

	public ConfigProperty[] getProperty() {
		return property;
	}

	/**
	 * Grows the array by exactly one slot per call, copying existing entries; a null array is
	 * treated as empty, so the first call yields a one-element array.
	 */
	public void addProperty(ConfigProperty newProperty) {
		int size = 0;
		if (property != null) {
			size = property.length;
		}
		ConfigProperty cp[] = new ConfigProperty[size + 1];
		if (size > 0) {
			System.arraycopy(property, 0, cp, 0, size);
		}
		cp[size] = newProperty;
		property = cp;
	}

	/**
	 * Returns null both when the property is absent and when its value is null; other values are
	 * turned into text with toString().
	 */
	public String getPropertyValue(String name) {
		Object	value=ConfigProperty.getValue(name, property);
		if(value==null)
			return null;
		return value.toString();
	}

	/**
	 * @return a array of REST entry point.
	 */
	@SuppressWarnings("unchecked")
	public static String[] getExistingServerBaseUrl() throws IOException {
		// Scans every external*.xml under the apps directory of the zenvizo.base system property;
		// the result is null only when the file search itself returns null.
		String      apps=System.getProperty("zenvizo.base") + File.separatorChar+"apps";
		String[]    exts=FindFiles.find(apps, "external*.xml");
		if(exts==null)
			return null;
		// Keyed by access point, so several external files sharing one entry point collapse into
		// one entry whose descriptions are joined with ";", e.g. "a;b".
		HashMap urls=new HashMap();
		for(String ex:exts) {
			String  xml=FileContent.getContentAsString(ex);
			ExternalConfig ec=new ExternalConfig();
			new XMLJava().convert(xml, ec);
			ConfigProperty cp[]=ec.getConfigProperty();
			String  url=(String) ConfigProperty.getValue("url", cp);
			URLParser	parsed=new URLParser(url);
			url=parsed.getAccessPoint();
			String  desc=(String) ConfigProperty.getValue("urlDescription", cp);
			if(desc==null)
				desc=ec.getName();
			String allDesc=(String) urls.get(url);
			if(allDesc==null)
				allDesc="";
			else
				allDesc+=";";
			urls.put(url, allDesc+desc);
		}
		// The manager server is listed only when no application already uses its access point; its
		// description defaults to "ManagerServer".
		ExternalConfig mgrConf = getManagerConfig();
		if(mgrConf!=null) {
			String  url=ConfigProperty.getStringValue("url", mgrConf.getConfigProperty());
			URLParser	parsed=new URLParser(url);
			url=parsed.getAccessPoint();
			if(urls.get(url) == null) {
				String  desc=ConfigProperty.getStringValue("urlDescription", mgrConf.getConfigProperty());
				if(desc==null)
					desc="ManagerServer";
				urls.put(url, desc);
			}
		}
		// Each element is "accessPoint\ndescriptions", split by the first newline as main() does;
		// order follows the HashMap and is not stable.
		String existing[]=new String[urls.size()];
		int i = 0;
		for(Iterator ik=urls.keySet().iterator(); ik.hasNext(); i++) {
			String k=(String) ik.next();
			existing[i]=k+"\n"+(String) urls.get(k);
		}
		return existing;
	}

	/**
	 * Test if a process can be converted to a REST BI service
	 * @param proc is the process name as named in the application container
	 * @return true if the process can be converted
	 * @throws IOException if the process definition cannot be found
	 */
	public static boolean isRestCapable(String proc) throws IOException {
		// Builds <zenvizo.base>/apps/<proc>/META-INF/process.xml; a missing file ends in
		// IOException rather than false.
		StringBuilder	sb=new StringBuilder(System.getProperty("zenvizo.base"));
		sb.append(File.separatorChar).append("apps");
		sb.append(File.separatorChar).append(proc);
		sb.append(File.separatorChar).append("META-INF");
		sb.append(File.separatorChar).append("process.xml");
		String	xml=FileContent.getContentAsString(sb.toString());
		Process process = new Process();
		process.load(xml);
		Port[] ports=process.getDefinitions().getPort();
		if(ports!=null) {
			// Any one of three port kinds is enough: a "work" type, the DAO port URI, or a
			// receiving "ejb:" port; a port with a null URI that is not "work" throws
			// NullPointerException.
			for(Port p:ports) {
				if("work".equals(p.getType()))
					return true;
				if("java:zenvizo.port.dao.DaoPort".equals(p.getUri()))
					return true;
				if(p.getUri().startsWith("ejb:") && p.isReceive())
					return true;
			}
		}
		// Without a qualifying port, a BiReporter among the reporter definitions also makes the
		// process convertible.
		ReporterDefinition reps[]=process.getDefinitions().getReporterDefinition();
		if(reps==null)
			return false;
		for(ReporterDefinition r:reps) {
			if(r instanceof BiReporter)
				return true;
		}
		return false;
	}

	/**
	 * @return the REST configuration class
	 */
	public static Class getRestConfigClass() {
		return TLSServer.class;
	}

	/**
	 * Build the list of IPv4 network addresses
	 * @return String array of IP v4 addresses, or null if none
	 * @throws SocketException in case of network errors
	 */
	public static String[] getIpv4Address() throws SocketException {
		ArrayList<String>	result=new ArrayList<String>();
		// Loopback and down interfaces are included, since only IPv6 addresses are skipped.
		for ( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface	ni=en.nextElement();
			for (Enumeration<InetAddress> iae = ni.getInetAddresses(); iae.hasMoreElements();) {
				InetAddress ia = iae.nextElement();
				if(ia instanceof Inet6Address)
					continue;
				result.add(ia.getHostAddress());
			}
		}
		if(result.size()>0) {
			return result.toArray(new String[result.size()]);
		}
		return null;
	}

	/**
	 * Find the Manager DB "external" configuration
	 * @return the external configuration or null if not present
	 * @throws IOException if the server.xml cannot be found
	 */
	private static ExternalConfig getManagerConfig() throws IOException {
		// Reads <zenvizo.base>/conf/server.xml on each call; the manager entry is the first
		// external config whose implementation is the ManagerServer class name.
		String	conf=System.getProperty("zenvizo.base") + File.separatorChar+"conf"+File.separatorChar+"server.xml";
		ZenvizoServer	srv=ZenvizoServer.create(conf);
		ExternalConfig	extConfs[]=srv.getExternalConfig();
		String	mgrImpl="zenvizo.bsup.rest.manager.ManagerServer";
		if(extConfs==null)
			return null;
		for(ExternalConfig ec:extConfs) {
			if(mgrImpl.equals(ec.getImplementation()))
				return ec;
		}
		return null;
	}

	public static void main(String args[]) throws Exception {
		String ia[]=RestServer.getIpv4Address();
		if(ia!=null) {
			for(String one:ia) {
				System.err.println(one);
			}
		}
			
		System.err.println();
		// Expects the process name as the first argument and fails without one.
		System.err.println("isRestCapable " + args[0] + " " + RestServer.isRestCapable(args[0]));

		System.err.println();
		String urls[]=RestServer.getExistingServerBaseUrl();
		if(urls==null)
			System.err.println("Nothing found!");
		else {
			for(String u:urls) {
				int	sep=u.indexOf('\n');
				System.err.println(u.substring(0, sep)+" : "+u.substring(sep+1)); 
			}
		}
	}
}
