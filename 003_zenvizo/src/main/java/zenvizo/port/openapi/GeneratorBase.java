package zenvizo.port.openapi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import zenvizo.process.GenUtility;
import zenvizo.tools.Javac5;
import zenvizo.util.Copy;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtils;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

public class GeneratorBase 
{
	static final String[] metSuffix = new String[]{"Post", "Put", "Get", "Delete"};
	static final String metSuffixNo = "ValidateBeforeCall";

	String yamlUrl;
	String yamlFile;
	String outputDir;
 String portName;
	String processName;
 String procDir;
 String destination; // outputDir/processName/classes
	ArrayList<String> toCompile = new ArrayList<String>();
 ArrayList<Class> apiClasses;
	protected URLClassLoader pcl;
	boolean debug;
	Javac5 javac;
	String classpath;

	public GeneratorBase()
	{
	}
	
	/**
	 * To set Port name manually
	 */
	public void setPortName(String s)
	{
		portName = s;
	}
	
	public String getPortName()
	{
		return portName;
	}

	/**
	 * To set Process name; also sets the destination directory when the output directory is known
	 */
	public void setProcessName(String s)
	{
		processName = s;
		if(outputDir != null)
		{
		 procDir = outputDir + File.separator + processName;
		 destination = procDir + File.separator + "classes";		
		}
	}
	
	public String getProcessName()
	{
		return processName;
	}
	
 /**
	 * To set Output directory; also sets the destination directory when the process name is known
	 */
	public void setOutputDir(String s)
	{
		outputDir = s;
		if(processName != null)
		{
		 procDir = outputDir + File.separator + processName;
		 destination = procDir + File.separator + "classes";		
		}
	}
	
	public String getOutputDir()
	{
		return outputDir;
	}
	
	public void setYamlUrl(String val)
	{
		yamlUrl = val;
	}

	public String getYamlUrl()
	{
		return yamlUrl;
	}
	
 private String saveYamlFile() throws Exception
 {
  URLParser up = null;
  try
  {
	  up = new URLParser(yamlUrl);
  }
  catch(MalformedURLException x)
  {
   File yf = new File(yamlUrl);
   yamlFile = destination + File.separator + yf.getName();
   FileContent.copyContent(yamlUrl, yamlFile);
   return yamlFile;
  }       
  
  if("file".equals(up.getProtocol()))
  {
   File yf = new File(up.getFile());
   yamlFile = destination + File.separator + yf.getName();
   FileContent.copyContent(yamlUrl, yamlFile);
   return yamlFile;
  }

  new URL(yamlUrl);
  return URLUtility.SaveContent(yamlUrl,destination);
 }

	public void setDebug(boolean val)
	{
		debug = val;
	}

	public String generate() throws Exception
	{
  // Create directories
  new File(destination).mkdirs();
  File of = new File(destination, portName.toLowerCase());
  FileUtils.DeleteDirectory(of);
  of.mkdirs();
  
		// Save YAML file from the URL
  yamlFile = saveYamlFile();
		
		// Generate code with Swagger Codegen into <destination>/<portName>
		generateSwagger(yamlFile);
		
		if(this instanceof ProcessGenerator)
			generateSerializable();
		
		// Class loader over <destination>
		ClassLoader cl = getClass().getClassLoader();
		URL[] urls = new URL[1];
		urls[0] = (new File(destination)).toURL();
		pcl = new URLClassLoader(urls, cl);
	 Thread.currentThread().setContextClassLoader(pcl);

		StringBuilder sb = new StringBuilder(destination);
		sb.append(File.separatorChar).append(portName.toLowerCase());
		sb.append(File.separatorChar);
		String[] suffix = new String[]{"", "beans", "api", "auth"};
		for(String s : suffix)
		{
		 File dir = new File(sb.toString() + s);
 	 for(String fn : dir.list())
 	 {
 	  if(fn.endsWith(".java"))
 	  {
 		  toCompile.add(dir.getAbsolutePath() + File.separatorChar + fn);
 		 }
 	 }
  }

		// Compile files in <destination>/<portName>
		compile();

		return null;
	}
	
