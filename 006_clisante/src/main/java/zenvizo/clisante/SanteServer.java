/*
 * Starts a local HTTP and/or HTTPS service whose settings come from command-line flags and a
 * properties file, then registers its request handlers and keeps the process alive. main reads the
 * arguments, loads the properties, sets up console logging, creates the license container, calls
 * initServer, and registers contexts: the handler classes named by "ctx." properties, or a default
 * set when none loads. After that it always adds /license, /info and /reboot, then calls
 * startServer. The static rebootTime is written by the /reboot handler and read by the /info
 * handler, so once a restart is announced, /info reports only that time.
 */
package zenvizo.clisante;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import zenvizo.clisante.httpd.HttpException;
import zenvizo.clisante.httpd.Server;
import zenvizo.clisante.httpd.ServiceHandler;
import zenvizo.tools.Http;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DiskSN;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

@ClassVersion(date = {"12/02/2021", "04/02/2022"}, reason = {"-prop option", "httpPort + httpsPort"})
public class SanteServer extends Server {
	// Shared with every handler built below, since each is constructed with it, and with the
	// license container.
	Container container = new Container();
	// rebootTime stays empty until /reboot is called and is never cleared here; sdf formats it as
	// HH:mm:ss, for example "14:05:30".
	static String rebootTime; static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	
	// Arguments are read in order. -http, -https and -prop each take the next argument as their
	// value and are ignored when they come last. -stop exits at once, so only a -prop given before
	// it has been loaded.
	public static void main(String[] args) throws Exception {
        SanteServer srv = new SanteServer();
        
        boolean initialized = false; String configPath = null;
        boolean isHttpPortSet = false; boolean isHttpsPortSet = false;
        for (int i=0; i < args.length; i++) {
            if ("-http".equals(args[i]) && i < args.length-1) {
                srv.setUseHttp(true);
                srv.setHttpPort(Integer.parseInt(args[++i])); isHttpPortSet = true;
            }
            else if ("-https".equals(args[i]) && i < args.length-1) {
                srv.setUseHttps(true);
                srv.setHttpsPort(Integer.parseInt(args[++i])); isHttpsPortSet = true;
            }
            else if ("-prop".equals(args[i]) && i < args.length-1) {
            	// Loading a file here sets initialized, which skips the default properties file
            	// below.
            	srv.getConfig().load(new FileInputStream(configPath = args[++i]));
            	initialized = true;
            }
            else if ("-stop".equals(args[i])) {
            	System.err.println("JeeboxSante stopped");
            	System.exit(0);
            }
        }

        if (!initialized) {
        	// The default path is built from the zenvizo.base system property and the conf
        	// directory; a missing file leaves the configuration empty.
        	configPath = StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeebox-sante.properties");
	        File conf = new File(configPath);
	        if (conf.exists()) {
	        	srv.getConfig().load(new FileInputStream(conf));
	        }
        }
        
        // Only the exact strings "true" and "false" change the setting; any other value keeps what
        // the command line chose. The property port is used only when no -http port was given.
        if ("true".equals(srv.getConfig().getProperty("useHttp"))) {
            srv.setUseHttp(true);
            if (!isHttpPortSet && srv.getConfig().getProperty("httpPort") != null) srv.setHttpPort(Integer.parseInt(srv.getConfig().getProperty("httpPort")));
        }
        else if ("false".equals(srv.getConfig().getProperty("useHttp"))) {
            srv.setUseHttp(false);
        }
        
        if ("true".equals(srv.getConfig().getProperty("useHttps"))) {
            srv.setUseHttps(true);
            if (!isHttpsPortSet && srv.getConfig().getProperty("httpsPort") != null) srv.setHttpsPort(Integer.parseInt(srv.getConfig().getProperty("httpsPort")));
            // Keystore, key and certificate settings are copied only when HTTPS is enabled by the
            // properties.
            if (srv.getConfig().getProperty("keystore") != null) srv.setKeystore(srv.getConfig().getProperty("keystore"));
            if (srv.getConfig().getProperty("keypass") != null) srv.setKeypass(srv.getConfig().getProperty("keypass"));
            if (srv.getConfig().getProperty("keyFile") != null) srv.setKeyFile(srv.getConfig().getProperty("keyFile"));
            if (srv.getConfig().getProperty("certFile") != null) srv.setCertFile(srv.getConfig().getProperty("certFile"));
        }
        else if ("false".equals(srv.getConfig().getProperty("useHttps"))) {
            srv.setUseHttps(false);
        }

		// configure output log4j console
        ConsoleAppender appender = new ConsoleAppender();
        appender.setName("console");
        org.apache.log4j.PatternLayout layout = new PatternLayout(); 
        String conversionPattern = "%-5p %c - %m%n";
        // In verbose mode the layout adds the simple class name, method and line number to each
        // message.
        if ("true".equals(srv.getConfig().getProperty("log4j.verbose")))
        	conversionPattern = "%-5p %C{1}.%M:%L - %m%n";
        layout.setConversionPattern(conversionPattern); appender.setLayout(layout);
		
        // Created before initServer and given the same Properties object, so it sees the same
        // settings as the handlers.
        srv.getContainer().setLicenseContainer(new LicenseContainer(srv.getContainer())); 
        srv.getContainer().getLicenseContainer().setConfig(srv.getConfig());
        
        // log4j.verbose and log4j.debug both lower the appender threshold and the logger level to
        // DEBUG; otherwise both are INFO.
        if ("true".equals(srv.getConfig().getProperty("log4j.verbose")) || "true".equals(srv.getConfig().getProperty("log4j.debug")))
        	appender.setThreshold(Level.DEBUG);       
        else
        	appender.setThreshold(Level.INFO);
        appender.activateOptions();
        log4j.addAppender(appender);
        if ("true".equals(srv.getConfig().getProperty("log4j.verbose")) || "true".equals(srv.getConfig().getProperty("log4j.debug")))
        	log4j.setLevel(Level.DEBUG);
        else
        	log4j.setLevel(Level.INFO);

        if (configPath != null) {
			log4j.info("Using configuration file :"+configPath);
		}
		else {
			log4j.info("No configuration file defined");
		}
        
        srv.initServer();
        
        // After initServer, the httpPort and httpsPort properties are applied again whenever
        // present, whatever the useHttp and useHttps values.
        if (srv.getConfig().getProperty("httpPort") != null) srv.setHttpPort(Integer.parseInt(srv.getConfig().getProperty("httpPort")));
        if (srv.getConfig().getProperty("httpsPort") != null) srv.setHttpsPort(Integer.parseInt(srv.getConfig().getProperty("httpsPort")));
		
		// add server contexts
        boolean foundContext = false;
        // Each "ctx.NAME=ClassName" property mounts that class at "/NAME". For example,
        // "ctx.cps=zenvizo.clisante.cps.CpsHandler" gives the context "/cps". The class needs a
        // public constructor taking a Container. Properties gives no fixed order of enumeration.
        Enumeration en = srv.getConfig().propertyNames();
        while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			if (!key.startsWith("ctx.")) continue;
			String value = srv.getConfig().getProperty(key);
			key = key.substring(4);
			try {
				Class clazz = Class.forName(value);
				Constructor constructor = clazz.getConstructor(Container.class);
		        ServiceHandler sh = (ServiceHandler) constructor.newInstance(srv.getContainer());
				sh.setConfig(srv.getConfig());
				sh.setContextName(key);
				srv.addContext("/"+key, sh);
				log4j.info(key+" context added");
				foundContext = true;
			}
			catch(Exception e) {
				System.err.println("error initializing handler '"+value+"' for context '"+key+"' :");
				e.printStackTrace();
			}
		}  
        
