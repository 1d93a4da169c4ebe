package zenvizo.server;

import zenvizo.util.ClassVersion;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Bootstrap class to start Zenvizo in a wrapped environment<br/>
 */
@ClassVersion(date="27/02/2018",reason={"display Java version"}) 
public class BootWrapped implements WrapperListener
{
	/**
	 * cli arguments, if any 
	 */
	String[] args;
	
	// The arguments are kept only to be passed on to BootStrap.
	BootWrapped(String[] argv)
	{
		args=argv;
	}
	/**
	 * Boot Zenvizo server through {@link BootStrap}.
	 * 
	 * @throws Exception
	 */
	void startup() throws Exception
	{
		System.err.println("BootWrapped.startup()");
		BootStrap zenvizoBoot = new BootStrap(args);
		zenvizoBoot.startup();
	}
	/**
	 * Entry point for the Java Service Wrapper
	 */
	public static void main(String[] argv)
	{
		WrapperManager.start(new BootWrapped(argv), argv);
	}
	// The console and session events are only logged; the wrapper keeps its own handling of them.
	// WRAPPER_CTRL_TERM_EVENT (204) stops the JVM with exit code 0.
	public void controlEvent(int event)
	{
		System.err.println("BootWrapped.controlEvent("+event+")");
		switch (event)
		{
			case WrapperManager.WRAPPER_CTRL_C_EVENT:    
				System.out.println("\tWRAPPER_CTRL_C_EVENT");
				break;
				
			case WrapperManager.WRAPPER_CTRL_CLOSE_EVENT: 
				System.out.println("\tWRAPPER_CTRL_CLOSE_EVENT");
				break;
				
			case WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT: 
				System.out.println("\tWRAPPER_CTRL_LOGOFF_EVENT");
				break;
				
			case WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT:
				System.out.println("\tWRAPPER_CTRL_SHUTDOWN_EVENT");
				break;
			
			case WrapperManager.WRAPPER_CTRL_TERM_EVENT:
				WrapperManager.stop(0);
				break;
		}
	}

	// Returning null tells the wrapper the start succeeded; -1 makes it treat the start as failed
	// with that exit code. Startup blocks here until the server thread reports started.
	public Integer start(String[] argv) 
	{
		StringBuilder sb=new StringBuilder();
		sb.append(System.getProperty("java.vm.name"));
		sb.append(" - Version ").append(System.getProperty("java.version"));
		sb.append(" - ").append(System.getProperty("os.name"));
		sb.append(" ").append(System.getProperty("os.arch"));
		System.err.println(sb.toString());
		System.err.println("BootWrapped.start()");
		try
		{
			startup();
			return null;
		}
		catch(Throwable th)
		{
			th.printStackTrace();
			return new Integer(-1);
		}
	}
	// Returns the wrapper's exit code unchanged; nothing is shut down here.
	public int stop(int exitCode)
	{
		System.err.println("BootWrapped.stop(" + exitCode +")");
		return exitCode;
	}

}
