package zenvizo.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * Boostrap class to boot Zenvizo.<br/>
 */
@ClassVersion(date={"23/05/2012","17/10/2014","21/03/2019"},
reason={"add preStart()",
		"doUpdate runs Zenvizo in a new JVM if -DEXEC_ON_UPGRADE=true",
"prestart : class=none (or -)",
		}) 
public class BootStrap 
{
	// Kept after startup so the server class loader stays reachable for the rest of the process.
	static ClassLoader classLoader;
	public static ZenvizoAccess zenvizoAccess;

	BootStrap(String[] argv)
	{
	}

	public BootStrap()
	{
	}
	/**
	 * Boot Zenvizo server: runs a pending update, builds the server classloader,
	 * runs the prestart class and waits until the server thread is started.
	 * 
	 * @throws Exception
	 */
	public void startup() throws Exception
	{
		// The update runs before the server class loader is built, so jars it replaces are picked
		// up by the loader created next.
		doUpdate();
		classLoader=ClassLoaderFactory.createServerClassLoader();
		// The prestart class runs with the server classes visible but before the server thread
		// starts; any failure there is logged and boot goes on.
		preStart(classLoader);
		ZenvizoThread zenvizoThread=new ZenvizoThread(classLoader);  
		zenvizoThread.start();

		// Polls every 300 ms with no timeout: if the server thread never reports started, startup
		// never returns.
		do
		{
			try 
			{
				Thread.sleep(300);
			} 
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		while(!zenvizoThread.isStarted());
	}

	// Reads ${zenvizo.base}/update/update.properties; a missing file or missing class entry means
	// no update. Every failure, including a failing update class, is only logged so the server
	// still boots.
	private void doUpdate()
	{
		String updateClass=null,updateFile=null;
		try
		{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));		
			sb.append(File.separatorChar).append("update");

			sb.append(File.separatorChar).append("update.properties");
			File file=new File(sb.toString());
			if(!file.exists())
			{
				// no such file, no upgrade
				return;
			}

			Properties p=new Properties();
			p.load(new FileInputStream(file));
			updateClass=p.getProperty("class");
			updateFile=p.getProperty("jar");
			if(updateClass==null)
			{
				return;
			}

			// Only the class entry is checked above, so a missing jar entry reaches new File(null)
			// and ends in the catch block.
			file=new File(updateFile);
			// A relative jar path is taken from the update directory, e.g. jar=patch.jar becomes
			// ${zenvizo.base}/update/patch.jar.
			if(!file.isAbsolute())
			{
				sb = new StringBuilder(System.getProperty("zenvizo.base"));		
				sb.append(File.separatorChar).append("update");
				sb.append(File.separatorChar).append(updateFile);
				file=new File(sb.toString());
			}
			if(!file.exists())
			{
				// current update jar does not exist - exit
				return;
			}
			URL[] url=new URL[1];
			url[0]=file.toURI().toURL();
			// No parent is given, so the update class sees only its own jar and the system class
			// path, not the server classes.
			URLClassLoader classLoader=new URLClassLoader(url);

			System.err.println("BootStrap.doUpdate: launching "+updateClass+" class in jar "+file.getAbsolutePath());
			// The update's work is done entirely by its no-argument constructor; loading with
			// initialize=true also runs its static initializers.
			Class.forName(updateClass,true,classLoader).getDeclaredConstructor().newInstance();
			// Without EXEC_ON_UPGRADE=true the same JVM goes on to boot the server after the
			// update.
			if("true".equals(System.getProperty("EXEC_ON_UPGRADE")))
			{
				System.err.println("BootStrap.doUpdate: restarting Zenvizo server in new JVM");
				launchStartAfterUpgrade();
			}
		}
		catch(Throwable t)
		{
			System.err.println("Error in update: class="+updateClass+" jar="+updateFile);
			t.printStackTrace();
		}
	}
	/**
	 * Generates a script that waits 5 seconds, removes the update files and starts Zenvizo again,
	 * launches it and exits the JVM.
	 *
	 */
	private void launchStartAfterUpgrade()throws Throwable
	{
		PrintWriter pw;
		String bin=System.getProperty("zenvizo.home")+File.separator+"bin"+File.separator;
		String exec =bin+"doupgrade.";
		if(System.getProperty("os.name").toUpperCase().contains("WINDOWS"))
		{
			exec+="bat";
			pw=new PrintWriter(exec);
			pw.println("@echo off");
			pw.println("echo restating Zenvizo - please wait...");
			// Output goes to a file named null, which the next line deletes.
			pw.println("timeout 5 >null");
			pw.println("del null");
			String upd=System.getProperty("zenvizo.base")+File.separator+"update"+File.separator;
			pw.println("del \""+upd+"update.properties\"");
			pw.println("del \""+upd+"*.zip\"");
			pw.println("\""+bin+"zenvizo.bat\" start");
			pw.flush();
			pw.close();
		}
		else
		{
			exec+="sh";
			pw=new PrintWriter(exec);
			pw.println("#!/bin/sh");
			pw.println("echo restating Zenvizo - please wait...");
			// The 5 second wait gives this JVM time to exit before the new server is started.
			pw.println("sleep 5");
			String upd=System.getProperty("zenvizo.base")+File.separator+"update"+File.separator;
			pw.println("rm \""+upd+"update.properties\"");
			pw.println("rm \""+upd+"*.zip\"");
			pw.println(bin+"zenvizo.sh start");
			pw.flush();
			pw.close();
			new File(exec).setExecutable(true);
		}
		System.err.println("BootStrap.doUpdate: launching command '"+exec+"'");
		// The script is started but not waited for; on non-Windows systems it must be executable
		// for exec to run it.
		Runtime.getRuntime().exec(exec);
		System.err.println("BootStrap.doUpdate: exiting JVM");
		// Exits with status 0 whether or not the script could be run, so the server is never
		// booted in this JVM after the update.
		System.exit(0);
	}
	/**
	 * If the file ${zenvizo.base}/conf/prestart.properties exists and has an entry {@code class=<qualified_class_name>}<br/>
	 * then try to load the class and instantiate it<br/>
	 * if the property {@code jar} is present, then use that jar to load the class<br/>
	 * @param cl : classloader containing zenvizo server classes.<br/>
	 * 
	 */
	private void preStart(ClassLoader cl)
	{
		System.err.println("BootStrap.preStart()");
		String preStartClass=null,preStartJar=null;
		try
		{
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));		
			sb.append(File.separatorChar).append("conf");

			sb.append(File.separatorChar).append("prestart.properties");
			File file=new File(sb.toString());
			if(!file.exists())
			{
				// no such file, no prestart
				System.err.println("BootStrap.preStart : file "+file+" not found - ignored");
				return;
			}

			Properties p=new Properties();
			p.load(new FileInputStream(file));
			preStartClass=p.getProperty("class");
			if(preStartClass==null)
			{
				System.err.println("BootStrap.preStart: no class entry defined in properties "+file.getAbsolutePath()+
						" - preStart ignored...");
				return;
			}
			// A class entry of "-" or "none" (any case) disables prestart without removing the
			// file.
			if("-".equals(preStartClass)||"none".equalsIgnoreCase(preStartClass))
			{
				System.err.println("BootStrap.preStart: no-op class entry defined in properties "+file.getAbsolutePath()+
						" - preStart ignored...");
				return;
			}
			preStartJar=p.getProperty("jar");
			if(preStartJar!=null)
			{
				file=new File(preStartJar);
				// A relative jar path is taken from the conf directory, e.g. jar=pre.jar becomes
				// ${zenvizo.base}/conf/pre.jar.
				if(!file.isAbsolute())
				{
					sb = new StringBuilder(System.getProperty("zenvizo.base"));		
					sb.append(File.separatorChar).append("conf");
					sb.append(File.separatorChar).append(preStartJar);
					file=new File(sb.toString());
				}
				if(!file.exists())
				{
					// current prestart jar does not exist - exit
					System.err.println("BootStrap.preStart: jar file "+file+" not found - preStart ignored...");
					return;
				}
				URL[] url=new URL[1];
				url[0]=file.toURI().toURL();
				// The server loader is the parent, so the prestart class can use server classes as
				// well as those in its jar.
				URLClassLoader clLoader=new URLClassLoader(url,cl);
				System.err.println("BootStrap.preStart: launching "+preStartClass+" class in jar "+file.getAbsolutePath());
				Class.forName(preStartClass,true,clLoader).getDeclaredConstructor().newInstance();
			}
			else
			{            	
				System.err.println("BootStrap.preStart: launching "+preStartClass+" class");
				Class.forName(preStartClass,true,cl).getDeclaredConstructor().newInstance();
			}
		}
		catch(Throwable t)
		{
			System.err.println("Error in preStart: class="+preStartClass+" jar="+preStartJar);
			t.printStackTrace();
		}
	}

	public static void main(String[] argv)throws Exception
	{
		BootStrap boot=new BootStrap(argv);
		boot.startup();
	}
}