        // foundContext is set only after a successful registration, so the defaults are loaded
        // when there are no ctx entries and also when every entry failed.
        if (!foundContext) {
	            
            try {
                Class clazz = Class.forName("zenvizo.clisante.cps.CpsHandler");
                Constructor constructor = clazz.getConstructor(Container.class);
                ServiceHandler sh = (ServiceHandler) constructor.newInstance(srv.getContainer());
                sh.setContextName("cps");
				sh.setConfig(srv.getConfig());
       			srv.addContext("/cps", sh); log4j.info("/cps context added");
            } 
            catch (Throwable t) {
                log4j.error("initializing context cps", t);
            }
	            
            try {
                Class clazz = Class.forName("zenvizo.clisante.vitale.VitaleHandler");
                Constructor constructor = clazz.getConstructor(Container.class);
                ServiceHandler sh = (ServiceHandler) constructor.newInstance(srv.getContainer());
                sh.setContextName("vitale");
				sh.setConfig(srv.getConfig());
       			srv.addContext("/vitale", sh); log4j.info("/vitale context added");
            } 
            catch (Throwable t) {
                log4j.error("initializing context vitale", t);
                
	            // The exec-based handler is tried only when the regular vitale handler could not
	            // be created, and it takes the same "/vitale" path.
	            try {
	                Class clazz = Class.forName("zenvizo.clisante.ExecVitaleHandler");
	                Constructor constructor = clazz.getConstructor(Container.class);
	                ServiceHandler sh = (ServiceHandler) constructor.newInstance(srv.getContainer());
	                sh.setContextName("vitale");
					sh.setConfig(srv.getConfig());
	       			srv.addContext("/vitale", sh); log4j.info("/vitale (exec) context added");
	            } 
	            catch (Throwable t2) {
	                log4j.error("initializing context exec-vitale", t2);
	            }
            }
	            
            try {
                Class clazz = Class.forName("zenvizo.clisante.insi.InsiHandler");
                Constructor constructor = clazz.getConstructor(Container.class);
                ServiceHandler sh = (ServiceHandler) constructor.newInstance(srv.getContainer());
                sh.setContextName("insi");
				sh.setConfig(srv.getConfig());
       			srv.addContext("/insi", sh); log4j.info("/insi context added");
            } 
            catch (Throwable t) {
                log4j.error("initializing context insi", t);
            }
            
        }
		
