package zenvizo.server.system.deploy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.util.StringUtility;

/**
 * A session of the deployment service on the files of ${zenvizo.base}: applications go to apps/
 * and are deployed by the Deployer, adapters to connectors/, web services to websvcs-res/,
 * libraries to lib/, classes to classes/, the configuration files to conf/.
 */
public class DeploymentImpl implements Deployment
{
	final Deployer deployer;
	final File base;
	String customerDomain;
	DeployedObject object;
	String operation;
	File upload;
	OutputStream uploadStream;
	File checked;
	byte[] download;
	int downloadPos;
	String transaction;
	final List<File> pending = new ArrayList<File>();

	public DeploymentImpl(Deployer deployer)
	{
		this.deployer = deployer;
		this.base = deployer.base;
	}

	public void setCustomerDomain(String domain)
	{
		customerDomain = domain;
	}

	/**
	 * "true" for a caller on this host (the service has no other login).
	 */
	public String isAdmin()
	{
		try
		{
			return Boolean.toString(InetAddress.getByName(RemoteServer.getClientHost()).isLoopbackAddress());
		}
		catch (ServerNotActiveException | IOException e)
		{
			return "true";
		}
	}

	/**
	 * Where an object of the given type and path is kept.
	 */
	File target(DeployedObject o) throws RemoteException
	{
		String type = o.getType();
		String name = o.getName();
		String path = o.getPath() != null ? o.getPath() : name;
		if (path.startsWith("file:")) path = path.substring(5);
		for (String s : path.split("[/\\\\]")) if ("..".equals(s)) throw new RemoteException(path + ": invalid path");
		if ("application".equals(type)) return new File(base, path.startsWith("apps/") ? path : "apps/" + path);
		if ("resourceAdapter".equals(type)) return new File(base, (path.startsWith("connectors/") ? path : "connectors/" + path) + ".rar");
		if ("webservice".equals(type)) return new File(base, (path.startsWith("websvcs-res/") ? path : "websvcs-res/" + path) + ".jar");
		if ("library".equals(type)) return new File(new File(base, "lib"), name(path, ".jar"));
		if ("slibrary".equals(type)) return new File(new File(DeployDescriptor.zenvizoHome, "lib"), name(path, ".jar"));
		if ("classes".equals(type)) return new File(new File(base, "classes"), name(path, ".jar"));
		if ("sclasses".equals(type)) return new File(new File(DeployDescriptor.zenvizoHome, "classes"), name(path, ".jar"));
		if ("text-properties".equals(type)) return new File(new File(base, "conf"), "text-properties.zip");
		if ("cep-config".equals(type)) return new File(new File(base, "conf"), "cep-config.zip");
		throw new RemoteException(type + ": unsupported type");
	}

	static String name(String path, String ext)
	{
		return path.endsWith(ext) ? path : path + ext;
	}

	public synchronized void startCommand(DeployedObject obj, String op) throws RemoteException
	{
		if (object != null) throw new RemoteException("a " + operation + " command is running");
		object = obj;
		operation = op;
		if (obj.getCustomerDomain() == null) obj.setCustomerDomain(customerDomain);
		File t = target(obj);
		try
		{
			if ("put".equals(op) || "update".equals(op))
			{
				upload = File.createTempFile("deploy", ".tmp");
				uploadStream = new FileOutputStream(upload);
			}
			else if ("get".equals(op))
			{
				download = t.isDirectory() ? zip(t) : Files.readAllBytes(t.toPath());
				downloadPos = 0;
			}
			else if ("list".equals(op))
			{
				StringBuilder sb = new StringBuilder();
				File[] l = t.getParentFile().listFiles();
				for (int i = 0; l != null && i < l.length; i++) sb.append(l[i].getName()).append('\n');
				download = sb.toString().getBytes("UTF-8");
				downloadPos = 0;
			}
			else if (!"remove".equals(op)) throw new RemoteException(op + ": unsupported operation");
		}
		catch (IOException e)
		{
			object = null;
			throw new RemoteException(t + " : " + e, e);
		}
	}

