/*
 * Forces the embedded Tomcat to recompile every JSP at the top level of one web context.
 * refreshContext first deletes each page's generated _jsp.class and _jsp.java files from the work
 * directory. It then requests each page over HTTP on localhost so that it is compiled again, and
 * collects the error text of pages answered with status 500. The HTTP port is looked up once
 * through getTomcatHttpPort and then cached in tomcatPort.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.tools.Http;

public class TomcatRefreshJsp {

	static String compRootDir = "${zenvizo.home}${/}3rd${/}tomcat-embedded${/}work${/}Embedded${/}localhost";
	static String jspRootDir  = "${zenvizo.base}${/}tomcat${/}webapps";

	static int tomcatPort = -1;

	public static Map<String,String> refreshContext(String context, final boolean debug) {
		TreeMap<String,String> errors = new TreeMap<String,String>();
		try {
			File jspDir = new File(StringUtility.parseSystemProperty(jspRootDir), context);
			// Returns null, the same value as full success, when the context or its work directory
			// does not exist.
			if (!jspDir.exists() || !jspDir.isDirectory()) return null;
			File compDir = new File(StringUtility.parseSystemProperty(compRootDir + "${/}" + context + "${/}org${/}apache${/}jsp"));
			if (!compDir.exists() || !compDir.isDirectory()) return null;
		
			String[] jsps = jspDir.list( new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return (f.isFile() && name.endsWith(".jsp"));
				}} );

			for (int i=0; i < jsps.length; i++) {
				// Strips the four-character ".jsp" suffix, so "index.jsp" yields index_jsp.class
				// and index_jsp.java; subdirectories are not visited.
				String jsp = jsps[i].substring(0, jsps[i].length()-4);
				File f = new File(compDir, jsp + "_jsp.class");
				boolean b = f.delete();
				if (debug) System.err.println("delete file " + f.getName() + " =" + b);
				
				f = new File(compDir, jsp + "_jsp.java");
				b = f.delete();
				if (debug) System.err.println("delete file " + f.getName() + " =" + b);
			}
			
			Http h = new Http();
			h.setRawData(true);
			h.setQuiet(true);
			h.setOutputFile("+");
			h.setCharset("UTF-8");
			h.setMethod("GET");
			// The deletions above come first, so each request finds no compiled class for its page
			// and makes Tomcat generate one.
			for (int i=0; i < jsps.length; i++) {
				String url = "http://localhost:" + getTomcatHttpPort() + "/" + context + "/" +jsps[i];
				h.setUrl(url);
				try{
					h.get();
					if (debug) System.err.println("==> OK    URL=" + url + " : code=" + h.getCode());
				} catch (Exception e) {
					// Failures other than status 500 are dropped. The kept text runs from the line
					// containing "HTTP 500", included, up to but not including the first later
					// line containing "Stacktrace".
					if (h.getCode() == 500) {
						BufferedReader br = new BufferedReader(new StringReader(h.getTextResponse("\n", false)));
						String l;
						StringBuilder sb = new StringBuilder();
						boolean inheader = true;
						while ((l=br.readLine()) != null) {
							if (inheader && l.contains("HTTP 500")) {
								inheader = false;
							}
							else if (!inheader && l.contains("Stacktrace")) {
								break;
							}
							if (!inheader) sb.append(l).append("\n");
						}
						br.close();
						errors.put(jsps[i], sb.toString().trim());
						if (debug) System.err.println("==> ERROR URL=" + url + " : " + sb.toString().trim());
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace();}
		
		// Errors recorded before an exception caught above are still returned.
		if (errors.size() == 0) return null;
		else return errors;
	}
	
	private static int getTomcatHttpPort() {
		// A positive cached port is reused. Otherwise server.xml is parsed, and 8080 is used when
		// it has no Tomcat section or cannot be read.
		if (tomcatPort > 0) return tomcatPort;
		try {
			ZenvizoServer zenvizo1 = new ZenvizoServer(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}server.xml"));
			if (zenvizo1.getTomcatConfig() == null) tomcatPort=8080;
			else tomcatPort = zenvizo1.getTomcatConfig().getHttpPort();
		} catch (Exception e) { tomcatPort=8080; }
		return tomcatPort;
	}
	

	public static void main(String[] args) throws Exception {
		Map<String,String> errors;
		// args[0] is the context name, and a second argument of "true" turns on debug output.
		if (args.length > 1) errors = refreshContext(args[0], "true".equals(args[1]));
		else errors = refreshContext(args[0], false);
		if (errors != null) {
			Iterator<String> it = errors.keySet().iterator();
			while (it.hasNext()) {
				String jsp = it.next();
				System.out.println("Erreur " + jsp);
				System.err.println("Erreur " + jsp + " : " + errors.get(jsp));
				System.out.println("-------------------------------------------------");
			}
		}
		else System.out.println("Toutes les pages jsp du contexte ont été recompilées");
	}
	
}
