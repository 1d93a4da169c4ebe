package zenvizo.server.deploy;

import java.io.Serializable;

public class AssemblyDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

	SecurityRole[] securityRole;
	MethodPermission[] methodPermission;
	ContainerTransaction[] containerTransaction;

	public SecurityRole[] getSecurityRole()
	{
		return securityRole;
	}

	public void setSecurityRole(SecurityRole[] securityRole)
	{
		this.securityRole = securityRole;
	}

	public MethodPermission[] getMethodPermission()
	{
		return methodPermission;
	}

	public void setMethodPermission(MethodPermission[] methodPermission)
	{
		this.methodPermission = methodPermission;
	}

	public ContainerTransaction[] getContainerTransaction()
	{
		return containerTransaction;
	}

	public void setContainerTransaction(ContainerTransaction[] containerTransaction)
	{
		this.containerTransaction = containerTransaction;
	}
}
