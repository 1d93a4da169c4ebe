package zenvizo.sql;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import zenvizo.server.NameBind;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DomainProxyMapper;
import zenvizo.util.StringUtility;

import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

@ClassVersion (date="22/11/2013", reason="version 47")
public class StandaloneContext {
	protected static String jndiName = "database";

	/**
	 * Prepare the java:comp/env/jdbc context for the creation of JDBC {@link java.sql.PreparedStatement} using the sql statements.xml document.
	 * <p>If an array of {@link JdbcSource} is declared, the first one is returned.</p>
	 * <p>When the driver is not a DataSource, the driver properties object is cleared and filled
	 * with the configuration properties of the JdbcSource, to be used by the "connect" method of the driver.</p>
	 * 
	 * <p>- Add the ".", inside the {@link org.apache.naming.java.javaURLContextFactory javaURLContextFactory} and the new context will have the url &quot;comp/env/workdir&quot;</p>
	 * <p>- Define the "comp/env/jdbc/database" context like any bindings and set the value to a data source object</p> 
	 * 
	 * The driver is instantiate and assigned to the &quot;comp/env/jdbc/database&quot; inside the context , after setting the configuration parameters.
	 * @param res 
	 * @param driverProperties 
	 * @param which the JdbcSourceId or NULL if the default
	 * @return the value of the jdbc connection driver
	 */
	public static Object prepareEnv (JdbcResource res, String which, Properties driverProperties) throws Exception {
		return prepareEnv(res, which, driverProperties, null, null);
	}

	/**
	 * For the same parameters of {@link #prepareEnv(zenvizo.server.deploy.runtime.JdbcResource, String, Properties)}
	 * the "customerDomain" is present. In this case the server is tested if it's listed in a DomainMapping rule.
	 * In this case the host and port are changed.
	 * @param driverProperties 
	 * @param customerDomain the short name of the customer
	 * @return the datasource or driver, or an array with [0] the datasource or driver and [1] the TcpForwarding if needed
	 */
	public static Object prepareEnv (JdbcResource res, String which, Properties driverProperties, String customerDomain,
		String sshDomainProxy) throws Exception {
		JdbcSource [] ds = res.getJdbcSource();
		JdbcSource okds = null;
		if (which == null) {
			// With no id the first declared source is used; an empty array throws
			// ArrayIndexOutOfBoundsException.
			okds = ds[0];
		} else {
			okds = res.getJdbcSource(which);
		}
		return prepareEnv(res, okds, driverProperties, customerDomain, sshDomainProxy);
	}
	
	public static Object prepareEnv (JdbcResource res, JdbcSource okds, Properties driverProperties) throws Exception {
		return prepareEnv(res, okds, driverProperties,null,null);
	}

