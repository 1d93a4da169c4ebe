/*
 * Launches a tool's main class on a separate thread under a client class loader. The constructor
 * first copies -D entries from wrapper.conf into system properties, then splits argv into the
 * class name and the tool arguments, removing "--nodemon". startup builds the loader, runs an
 * optional pre-start class when running under the wrapper, starts a ToolThread and polls until it
 * reports started. The class name, arguments and loader pass from the constructor to startup
 * through static fields.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.server.ClassLoaderFactory;

@ClassVersion(date="17/11/2021",reason="print java.version and java.vm.name on start")
public class ToolLauncher
{

    static ClassLoader classLoader;
    static String mainClass;
    static String[] toolArg;
    /**
     * Set by "--nodemon"; the tool thread is then made non-daemon, so the JVM stays alive while
     * the tool runs.
     */
    boolean nodeamon;

    ToolLauncher(String[] argv)
    {
        try
        {
            // Set before anything else runs; a failure is printed and launching continues.
            try { Security.setProperty("crypto.policy","unlimited"); }
            catch(Throwable t) { System.err.println("ERROR setting crypto.policy to unlimited : "+t.toString()); }

            // load WRAPPER properties (wrapper.conf)
            try
            {
                // Applies only when zenvizo.base is set and USE_WRAPPER is exactly "true".
                if(System.getProperty("zenvizo.base") != null && "true".equals(System.getProperty("USE_WRAPPER")))
                {
                    File wrapper = new File(System.getProperty("zenvizo.base")+"/conf/wrapper.conf");
                    if(wrapper.exists()) 
                    {
                        Properties p = new Properties();
                        p.load(new FileInputStream(wrapper));
                        for(Enumeration en = p.propertyNames() ; en.hasMoreElements() ; )
                        {
                            String name = (String) en.nextElement();                    
                            // Example: "wrapper.java.additional.2=-Dfoo.bar=baz" sets the system
                            // property foo.bar to baz.
                            if(!name.startsWith("wrapper.java.additional.")) continue;

                            // add -Dprop=value to system properties
                            String value = p.getProperty(name);
                            if(!value.startsWith("-D")) continue;
                            value = value.substring(2);
                            int eq = value.indexOf('=');
                            // Skips values with no '=' or an empty key, such as "-D=x".
                            if(eq <= 0) continue;
                            String key = value.substring(0,eq);
                            value = value.substring(eq+1);
                            // Overwrites any property of the same name already set.
                            System.setProperty(key,value);
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                System.err.println("ERROR reading wrapper.conf : "+t.toString());
            }

            // With an empty argv this throws; the outer catch prints it and leaves mainClass and
            // toolArg unset.
            mainClass = new String(argv[0]);
            // Example: "-com.x.Tool" becomes "com.x.Tool".
            if(mainClass.startsWith("-")) mainClass = mainClass.substring(1);
            if(argv.length > 1)
            {
                // Example: argv {"T","a","--nodemon","b"} gives idx 2 and toolArg {"a","b"}.
                int idx = argv.length - 1;
                for(int i=1 ; i<argv.length ; i++)
                {
                    if("--nodemon".equals(argv[i]))
                    {
                        idx--;
                        nodeamon = true;
                        break;
                    }
                }

                toolArg = new String[idx];
                int j = 0;
                for(int i=1 ; i<argv.length ; i++)
                {
                    if(!"--nodemon".equals(argv[i])) toolArg[j++] = argv[i];
                }
            }
            else { toolArg = new String[0]; }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void startup() throws Exception
    {
        // set up class loader
        classLoader = ClassLoaderFactory.createClientClassLoader();
        // The Java version lines and pre-start run only when wrapper.version is set.
        if(System.getProperty("wrapper.version") != null) // running under the wrapper
        {
            System.err.println("Java version = "+System.getProperty("java.version"));
            System.err.println("Java VM      = "+System.getProperty("java.vm.name"));
            preStart(classLoader);
        }

        ToolThread tool = new ToolThread(classLoader,mainClass,toolArg);
        if(nodeamon) tool.setDaemon(false);
        tool.start();
        // wait for tool to start
        do
        {
            // sleep is static, so it pauses the launching thread, not the tool thread. Polling
            // every 300 ms, startup returns only after isStarted is true.
            try { tool.sleep(300); }
            catch(Exception x) { x.printStackTrace(); }
        }
        while(!tool.isStarted());
    }

    /**
     * Reads conf/tools-prestart.properties under zenvizo.base. The "class" entry is required and
     * "jar" is optional. The class is loaded, initialized and constructed, and that alone is its
     * effect. Every error is printed and never reaches startup.
     */
    private void preStart(ClassLoader cl)
    {
        System.err.println("ToolLauncher.preStart...");
        String preStartClass = null;
        String preStartJar = null;
        try
        {
            StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
            sb.append(File.separatorChar).append("conf");
            sb.append(File.separatorChar).append("tools-prestart.properties");
            File file = new File(sb.toString());
            if(!file.exists()) //file not found
            {
                System.err.println("ToolLauncher.preStart : file "+file+" not found - ignored");
                return;
            }
            // load prestart specification
            Properties p = new Properties();
            p.load(new FileInputStream(file));
            preStartClass = p.getProperty("class");
            if(preStartClass == null)
            {
                System.err.println("ToolLauncher.preStart: no class entry defined in properties "+file.getAbsolutePath()+" - preStart ignored...");
                return;
            }

            preStartJar = p.getProperty("jar");
            if(preStartJar != null) // jar file specified
            {
                file = new File(preStartJar);
                // A relative jar path is resolved under zenvizo.base/conf, not under the working
                // directory.
                if(!file.isAbsolute())
                {
                    sb = new StringBuilder(System.getProperty("zenvizo.base"));
                    sb.append(File.separatorChar).append("conf");
                    sb.append(File.separatorChar).append(preStartJar);
                    file = new File(sb.toString());
                }
                if(!file.exists())
                {
                    System.err.println("ToolLauncher.preStart: jar file "+file+" not found - preStart ignored...");
                    return;
                }
                // create classLoader on jar
                URL[] url = new URL[1];
                url[0] = file.toURI().toURL();
                // The client loader is the parent, so the pre-start class can also see the classes
                // that loader provides.
                URLClassLoader clLoader = new URLClassLoader(url,cl);
                System.err.println("ToolLauncher.preStart: launching "+preStartClass+" class in jar "+file.getAbsolutePath());
                // The instance is discarded; only initialization and construction matter.
                Class.forName(preStartClass,true,clLoader).newInstance();
            }
            else // class loaded from the given class loader
            {
                System.err.println("ToolLauncher.preStart: launching "+preStartClass+" class");
                // Without a jar the class must already be reachable through the client loader.
                Class.forName(preStartClass,true,cl).newInstance();
            }
        }
        catch(Throwable t)
        {
            System.err.println("Error in ToolLauncher.preStart: class="+preStartClass+" jar="+preStartJar);
            t.printStackTrace();
            System.err.println("ToolLauncher.preStart: preStart ignored...");
        }
    }






    /**
     * Expects the tool's class name first, then its arguments, with "--nodemon" allowed anywhere
     * after the class name.
     */
    public static void main(String []argv) throws Exception
    {
        ToolLauncher launcher = new ToolLauncher(argv);
        launcher.startup();
    }
}
