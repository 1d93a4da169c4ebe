/*
 * Serves as the base for web-service client ports. It holds the endpoint URL, WSDL location, HTTP
 * credentials and timeout, and applies them to a JAX-WS BindingProvider and to the JVM-wide
 * default Authenticator. configure() registers the credentials with the HttpAuthenticator
 * singleton once per instance, under a shared lock, and records the instance in an inheritable
 * thread-local that getConfig() reads back. A command-line path (commonMain, then parseArguments,
 * then invoke) lists the methods by index, parses options into static fields, creates a fresh
 * mainClass instance, points it at a classpath WSDL and calls the chosen method by reflection.
 * commonMain reads the static fields methods and mainClass, which this class never assigns.
 */
package zenvizo.port.jaxws;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import javax.xml.ws.BindingProvider;

import zenvizo.tools.HttpAuthenticator;
import zenvizo.transform.BaseTransformer;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.MethodInvisible;
import zenvizo.util.MethodInvisibleInUI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Laiduose apvalkalas
 */
@ClassVersion(
		date = "23/06/2020",
		reason = "First release"
)


public class JaxwsBase 
{

	
	/**
	 * Holds the instance that last completed configure() in this thread; being inheritable,
	 * threads started afterwards get the parent's value at creation.
	 */
	private static InheritableThreadLocal config = new InheritableThreadLocal();
	
	/**
	 * Set only after credentials are registered, so later configure() calls on the same instance
	 * return at once.
	 */
	boolean configured;
	
	/**
	 * One lock shared by all instances, so registration with the singleton and replacement of the
	 * default Authenticator never interleave.
	 */
	static final Object authMutex = new Object();

	protected String url;
	
	protected String httpUsername;
	
	protected String httpPassword;
	
	protected String wsdlLocation;
	
	/**
	 * Address under which configure() registers the credentials; setUrl keeps it equal to url.
	 */
	protected String locationAddress;
	
	protected String wsdlName;
	
	protected boolean debug;
	
	/**
	 * Applied as both connection and receive timeout by configureProvider only when greater than
	 * zero.
	 */
	protected int timeout;
	/**
	 * Visu metodu vardai, esanciu klaseje mainClass
	 */
	protected static String[] methods;
	
	/**
	 * Paleista klase
	 */
	protected static Class mainClass;
  
	String portName;
	
	String activityName;
	
	int sequenceNumber;
	
	/**
	 * Endpoint URL
	 */
	private static String endpoint;
	/**
	 * Nurodytas metodas
	 */
	private static String methodSign;
	/**
	 * Vartotojas
	 */
	private static String usr;
	/**
	 * Slaptazodis
	 */
	private static String pwd;
	/**
	 * Metodo argumentai
	 */
	private static String[] arguments;
	/**
	 * Komandos eilutes argumentai
	 */
	static Options options;

	/**
	 * Builds the five options. -m, -u, -p and -e each take one value, and -a takes several.
	 * OptionBuilder keeps its settings in static state that create() consumes, so each chain must
	 * end with create() before the next starts.
	 */
	static
	{
		options = new Options();
		Option o = null;
		OptionBuilder.withArgName("method");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Method index");
		o = OptionBuilder.create("m");
		options.addOption(o);	

		OptionBuilder.withArgName("username");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("User name");
		o = OptionBuilder.create("u");
		options.addOption(o);

		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Password");
		o = OptionBuilder.create("p");
		options.addOption(o);

		OptionBuilder.withArgName("endpointUrl");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Endpoint URL");
		o = OptionBuilder.create("e");
		options.addOption(o);
		
		OptionBuilder.withArgName("args");
		// Up to 16 values, kept in order; invoke pairs them with the target method's parameters by
		// position.
		OptionBuilder.hasArgs(16);
		OptionBuilder.withDescription("Arguments");
		o = OptionBuilder.create("a");
		options.addOption(o);
	}

	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
	public void setDebug(boolean val)
	{
		debug = val;
	}
	
