package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// to use standalone see HttpClassLoader
// servlet to provide class loading
//
@WebServlet(name="RmiClassLoader",urlPatterns={"/load/*"})
public class HttpClassLoaderServlet extends HttpServlet {
	boolean  debug = false;
	
    public void init(ServletConfig config) throws ServletException {
		String s;
		
		if ((s = config.getInitParameter("debug")) != null) {
			// Only the string "true", ignoring case, turns debug on.
			debug = new Boolean(s).booleanValue();
		}
		
		System.err.println("HttpClassLoaderServlet.init " + debug);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String pathInfo = request.getPathInfo();
		InputStream in = null;
		if (debug) {
			System.err.println("doGet():" + request);
			System.err.println("Query:" + request.getQueryString());
			System.err.println("CONTEXT-PATH:" + request.getContextPath());
			System.err.println("PATH-INFO:" + pathInfo); // class to get bytes
			System.err.println("PATH-TRANSLATED:" + request.getPathTranslated());
			System.err.println("SERVLET-PATH:" + request.getServletPath());
		}
		
		response.setContentType("application/java-vm");
		in = this.getClass().getClassLoader().getResourceAsStream(pathInfo.substring(1));
		if (in == null) {
		    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
		    sb.append("/apps/");
		    File appsDir = new File(sb.toString());
			String path = pathInfo.substring(1);
			int sep = path.indexOf("/");
			File pf = new File(sb.toString(),path.substring(0,sep));
			String np = null;
			String op = path.substring(0,sep);
			// retry with the case of the first letter swapped
			if (!pf.exists()) {
				if (Character.isUpperCase(path.charAt(0))) {
					np = Character.toLowerCase(path.charAt(0)) + path.substring(1);
					// If the application directory does not exist, it is retried with the first
					// letter's case swapped; op keeps the original spelling.
					pf = new File(sb.toString(),np.substring(0,sep));
				} else {
					np = Character.toUpperCase(path.charAt(0)) + path.substring(1);
					pf = new File(sb.toString(),np.substring(0,sep));
				}
			}
			System.err.println("PF " + pf + " exists " + pf.exists());
			if (pf.exists()) {
			    sb = new StringBuilder(pf.getAbsolutePath());
			    sb.append("/");
	            sb.append(op).append("BpEjb/");
	            // sep comes from pathInfo rather than path, which still picks the same last
	            // segment, e.g. "/foo/a/B.class" gives <apps>/foo/fooBpEjb/foo/B.class.
	            sep = pathInfo.lastIndexOf("/");
	            sb.append(op).append("/");
	            sb.append(pathInfo.substring(sep + 1));
	            System.err.println("CLASS FILE " + sb.toString());
                try {
                    File cf = new File(sb.toString());
                    // A file resolving outside the apps directory leaves in null, so the client
                    // gets "Not Found".
                    if (isInside(appsDir, cf)) {
                        in = new FileInputStream(cf);
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
			}
		}
		OutputStream out = response.getOutputStream();
		// The "Not Found" body keeps the application/java-vm type and the default status.
		if (in == null) {
			byte[] resp = "Not Found".getBytes();
			out.write(resp);
		} else {
			byte[] buff = new byte[4096];
			int size = 0;
			try {
				while ((size = in.read(buff)) > 0) {
					out.write(buff,0,size);
				}
			} finally {
				// The input stream is closed even when writing to the client fails.
				try { in.close(); } catch (Exception x) {}
			}
		}
		out.flush();
	}
	// Adds a trailing separator so a sibling directory sharing the prefix does not match;
	// canonical paths resolve ".." and links first.
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) {
			b = b + File.separator;
		}
		return f.getCanonicalPath().startsWith(b);
	}
	// The request body is decoded with the platform charset and only logged in debug mode; every
	// request gets the same fixed answer.
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		InputStream input = request.getInputStream();
		byte[] buff = new byte[1024];
		ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
		int len;
		while ((len = input.read(buff)) > 0) {
			bo.write(buff,0,len);
		}
		String req = new String(bo.toByteArray());
		String ipAddr = request.getRemoteAddr();
		if (debug) {
			System.err.println("ProxyLicenseServlet: doPost: req=[" + req + "] IP_ADDR=" + ipAddr);
		}
		OutputStream out = response.getOutputStream();
		String answer = "VOILA";
		out.write(answer.getBytes());
		out.flush();
		out.close();
		if (debug) {
			System.err.println("ProxyLicenseServlet: A5 servlet wrote " + answer.getBytes().length + " bytes");
		}
	}
}
