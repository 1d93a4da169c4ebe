package zenvizo.sql;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import javax.sql.DataSource;

import zenvizo.server.deploy.ConfigProperty;

public class VendorAdapter {

	/**
	 * Adapter before creating connection of after having a connection for the weird behavior of some vendors.
	 * @param target the target is the object (the driver or the datasource) that will be configured by its properties.
	 * @param driverProperties when the target is a driver (or a connection after a driver) the property object used to "connect".
	 * The "driver-url" property for the url is not added here.
	 */
	public static void adaptDataSource (Object target, Properties driverProperties) {
		String cname = target.getClass().getName();
		if (target instanceof Driver && driverProperties != null) {
			// indexOf greater than 0 requires a package prefix in front of the vendor segment of
			// the class name.
			if (cname.indexOf(".mysql.") > 0) {
				driverProperties.setProperty("generateSimpleParameterMetadata","true");
			} else if (cname.indexOf(".microsoft.sqlserver.jdbc.") > 0) {
				driverProperties.setProperty("selectMethod","cursor");
			} else if (cname.indexOf(".jtds.jdbc.") > 0) {
				driverProperties.setProperty("useCursors","true");
			}
		} else if (target instanceof DataSource) {
			if (cname.indexOf(".mysql.") > 0) {
				ConfigProperty.setConfigProperty(target, "generateSimpleParameterMetadata", Boolean.TRUE);
			} else if (cname.indexOf(".microsoft.sqlserver.jdbc.") > 0) {
				ConfigProperty.setConfigProperty(target, "selectMethod","cursor");
			} else if (cname.indexOf(".jtds.jdbc.") > 0) {
				ConfigProperty.setConfigProperty(target, "useCursors", Boolean.TRUE);
			}
		} else if (target instanceof Connection && cname.startsWith("oracle.")) {
			// Oracle connections only: include synonyms
			try {
				// The property setter may be absent on some Oracle connections; any failure is
				// ignored.
				ConfigProperty.setConfigProperty(target, "setIncludeSynonyms", Boolean.TRUE);
			} catch (Throwable ok) {
				// no problem
			}
		}
	}
}
