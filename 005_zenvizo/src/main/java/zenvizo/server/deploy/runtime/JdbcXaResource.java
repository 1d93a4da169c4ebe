package zenvizo.server.deploy.runtime;


/**
 * A JDBC resource whose driver is an XA data source.
 */
public class JdbcXaResource extends JdbcResource
{
	private static final long serialVersionUID = 1L;
}