	@MethodInvisible(
	    	value = "true"
	    	)
	    	@MethodInvisibleInUI(
	    		value = "true"
	    	)  
	public boolean getDebug()
	{
		return debug;
	}
   
	@MethodInvisible(
	   		value = "true"
	    	)
	    	@MethodInvisibleInUI(
	    		value = "true"
	    	) 
	public void setTimeout(int val)
	{
		timeout = val;
	}
	

	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)   
	public int getTimeout()
	{
		return timeout;
	}
	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
	public void setWsdlLocation(String val)
	{
		wsdlLocation = val;
	}
	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)     
	public String getWsdlLocation()
	{
		return wsdlLocation;
	}

	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
	public void setUrl(String val)
	{
		// Sets both fields so that configure() registers credentials for the same address
		// configureProvider sends requests to.
		url = val;
		locationAddress = url;
	}
	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
	public String getUrl()
	{
		return url;
	}
	
	  @MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
	public String getWsdlName()
	{
		return wsdlName;
	}

	
	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setHttpUsername(String val)
  	{
  		httpUsername = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
  	public String getHttpUsername()
  	{
  		return httpUsername;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setUser(String val)
  	{
  		// Writes the same field as setHttpUsername, so both setters and both getters are
  		// interchangeable.
  		httpUsername = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
  	public String getUser()
  	{
  		return httpUsername;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setHttpPassword(String val)
  	{
  		httpPassword = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
  	public String getHttpPassword()
  	{
  		// The stored value is first decrypted; if the result starts with the two-character prefix,
  		// that prefix is stripped and the rest returned. For example, a decryption yielding
  		// "WLabc" gives "abc". Otherwise, including when decryption is unsupported, the stored
  		// value is returned as it is.
  		if (httpPassword == null)
  		{
  			return null;
  		}
  		try
  		{
  			String pwd = Cipher.decrypt("WL", httpPassword);
  			if (pwd.startsWith("WL"))
  			{
  				return pwd.substring(2);
  			}  			
  		}
  		catch (UnsupportedOperationException x)
  		{}  		
  		return httpPassword;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setPassword(String val)
  	{
  		// Shares httpPassword with setHttpPassword, so getPassword applies the same decryption.
  		httpPassword = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
  	public String getPassword()
  	{
  		return getHttpPassword();
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setPortName(String val)
  	{
  		portName = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)  	
  	public String getPortName()
  	{
  		return portName;
  	}
	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	)
  	public void setActivityName(String val)
  	{
  		activityName = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	) 
  	public String getActivityName()
  	{
  		return activityName;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	) 
  	public void setSequenceNumber(int val)
  	{
  		sequenceNumber = val;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	) 
  	public int getSequenceNumber()
  	{
  		return sequenceNumber;
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
      	@MethodInvisibleInUI(
      		value = "true"
      	) 
  	public static JaxwsBase getConfig()
  	{
  		// Returns null in a thread where no instance has been configured and none was inherited.
  		return (JaxwsBase)config.get(); 
  	}
	
  	protected void configure()
  	{
  		// Without a username nothing is registered, and the thread-local keeps its previous value.
  		if (configured || (httpUsername == null))
  		{
  			return;
  		}
  		synchronized(authMutex)
  		{
  			HttpAuthenticator singleton = HttpAuthenticator.getInstance(); 
 	  		String hp = getHttpPassword(); 
 	  		char pwd[] = null;
 	  		if (hp != null)
 	  		{
 	  			pwd = hp.toCharArray();
 	  		}
 	  		PasswordAuthentication pa = new PasswordAuthentication(getHttpUsername(), pwd);
 	  
 	  		try 
 	  		{
 	  			// Registration comes before setDefault so the singleton already knows this address
 	  			// when it becomes the JVM-wide authenticator.
 	  			singleton.register(new URL(locationAddress), pa);
 	  			Authenticator.setDefault(singleton);
 	  			if (debug)
 	  			{
 	  				System.err.println("JaxwsBase.configure() auth "+locationAddress+" username "+getHttpUsername()+" thread "+Thread.currentThread());
 	  			}
 	  		}
 			catch (MalformedURLException x)
 			{
 				// A malformed address is rethrown unchecked with the original exception kept as
 				// its cause; configured stays false, so a later call tries again.
 				IllegalArgumentException iax = new IllegalArgumentException(wsdlLocation);
 				iax.initCause(x);
 				throw iax;
 			}
 	  		
 	  		configured = true;
 	  		if (debug)
 	  		{
 	  			System.err.println("JaxwsBase.configure() : PasswordAuthentication "+singleton);
 	  		}
 	  		// Published only after a successful registration, so getConfig never sees a
 	  		// half-configured instance.
 	  		config.set(this);
  		}

  	}

  	/**
  	 * Must be applied to each port proxy before its first call. The endpoint address property
  	 * overrides the address taken from the WSDL.
  	 */
  	protected void configureProvider(BindingProvider bp)
  	{
  		if (timeout > 0)
  		{
  			bp.getRequestContext().put("javax.xml.ws.client.connectionTimeout", Integer.toString(timeout));
  			bp.getRequestContext().put("javax.xml.ws.client.receiveTimeout", Integer.toString(timeout));
  		}
  		if (url != null)
  		{
  			bp.getRequestContext().put("javax.xml.ws.service.endpoint.address", url);
  		}
  	}
  	
  	/**
  	 * Strings starting with "file:" are parsed as URLs. Anything else is treated as a filesystem
  	 * path, so "wsdl/a.wsdl" resolves against the working directory into a file: URL.
  	 */
  	protected URL getWsdlUrl()
  	{
  		try
  		{
  			if (wsdlLocation.startsWith("file:"))
  			{
  				return new URL(wsdlLocation);
  			}
  			return new File(wsdlLocation).toURI().toURL();
  		}
		catch (MalformedURLException x)
		{
			IllegalArgumentException iax = new IllegalArgumentException(wsdlLocation);
			iax.initCause(x);
			throw iax;
		}
  	}
  	
	@MethodInvisible(
      		value = "true"
      	)
  	public static void showMethods()
  	{
  		// Prints each entry with its array index, the number that the -m option expects.
  		if (methods == null)
  		{
  			return;
  		}
  		for (int i = 0; i< methods.length; i++)
  		{
  			System.out.println(i+"\t"+methods[i]);
  		}    		
  	}

    
   protected static void commonMain(String[] args) throws Exception
   {  	      	      
   	   // Called without arguments, this lists the selectable methods and stops.
   	   if ((args == null) || (args.length == 0))
   	   {
   		   System.err.println("Methods :");
   		   showMethods();
   		   return;
   	   }
   	
   	   parseArguments(args);
   	   invoke();
   	   return; 
   }
   
   static void parseArguments(String[] args) throws Exception
   {  	      	      
   	   CommandLine cmd = null;
   	   
   	   try
   	   {
   		   CommandLineParser parser = new GnuParser();
    	   cmd = parser.parse(options,args);
   	   }
   	   catch (UnrecognizedOptionException x)
   	   {
   		   // An unknown option or an option lacking its value prints help and exits with status 3,
   		   // so cmd is never null below.
   		   System.out.println("Huh ?");
   		   printHelp();
   		   System.exit(3);	   
   	   }
   	   catch (MissingArgumentException x)
	   {
   		   System.out.println("Missing argument!");   		   
   		   printHelp();
   		   System.exit(3);	   
	   }
   	   
    	   
   	   if (cmd.hasOption("m"))
   	   {
   		   try
   		   {
   			   // A non-numeric, negative or too-large index throws inside this try and is only
   			   // reported; methodSign then keeps its earlier value.
   			   int mindex = Integer.parseInt(cmd.getOptionValue("m"));
   			   if (mindex > methods.length)
   			   {
   				   throw new IllegalArgumentException();
   			   }
   			   methodSign = methods[mindex];
   	   
   		   }
   		   catch (Exception x)
   		   {
   			   System.err.println("Bad method index "+cmd.getOptionValue("m"));   			   
   		   }    		   
   		   
   	   }
   	   
   	   // An option that is absent leaves its static field unchanged, null on first use.
   	   if (cmd.hasOption("e"))
   	   {
   		   endpoint = cmd.getOptionValue("e");    		   
   	   }
   	   
   	   if (cmd.hasOption("u"))
   	   {
   		   usr = cmd.getOptionValue("u");    		   
   	   }
   
   	   if (cmd.hasOption("p"))
   	   {
   		   pwd = cmd.getOptionValue("p");    		   
   	   }

   	   if (cmd.hasOption("a"))
   	   {
   		   arguments = cmd.getOptionValues("a");    		   
   	   }
   
   	   return; 
   }
   
   static void printHelp()
   {
	   HelpFormatter formatter = new HelpFormatter();
	   

	   // The outermost stack frame belongs to the method that started this thread, normally the
	   // main method of the launched class, whose name is shown in the usage line.
	   StackTraceElement[] stackTrace = new Exception().getStackTrace();
	   String mainClass = stackTrace[stackTrace.length - 1].getClassName();
       
	   formatter.printHelp("launchtool.(sh/bat) "+mainClass, options);	   
   }
   
   static void invoke() throws Exception
   {
	   Method toInvoke = null;
	   
	   // Method.toString gives, for example, "public int pkg.Port.add(int,int)". parts[2] is
	   // "pkg.Port.add(int,int)". Searching backwards from '(' finds the last dot, leaving
	   // "add(int,int)" to compare with methodSign.
	   for(Method met : mainClass.getDeclaredMethods())
	   {
		   String ms = met.toString();    		   
		   String[] parts = ms.split(" ");
		   int sep = parts[2].indexOf('(');
		   sep = parts[2].lastIndexOf('.', sep);
		   ms = parts[2].substring(sep+1);    		   
		   if (ms.equals(methodSign))
		   {
			   toInvoke = met;
			   break;
		   }
	   }
	   
	   Class[] pt = toInvoke.getParameterTypes();
	   
	   Object[] args = null;
	   
	   System.out.println(methodSign);
	   
	   if (pt.length > 0)
	   {
		   // When the count of -a values differs from the parameter count, args stays null and the
		   // call is still attempted.
		   if ((arguments == null) || (arguments.length != pt.length))
		   {
			   System.err.println("No apropriate arguments!");
		   }
		   else
		   {
			   args = new Object[pt.length];
			   System.out.println("\tArguments :");
			   for (int i=0; i<pt.length; i++)
			   {
				   // Only java.* and primitive parameters are converted from their string values;
				   // positions of other types stay null.
				   if (pt[i].getName().startsWith("java.") || pt[i].isPrimitive())
				   {
					  args[i] = BaseTransformer._convertDefault_(arguments[i], pt[i], null);
					  System.out.println("\t\t"+pt[i].getName()+"\t"+args[i]);
				   }
			   }			  
		   }    			   
	   }
	   	   
	   // Uses the no-argument constructor of the launched class, which must extend JaxwsBase for
	   // this cast.
	   JaxwsBase target = (JaxwsBase) mainClass.newInstance();
	   
	   target.setUrl(endpoint);
	   if (endpoint != null)
	   {
		   System.out.println("Endpoint\t"+endpoint);
	   }
	   target.setHttpUsername(usr);
	   if (usr != null)
	   {
		   System.out.println("Username\t"+usr);
	   }
	   target.setHttpPassword(pwd);
	   // Command-line runs use a fixed timeout of 10000 and always print debug output.
	   target.setTimeout(10000);
	   target.setDebug(true);   
	   
	   // The WSDL is looked up as a classpath resource under the name the subclass reports,
	   // through the loader of the launched class.
	   URL wsdlUrl = mainClass.getClassLoader().getResource(target.getWsdlName());
	   
	   System.out.println("wsdlLocation\t"+wsdlUrl.toString());
	   target.setWsdlLocation(wsdlUrl.toString());
	   // Calls the matched method on the new instance; a void method's result prints as null.
	   Object ret = toInvoke.invoke(target, args);
	   System.out.println(methodSign+" returns "+ret);
	   return; 
   }   
}
