/*
 * Configures an unpacked client installation in place. It fills placeholder tokens in template
 * files under conf and bin, generates an SSH key pair in conf, then does OS-specific setup. The
 * static fields hold the substitution values; they come from system properties or -h, -u, -j and
 * -mss, and must be final before the first changeFile call because every template reads them. On
 * Linux the scripts are filled in place, bin entries are set to mode 755 and .bat/.exe files are
 * removed. On Windows .bat templates are filled, Linux-only files and wrapper directories are
 * removed, uninstall.bat is written, and a service is installed and started through wrapper.exe.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.InetAddress;

public class JeeboxClientInstaller 
{
	static String zenvizoHome = System.getProperty("zenvizo.home");
	static String zenvizoUser = System.getProperty("user.name");
	static String javaHome   = System.getProperty("java.home");
	
	static boolean  mss;
	static String zenvizoHost = "saas.provider.example";
	static String jeeboxName = "Jeebox-Client";

	/**
	 * Each of -h, -u and -j takes the next argument as its value; given as the last argument it is
	 * ignored, and unrecognised arguments are skipped.
	 */
	public static void main(String[] args) 
		throws Exception 
	{
		// parse command line arguments
		for (int i=0;i<args.length;i++)
		{
			// zenvizoHome ?
			if ("-h".equals(args[i]) && (i<args.length-1))
			{
				i++;
				zenvizoHome = args[i];
			}
			// processUser
			else if ("-u".equals(args[i]) && (i<args.length-1))
			{
				i++;
				zenvizoUser = args[i];
			}
			// java home ?
			else if ("-j".equals(args[i]) && (i<args.length-1))
			{
				i++;
				javaHome = args[i];
			}
			// zenvizo host
			else if ("-mss".equals(args[i]))
			{
				mss = true;
			}
		}
		
		// -mss only changes the host written into the @ZENVIZO_HOST@ placeholders.
		if (mss) zenvizoHost = "mssante.provider.example";
		
		System.err.println("zenvizo.home=[ " + zenvizoHome + " ]");
		
		File conf = new File(zenvizoHome + File.separator + "conf");
		
		// configure conf dir
		File src = new File(conf, "wrapper-orig.conf");
		File dest = new File(conf, "wrapper.conf");
		// wrapper.conf is produced first; the Windows install later passes its path to
		// wrapper.exe.
		changeFile(src, dest);
		
		// generate ssh key pair
		try
		{
			File f = new File(conf, "id_dsa");

			// determines a comment for the key
			String comment = System.getProperty("user.name");
			try
			{
				// The key comment is user@host, or just the user name when the host name lookup
				// throws.
				comment += "@" + InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
				
			}

			SshKeyGen.generate(f.getAbsolutePath(), "KEY_PASSPHRASE_PLACEHOLDER", comment, 1);
			System.err.println();
			System.err.println("La paire de cles DSA a ete genere - veuillez envoyer le fichier " + f.getAbsolutePath() + ".pub a votre fournisseur.");
			System.err.println();
			System.out.println();
			System.out.println("La paire de cles DSA a ete genere - veuillez envoyer le fichier " + f.getAbsolutePath() + ".pub a votre fournisseur.");
			System.out.println();
		}
		catch (Throwable t)
		{
			// Throwable is caught so a failed key generation still lets the remaining
			// configuration run.
			System.err.println("SSH keypair can't be generated :");
			t.printStackTrace();
		}

		src  = new File(conf, "jbxcli-orig.properties");
		dest = new File(conf, "jbxcli.properties");
		changeFile(src, dest);
		
		// Any os.name containing "windows", in any case, selects the Windows path.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)
		{
			installWindows();
		}
		else
		{
			installLinux();
		}
	}
	
	private static void installLinux()
	{
		// setup + rename executables
		File src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jeebox-client");
		// A null destination rewrites each script in place instead of producing a renamed copy.
		changeFile(src, null);
		src = new File(zenvizoHome + File.separator + "bin" + File.separator + "jbxd.sh");
		changeFile(src, null);
		
		// chmod 
		chmodPlusX(new File(zenvizoHome + File.separator + "bin"));
		
		// delete bat / exe files
		File bin = new File(zenvizoHome + File.separator + "bin");
		String[] list = bin.list(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				// Only names ending in .bat or .exe are accepted for deletion.
				if (!name.endsWith(".bat") && !name.endsWith(".exe"))
					return false;
				return true;
			}
		});
		
		for (int i=0;i<list.length;i++)
		{
			File f = new File(bin, list[i]);
			f.delete();
		}
	}
	
	private static void installWindows()
	{
		try
		{
			// Windows installation
			File configFile = new File(zenvizoHome + File.separator + "conf" + File.separator + "wrapper.conf");
			File src  = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-client-orig.bat");
			File dest = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-client.bat");
			changeFile(src, dest);
			
			src  = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-start-orig.bat");
			dest = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-start.bat");
			changeFile(src, dest);

			src  = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-stop-orig.bat");
			dest = new File(zenvizoHome + File.separator + "bin"  + File.separator + "jeebox-stop.bat");
			changeFile(src, dest);
			
			File bin = new File(zenvizoHome + File.separator + "bin");
			// delete wrapper
			File f = new File(bin, "wrapper");
			f.delete();
			
			// delete linux cruft
			f = new File(bin, "jbxd.sh");
			f.delete();
			
			f = new File(bin, "jeebox-client");
			f.delete();
			
			f = new File(bin, "install.sh");
			f.delete();

			f = new File(zenvizoHome + File.separator + "readme.txt");
			f.delete();
			
			// delete wrapper directories
			f = new File(bin, "linux-i586");
			if (f.exists() && f.isDirectory())
			{
				DeleteDirectory(f);
			}
			
			f = new File(bin, "linux-x64");
			if (f.exists() && f.isDirectory())
			{
				DeleteDirectory(f);
			}			

			// create uninstall.bat
			StringBuilder sb = new StringBuilder(zenvizoHome);
			sb.append(File.separatorChar).append("bin");
			sb.append(File.separatorChar).append("uninstall.bat");
			// uninstall.bat holds one command that runs wrapper.exe with -r and the wrapper.conf
			// path.
			PrintWriter out = new PrintWriter(sb.toString());
			out.println("@echo off");
			out.println("\"" + zenvizoHome+File.separatorChar+"bin"+File.separatorChar+"wrapper.exe\" -r \"" + configFile.getAbsolutePath() + "\"");
			out.flush();
			out.close();
			
			// install service
			sb = new StringBuilder(zenvizoHome);
			sb.append(File.separatorChar).append("bin");
			sb.append(File.separatorChar).append("wrapper.exe");
			String wra = sb.toString();
			
			String[] cmd = { wra, "-i", configFile.getAbsolutePath() }; 
			Process p = Runtime.getRuntime().exec(cmd);

			// Output is read to the end before waitFor so the child process is not blocked on a
			// full output pipe.
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
			{
				System.err.println(line);
			}

			p.waitFor();
			// The exit code is only printed; the start attempt below runs whatever it was.
			System.err.println("Install service exit code : " + p.exitValue()); 
			
			// start service
			cmd[1] = "-t";
			p = Runtime.getRuntime().exec(cmd);
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = in.readLine()) != null)
			{
				System.err.println(line);
			}

			p.waitFor();
			System.err.println("Start service exit code : " + p.exitValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}		
	
	/**
	 * Writes a substituted copy of src through a temporary file in zenvizo.home, moved by rename,
	 * which only succeeds within one filesystem. With a destination, the source template is
	 * deleted even if the rename failed; the finally block removes the temporary file when it is
	 * left over.
	 */
	private static void changeFile(File src, File dest)
	{
		File tmp = null;
		try
		{
			tmp = File.createTempFile("jbsshtun_", ".tmp", new File(zenvizoHome));
			PrintWriter out = new PrintWriter(tmp);
			LineNumberReader reader = new LineNumberReader(new FileReader(src));
			
			String line = reader.readLine();
			while (line != null)
			{
				line = replace(line, "@ZENVIZO_HOME@", zenvizoHome);
				// Backslashes become forward slashes, so a home of C:\zv is written as C:/zv; this
				// also keeps backslashes out of the replaceAll replacement string, where they
				// would be read as escapes.
				line = line.replaceAll("@ZENVIZO_HOME_SLASH@", zenvizoHome.replace('\\', '/'));
				line = replace(line, "@JAVA_HOME@"  , javaHome);
				line = replace(line, "@ZENVIZO_USER@", zenvizoUser);
				line = replace(line, "@MAIN_CLASS@", "zenvizo.tools.JeeboxClient");
				line = replace(line, "@ZENVIZO_HOST@", zenvizoHost);
				line = replace(line, "@JEEBOX_NAME@", jeeboxName);
				
				out.println(line);
				
				line = reader.readLine();
			}
			
			reader.close();
			out.flush();
			out.close();
			
			File end = (dest == null ? src : dest);
			boolean b = tmp.renameTo(end);
			System.err.println("renaming file " + tmp.getAbsolutePath() + " to " + end.getAbsolutePath() + " = " + b);
			
			if (dest != null)
			{
				src.delete();
			}
			
			System.err.println("file '" + src.getName() + "' configured in '" + end.getAbsolutePath() + "'");
		}
		catch (Exception e)
		{
			System.err.println("Error setting up file " + src.getAbsolutePath());
			e.printStackTrace();
		}
		finally
		{
			if (tmp != null && tmp.exists()) tmp.delete();
		}
	}
	
	private static String replace(String src, String oldToken, String newToken)
	{
		if (src == null)
			return null;
		int pos = 0;
		while ((pos = src.indexOf(oldToken, pos)) >= 0)
		{
			src = src.substring(0, pos) + newToken + src.substring(pos + oldToken.length());
			pos += newToken.length();
		}
		
		return src;
	}
	/**
	 * Runs one chmod 755 per directory entry, subdirectories included, waiting for each. A
	 * directory that cannot be listed does nothing, and the first exception stops the remaining
	 * entries.
	 */
	private static void chmodPlusX(File dir)
	{
		try
		{
			String[] bin = dir.list();
			for (int i=0;(bin!=null)&&(i<bin.length);i++)
			{
				String[] argv = { "chmod", "755", dir.getAbsolutePath() + File.separator + bin[i] };
				Process p = Runtime.getRuntime().exec(argv);
				p.waitFor();
			}
		}
		catch (Throwable t)
		{
			System.err.println("Error chmod +x files in directory " + dir.getAbsolutePath());
			t.printStackTrace();
		}
	}
	/**
	 * Deletes depth-first, contents before the directory itself; delete results are not checked,
	 * so a child that cannot be removed leaves its parent directories in place.
	 */
	private static void DeleteDirectory(File dir)
	{
		String[] list = dir.list();
		if (list == null)
			return;
		
		for (int i=0;i<list.length;i++)
		{
			File f = new File(dir, list[i]);
			if (f.isDirectory())
			{
				DeleteDirectory(f);
			}
			else
			{
				f.delete();
			}
		}
		dir.delete();
	}
}
