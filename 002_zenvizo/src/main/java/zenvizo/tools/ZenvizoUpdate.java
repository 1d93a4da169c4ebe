/*
 * Stops the Zenvizo server through its start-up script, then applies an update zip with JBUpdate.
 * It can run from the command line or be called from code with an output stream and a progress
 * model.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;

import zenvizo.util.ClassVersion;
import zenvizo.util.JBUpdate;
import zenvizo.util.ProgressModel;

/**
 * Update de Zenvizo
 * 
 */
@ClassVersion(date="20/10/2014", reason="uses JBUpdate")
public class ZenvizoUpdate
{
	public static void main(String[] args) throws Exception
	{
		String depot = null;
		HashMap jars = null;
		boolean force=false;
		boolean nostop=false;
		String zipname = null;
		
		// -f skips the confirmation prompt, and -z takes the zip path from the next argument.
		for (int i=0;i<args.length;i++)
		{
			if ("-f".equals(args[i])) force = true;
			else if ("-ns".equals(args[i])) nostop=true;
			else if ("-z".equals(args[i]) && i<args.length-1) zipname = args[++i];
		}
		
		new ZenvizoUpdate().processUpdate(zipname, depot, jars, force);
	}

	public boolean processUpdate(String zipname, String depot, HashMap jars, boolean force)
	throws Exception
	{
		return processUpdate(zipname, depot, jars, force, System.out, null);
	}
	
	public boolean processUpdate(String zipname, String depot, HashMap jars, boolean force, PrintStream out, ProgressModel progModel)
	throws Exception
	{
		// Output goes to System.out unless force is true and out is non-null, so an interactive
		// run always prints to the console.
		if (!force || out==null) out = System.out;
		String progLabel="";
		// The progress model's current text is kept as a prefix for each stage label.
		if (progModel != null)
		{
			progLabel = progModel.getString();
			progModel.setIndeterminate(true);
			progModel.setString(progLabel+" - Preparing update");
		}
		
		File zip=null;
		if (zipname != null)
		{
			zip = new File (zipname);
			// A zip name that is not an existing regular file ends the update before the server is
			// touched.
			if (! zip.exists() || ! zip.isFile())
			{
				out.println(zip+": invalid zip file - exiting");
				return false;
			}
		}
		
		out.println("Zip : "+zip.getAbsolutePath());
		out.println("(Zenvizo server will be stopped)");
		
		if (! force)
		{
			out.print("Continue [y/N] ? ");
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			String line = stdin.readLine();
			// Only "y" or "o", in either case, continue; anything else, including end of input,
			// aborts.
			if (!"y".equalsIgnoreCase(line) && !"o".equalsIgnoreCase(line))
			{
				out.println("update aborted - exiting");
				return false;
			}
		}
			
		if (progModel != null) progModel.setString(progLabel+" - Stopping server");
		out.println("Stopping server");
			
		try
		{
			String os = System.getProperty("os.name").toUpperCase();
			String exe;
			// The stop script is chosen from os.name and zenvizo.home, and its standard output is
			// echoed line by line until it closes.
			if (os.startsWith("WINDOWS")) exe = System.getProperty("zenvizo.home")+"\\bin\\jeebop.bat";
			else exe = System.getProperty("zenvizo.home")+"/bin/zenvizo.sh";
			String[] argv = new String[2];
			argv[0]=exe;
			argv[1]="stop";
			Process p = Runtime.getRuntime().exec(argv);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String str;
			while ((str = in.readLine()) != null)
			{
				out.println(str);
			}
		}
		catch (Throwable t)
		{
			// A failure to stop the server is only printed; the update still goes ahead.
			t.printStackTrace();
		}
		
		if (progModel != null)
		{
			progModel.setIndeterminate(true);
			progModel.setValue(0);
		}
		
		// renamePropertyFile is overridden with an empty body, so that step of JBUpdate does
		// nothing.
		JBUpdate update = new JBUpdate(false)
		{
			public void renamePropertyFile()
			{
				
			}
		};
		
		update.processUpdate(zip);
		
		return true;
	}
}