		// The license context is registered in every case, outside the ctx and default logic.
		srv.getContainer().getLicenseContainer().setContextName("license");
		srv.addContext("/license", srv.getContainer().getLicenseContainer());
		
        // The handler passes null as its container. The configuration it reads below as config
        // comes from the setConfig call made after it is built.
        ServiceHandler sh = new ServiceHandler(null) {
			@Override
			public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException {
				// After a restart has been announced, the reply holds only rebootTime and skips
				// the rest of the diagnostics.
				if (!StringUtility.isEmpty(SanteServer.rebootTime)) {
					response.add("rebootTime", SanteServer.rebootTime);
					return;
				}
				
				response.add("hostName", DiskSN.getHostName());
				response.add("serialNumber", DiskSN.getSerialNumber());
				response.add("homeDir", System.getProperty("zenvizo.home"));
				response.add("system", System.getProperty("os.name")+" "+System.getProperty("os.version")+" - "+System.getProperty("os.arch"));
				response.add("java", System.getProperty("java.version")+" ("+System.getProperty("java.vm.name")+")");
				try {
					JsonArray networkInterfaces = new JsonArray();
					Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
					while (en.hasMoreElements()) {
						NetworkInterface ni = en.nextElement();
						StringBuilder sb = new StringBuilder();
						Enumeration<InetAddress> iae = ni.getInetAddresses();
						int i=0;
						while(iae.hasMoreElements()) {
							InetAddress ia = iae.nextElement();
							if (ia.getHostAddress().indexOf('%') != -1) continue;
							if (i > 0) sb.append(" ");
							sb.append(ia.getHostAddress()); i++;
						}
						String ipaddr = sb.toString().trim();
						if (ipaddr.length() > 0) networkInterfaces.add(ni.getName()+" : "+ipaddr);
					}
					response.add("network-interfaces", networkInterfaces);
				}
				catch(Throwable e) { }
				
				try {
					// The public address comes from a plain GET with a 5000 ms timeout. Any
					// failure only leaves the field out of the reply.
					Http http = new Http() {
			    		@Override
			    		protected void printDebug(String msg, Throwable t) {
			    		}
			    	};
					http.setUrl("https://service.example/myip.php");
					http.setQuiet(true);
					http.setIgnoreBadCertificate(false);
					http.setTimeout(5000);
					http.setOutputFile("+");
					http.get();
					if (http.getResponse() != null) {
						String publicIp = http.getResponse().trim();
						if (!StringUtility.isEmpty(publicIp))
							response.add("public-ip-address", publicIp);
					}
				} catch(Throwable e) {
				}
				
				// A non-empty request body is echoed back so the caller can see what the server
				// received.
				if (request != null && request.size() > 0) 
					response.add("request", request);
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH'h'mm");
				response.add("time", sdf.format(new Date()));
				
				try {
					// The serial property is decrypted with the key "WL". Only when the result
					// starts with "WL" is the rest parsed with the license date format and
					// reported as dd/MM/yyyy. A missing or unparsable value adds nothing.
					String s = config.getProperty("serial");
					String unc = Cipher.decrypt("WL", s);
					if (unc.startsWith("WL")) {
						Date date = LicenseContainer.licensesdf.parse(unc.substring(2));
						sdf = new SimpleDateFormat("dd/MM/yyyy");
						response.add("installation-time", sdf.format(date));
					}
				}
				catch(Exception e) {
				}
				
				try {
					// The file name is appended directly to the directory string. A read failure
					// leaves the entry out.
					File r = new File(getBinDirectory()+"api_lec.ini");
					String content = new String(FileUtility.ReadFile(r));
					response.add("api_lec.ini", content);
				}
				catch(Exception e) {
				}
				
				try {
					File r = new File(getConfigDirectory()+"jeebox-sante.properties");
					String content = new String(FileUtility.ReadFile(r));
					// Multiline, case-insensitive masking keeps the key and its separator and
					// replaces the value. Keys ending in "pass", or equal to "serial", are masked,
					// so "keypass = abc" becomes "keypass =***". "password" and "serialNumber" do
					// not match because of the word boundary.
					content = content.replaceAll("(?mi)^(\\s*([\\w.]*pass|serial)\\b\\s*[=:]?).*$", "$1***");
					response.add("jeebox-sante.properties", content);
				}
				catch(Exception e) {
				}

			}
		};
		sh.setConfig(srv.getConfig());
		sh.setContextName("info");
		srv.addContext("/info", sh); log4j.info("/info context added");
        
