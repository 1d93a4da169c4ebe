package zenvizo.connector;

import java.io.Serializable;

import javax.resource.spi.ManagedConnectionMetaData;

/**
 * What a managed connection reports about itself: the remote product, the user it is opened for
 * and the device (host:port, terminal ...) it is bound to.
 */
public class ManagedConnectionMetaDataImpl implements ManagedConnectionMetaData, Serializable
{
	private static final long serialVersionUID = 1L;

	String productName;
	String productVersion;
	int maxConnections;
	String userName;
	String deviceName;

	public ManagedConnectionMetaDataImpl(String productName, String productVersion, int maxConnections, String userName, String deviceName)
	{
		this.productName = productName;
		this.productVersion = productVersion;
		this.maxConnections = maxConnections;
		this.userName = userName;
		this.deviceName = deviceName;
	}

	public String getEISProductName()
	{
		return productName;
	}

	public String getEISProductVersion()
	{
		return productVersion;
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getDeviceName()
	{
		return deviceName;
	}
}
