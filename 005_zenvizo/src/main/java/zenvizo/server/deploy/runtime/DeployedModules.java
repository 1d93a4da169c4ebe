package zenvizo.server.deploy.runtime;

import java.io.Serializable;

/**
 * The objects deployed on a server.
 */
public class DeployedModules implements Serializable
{
	private static final long serialVersionUID = 1L;

	DeployedObject[] deployedObject;

	public DeployedObject[] getDeployedObject()
	{
		return deployedObject;
	}

	public void setDeployedObject(DeployedObject[] deployedObject)
	{
		this.deployedObject = deployedObject;
	}
}
