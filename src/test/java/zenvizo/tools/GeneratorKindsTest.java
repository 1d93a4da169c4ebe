package zenvizo.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Generator -type local, jrmp and iiop through ToolLauncher on a module of a stateless session
 * (Hello), a stateless session with a service-endpoint (RateSvc) and a bean-managed entity
 * (Account); then, in a JVM of its own (main below), a bean of each created through its generated
 * home answers a call.
 */
public class GeneratorKindsTest {
	static File module;

	static void source(String name, String text) throws Exception {
		Launch.write("src/bank/" + name + ".java", "package bank;\n" + text + "\n");
	}

	/** the interfaces and beans compiled with their META-INF/ejb-jar.xml, once */
	static synchronized File module() throws Exception {
		if (module != null) return module;
		StringBuilder xml = new StringBuilder("<ejb-jar xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.1\"><enterprise-beans>");
		for (String[] b : new String[][] { { "Hello", "String hello(String name)", "return \"hello \" + name;", "" },
				{ "RateSvc", "double rate(int years)", "return 0.5 * years;", "<service-endpoint>bank.Rate</service-endpoint>" } }) {
			source(b[0], "public interface " + b[0] + " extends javax.ejb.EJBObject { " + b[1] + " throws java.rmi.RemoteException; }");
			source(b[0] + "Home", "public interface " + b[0] + "Home extends javax.ejb.EJBHome { " + b[0] + " create() throws javax.ejb.CreateException, java.rmi.RemoteException; }");
			source(b[0] + "Local", "public interface " + b[0] + "Local extends javax.ejb.EJBLocalObject { " + b[1] + "; }");
			source(b[0] + "LocalHome", "public interface " + b[0] + "LocalHome extends javax.ejb.EJBLocalHome { " + b[0] + "Local create() throws javax.ejb.CreateException; }");
			source(b[0] + "Bean", "public class " + b[0] + "Bean implements javax.ejb.SessionBean { public " + b[1] + " { " + b[2] + " } public void ejbCreate() { }"
					+ " public void setSessionContext(javax.ejb.SessionContext c) { } public void ejbRemove() { } public void ejbActivate() { } public void ejbPassivate() { } }");
			xml.append(String.format("<session><ejb-name>%1$s</ejb-name><home>bank.%1$sHome</home><remote>bank.%1$s</remote><local-home>bank.%1$sLocalHome</local-home>"
					+ "<local>bank.%1$sLocal</local>%2$s<ejb-class>bank.%1$sBean</ejb-class><session-type>Stateless</session-type></session>", b[0], b[3]));
		}
		source("Rate", "public interface Rate extends java.rmi.Remote { double rate(int years) throws java.rmi.RemoteException; }");
		source("Account", "public interface Account extends javax.ejb.EJBObject { int deposit(int amount) throws java.rmi.RemoteException; }");
		source("AccountHome", "public interface AccountHome extends javax.ejb.EJBHome { Account create(String id, int balance) throws javax.ejb.CreateException, java.rmi.RemoteException;"
				+ " Account findByPrimaryKey(String id) throws javax.ejb.FinderException, java.rmi.RemoteException; }");
		source("AccountLocal", "public interface AccountLocal extends javax.ejb.EJBLocalObject { int deposit(int amount); }");
		source("AccountLocalHome", "public interface AccountLocalHome extends javax.ejb.EJBLocalHome { AccountLocal create(String id, int balance) throws javax.ejb.CreateException;"
				+ " AccountLocal findByPrimaryKey(String id) throws javax.ejb.FinderException; }");
		source("AccountBean", "public class AccountBean implements javax.ejb.EntityBean {\n static java.util.Map<String, Integer> table = new java.util.HashMap<String, Integer>();\n"
				+ " javax.ejb.EntityContext ctx; String id; int balance;\n"
				+ " public String ejbCreate(String id, int balance) { table.put(this.id = id, this.balance = balance); return id; }\n"
				+ " public void ejbPostCreate(String id, int balance) { }\n"
				+ " public String ejbFindByPrimaryKey(String id) throws javax.ejb.FinderException { if (!table.containsKey(id)) throw new javax.ejb.ObjectNotFoundException(id); return id; }\n"
				+ " public int deposit(int amount) { return balance += amount; }\n"
				+ " public void setEntityContext(javax.ejb.EntityContext c) { ctx = c; } public void unsetEntityContext() { } public void ejbPassivate() { }\n"
				+ " public void ejbRemove() { table.remove(ctx.getPrimaryKey()); } public void ejbActivate() { id = (String) ctx.getPrimaryKey(); }\n"
				+ " public void ejbLoad() { balance = table.get(id); } public void ejbStore() { table.put(id, balance); } }");
		xml.append("<entity><ejb-name>Account</ejb-name><home>bank.AccountHome</home><remote>bank.Account</remote><local-home>bank.AccountLocalHome</local-home>"
				+ "<local>bank.AccountLocal</local><ejb-class>bank.AccountBean</ejb-class><persistence-type>Bean</persistence-type>"
				+ "<prim-key-class>java.lang.String</prim-key-class><reentrant>false</reentrant></entity></enterprise-beans></ejb-jar>");
		File dir = new File(Launch.dir(), "module");
		Launch.write("module/META-INF/ejb-jar.xml", xml.toString());
		java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList("-nowarn", "-source", "8", "-target", "8", "-cp",
				System.getProperty("java.class.path"), "-d", dir.getPath()));
		for (File f : new File(Launch.dir(), "src/bank").listFiles()) args.add(f.getPath());
		assertTrue(javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) == 0);
		return module = dir;
	}

	/** Generator -type kind on a copy of the module, then the calls of main on its output */
	static String[] run(String kind) throws Exception {
		File dir = new File(Launch.dir(), kind);
		FileUtils.copyDirectory(module(), dir);
		String cp = System.getProperty("java.class.path") + File.pathSeparator + dir;
		String gen = Launch.output(Launch.builder(cp, Launch.dir(), "zenvizo.tools.Generator", "-type", kind, "-d", kind, kind + "/META-INF/ejb-jar.xml").start(), "");
		return new String[] { gen, Launch.output(Launch.builder(cp, Launch.dir(), "-Dcom.sun.corba.ee.ORBUseDynamicStub=false", "zenvizo.tools.GeneratorKindsTest", kind).start(), "") };
	}

	static Object call(Object o, Class<?> c, String method, Object... args) throws Exception {
		for (Method m : c.getMethods())
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) return m.invoke(o, args);
		throw new NoSuchMethodException(method);
	}

	/**
	 * Creates a bean of each through its home of that kind (the home exported over RMI for jrmp,
	 * over a server ORB and reached from a client ORB for iiop) and prints what its calls answer.
	 */
	public static void main(String[] a) throws Exception {
		String kind = a[0], view = kind.equals("local") ? "Local" : "";
		org.omg.CORBA.ORB server = null, client = null;
		if (kind.equals("iiop")) {
			server = org.omg.CORBA.ORB.init(new String[0], new Properties());
			client = org.omg.CORBA.ORB.init(new String[0], new Properties());
		}
		for (String bean : new String[] { "Hello", "RateSvc", "Account" }) {
			Class<?> homeClass = Class.forName("bank." + bean + view + "Home"), remote = Class.forName("bank." + bean + view);
			Object home = Class.forName(homeClass.getName() + "_" + kind.toUpperCase()).newInstance();
			if (kind.equals("jrmp")) home = java.rmi.server.UnicastRemoteObject.exportObject((Remote) home, 0);
			if (kind.equals("iiop")) {
				PortableRemoteObject.exportObject((Remote) home);
				javax.rmi.CORBA.Util.getTie((Remote) home).orb(server);
				String ior = server.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub((Remote) home));
				home = PortableRemoteObject.narrow(client.string_to_object(ior), homeClass);
			}
			Object o = bean.equals("Account") ? call(home, homeClass, "create", "A1", 10) : call(home, homeClass, "create");
			System.out.print(bean + " " + (java.lang.reflect.Proxy.isProxyClass(o.getClass()) ? "proxy" : o.getClass().getName()) + " : ");
			if (bean.equals("Hello")) System.out.println(call(o, remote, "hello", kind));
			if (bean.equals("RateSvc")) System.out.println(call(o, remote, "rate", 3));
			if (bean.equals("Account"))
				System.out.println(call(o, remote, "deposit", 5) + " key " + call(o, remote, "getPrimaryKey") + " found "
						+ call(call(home, homeClass, "findByPrimaryKey", "A1"), remote, "deposit", 1));
		}
		System.exit(0);
	}

	static void answers(String out, String kind) {
		DocToolsTest.has(out, "Hello " + (kind.equals("local") ? "bank.HelloLocal_LOCAL" : kind.equals("jrmp") ? "proxy" : "bank._Hello_Stub") + " : hello " + kind);
		DocToolsTest.has(out, " : 1.5");
		DocToolsTest.has(out, " : 15 key A1 found 16");
	}

	/** local: the beans answer in the same JVM; mistake: an ejb-jar.xml naming a home that is not on the class path */
	@Test
	public void localHomesCreateBeansInTheSameJvm() throws Exception {
		String[] out = run("local");
		assertTrue(out[0], new File(Launch.dir(), "local/bank/AccountLocalHome_LOCAL.class").isFile());
		answers(out[1], "local");
		Launch.write("bad/META-INF/ejb-jar.xml", Launch.read(new File(module(), "META-INF/ejb-jar.xml")).replace("bank.HelloLocalHome", "bank.NoSuchHome"));
		DocToolsTest.has(Launch.output(Launch.builder(System.getProperty("java.class.path") + File.pathSeparator + module(), Launch.dir(), "zenvizo.tools.Generator", "-type", "local",
				"-d", "bad", "bad/META-INF/ejb-jar.xml").start(), ""), "ClassNotFoundException: bank.NoSuchHome");
	}

	/** jrmp: rmic (JRMP mode) writes nothing and reports no error; the beans answer over RMI */
	@Test
	public void jrmpHomesExportBeansOverRmi() throws Exception {
		String[] out = run("jrmp");
		assertTrue(out[0], !out[0].contains("error") && new File(Launch.dir(), "jrmp/bank/RateSvc_JRMP.class").isFile());
		answers(out[1], "jrmp");
	}

	/** iiop: rmic -iiop writes the stubs and ties, with which the beans answer over the ORB */
	@Test
	public void iiopHomesExportBeansOverTheOrb() throws Exception {
		String[] out = run("iiop");
		assertTrue(out[0], new File(Launch.dir(), "iiop/bank/_Account_IIOP_Tie.class").isFile() && new File(Launch.dir(), "iiop/bank/_AccountHome_Stub.class").isFile());
		answers(out[1], "iiop");
	}
}
