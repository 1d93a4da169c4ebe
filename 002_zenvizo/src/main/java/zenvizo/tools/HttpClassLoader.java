/*
 * Serves class files over HTTP GET from the built-in HTTP server. It looks for the requested path
 * first as a classpath resource, then as a file in an application directory under
 * zenvizo.base/apps. doGet reads the whole resource into memory and throws FileNotFoundException
 * when nothing matches. Query strings and POST requests are answered with a short text message
 * instead.
 */
package zenvizo.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// http class loader - core component is in Nano Http Server
// to use as a servlet see HttpClassLoaderServlet
//
public class HttpClassLoader extends HttpServer {
	

	public String getMessage() {
		return "Nano HTTP Server started";
	}

	protected byte[] doGet(String request,Properties headers) throws Exception {
		if (debug) {
			System.err.println("HttpClassLoader.doGet pathInfo " + request);
		}
		// Any '?' ends the request with a text reply echoing the query, returned as data rather
		// than as an error.
		if (request.indexOf('?') != -1) {
		    String data = request.substring(request.indexOf('?') + 1);
			StringBuilder sb = new StringBuilder("Parameters not supported "); 
		    sb.append(data);
		    return sb.toString().getBytes();
		}
		// Set before the lookup, so the "Not found" text below is also sent as
		// application/java-vm.
		this.contentType = "application/java-vm";
		InputStream in = null;
		
		String path = request;
		// The leading slash is removed because ClassLoader resource names are given without one.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		in = getClass().getClassLoader().getResourceAsStream(path);
			
		if (in == null) {
		    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		    sb.append("/apps/");
		    File appsDir = new File(sb.toString());
			int sep = path.indexOf("/");
			
			// A path with no directory part cannot name an application, so it gets a "Not found"
			// text reply.
			if (sep == -1) {
				sb = new StringBuilder("Not found ");
				sb.append(path);
				return sb.toString().getBytes();
			}
			File pf = new File(sb.toString(),path.substring(0,sep));
			String np = null;
			String op = path.substring(0,sep);
			// retry with the case of the first letter swapped
			if (!pf.exists()) {
				if (Character.isUpperCase(path.charAt(0))) {
					np = Character.toLowerCase(path.charAt(0)) + path.substring(1);
					pf = new File(sb.toString(),np.substring(0,sep));
				} else {
					np = Character.toUpperCase(path.charAt(0)) + path.substring(1);
					pf = new File(sb.toString(),np.substring(0,sep));
				}
			}
			System.err.println("PF " + pf + " exists " + pf.exists());
			if (pf.exists()) {
			    // E.g. request "/foo/a/B.class" with op "foo" gives
			    // <apps>/foo/fooBpEjb/foo/B.class; middle path segments are dropped and only the
			    // last one is kept.
			    sb = new StringBuilder(pf.getAbsolutePath());
			    sb.append("/");
	            sb.append(op).append("BpEjb/");
	            sep = path.lastIndexOf("/");
	            sb.append(op).append("/");
	            sb.append(path.substring(sep + 1));
	            System.err.println("CLASS FILE " + sb.toString());
	            // A built path that resolves outside the apps directory is treated as not found.
	            if (!isInside(appsDir, new File(sb.toString()))) {
	            	throw new FileNotFoundException(request);
	            }
                try {
                    FileInputStream fin = new FileInputStream(sb.toString());
                    in = new BufferedInputStream(fin);
                    if (debug) {
                    	System.err.println("HttpClassLoader.doGet found in file " + sb.toString());
                    }
                } catch (Exception x) {
                    x.printStackTrace();
    				throw new FileNotFoundException(sb.toString());
                }
			}
		} else {
			if (debug) {
				System.err.println("HttpClassLoader.doGet found on classpath " + request);
			}
		}
		byte[] resp = null;
		if (in == null) {
			if (debug) {
				System.err.println("HttpClassLoader.doGet not found " + request);
			}
			throw new FileNotFoundException(request);
		}
		try {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	byte[] buff = new byte[4096];
	    	int size = 0;
	    	// A read error is swallowed and leaves resp null, so the caller receives null rather
	    	// than an exception.
	    	while ((size = in.read(buff)) > 0) {
	    		out.write(buff,0,size);
	    	}
	    	resp = out.toByteArray();
			out.close();
		} catch (Exception e) {}
		try { in.close(); } catch (Exception x) {}
		return resp;
	}
	/**
	 * The base gets a trailing separator so a sibling such as "apps2" does not pass as inside
	 * "apps"; canonical paths resolve ".." and links first.
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) {
			b = b + File.separator;
		}
		return f.getCanonicalPath().startsWith(b);
	}
	/**
	 * POST is not served; the reply is a text/plain message echoing any request body.
	 */
	protected byte[] doPost(String request,Properties headers,String data) throws Exception {
	    contentType = "text/plain";
		StringBuilder sb = new StringBuilder();
	    sb.append("POST not supported ");
	    if (data != null) {
	    	sb.append(data);
	    }
	    return sb.toString().getBytes();
	}
}
