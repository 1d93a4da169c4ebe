/*
 * Generates Java source for client proxy classes of an EJB bean. Each doGenerate call writes one
 * remote (or local) proxy file and one home proxy file, with the suffix _IIOP, _JRMP or _LOCAL
 * chosen by the generation type. doGenerate works out the file paths and calls generateRmi twice.
 * generateRmi loads the interface by reflection and emits each method through formatHeader,
 * formatMethodNotHome and formatExceptions. Along the way, the interfaces, the proxies, their
 * _Stub classes and every type name not starting with "java" are recorded in the inherited
 * clientClass map.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Date;

import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.EjbJar;
import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.Session;

/**
 * zenvizo : freedom in implementation !
 * ====================================
 *
 * <p>This is a rmi (IIop or Jrmp) and local home(stub) generator for zenvizo project.
 *
 * @see AbstractGenerator
 * @see Generator
 */
public class RmiGenerator extends AbstractGenerator {
	/**
	 * Holds the type passed to the most recent doGenerate call.
	 */
	int genType;

public RmiGenerator() {
	super();
}
/**
 * @param e the deployment descriptor
 */
public RmiGenerator(EjbJar e) {
	super(e);
}
/**
 * Generates the remote and home proxy sources of a bean.
 * Type 1 is IIOP, 2 is JRMP, 3 is local.
 * @param bean the bean
 * @param destDir destination directory
 * @param type generation type
 * @throws Exception 
 */
@Override
void doGenerate(Bean bean, String destDir,int type) throws Exception {
	//don't generate rmi stub and home (IIOp and JRMP) for jim package. It's an internal container class.
	if(destDir.indexOf("/jim/")!=-1 || destDir.indexOf(File.separator+"jim"+File.separator)!=-1) {
		// Both '/' and the platform separator are tested, so a destDir containing a jim directory
		// is skipped however it was built; nothing is written or recorded then.
		System.err.println("Skip proxy generation for "+destDir);
		return;
	}
	genType=type;
	// The local type uses the local and localHome interfaces, while IIOP and JRMP share remote and
	// home; a missing interface fails here, before any file is written.
	String remote= type==TYPE_LOCAL?bean.getLocal():bean.getRemote();
	if (remote==null) throw new UnsupportedOperationException(bean.getEjbName()+": no "+(type==TYPE_LOCAL?"local ":"")+"remote defined");
	String home=type==TYPE_LOCAL?bean.getLocalHome():bean.getHome();
	if (home==null) throw new UnsupportedOperationException(bean.getEjbName()+": no "+(type==TYPE_LOCAL?"local ":"")+"home defined");
	String s;
	// destDir is concatenated with no separator added, so it must end with one; with no
	// packageName, destDir "gen/" and remote "a.b.Cart" give "gen/a/b/Cart".
	if (packageName==null) {
		s=destDir+remote.replace('.','/');
	} else {
		s=destDir+packageName.replace('.','/')+getClassName(remote);
	}
	// Put-if-absent keeps the first entry for a key, so repeated beans add no duplicates.
	if (clientClass.get(s+".class")==null) clientClass.put(s+".class",s+".class");
	
	// Parent directories are created only when a '/' appears after position 0; a bare name creates
	// none.
	int last=s.lastIndexOf("/");
	if (last>0) {
		String dir=s.substring(0,last);
		new File(dir).mkdirs();
	}
	// Any type other than IIOP and JRMP gets _LOCAL, so "gen/a/b/Cart" with JRMP becomes
	// "gen/a/b/Cart_JRMP.java" before '/' is turned into the platform separator.
	String name=s+(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL")+".java";
	name=name.replace('/',java.io.File.separatorChar);
	String ret=generateRmi(bean,false,type);
	if (verbose||debug) System.err.println("Generating file "+name);
	FileWriter fw=new FileWriter(name);
	fw.write(ret);
	fw.close();
	generatedFiles.add(name);
	// Stripping ".java" yields the proxy's base path, which is recorded both for the proxy class
	// and for the _Stub class made from it.
	int pos=name.lastIndexOf(".java");
	s=name.substring(0,pos);
	if (clientClass.get(s+".class")==null) clientClass.put(s+".class",s+".class");
	if (clientClass.get(s+"_Stub.class")==null) clientClass.put(s+"_Stub.class",s+"_Stub.class");
	// The home proxy repeats the same path, write and record steps, using the home interface name
	// and isHome true.
	if (packageName==null) {
		s=destDir+home.replace('.','/');
	} else {
		s=destDir+packageName.replace('.','/')+getClassName(home);
	}
	if (clientClass.get(s+".class")==null) clientClass.put(s+".class",s+".class");
	name=s+(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL")+".java";
	name=name.replace('/',java.io.File.separatorChar);
	ret=generateRmi(bean,true,type);
	if (verbose||debug) System.err.println("Generating file "+name);
	fw=new FileWriter(name);
	fw.write(ret);
	fw.close();
	generatedFiles.add(name);
	pos=name.lastIndexOf(".java");
	s=name.substring(0,pos);
	if (clientClass.get(s+".class")==null) clientClass.put(s+".class",s+".class");
	if (clientClass.get(s+"_Stub.class")==null) clientClass.put(s+"_Stub.class",s+"_Stub.class");
}
/**
 * Builds the source of a remote or home proxy.
 * @return java.lang.String
 * @param sess the bean
 * @param isHome boolean
 * @param type generation type
 */
String generateRmi(Bean sess, boolean isHome, int type) throws ClassNotFoundException {
	String remote = type==TYPE_LOCAL?sess.getLocal():sess.getRemote();
	String home = type==TYPE_LOCAL?sess.getLocalHome():sess.getHome();
	// typeName is indexed by type, so type must be a valid index into it; the header comment
	// records the type, the build time and both interface names.
	StringBuffer buff = new StringBuffer("/*\n * Rmi ");
	buff.append(typeName[type]);
	buff.append(" generated by zenvizo.tools.RmiGenerator\n * on ");
	buff.append(new Date().toString());
	buff.append("\n * from Bean ");
	buff.append(sess.getName());
	buff.append("\n *    ");
	buff.append(type==TYPE_LOCAL?"localHome":"home");
	buff.append(" interface is ");
	buff.append(home);
	buff.append("\n *    ");
	buff.append(type==TYPE_LOCAL?"local":"remote");
	buff.append(" interface is ");
	buff.append(remote);
	buff.append("\n */\n\n");
	if (verbose||debug) System.err.println("Processing class "+(isHome?home:remote));
	Class c;
	// The inherited classLoader is preferred when set; a missing interface class raises
	// ClassNotFoundException out of this method.
	if (classLoader==null) {
		c=Class.forName(isHome?home:remote);
	} else {
		c=classLoader.loadClass(isHome?home:remote);
	}
	// packageName overrides the interface's own package; an interface in the default package with
	// no packageName gets no package line.
	if (packageName!=null||c.getPackage()!=null) {
		buff.append("package ");
		if (packageName==null) {
			buff.append(c.getPackage().getName());
		} else {
			buff.append(packageName);
		}
		buff.append(";\n");
	}
	buff.append("\n");
	// The interface's modifiers are reused for the class; only IIOP and JRMP home proxies also
	// implement ObjectHandle.
	if (isHome) {
		buff.append(getModifiersString(c.getModifiers()));
		buff.append("class ");
		buff.append(getClassName(home));
		buff.append(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL");
		buff.append(" extends zenvizo.server.");
		buff.append(type==TYPE_IIOP?"IiopHome":type==TYPE_JRMP?"JrmpHome":"LocalHome");
		buff.append("\n");
		buff.append("implements ");
		buff.append(home);
		if (type!=TYPE_LOCAL)
			buff.append(", zenvizo.server.ObjectHandle");
		buff.append(" {\n\n");
	} else {
		buff.append(getModifiersString(c.getModifiers()));
		buff.append("class ");
		buff.append(getClassName(remote));
		buff.append(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL");
		buff.append(" extends zenvizo.server.");
		buff.append(type==TYPE_IIOP?"Iiop":type==TYPE_JRMP?"Jrmp":"Local");
		
		// Every bean that is not an Entity is cast to Session, so another Bean type would throw
		// ClassCastException; Websvc is chosen only for a stateless JRMP session with a service
		// endpoint.
		if (sess instanceof Entity) {
			buff.append("Entity");
		} else {
			if (type==TYPE_JRMP && ((Session)sess).getSessionType().equals("Stateless") && (((Session)sess).getServiceEndpoint()!=null))
				buff.append("Websvc");
			else
				buff.append("Execution");
		}
		buff.append("\nimplements ");
		buff.append(remote);
		// Only the remote proxy gets a public no-argument constructor.
		buff.append(" {\n\n\tpublic ");
		buff.append(getClassName(remote));
		buff.append(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL");
		buff.append("() { super(); }\n\n");
	}
	Method m[] = getAllMethods(c,isHome,type);
	for (int i = 0; i < m.length; i++) {
		Class p[] = m[i].getParameterTypes();
		Class e[] = m[i].getExceptionTypes();
		String returnType=formatHeader(buff, m[i], p, e, false,sess,type);
		if (!isHome) {
			formatMethodNotHome(buff,m[i],p,returnType,false,sess);
		} else {
			// Each home method creates the bean object, casts it to the remote proxy class of the
			// same type, and forwards to the matching ejb-prefixed method with arguments p1..pn.
			buff.append("\t\ttry {\n");
			buff.append("\t\t\tObject o=createEJBObject();\n");
			if (debug) {
				buff.append("\t\t\tSystem.err.println(\"JRMP=\"+this+\" CL=\"+this.getClass().getClassLoader());").append("\n");
				buff.append("\t\t\tSystem.err.println(\" OBJ=\"+o.getClass().getName());").append("\n");
			}
			buff.append("\t\t\t");
			buff.append(getClassName(remote));
			buff.append(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL");
			buff.append(" bean=(");
			buff.append(getClassName(remote));
			buff.append(type==TYPE_IIOP?"_IIOP":type==TYPE_JRMP?"_JRMP":"_LOCAL");
			buff.append(") o;\n");
			// Other home methods return the forwarded call's result, and void ones emit no call at
			// all; create and findByPrimaryKey discard the result and return the bean object
			// itself.
			if (!m[i].getName().equals("create") && !m[i].getName().equals("findByPrimaryKey")) {
				if (!("void").equals(returnType)) {
					buff.append("\t\t\treturn bean.ejb");
					buff.append(toClassName(m[i].getName()));
					buff.append("(");
					for (int j = 0; j < p.length; j++) {
						buff.append("p");
						buff.append(j + 1);
						if (j < p.length - 1)
							buff.append(",");
					}
					buff.append(");\n");
				}
			} else {
				buff.append("\t\t\tbean.ejb");
				buff.append(toClassName(m[i].getName()));
				buff.append("(");
				for (int j = 0; j < p.length; j++) {
					buff.append("p");
					buff.append(j + 1);
					if (j < p.length - 1)
						buff.append(",");
				}
				buff.append(");\n");
				// Only create exports the new bean, and only for IIOP and JRMP.
				if (m[i].getName().equals("create") && type!=TYPE_LOCAL) {
					buff.append("\t\t\texport(bean);\n");
				}
				buff.append("\t\t\treturn bean;\n");
			}
		}
		formatExceptions(buff,e);
		buff.append("\t}\n");	
		if (i < m.length - 1) {
			buff.append("\n");
		}
	}
	// The remote proxy also gets every home method as an ejb-prefixed forward through execute,
	// with isEjb true.
	if (!isHome) {
		buff.append("\n");
		if (classLoader==null) {
			c=Class.forName(home);
		} else {
			c=classLoader.loadClass(home);
		}
		m=getAllMethods(c,true,type);
		for (int i = 0; i < m.length; i++) {
			Class p[] = m[i].getParameterTypes();
			Class e[] = m[i].getExceptionTypes();
			String returnType=formatHeader(buff,m[i],p,e,true,sess,type);
			formatMethodNotHome(buff,m[i],p,returnType,true,sess);
			formatExceptions(buff,e);
			buff.append("\t}\n");	
			if (i < m.length - 1) {
				buff.append("\n");
			}
		}
	}
	buff.append("}");
	return buff.toString();
}


    /**
     * Writes the method signature up to the opening brace and returns the return type used; for an
     * Entity's ejb forward, a return of the remote interface becomes the primary key class.
     */
    private String formatHeader(StringBuffer buff, Method m, Class[] p, Class[] e, boolean isEjb,Bean sess, int type) {
		buff.append("\t");
		buff.append(getModifiersString(m.getModifiers()));
		String returnType=getType(m.getReturnType().getName());
		if (isEjb) {
			String remote= type==TYPE_LOCAL?sess.getLocal():sess.getRemote();
			if (returnType.equals(remote) && sess instanceof Entity) {
				returnType=((Entity)sess).getPrimKeyClass();
			}
		}
		// The key turns dots into the platform separator and adds ".class", so "a.b.Key" is
		// recorded as "a/b/Key.class" on Unix.
		if (!returnType.startsWith("java") && (clientClass.get(returnType.replace('.',java.io.File.separatorChar)+".class")==null))
			clientClass.put(returnType.replace('.',java.io.File.separatorChar)+".class",
						returnType.replace('.',java.io.File.separatorChar)+".class");
		buff.append(returnType);
		buff.append(" ");
		if (!isEjb) {
			buff.append(m.getName());
		} else {
			buff.append("ejb");
			buff.append(toClassName(m.getName()));
		}
		buff.append("(");
		for (int j = 0; j < p.length; j++) {
			if (!p[j].getName().startsWith("java") && (clientClass.get(p[j].getName().replace('.',java.io.File.separatorChar)+".class")==null))
				clientClass.put(p[j].getName().replace('.',java.io.File.separatorChar)+".class",
							p[j].getName().replace('.',java.io.File.separatorChar)+".class");
			buff.append(getType(p[j].getName()));
			buff.append(" p");
			buff.append(j + 1);
			if (j < p.length - 1)
				buff.append(", ");
		}
		buff.append(")");
		
		// A throws clause is written only when the method declares exceptions, and their names are
		// kept in declaration order.
		if(e.length>0)
			buff.append("\n\tthrows ");
		
		for (int j = 0; j < e.length; j++) {
			if (!e[j].getName().startsWith("java") && (clientClass.get(e[j].getName().replace('.',java.io.File.separatorChar)+".class")==null))
				clientClass.put(e[j].getName().replace('.',java.io.File.separatorChar)+".class",
							e[j].getName().replace('.',java.io.File.separatorChar)+".class");
			buff.append(e[j].getName());
			if (j < e.length - 1)
				buff.append(", ");
		}
		buff.append(" {\n");
	return returnType;
		
	}

	/**
	 * Writes a body that sends the call through execute. methodName has the form
	 * "name(type,type)", for example "add(int,java.lang.String)". Primitive arguments are boxed
	 * through getPrimitiveClass before being stored in params.
	 */
	private void formatMethodNotHome(StringBuffer buff, Method m, Class[] p, String returnType, boolean isEjb, Bean sess) {
		buff.append("\t\tString methodName=\"");
		if (!isEjb) {
			buff.append(m.getName());
		} else {
			buff.append("ejb");
			buff.append(toClassName(m.getName()));
		}
		buff.append("(");
		for (int j = 0; j < p.length; j++) {
			buff.append(getType(p[j].getName()));
			if (j < p.length - 1)
				buff.append(",");
		}
		buff.append(")\";\n");
		
		if(p.length>0){
			buff.append("\t\tObject [] params=new Object[");
			buff.append(p.length);
			buff.append("];\n");
		}
		
		for (int j = 0; j < p.length; j++) {
			buff.append("\t\tparams[");
			buff.append(j);
			buff.append("]=");
			String s=getType(p[j].getName());
			if (isPrimitive(s)) {
				buff.append("new ");
				buff.append(getPrimitiveClass(s));
				buff.append("(p");
				buff.append(j + 1);
				buff.append(")");
			}
			else {
				buff.append("p");
				buff.append(j + 1);
			}
			buff.append(";\n");
		}
		//Construct return type on invocation
		if(!returnType.equals("void"))
				buff.append("\t\tObject ret;\n");
		
		buff.append("\t\ttry {\n");

		//profile
		if (debug)
			buff.append("\t\t\tlong t=System.currentTimeMillis();\n");
		
		buff.append("\t\t\t");
		if(!returnType.equals("void"))
			buff.append("ret=");
		buff.append("execute(methodName,");
		// A method with no parameters passes a cast null, which avoids an ambiguous varargs call
		// when no params array exists.
		buff.append(p.length>0?"params":"(Object[]) null");
		buff.append(");\n");

		//profile
		if (debug) 
			buff.append("\t\t\tSystem.err.print(\"JRMP: \"+methodName+\" in \"+(System.currentTimeMillis()-t));\n");
			
		// A boolean result is unboxed through Boolean, and getLongReturn or getDoubleReturn supply
		// the unboxing expression for other numeric types; any other type is cast directly.
		if(!returnType.equals("void")){
				if(returnType.equals("boolean"))
					buff.append("\t\t\treturn ((Boolean)ret).booleanValue();\n");
				else {
					String s;
					if ((s=getLongReturn(returnType))!=null) 
						buff.append("\t\t\treturn ").append(s).append(";\n");
					else if ((s=getDoubleReturn(returnType))!=null) 
						buff.append("\t\t\treturn ").append(s).append(";\n");
					else
						buff.append("\t\t\treturn (").append(returnType).append(") ret;\n");
					}
		}
	}
	
	/**
	 * Closes the try block with an if/else chain that rethrows each declared exception in
	 * declaration order. An exception that matches an earlier declared type takes that branch
	 * first. EJBException is rethrown as is unless it was declared.
	 */
	private void formatExceptions(StringBuffer buff, Class[] e) {
		boolean appendEJBException=true;
		boolean appendException=true;
		buff.append("\t\t} catch (Exception e) {\n");
		for(int i=0;i<e.length;i++){
			buff.append("\t\t\t");
			if (i!=0) 
				buff.append("else ");
			buff.append("if (e instanceof ").append(e[i].getName()).append(")\n");
			buff.append("\t\t\t\tthrow (").append(e[i].getName()).append(")e;\n");
			if (e[i].getName().equals("javax.ejb.EJBException"))
				appendEJBException=false;
			else if (e[i].getName().equals("EJBException"))
				appendException=false;
		}
		if(appendEJBException){
			buff.append("\t\t\t");
			if (e.length>0)
				buff.append("else ");
			buff.append("if (e instanceof javax.ejb.EJBException)\n");
			buff.append("\t\t\t\tthrow (javax.ejb.EJBException)e;\n");
		}
		// The final else wraps any other exception in a new EJBException, so the generated method
		// throws only the declared types or that runtime exception.
		if(appendException){
			buff.append("\t\t\telse\n");
			buff.append("\t\t\t\tthrow new javax.ejb.EJBException(e);\n");
		}
		buff.append("\t\t}\n");
	}
}
