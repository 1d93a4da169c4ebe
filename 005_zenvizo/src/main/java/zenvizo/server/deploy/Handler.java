package zenvizo.server.deploy;

import java.io.Serializable;

public class Handler implements Serializable
{
	private static final long serialVersionUID = 1L;

	String handlerName;
	String handlerClass;
	InitParam[] initParam;
	String portName;

	public String getHandlerName()
	{
		return handlerName;
	}

	public void setHandlerName(String handlerName)
	{
		this.handlerName = handlerName;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}

	public void setHandlerClass(String handlerClass)
	{
		this.handlerClass = handlerClass;
	}

	public InitParam[] getInitParam()
	{
		return initParam;
	}

	public void setInitParam(InitParam[] initParam)
	{
		this.initParam = initParam;
	}

	public String getPortName()
	{
		return portName;
	}

	public void setPortName(String portName)
	{
		this.portName = portName;
	}
}