	static byte[] zip(File dir) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		zip(z, dir, "");
		z.close();
		return b.toByteArray();
	}

	static void zip(ZipOutputStream z, File f, String name) throws IOException
	{
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
		{
			String n = name + l[i].getName();
			if (l[i].isDirectory())
			{
				z.putNextEntry(new ZipEntry(n + "/"));
				zip(z, l[i], n + "/");
			}
			else
			{
				z.putNextEntry(new ZipEntry(n));
				z.write(Files.readAllBytes(l[i].toPath()));
			}
		}
	}

	public synchronized void write(byte[] b, int off, int len) throws RemoteException
	{
		if (uploadStream == null) throw new RemoteException("no put or update command");
		try
		{
			uploadStream.write(b, off, len);
		}
		catch (IOException e)
		{
			throw new RemoteException(upload + " : " + e, e);
		}
	}

	public synchronized int available()
	{
		return download == null ? 0 : Math.min(32768, download.length - downloadPos);
	}

	public synchronized byte[] read()
	{
		int n = available();
		byte[] b = new byte[n];
		System.arraycopy(download, downloadPos, b, 0, n);
		downloadPos += n;
		return b;
	}

	/**
	 * Unpacks the application sent and returns what would stop its deployment, or null.
	 */
	public synchronized String[] checkApplication() throws RemoteException
	{
		try
		{
			closeUpload();
			checked = Files.createTempDirectory("check").toFile();
			Deployer.explode(upload, checked);
			String[] errors = deployer.check(checked);
			return errors.length == 0 ? null : errors;
		}
		catch (IOException e)
		{
			return new String[] { e.toString() };
		}
	}

	void closeUpload() throws IOException
	{
		if (uploadStream != null)
		{
			uploadStream.close();
			uploadStream = null;
		}
	}

	/**
	 * Ends the command: "commit" (or "commitProcess") installs and deploys what was sent, or
	 * removes the object; "rollback" drops it.
	 */
	public synchronized void endCommand(String how) throws RemoteException
	{
		try
		{
			closeUpload();
			boolean commit = "commit".equals(how) || "commitProcess".equals(how);
			if (commit && object != null)
			{
				File t = target(object);
				if ("remove".equals(operation)) remove(t);
				else if (upload != null) install(t);
			}
		}
		catch (Exception e)
		{
			throw new RemoteException(object + " : " + e, e);
		}
		finally
		{
			if (upload != null) upload.delete();
			if (checked != null) Deployer.delete(checked);
			upload = null;
			checked = null;
			download = null;
			object = null;
			operation = null;
		}
	}

	void install(File t) throws Exception
	{
		if ("application".equals(object.getType()))
		{
			if (transaction == null) undeployFrom(t);
			Deployer.explode(upload, transaction != null ? staged(t) : t);
			if (transaction == null) deployer.deploy(t);
			else if (!pending.contains(t)) pending.add(t);
			return;
		}
		t.getParentFile().mkdirs();
		Files.copy(upload.toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		if (object.getLastModified() > 0) t.setLastModified(object.getLastModified());
	}

	/**
	 * Where an application sent in the transaction waits for its commit, out of apps/.
	 */
	File staged(File t)
	{
		return new File(new File(base, "transaction-" + transaction), base.toPath().relativize(t.toPath()).toString());
	}

	void undeployFrom(File dir)
	{
		for (String n : deployer.list())
		{
			Deployer.Application a = deployer.getApplication(n);
			if (a != null && a.dir.getAbsoluteFile().equals(dir.getAbsoluteFile())) deployer.undeploy(n);
		}
	}

	void remove(File t) throws RemoteException
	{
		if ("application".equals(object.getType())) undeployFrom(t);
		if (t.exists()) Deployer.delete(t);
		if (t.exists()) throw new RemoteException(t + " not removed");
	}

	public synchronized String beginTransaction()
	{
		transaction = Long.toString(System.currentTimeMillis(), 36);
		pending.clear();
		return transaction;
	}

	/**
	 * Deploys the applications sent in the transaction ("commit"), or drops them; gives each
	 * application's outcome.
	 */
	public synchronized Map endTransaction(String id, String how) throws RemoteException
	{
		if (transaction == null || !transaction.equals(id)) throw new RemoteException(id + ": no such transaction");
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (File dir : pending)
		{
			if ("commit".equals(how) || "commitProcess".equals(how))
			{
				try
				{
					undeployFrom(dir);
					Deployer.delete(dir);
					dir.getParentFile().mkdirs();
					Files.move(staged(dir).toPath(), dir.toPath());
					result.put(dir.getName(), deployer.deploy(dir).getName() + " deployed");
				}
				catch (Exception e)
				{
					result.put(dir.getName(), e.toString());
				}
			}
			else
			{
				result.put(dir.getName(), "rolled back");
			}
		}
		Deployer.delete(new File(base, "transaction-" + transaction));
		pending.clear();
		transaction = null;
		return result;
	}

	/**
	 * reload-server redeploys the applications, list-applications lists them; <op>-customer-domain
	 * and update-ssh-domain-proxy read conf/domains again (JeeboxAdmin changed a domain there).
	 */
	public Object command(String obj, String command) throws RemoteException
	{
		if ("reload-server".equals(command))
		{
			deployer.undeployAll();
			return StringUtility.ToString(deployer.deployAll(), "\n");
		}
		if ("list-applications".equals(command)) return StringUtility.ToString(deployer.list(), "\n");
		if (command.endsWith("-customer-domain") || "update-ssh-domain-proxy".equals(command))
		{
			// JeeboxAdmin has written conf/domains/<domain>.xml: the server reads the domains again
			zenvizo.server.deploy.runtime.DomainManager dm = zenvizo.server.Manager.getInstance().getDomainManager();
			dm.load();
			if (command.endsWith("-customer-domain")) return Boolean.toString(dm.getCustomerDomain(obj) != null);
			String[] dp = obj.split("\f");
			return dm.getSshDomainProxyDefinition(dp[0], dp[1]);
		}
		if ("undeploy".equals(command)) return Boolean.toString(deployer.undeploy(obj));
		throw new RemoteException(command + ": unknown command");
	}

	public String setParameter(String id, String value)
	{
		return value == null ? System.clearProperty(id) : System.setProperty(id, value);
	}

	public String getInfo(String what, String name) throws RemoteException
	{
		if ("application".equals(what))
		{
			Deployer.Application a = deployer.getApplication(name);
			return a == null ? null : DeployDescriptor.toXml(a.zea);
		}
		if ("customer-domain".equals(what))
		{
			zenvizo.server.deploy.runtime.CustomerDomain cd = zenvizo.server.Manager.getInstance().getDomainManager().getCustomerDomain(name);
			return cd == null ? null : DeployDescriptor.toXml(cd);
		}
		throw new RemoteException(what + ": unknown information");
	}

	public void reloadExternal(String implementation) throws RemoteException
	{
		throw new RemoteException("external systems are reloaded by the server's Manager");
	}

	File conf(String name)
	{
		return new File(new File(base, "conf"), name);
	}

	String[] read(File f) throws RemoteException
	{
		try
		{
			return f.exists() ? StringUtility.ToArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")) : null;
		}
		catch (IOException e)
		{
			throw new RemoteException(f + " : " + e, e);
		}
	}

	long write(File f, String[] xml) throws RemoteException
	{
		try
		{
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), StringUtility.ToString(xml).getBytes("UTF-8"));
			return f.lastModified();
		}
		catch (IOException e)
		{
			throw new RemoteException(f + " : " + e, e);
		}
	}

	public String[] getZenvizoServerAsString() throws RemoteException
	{
		return read(conf("server.xml"));
	}

	public long setZenvizoServerAsString(String[] xml) throws RemoteException
	{
		return write(conf("server.xml"), xml);
	}

	public String[] getPrincipalsAsString() throws RemoteException
	{
		return read(conf("principals.xml"));
	}

	public long setPrincipalsAsString(String[] xml) throws RemoteException
	{
		return write(conf("principals.xml"), xml);
	}

	/**
	 * The principals of a customer domain (conf/principals-name.xml).
	 */
	public String[] getPrincipalsAsString(String name) throws RemoteException
	{
		return read(conf("principals-" + plain(name) + ".xml"));
	}

	public String setPrincipalsAsString(String name, String[] xml) throws RemoteException
	{
		return Long.toString(write(conf("principals-" + plain(name) + ".xml"), xml));
	}

	public String[] getDeployedModulesAsString()
	{
		return StringUtility.ToArray(DeployDescriptor.toXml(deployer.getDeployedModules()));
	}

	public String[] getResourcesAsString() throws RemoteException
	{
		return read(conf("resources.xml"));
	}

	public long setResourcesAsString(String[] xml) throws RemoteException
	{
		return write(conf("resources.xml"), xml);
	}

	Resources resources() throws RemoteException
	{
		Resources r = new Resources();
		try
		{
			r.load(conf("resources.xml").getAbsolutePath());
		}
		catch (IOException e)
		{
			throw new RemoteException("resources.xml : " + e, e);
		}
		return r;
	}

	Resources parse(String[] xml)
	{
		Resources r = (Resources) DeployDescriptor.fromXml(StringUtility.ToString(xml), new Resources());
		r.crossReference();
		return r;
	}

	/**
	 * Replaces every resource but the JMS providers.
	 */
	public long setNonJeefsResourcesAsString(String[] xml) throws RemoteException
	{
		Resources cur = resources();
		Resources r = parse(xml);
		r.setJms(cur.getJms());
		r.setPath(cur.getPath());
		return save(r);
	}

	long save(Resources r) throws RemoteException
	{
		try
		{
			r.save();
			return new File(r.getPath()).lastModified();
		}
		catch (IOException e)
		{
			throw new RemoteException("resources.xml : " + e, e);
		}
	}

	/**
	 * Adds the JDBC and URL resources given, replacing those of the same JNDI name.
	 */
	public long setGlobalResourcesAsString(String[] xml) throws RemoteException
	{
		Resources cur = resources();
		Resources r = parse(xml);
		for (int i = 0; r.getJdbcResource() != null && i < r.getJdbcResource().length; i++)
		{
			JdbcResource res = r.getJdbcResource()[i];
			for (int j = 0; res.getJdbcSource() != null && j < res.getJdbcSource().length; j++) removeJdbc(cur, res.getJdbcSource()[j].getJndiName());
			cur.setJdbcResource(append(cur.getJdbcResource(), res, JdbcResource.class));
		}
		for (int i = 0; r.getUrlResource() != null && i < r.getUrlResource().length; i++)
		{
			removeUrl(cur, r.getUrlResource()[i].getJndiName());
			cur.setUrlResource(append(cur.getUrlResource(), r.getUrlResource()[i], zenvizo.server.deploy.runtime.UrlResource.class));
		}
		return save(cur);
	}

	/**
	 * Removes the JDBC sources and URL resources named in the resources given.
	 */
	public long removeGlobalResourcesAsString(String[] xml) throws RemoteException
	{
		Resources cur = resources();
		Resources r = parse(xml);
		for (int i = 0; r.getJdbcResource() != null && i < r.getJdbcResource().length; i++)
			for (int j = 0; r.getJdbcResource()[i].getJdbcSource() != null && j < r.getJdbcResource()[i].getJdbcSource().length; j++)
				removeJdbc(cur, r.getJdbcResource()[i].getJdbcSource()[j].getJndiName());
		for (int i = 0; r.getUrlResource() != null && i < r.getUrlResource().length; i++) removeUrl(cur, r.getUrlResource()[i].getJndiName());
		return save(cur);
	}

	static void removeJdbc(Resources r, String jndi)
	{
		JdbcResource[] res = r.getJdbcResource();
		for (int i = 0; res != null && i < res.length; i++)
		{
			List<zenvizo.server.deploy.runtime.JdbcSource> l = new ArrayList<zenvizo.server.deploy.runtime.JdbcSource>();
			for (int j = 0; res[i].getJdbcSource() != null && j < res[i].getJdbcSource().length; j++)
				if (!res[i].getJdbcSource()[j].getJndiName().equals(jndi)) l.add(res[i].getJdbcSource()[j]);
			res[i].setJdbcSource(l.toArray(new zenvizo.server.deploy.runtime.JdbcSource[l.size()]));
		}
	}

	static void removeUrl(Resources r, String jndi)
	{
		List<zenvizo.server.deploy.runtime.UrlResource> l = new ArrayList<zenvizo.server.deploy.runtime.UrlResource>();
		for (int i = 0; r.getUrlResource() != null && i < r.getUrlResource().length; i++)
			if (!r.getUrlResource()[i].getJndiName().equals(jndi)) l.add(r.getUrlResource()[i]);
		r.setUrlResource(l.toArray(new zenvizo.server.deploy.runtime.UrlResource[l.size()]));
	}

	@SuppressWarnings("unchecked")
	static <T> T[] append(T[] a, T o, Class<T> type)
	{
		int n = a == null ? 0 : a.length;
		T[] b = (T[]) java.lang.reflect.Array.newInstance(type, n + 1);
		if (n > 0) System.arraycopy(a, 0, b, 0, n);
		b[n] = o;
		return b;
	}

	public String[] getSystemWidgetsAsString() throws RemoteException
	{
		return read(conf("system-widgets.xml"));
	}

	public long setSystemWidgetsAsString(String[] xml) throws RemoteException
	{
		return write(conf("system-widgets.xml"), xml);
	}

	public String[] getTemplateWidgetsAsString() throws RemoteException
	{
		return read(conf("template-widgets.xml"));
	}

	public long setTemplateWidgetsAsString(String[] xml) throws RemoteException
	{
		return write(conf("template-widgets.xml"), xml);
	}

	public String[] getLicenseConfigAsString() throws RemoteException
	{
		return read(conf("license.xml"));
	}

	public long setLicenseConfigAsString(String[] xml) throws RemoteException
	{
		return write(conf("license.xml"), xml);
	}

	public String[] getJmsServerConfigAsString() throws RemoteException
	{
		return read(conf("jeefs.xml"));
	}

	public long setJmsServerConfigAsString(String[] xml) throws RemoteException
	{
		return write(conf("jeefs.xml"), xml);
	}

	public String[] getQuartzServerConfigAsString() throws RemoteException
	{
		return read(conf("quartz.xml"));
	}

	public long setQuartzServerConfigAsString(String[] xml) throws RemoteException
	{
		return write(conf("quartz.xml"), xml);
	}

	/**
	 * The failover configuration file named in server.xml.
	 */
	File failOver() throws RemoteException
	{
		try
		{
			ZenvizoServer s = new ZenvizoServer(conf("server.xml").getAbsolutePath());
			if (s.getFailOverConfig() == null) throw new RemoteException("server.xml names no fail-over-config");
			File f = new File(s.getFailOverConfig());
			return f.isAbsolute() ? f : new File(base, s.getFailOverConfig());
		}
		catch (IOException e)
		{
			throw new RemoteException("server.xml : " + e, e);
		}
	}

	public String[] getFailOverConfigAsString() throws RemoteException
	{
		return read(failOver());
	}

	public long setFailOverConfigAsString(String[] xml) throws RemoteException
	{
		return write(failOver(), xml);
	}

	private static String plain(String name)
	{
		if (name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || "..".equals(name))) throw new IllegalArgumentException(name + ": invalid name");
		return name;
	}

	File cep(String what, String name)
	{
		return new File(new File(new File(base, "cep"), plain(what)), plain(name) + ".xml");
	}

	/**
	 * The CEP objects as "what:name" (model objects too when includeModel).
	 */
	public String[] listCepConfigAsString(boolean includeModel)
	{
		List<String> l = new ArrayList<String>();
		File[] kinds = new File(base, "cep").listFiles();
		for (int i = 0; kinds != null && i < kinds.length; i++)
		{
			if (!includeModel && "model".equals(kinds[i].getName())) continue;
			File[] o = kinds[i].listFiles();
			for (int j = 0; o != null && j < o.length; j++)
				if (o[j].getName().endsWith(".xml")) l.add(kinds[i].getName() + ":" + o[j].getName().substring(0, o[j].getName().length() - 4));
		}
		return l.toArray(new String[l.size()]);
	}

	public String[] getCepObjectAsString(String what, String name) throws RemoteException
	{
		return read(cep(what, name));
	}

	public void setCepObjectAsString(String what, String name, boolean checkLastModified, String[] xml) throws RemoteException
	{
		write(cep(what, name), xml);
	}

	public void deleteCepObject(String what, String name) throws RemoteException
	{
		File f = cep(what, name);
		if (f.exists() && !f.delete()) throw new RemoteException(f + " not deleted");
	}

	public void reloadCEP() throws RemoteException
	{
		throw new RemoteException("the CEP configuration is reloaded by the server's Manager");
	}

	/**
	 * Ends the session.
	 */
	public void remove()
	{
		try
		{
			UnicastRemoteObject.unexportObject(this, true);
		}
		catch (NoSuchObjectException e)
		{
		}
	}
}
