package zenvizo.connector;

/**
 * Fills the ACP metadata of a call.
 */
public class AcpDelegate
{
	/**
	 * Sets the parameter types of the call (class names) in md.
	 */
	public static void fill(AcpMetaData md, Class<?>[] params)
	{
		String[] t = new String[params.length];
		for (int i = 0; i < params.length; i++) t[i] = params[i].getName();
		md.setTypes(t);
	}
}