 /**
	 * Generate the code via command line call
	 */
	protected void generateSwagger(String yaml) throws Exception
	{
		String javaHome = System.getProperty("java.home");
		File bin = new File(javaHome, "bin");
		File exe = new File(bin, "java");
		if(!exe.exists())
			exe =  new File(bin, "java.exe");

		classpath = createClassPath();
		String tmp = System.getProperty("java.io.tmpdir")+File.separatorChar + "swagger";
		String cjson = createConfigFile(tmp);
			
		ArrayList<String> args = new ArrayList<String>();
		args.add(exe.getAbsolutePath());
		args.add("-classpath");
		args.add(classpath);
		args.add("io.swagger.codegen.v3.cli.SwaggerCodegen");

		args.add("generate");
		args.add("-i");
		args.add( yaml);
		args.add("-l");
		args.add("java");
		args.add( "-o");
		args.add(tmp);
		args.add("-c");
		args.add(cjson);
					  
		if(debug)
			System.err.println("io.swagger.codegen.v3.cli.SwaggerCodegen " + args);
  
		String[] cmdarray = args.toArray(new String[args.size()]);
		Process rtProcess = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();
					
  LineNumberReader trace = 
	 new LineNumberReader(new InputStreamReader(rtProcess.getInputStream()));
  String line = null;
		
		while((line = trace.readLine()) != null)
		{
		 System.err.println(line);
		}
			
		trace.close();
	 trace = new LineNumberReader(new InputStreamReader(rtProcess.getErrorStream()));
 	 while((line = trace.readLine())!= null)
  {
 	 System.err.println(line);
  }
 	 trace.close();
    
  rtProcess.waitFor();
  if(rtProcess.exitValue() !=0)
  {
   throw new IllegalArgumentException("io.swagger.codegen.v3.cli.SwaggerCodegen exits with " + 
   rtProcess.exitValue());
  }

  if(debug)
  		System.err.println("Swagger generated in " + tmp);
		
		args.clear();
		args.add("-r");
		args.add(tmp + File.separator + "src" + File.separator + "main" + File.separator + "java" + File.separator + portName.toLowerCase());
		args.add(destination);
  Copy.main(args.toArray(new String[args.size()]));
  
		if(debug)
  		System.err.println("Swagger copyed to " + outputDir);
		
		FileUtils.RemoveDirectory(new File(tmp), false, true);
		if(debug)
  		System.err.println("Swagger removed from " + tmp);
	}

	/**
	 * Add interface java.io.Serializable to the generated classes
	 */
	private void generateSerializable() throws Exception
	{
	 StringBuilder sb = new StringBuilder(destination);
	 sb.append(File.separatorChar).append(portName.toLowerCase());
  sb.append(File.separatorChar);
	 File dir = new File(sb.toString(), "beans");
  
	 if(debug)
	  System.err.println("ProcessGenerator.generateSerializable in " + dir.getAbsolutePath());
  
	 for(String fn : dir.list())
	 {
	  if(fn.endsWith(".java"))
	  {
	   File jf = new File(dir, fn);
				String content = FileContent.getContentAsString(jf);
				BufferedReader in = new BufferedReader(new StringReader(content));
    BufferedWriter out = new BufferedWriter(new FileWriter(jf));
	   String line = null;
	   while((line = in.readLine())!=null)
	   {
	 	  if(line.indexOf("@javax.annotation.Generated") != -1)
	 	  {
	 	   int idx = line.lastIndexOf('{');
	 	   if(idx != -1)
	 	   {
	 	    line = line.substring(0, idx) + " implements java.io.Serializable " + line.substring(idx);
	 	   }
	 	  }
	    out.write(line);
	    out.newLine();
	   }
	   out.close();
	  }
	 }
	}

