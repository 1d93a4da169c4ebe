package zenvizo.server;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The remote interface of the bean that runs the JAX-RPC handler classes of a web service on the
 * server side: each method gives the handler's answer and the context it changed.
 */
public interface WebsvcEjb extends EJBObject
{
	JaxrpcMessageContext handleRequest(String handlerClass, JaxrpcMessageContext ctx) throws RemoteException;

	JaxrpcMessageContext handleResponse(String handlerClass, JaxrpcMessageContext ctx) throws RemoteException;

	JaxrpcMessageContext handleFault(String handlerClass, JaxrpcMessageContext ctx) throws RemoteException;
}
