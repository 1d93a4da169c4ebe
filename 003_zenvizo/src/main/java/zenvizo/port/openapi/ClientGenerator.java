/*
 * Generates and compiles a Java wrapper class, OpenApiPort, around API classes loaded through pcl.
 * generate runs the base generation first, then generatePort writes the wrapper source under
 * destination/<lowercased port name>, then compile builds it. The three print helpers each scan
 * the public setters of <port>.ApiClient with the same filter. Because of that shared filter, the
 * fields, the property-copying code inside each wrapper method and the emitted getters and setters
 * all line up by name. pcl must be able to load <port>.ApiClient when generatePort runs.
 */
package zenvizo.port.openapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import zenvizo.process.GenUtility;
import zenvizo.util.ClassVersion;

@ClassVersion(date = "05/03/2021", reason = "Password was sent in crypted form. In setPassword() added Cipher.decrypt().")
public class ClientGenerator extends GeneratorBase {
	/**
	 * Fully qualified name of the generated wrapper, e.g. "pread.OpenApiPort"; null until
	 * generatePort has run.
	 */
	String portClassName;

	@Override
	public String generate() throws Exception {
		
   	    // Save the old class loader, so that you can restore it later
        ClassLoader initial = Thread.currentThread().getContextClassLoader();      
		// The caller's context class loader is put back in finally, even when generation or
		// compilation throws. The value returned is the path of the written wrapper source, not a
		// compiled class.
		try {
			super.generate();
			String port=generatePort();
			compile();
			return port;
		} finally {
			 // Restore the old class loader
	        Thread.currentThread().setContextClassLoader(initial);
		}
	}
	
	/**
	 * Holds a value only once generate has reached generatePort.
	 */
	public String getPortClassName() {
		return portClassName;
	}
	
	private String generatePort() throws Exception {
		// The package is the lowercased port name, so port "Pread" gives the file
		// destination/pread/OpenApiPort.java and the class pread.OpenApiPort.
		String pkg=portName.toLowerCase();
		System.err.println("DEST "+destination);
		
		// Create the class
		StringBuilder sb=new StringBuilder(destination);
		sb.append(File.separator).append(pkg);
		sb.append(File.separator).append("OpenApiPort.java");
		portClassName=pkg+".OpenApiPort";
		// Clearing toCompile leaves the wrapper as the only source handed to compile.
		toCompile.clear();
		toCompile.add(sb.toString());
		
		PrintWriter out=new PrintWriter(new FileOutputStream(sb.toString()));
		out.println("package "+pkg+";");
		out.println();
		out.println("import java.util.*;");
		out.println();
		out.println("import "+pkg+".api.*;");
		out.println("import "+pkg+".beans.*;");
		out.println();
		out.println("import zenvizo.util.MethodInvisible;");
		out.println();
		out.println("public class OpenApiPort {");
		out.println("boolean debug;");
		// Fields for the ApiClient properties come first; printSetterGetter later emits their
		// accessors using the same setter filter.
		printPropertiesDeclaration(out);
		out.println("String portName;");
		out.println("String activityName;");
		out.println("int sequenceNumber;");
		
		// List of API available
		ArrayList<Class> apiClass=getApiClasses();
		
		// Declare the class variables
		for(Class clazz:apiClass)
			out.println(toSimpleClassName(clazz.getName())+" "+toVarName(clazz.getName())+";");
		out.println();
		
		// Create Wrapper for call methods
		for(Class clazz:apiClass) {
			Method[] methods=clazz.getMethods();
			String[]  callNames=getCallMethodNames(methods);
			String cn=clazz.getName();
			
			// Methods are matched to callNames by name alone, so every overload of a listed name
			// gets its own wrapper, and unlisted methods are skipped.
			for(Method met:methods) {
				boolean found=false;
				for(String mn:callNames) {
					if(met.getName().equals(mn)) {
						found=true;
						break;
					}
				}
				if(!found) continue;
				
				if(debug) {
					System.err.println("Generating wrapper for "+met.getName());
					System.err.println("HTTP path "+getHttpPath(met.getName()));
				}

				Class rt=met.getReturnType();
				Class[] pt=met.getParameterTypes();
				Type[] tt=met.getGenericParameterTypes();
				
				String array="";			
				// Array returns are unwrapped to their component type, and " []" is printed after
				// the simple name.
				if(rt.isArray()) {
					array=" []";
					rt=rt.getComponentType();
				}
				
				out.print("\tpublic ");
				
				if(isVoid(rt)) out.print("void ");
				else out.print(toSimpleClassName(rt.getName())+array+" ");
				
				out.print(met.getName()+"(");
				// Parameters are named p0, p1 and so on. For generic parameters the Type string,
				// such as java.util.List<java.lang.String>, is used so type arguments are kept;
				// otherwise the raw class name is used.
				for(int i=0;i < pt.length;i++) {
					if(i > 0) out.print(", ");
					if(tt[i] instanceof ParameterizedType) 
						out.print(toSimpleClassName(tt[i].toString())+" p"+i);
					else
						out.print(toSimpleClassName(pt[i].getName())+" p"+i);
				}
				out.println(") throws ApiException {");

				// Create the API client and set its properties if not already done
				printSetProperties(out, cn);
				
				// Each wrapper builds its API object lazily, then forwards its parameters
				// unchanged and returns the result unless the return type is void.
				if(!isVoid(rt))
					out.print("\t\treturn ");
				else
					out.print("\t\t");
				out.print(toVarName(cn)+"."+met.getName()+"(");
				for(int i=0;i < pt.length;i++) {
					if(i > 0) out.print(", ");
					out.print("p"+i);
				}
				out.println(");");
				
				
				out.println("\t}");
				out.println();
			}
		}
		
		// For each property in ApiClient, create a setter/getter
		printSetterGetter(out);
		
		// The port's own bookkeeping accessors carry MethodInvisible, unlike the accessors
		// generated for ApiClient properties.
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic void setDebug(boolean v) { debug=v; }");
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic boolean getDebug() { return debug; }");
		out.println();
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic void setPortName(String val) { portName=val; }");
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic String getPortName() { return portName; }");
		out.println();
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic void setActivityName(String val) { activityName=val; }");
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic String getActivityName() { return activityName; }");
		out.println();
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic void setSequenceNumber(int v) { sequenceNumber=v; }");
		out.println("\t@zenvizo.util.MethodInvisible(\"true\")");
		out.println("\tpublic int getSequenceNumber() { return sequenceNumber; }");
		
		out.println("}");
		out.close();
		
		// generate returns this source path to its caller.
		return sb.toString();
	}
	
