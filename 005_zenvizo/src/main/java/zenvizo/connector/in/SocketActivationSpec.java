package zenvizo.connector.in;

/**
 * The activation spec of the TCP inbound adapter: the port listened to, and how messages are
 * framed (header, footer with escapes, character set) and exchanged.
 */
public class SocketActivationSpec extends ActivationSpecBase
{
	private static final long serialVersionUID = 1L;

	String portNumber;
	String bindAddress;
	String header;
	String footer;
	String characterSet = "ISO-8859-1";
	String timeout;
	String readSpacing;
	String maxExchanges;

	public SocketActivationSpec()
	{
		setListenerClass(SocketResourceAdapter.SocketListener.class.getName());
	}

	public String getPortNumber()
	{
		return portNumber;
	}

	public void setPortNumber(String portNumber)
	{
		this.portNumber = portNumber;
	}

	public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getFooter()
	{
		return footer;
	}

	public void setFooter(String footer)
	{
		this.footer = footer;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	public String getTimeout()
	{
		return timeout;
	}

	public void setTimeout(String timeout)
	{
		this.timeout = timeout;
	}

	public String getReadSpacing()
	{
		return readSpacing;
	}

	public void setReadSpacing(String readSpacing)
	{
		this.readSpacing = readSpacing;
	}

	public String getMaxExchanges()
	{
		return maxExchanges;
	}

	public void setMaxExchanges(String maxExchanges)
	{
		this.maxExchanges = maxExchanges;
	}

	static int toInt(String s, int dflt)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return dflt;
		}
	}
}
