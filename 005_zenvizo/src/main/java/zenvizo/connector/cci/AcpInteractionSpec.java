package zenvizo.connector.cci;

/**
 * The interaction spec of an ACP call: the function is the remote service or method called.
 */
public class AcpInteractionSpec extends SynchroInteractionSpec
{
	private static final long serialVersionUID = 1L;
}