	/**
	 * For the same parameters of {@link #prepareEnv(zenvizo.server.deploy.runtime.JdbcResource, String, Properties)}
	 * the "customerDomain" is present. In this case the server is tested if it's listed in a DomainMapping rule.
	 * In this case the host and port are changed.
	 * For driver the "url" is changed.
	 * For a datasource the serverName and portNumber are changed. 
	 * @param driverProperties 
	 * @param customerDomain the short name of the customer
	 * @return the datasource or driver, or an array with [0] the datasource or driver and [1] the TcpForwarding if needed
	 */
	public static Object prepareEnv (JdbcResource res, JdbcSource okds, Properties driverProperties, String customerDomain,
		String sshDomainProxy) throws Exception {
		
		// Creation of the naming context.
		Context root = new NamingContext(new Hashtable(),"pipi");
		Context compCtx = root.createSubcontext("comp");
		Context env = compCtx.createSubcontext("env");
		env.createSubcontext("jdbc");		
		NameBind.addBinding(root, "comp/env/workdir", ".");
		// These system properties are global to the JVM and affect every later InitialContext.
		System.setProperty("java.naming.factory.initial","org.apache.naming.java.javaURLContextFactory");
		System.setProperty("java.naming.factory.url.pkgs","org.apache.naming");
		ContextBindings.bindContext(Thread.currentThread(),root);
		ContextBindings.bindThread(Thread.currentThread(),Thread.currentThread());
		// The driver class must have a public no-argument constructor; it may turn out to be a
		// DataSource or a plain driver.
		Object dsdriv = Class.forName(res.getDriver()).newInstance();
		DataSource dataSource = null;
		// Slot 1 holds a TCP forwarding when one is set up; the caller then gets the array,
		// otherwise the bare object.
		Object [] returnedObject = new Object[2];
		if (dsdriv instanceof DataSource) {
	    	dataSource = (DataSource) dsdriv;
	    	// The properties are cloned so the proxy host and port do not change the shared
	    	// JdbcSource.
	    	ConfigProperty [] cloned = ConfigProperty.arrayClone(okds.getConfigProperty());
	    	ConfigProperty cph = ConfigProperty.get("serverName", cloned);
	    	ConfigProperty cpp = ConfigProperty.get("portNumber", cloned);
	    	if (cph != null && cpp != null) {
	    		String host = (String) cph.getConfigPropertyValue();
	    		// portNumber must hold an Integer, otherwise a ClassCastException is thrown.
	    		int port = ((Integer)cpp.getConfigPropertyValue()).intValue();
	    		// DomainProxy
	    		if (! StringUtility.isEmpty(customerDomain) && ! StringUtility.isEmpty(sshDomainProxy)) {
	    			DomainProxyMapper dpm = new DomainProxyMapper();
	    			dpm.setCustomerDomain(customerDomain);
	    			dpm.setSshDomainProxy(sshDomainProxy);
	    			Object [] proxy = dpm.getDomainProxyMappingConnection(host, port, "jdbc");
	    			// With no matching mapping rule the configured host and port are kept.
	    			if (proxy != null) {
	    		    	cph.setConfigPropertyValue(proxy[0]);
	    		    	cpp.setConfigPropertyValue(proxy[1]);
	    		    	if (dpm.getDomainTcpForwarding() != null) {
	    		    		returnedObject[1] = dpm.getDomainTcpForwarding();
	    		    	}
	    			}
	    		}
	    	}
	    	// Configuration happens after the host and port are swapped, so the datasource
	    	// connects through the proxy.
	    	ConfigProperty.configure(dataSource, cloned);
	    	NameBind.addBinding(root, "comp/env/jdbc/" + jndiName, dataSource);
	    	if (returnedObject[1] == null) {
	    		return dataSource;
	    	}
	    	returnedObject[0] = dataSource;
	    	return returnedObject;
		} else {		
			// driverProperties must not be null on the driver path; it is cleared so no
			// property from an earlier call remains.
			driverProperties.clear();
			// put all the driver properties
			ConfigProperty[] configProperty = okds.getConfigProperty();
			for(int i = 0; i < configProperty.length; i++){
				String cn = configProperty[i].getConfigPropertyName();
				if ("url".equals(cn)) {
					String drurl = StringUtility.parseSystemProperty((String) configProperty[i].getConfigPropertyValue());
					// DomainProxy
					if (! StringUtility.isEmpty(customerDomain) && ! StringUtility.isEmpty(sshDomainProxy)) {
						DomainProxyMapper dpm = new DomainProxyMapper();
						dpm.setCustomerDomain(customerDomain);
						dpm.setSshDomainProxy(sshDomainProxy);
						String proxyUrl = dpm.getDomainProxyMappingJdbcUrl(drurl);
						if (proxyUrl != null) {
							drurl = proxyUrl;
							if (dpm.getDomainTcpForwarding() != null) {
								returnedObject[1] = dpm.getDomainTcpForwarding();
							}
						}
					}
					// The url is stored under "driver-url" so it is not passed on as an ordinary
					// connection property.
					driverProperties.put("driver-"+cn, drurl);
				} else if ("password".equals(cn)) {
					Object value = configProperty[i].getConfigPropertyValue();
					if (value != null) {
						try {
							// A password that decrypts to text starting with "WL" has the prefix
							// removed; if decryption is unsupported the value is used as it is.
							String p = Cipher.decrypt("WL", (String) value);
							if (p.startsWith("WL")) {
								value = p.substring(2);
							}
						} catch (UnsupportedOperationException uox) {
						}
						driverProperties.put(cn, value);
					}
				} else {
					// A null value removes the key, because Properties does not accept null
					// values.
					if (configProperty[i].getConfigPropertyValue() == null) {
						driverProperties.remove(cn);
					} else {
						driverProperties.put(cn, configProperty[i].getConfigPropertyValue());
					}
				}
			}
		}
		if (returnedObject[1] == null) {
			return dsdriv;
		}
		returnedObject[0] = dsdriv;
		return returnedObject;
	}
}
