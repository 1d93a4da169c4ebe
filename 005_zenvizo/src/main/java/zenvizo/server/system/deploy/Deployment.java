package zenvizo.server.system.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import zenvizo.server.deploy.runtime.DeployedObject;

/**
 * A session of the deployment service. An object (application, adapter, library ...) is sent by
 * startCommand(object, "put" or "update"), write() of its archive in chunks, checkApplication()
 * for an application, and endCommand("commit", "commitProcess" or "rollback"); it is read back by
 * startCommand(object, "get"), available()/read() and endCommand. The configuration files of the
 * server are read and written as XML text split in lines (the *AsString methods), a write giving
 * back the time the file was written.
 */
public interface Deployment extends Remote
{
	void setCustomerDomain(String domain) throws RemoteException;

	String isAdmin() throws RemoteException;

	void startCommand(DeployedObject obj, String operation) throws RemoteException;

	void write(byte[] b, int off, int len) throws RemoteException;

	int available() throws RemoteException;

	byte[] read() throws RemoteException;

	String[] checkApplication() throws RemoteException;

	void endCommand(String how) throws RemoteException;

	String beginTransaction() throws RemoteException;

	Map endTransaction(String id, String how) throws RemoteException;

	Object command(String obj, String command) throws RemoteException;

	String setParameter(String id, String value) throws RemoteException;

	String getInfo(String what, String name) throws RemoteException;

	void reloadExternal(String implementation) throws RemoteException;

	String[] getZenvizoServerAsString() throws RemoteException;

	long setZenvizoServerAsString(String[] xml) throws RemoteException;

	String[] getPrincipalsAsString() throws RemoteException;

	long setPrincipalsAsString(String[] xml) throws RemoteException;

	String[] getPrincipalsAsString(String name) throws RemoteException;

	String setPrincipalsAsString(String name, String[] xml) throws RemoteException;

	String[] getDeployedModulesAsString() throws RemoteException;

	String[] getResourcesAsString() throws RemoteException;

	long setResourcesAsString(String[] xml) throws RemoteException;

	long setNonJeefsResourcesAsString(String[] xml) throws RemoteException;

	long setGlobalResourcesAsString(String[] xml) throws RemoteException;

	long removeGlobalResourcesAsString(String[] xml) throws RemoteException;

	String[] getSystemWidgetsAsString() throws RemoteException;

	long setSystemWidgetsAsString(String[] xml) throws RemoteException;

	String[] getTemplateWidgetsAsString() throws RemoteException;

	long setTemplateWidgetsAsString(String[] xml) throws RemoteException;

	String[] getLicenseConfigAsString() throws RemoteException;

	long setLicenseConfigAsString(String[] xml) throws RemoteException;

	String[] getJmsServerConfigAsString() throws RemoteException;

	long setJmsServerConfigAsString(String[] xml) throws RemoteException;

	String[] getQuartzServerConfigAsString() throws RemoteException;

	long setQuartzServerConfigAsString(String[] xml) throws RemoteException;

	String[] getFailOverConfigAsString() throws RemoteException;

	long setFailOverConfigAsString(String[] xml) throws RemoteException;

	String[] listCepConfigAsString(boolean includeModel) throws RemoteException;

	String[] getCepObjectAsString(String what, String name) throws RemoteException;

	void setCepObjectAsString(String what, String name, boolean checkLastModified, String[] xml) throws RemoteException;

	void deleteCepObject(String what, String name) throws RemoteException;

	void reloadCEP() throws RemoteException;

	void remove() throws RemoteException;
}