	/**
	 * Declares one field per ApiClient setter whose name starts with set, that takes exactly one
	 * parameter, and whose type checkPrimitiveOrWrapper accepts. The field name is
	 * GenUtility.toJavaName of the part after set, and the type comes from Class.getName, so
	 * String is written as java.lang.String.
	 */
	private void printPropertiesDeclaration(PrintWriter out) throws Exception {
		String cn=portName.toLowerCase()+".ApiClient";
		Class clazz=pcl.loadClass(cn);
		
		if(debug)
			System.err.println("printPropertiesDeclaration for "+clazz.getName());
		
		Method[] methods=clazz.getMethods();
		for(Method met:methods) {
			if(!met.getName().startsWith("set"))
				continue;
			
			Class[] pt=met.getParameterTypes();
			if(pt.length!=1) continue;
			if(!checkPrimitiveOrWrapper(pt[0])) continue;
			
			String mn=met.getName();
			String pn=GenUtility.toJavaName(mn.substring(3));
			String type=pt[0].getName();
			
			// debugging gets no field because the port's debug flag drives it in
			// printSetProperties. verifyingSsl starts true instead of the Java default false.
			if("debugging".equals(pn)) continue;
			if("verifyingSsl".equals(pn)) {
				out.println(type+" "+pn+"=true;");
				if(debug)
					System.err.println("\t"+type+" "+pn+"=true;");
			} else {
				out.println(type+" "+pn+";");
				if(debug)
					System.err.println("\t"+type+" "+pn+";");
			}
		}
	}
	