		sh = new ServiceHandler(null) {
			@Override
			public void processService(String method, String[] tokens, Headers requestHeaders, JsonObject request, JsonObject response) throws HttpException {
				// The action defaults to "reboot" and the delay to 5 seconds. Recognised actions
				// are "dump", "shutdown" and "reboot", each shown as a distinct marker line on
				// standard error.
				String action = request.getString("action", "reboot");
				int delay = request.getInt("delay", 5);
				// A zero delay records the current time as rebootTime and prints the marker at
				// once. An unknown action still sets rebootTime but prints nothing.
				if (delay == 0) {
					SanteServer.rebootTime = SanteServer.sdf.format(new Date());
					if ("dump".equals(action)) {
						System.err.println("***JeEbOXcLiEnT_DuMp_ReQuIrEd***");
					}
					else if ("shutdown".equals(action)) {
						System.err.println("***JeEboXcLiEnT_MuSt_Be_ShUtDoWn***");
					}
					else if ("reboot".equals(action)) {
						System.err.println("***JeEboXcLiEnT_MuSt_Be_ReStArTeD***");
					}
				}
				else {
					try {
						// rebootTime is set to the expected firing time, for example 10:00:00 plus
						// a delay of 5 gives "10:00:05", before the timer is scheduled.
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.SECOND, delay);
						SanteServer.rebootTime = SanteServer.sdf.format(cal.getTime());
						// Each call creates its own Timer, whose thread stays alive after the task
						// runs.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								if ("dump".equals(action)) {
									System.err.println("***JeEbOXcLiEnT_DuMp_ReQuIrEd***");
								}
								else if ("shutdown".equals(action)) {
									System.err.println("***JeEboXcLiEnT_MuSt_Be_ShUtDoWn***");
								}
								else if ("reboot".equals(action)) {
									System.err.println("***JeEboXcLiEnT_MuSt_Be_ReStArTeD***");
								}
							}
						}, delay * 1000);
						log4j.info("'"+action+"' action will be scheduled in "+delay+" seconds");
					}
					catch(Exception e) {
						log4j.info("error launching '"+action+"' action timer", e);
					}
				}
			}
		};
		sh.setConfig(srv.getConfig());
		sh.setContextName("reboot");
		srv.addContext("/reboot", sh); log4j.info("/reboot context added");

        srv.startServer();

        // Keeps the main thread alive, checking once a minute whether the server is still serving.
        while(srv.isServe()) {
        	try {
        		Thread.sleep(60000);
        	}
        	catch(Exception e) {}
        }
    }

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}
}