	protected boolean compile()
	{
		boolean ret = true;
		try
		{
			if(javac == null)
			{
				javac = new Javac5();
				javac.setClassPath(createClassPath());
			}
			
			int sz = toCompile.size();
			for(int i=0; i<sz; i++)
			{
			 String fileName = toCompile.get(i);
			 System.err.println("Compile [" + fileName + "]");
    if(!javac.compile(fileName, null) && javac.getErrors() != null)
	   {
	    for(int j=0; j<javac.getErrors().length; j++)
				  System.err.println(javac.getErrors()[j]);
			
				 ret = false;
    }
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	protected ArrayList<Class> getApiClasses() throws Exception
	{
		if(apiClasses != null)
		{
			if(debug)
				System.err.println("getApiClasses " + apiClasses);
			
			return apiClasses;
		}
			apiClasses = new ArrayList<Class>();
			
			String pkg = portName.toLowerCase();
			File api = new File(destination + File.separator + pkg + File.separator + "api");
			for(String fn : api.list())
			{
				if(fn.endsWith(".class") && fn.indexOf('$') == -1)
				{
				 int dot = fn.indexOf('.');
				 String vn = fn.substring(0, dot);
				 String cn = pkg + ".api." + vn;
				 Class clazz = pcl.loadClass(cn);
				 apiClasses.add(clazz);
				}
			}
			if(debug)
				System.err.println("getApiClasses " + apiClasses);
		return apiClasses;
	}

	protected static boolean isVoid(Class c)
	{
		return Void.class.equals(c) || void.class.equals(c);
	}

	protected static String toVarName(String cn)
	{
		int dot = cn.lastIndexOf('.');
		return GenUtility.toJavaName(cn.substring(dot + 1));
	}

	protected static String toSimpleClassName(String cn)
	{
		int dot = 0;
		int less = cn.indexOf('<');
		if(less != -1)
		  dot = cn.lastIndexOf('.', less);
		else
		  dot = cn.lastIndexOf('.');
			
		return cn.substring(dot + 1);
	}

	public static String getHttpPath(String name)
	{
		for(String type : metSuffix)
		{
			if(name.endsWith(type))
			{
				name = name.substring(0, name.length() - type.length());
				break;
			}
		}
		
		ArrayList<String>	tokens = new ArrayList<String>();
		int start = 0;
		int i;
		for(i=0; i<name.length(); i++)
		{
			if(Character.isUpperCase(name.charAt(i)))
			{
				tokens.add(name.substring(start, i).toLowerCase());
				start = i;
			}
		}
		tokens.add(name.substring(start, i).toLowerCase());

		StringBuilder sb = new StringBuilder();
		for(String t : tokens)
			sb.append('/').append(t);
		
		return sb.toString();
	}
	
	protected String[] getCallMethodNames(Method[] methods)
	{
		ArrayList<String> callNames = new ArrayList<String>();
		for(Method met : methods)
		{
			String mn = met.getName();
			if(!mn.endsWith(metSuffixNo) && mn.endsWith("Call"))
			{
				callNames.add(mn.substring(0, mn.length() - "Call".length()));
			}
		}
		
		if(debug)
			System.err.println("getCallMethodNames " + callNames);

		return callNames.toArray(new String[callNames.size()]);
	}

	private String createConfigFile(String tmp) throws Exception
	{
		new File(tmp).mkdirs();
		String cjson = tmp + File.separatorChar + "java-config.json";
		String pkg = portName.toLowerCase();
		BufferedWriter out = new BufferedWriter(new FileWriter(cjson));
		out.write("{");
		out.newLine();
		out.write("  \"modelPackage\" : \"" + pkg + ".beans\",");
		out.newLine();
		out.write("  \"apiPackage\" : \"" + pkg + ".api\",");
		out.newLine();
		out.write("\"dateLibrary\" : \"legacy\",");
		out.newLine();
		out.write("\"library\" :  \"okhttp-gson\"");
		out.newLine();
		out.write("}");
		out.close();
		
		if(debug)
			System.err.println("Config file\n" + FileContent.getContentAsString(cjson));
		return cjson;
	}
	
	private String createClassPath()
	{
		if (classpath != null)
		{
  		  return classpath;
		}
		URLClassLoader cl = zenvizo.port.cxf.ServerGenerator.toURLClassLoader(getClass().getClassLoader());
		StringBuilder cp = new StringBuilder();
		// the last classLoader in the hierarcy is a System classLoader
		// java may have more than one classpath element
		if (cl.getParent() instanceof URLClassLoader)
		{
			URLClassLoader parent = (URLClassLoader)cl.getParent();
			URL[] urls = parent.getURLs();
			for (int i = 0; i < urls.length; i++)
			{
				if(i>0)
					cp.append (File.pathSeparator);
					
				cp.append (zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
			}
		}
		
		URL[] urls = cl.getURLs();
		for (int i = 0; i < urls.length; i++)
		{
		 cp.append (File.pathSeparator);
			cp.append (zenvizo.port.cxf.ServerGenerator.filePath(urls[i]));
		}
		
		cp.append(File.pathSeparator).append(destination);
		return cp.toString();
	}

}