	/**
	 * Emits the block at the top of each wrapper that creates the API object on first use and
	 * copies the port's properties into its ApiClient. The copy runs only inside that null check,
	 * so setters called on the port after the first call for a given API class do not reach its
	 * client.
	 */
	private void printSetProperties(PrintWriter out,String cliClass) throws Exception {
		String cliVar=toVarName(cliClass);
		out.println("\t\tif("+cliVar+"==null) {");
		out.println("\t\t\t"+cliVar+"= new "+cliClass+"();");

		String cn=portName.toLowerCase()+".ApiClient";
		Class clazz=pcl.loadClass(cn);
		
		if(debug)
			System.err.println("printSetProperties for "+cliClass);
		
		Method[] methods=clazz.getMethods();
		for(Method met:methods) {
			System.err.println("\tcheck "+met.getName());
			
			if(!met.getName().startsWith("set"))
				continue;
			
			Class[] pt=met.getParameterTypes();
			if(pt.length!=1) continue;
			if(!checkPrimitiveOrWrapper(pt[0])) continue;
			
			String mn=met.getName();
			String mbase=mn.substring(3);
			
			if("setDebugging".equals(mn)) continue;
			
			System.err.println("\t\t"+mbase);
			// Primitive boolean is always copied. Other primitives are copied only when non-zero,
			// and objects, including Boolean, only when non-null. Unset port values therefore
			// leave the ApiClient defaults in place; for example, an int property left at 0 is not
			// passed.
			if(Boolean.TYPE.equals(pt[0])) {
				out.println("\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				if(debug) {
					System.err.println("\t\tBOOLEAN");
					System.err.println("\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				}
			} else if(pt[0].isPrimitive()) {
				out.println("\t\t\tif(get"+mbase+"()!=0)");
				out.println("\t\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				if(debug) {
					System.err.println("\t\tPRIMITIVE");
					System.err.println("\t\t\tif(get"+mbase+"()!=0)");
					System.err.println("\t\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				}
			} else {
				out.println("\t\t\tif(get"+mbase+"()!=null)");
				out.println("\t\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				if(debug) {
					System.err.println("\t\tOBJECT");
					System.err.println("\t\t\tif(get"+mbase+"()!=null)");
					System.err.println("\t\t\t\t"+cliVar+".getApiClient()."+mn+"(get"+mbase+"());");
				
				}
			}
		}
		
		// Debugging is applied last, and only when the port's debug flag is set at the moment the
		// client is created.
		out.println("\t\t\tif(getDebug()) {");
		out.println("\t\t\t\t"+cliVar+".getApiClient().setDebugging(false);");
		out.println("\t\t\t\t"+cliVar+".getApiClient().setDebugging(true);");
		out.println("\t\t\t}");
		
		out.println("\t\t}");
	}
	
	/**
	 * Getter names keep the setter's suffix unchanged, so setBasePath gives getBasePath, the exact
	 * name that printSetProperties calls.
	 */
	private void printSetterGetter(PrintWriter out) throws Exception {
		String cn=portName.toLowerCase()+".ApiClient";
		Class clazz=pcl.loadClass(cn);
		
		if(debug)
			System.err.println("printSetterGetter for "+clazz.getName());

		Method[] methods=clazz.getMethods();
		for(Method met:methods) {
			if(!met.getName().startsWith("set"))
				continue;
			
			Class[] pt=met.getParameterTypes();
			if(pt.length!=1) continue;
			if(!checkPrimitiveOrWrapper(pt[0])) continue;
			
			String mn=met.getName();
			String pn=GenUtility.toJavaName(mn.substring(3));
			String mbase=mn.substring(3);
			String type=pt[0].getName();
			
			if("debugging".equals(pn)) continue;
			
			out.println("	public "+type+" "+"get"+mbase+"() { return "+pn+"; }");
			// The generated Password setter stores v, then calls Cipher.decrypt with "WL" as the
			// first argument. If the result starts with "WL", the stored value becomes the rest,
			// so "WLabc" gives "abc". If decryption throws or the prefix is missing, v is kept as
			// given.
			if("Password".equals(mbase)) {
				out.println("	public void "+mn+"("+type+" v) { ");
				out.println("\t\t"+pn+"=v;");
				out.println("\t\tif(v!=null) {");
				out.println("\t\t\ttry {");
				out.println("\t\t\t\tString pwd=zenvizo.util.Cipher.decrypt(\"WL\", v);");
				out.println("\t\t\t\tif(pwd.startsWith(\"WL\"))");
				out.println("\t\t\t\t\t"+pn+"=pwd.substring(2);");
				out.println("\t\t\t} catch(Exception x) {}");
				out.println("\t\t}");
				out.println("\t}");
			} else {
				out.println("	public void "+mn+"("+type+" v) { "+pn+"=v; }");
			}
			out.println();
		}
	}

	/**
	 * Accepts primitives, String, any Number subclass and Boolean. Character and other object
	 * types are rejected, so their setters produce no property.
	 */
	private boolean checkPrimitiveOrWrapper(Class pt) {
		if(pt.isPrimitive()) return true;
		if(pt.equals(String.class)) return true;
		if(Number.class.isAssignableFrom(pt)) return true;
		if(pt.equals(Boolean.class)) return true;
		return false;
	}

	/**
	 * Command-line entry point: optional arguments override, in order, process name, port name,
	 * output directory and YAML location. Debug output is always on.
	 */
	public static void main(String[] args) throws Exception {
		System.err.println(System.getProperty("zenvizo.connector.standalone", "zenvizo.standalone")); 

		String proc="TestCli";
		String port="pread";
		String dest="swag/cli";
		String yaml="/home/devuser/0470/bin/sample-api.yaml";
		
		if(args.length>0) proc=args[0];
		if(args.length>1) port=args[1];
		if(args.length>2) dest=args[2];
		if(args.length>3) yaml=args[3];
		ClientGenerator gen=new ClientGenerator();
		gen.setPortName(port);
		gen.setProcessName(proc);
		gen.setDebug(true);
		gen.setOutputDir(dest);
		gen.setYamlUrl(yaml);
		gen.generate();
	}
}
