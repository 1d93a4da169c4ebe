package zenvizo.generator;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.RtConnector;

/**
 * Writes the deployment descriptors other application servers need for the generated
 * connectors (WebLogic weblogic-ra.xml, OC4J oc4j-ra.xml), from the server's own
 * runtime description of the connectors.
 */
class ExternalGenerator {

	static final String NL = System.getProperty("line.separator");

	/**
	 * @param withProperties whether the connectors' config properties are mapped too
	 */
	static String generWeblogicRaXml(RtConnector[] conns, boolean withProperties) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?>").append(NL);
		sb.append("<weblogic-connection-factory-dd>").append(NL);
		for (int i = 0; conns != null && i < conns.length; i++) {
			sb.append("  <connection-factory-name>").append(escape(conns[i].getName())).append("</connection-factory-name>").append(NL);
			sb.append("  <jndi-name>").append(escape(conns[i].getJndiName())).append("</jndi-name>").append(NL);
			ConfigProperty[] cp = conns[i].getConfigProperty();
			if (withProperties && cp != null && cp.length > 0) {
				sb.append("  <map-config-property>").append(NL);
				for (int j = 0; j < cp.length; j++) {
					sb.append("    <map-config-property-name>").append(escape(cp[j].getConfigPropertyName())).append("</map-config-property-name>").append(NL);
					sb.append("    <map-config-property-value>").append(escape(String.valueOf(cp[j].getConfigPropertyValue()))).append("</map-config-property-value>").append(NL);
				}
				sb.append("  </map-config-property>").append(NL);
			}
		}
		return sb.append("</weblogic-connection-factory-dd>").append(NL).toString();
	}

	static String generOc4jRaXml(RtConnector[] conns) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?>").append(NL);
		sb.append("<oc4j-connector-factories>").append(NL);
		for (int i = 0; conns != null && i < conns.length; i++) {
			sb.append("  <connector-factory location=\"").append(escape(conns[i].getJndiName())).append("\" connector-name=\"").append(escape(conns[i].getName())).append("\">").append(NL);
			ConfigProperty[] cp = conns[i].getConfigProperty();
			for (int j = 0; cp != null && j < cp.length; j++) {
				sb.append("    <config-property name=\"").append(escape(cp[j].getConfigPropertyName())).append("\" value=\"").append(escape(String.valueOf(cp[j].getConfigPropertyValue()))).append("\"/>").append(NL);
			}
			sb.append("  </connector-factory>").append(NL);
		}
		return sb.append("</oc4j-connector-factories>").append(NL).toString();
	}

	static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
