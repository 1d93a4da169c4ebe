package zenvizo.server.system.deploy;

/**
 * The operations and targets of the deployment service, by index: an operation or target given by
 * name (DeployTool -o, -t) is sent as its index or as the name at that index.
 */
public interface DeploymentOperation
{
	/** get, put, update, remove, list, generate. */
	String[] operationName = { "get", "put", "update", "remove", "list", "generate" };

	/**
	 * S server.xml, P principals, M deployed modules, R resources, L licences, JMS JeeFS server,
	 * SCH scheduler, A application, RA resource adapter, W web service, LIB library, CLASS classes,
	 * SLIB shared library, SCLASS shared classes, FO failover, PA process application, NJR
	 * non-JeeFS resources, GR global resources, TP text properties, EC external config, CEP CEP
	 * configuration, CMD command, CD customer domain, WG widgets, X parameter.
	 */
	String[] targetName = { "S", "P", "M", "R", "L", "JMS", "SCH", "A", "RA", "W", "LIB", "CLASS", "SLIB", "SCLASS", "FO", "PA", "NJR", "GR", "TP", "EC", "CEP", "CMD", "CD", "WG", "X" };
}
