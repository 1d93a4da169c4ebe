/*
 * Serves files from per-ou folders under the ETAB base folder over HTTP. doGet, doPost and doPut
 * record the request, the response and the method, turn on tracing when the "debug" header is
 * "true", and hand over to execute. execute checks authorization, consumes any request body, reads
 * ou from the "ids-ou" header and dispatches on the "op" parameter. readConfig returns that ou's
 * jeebox-hub.properties as text, and renewCertificate returns a named file from the same folder as
 * binary. getOuDirectory maps ou to its folder and refuses names that would leave ETAB.
 */
package zenvizo.hub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.apache.commons.fileupload.MultipartStream;

@ClassVersion(date="04/04/2018",reason="new")
public class ConfigServlet  extends AbstractServlet {
		
	// ---------------- Servlet methods -----------------------------

	@Override
	public String getInitParameter(String name) {
		return super.getInitParameter(name);
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		this.request = request;
		this.response = response;
		// The three handlers differ only in the requestMethod string they record before calling
		// execute.
		requestMethod = "get";
		// A "true" debug header turns on the System.err tracing used in execute.
		if("true".equals(request.getHeader("debug"))) {
			debug=true;
		}
		if(debug) System.err.println("doGet "+servletName);
		execute(request,response,null,true);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		this.request = request;
		this.response = response;
		requestMethod = "post";
		if("true".equals(request.getHeader("debug"))) {
			debug=true;
		}
		if(debug) System.err.println("doPost "+servletName);
		execute(request,response,null,true);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		this.request = request;
		this.response = response;
		requestMethod = "put";
		if("true".equals(request.getHeader("debug"))) {
			debug=true;
		}
		if(debug) System.err.println("doPut "+servletName);
		execute(request, response,null,true);
	}

	
	private void execute(HttpServletRequest request, HttpServletResponse response, InputStream input, boolean checkAuthorized) throws IOException, ServletException {
		
		InputStream is;

		try {
			
			if(checkAuthorized) {
				// A refused check ends the request with no further output from execute.
				if(!checkAuthorized(request,null,response)) {
					return;
				}
			}

			if(input==null) {
				is=request.getInputStream();
			} else is=input;

			String contentType = request.getHeader("content-type");
			if(debug) System.err.println("==> Servlet "+servletName+": contentType="+contentType);

			// For multipart bodies the boundary is the text after "boundary=", so
			// "multipart/form-data; boundary=XyZ" gives "XyZ"; each part is read in turn, and only
			// the bytes of the last part become the new stream.
			if(contentType !=null && contentType.startsWith("multipart/form-data")) {
				String boundary = "???";
				int sep=contentType.indexOf("boundary=");
				if(sep>0) boundary=contentType.substring(sep+9);
			    
				ByteArrayOutputStream baos=null;
			    MultipartStream multipartStream = new MultipartStream(is,boundary.getBytes());
			    boolean nextPart = multipartStream.skipPreamble();
			    String header;
				while(nextPart) {
					header = multipartStream.readHeaders().replace('\n',' ').replace('\r',' ').trim();
					if(debug) System.err.println("==> Servlet "+servletName+": multi-part Header [" + header+"]");
					baos=new ByteArrayOutputStream();
					multipartStream.readBodyData(baos);
				    nextPart = multipartStream.readBoundary();					
				}
				if(baos!=null) {
					is=new ByteArrayInputStream(baos.toByteArray());
				}
			}
								
			is.close();

			
			// A missing or empty ids-ou header answers 403 before the op is looked at; a missing
			// op answers 404.
			String ou = request.getHeader("ids-ou");
			if(StringUtility.isEmpty(ou)) {
				if(debug) System.err.println("==> Servlet "+servletName+": ou not found");
				response.sendError(HttpServletResponse.SC_FORBIDDEN, servletName+" : Unauthorized");
				return;
			}
			
			String op = request.getParameter("op");
			if(StringUtility.isEmpty(op)) {
				if(debug) System.err.println("==> Servlet "+servletName+": noop");
				response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : noop");
				return;
			}
			
			// Op names are compared without regard to case, so "READCONFIG" also works.
			if("readConfig".equalsIgnoreCase(op)) {

				// A null result means the ou name would resolve outside ETAB; that case, a missing
				// folder and a missing file all give the same 404 text.
				File dir = getOuDirectory(ou);
				if(dir == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : config file not found for ou "+ou);
					return;
				}
				if(dir.exists()) {
					File f = new File(dir,"jeebox-hub.properties");
					if(f.exists()) {
						if(debug) System.err.println("==> Servlet "+servletName+": sending file "+f.getAbsolutePath());
						byte[] buff=FileContent.getContent(f);
						if(debug) System.err.println("==> Servlet "+servletName+": length="+buff.length+" bytes");
						response.setStatus(HttpServletResponse.SC_OK);
						response.setContentType("text/plain");
						// The length comes from the whole file, read into memory before anything
						// is written.
						response.setContentLength(buff.length);
						OutputStream out = response.getOutputStream();
						out.write(buff);
						out.flush();
						out.close();
						return;
					} else {
						System.err.println("file "+f.getAbsolutePath()+" does not exists");
						response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : config file not found for ou "+ou);
						return;
					}
				} else {
					System.err.println("dir "+dir.getAbsolutePath()+" does not exists");
					response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : config file not found for ou "+ou);
					return;
				}
				
			} else if("renewCertificate".equalsIgnoreCase(op)) {
				
				File dir = getOuDirectory(ou);
				if(dir != null && dir.exists()) {
					String fileName = request.getParameter("file");
					Cipher.decrypt("WL",request.getParameter("id"));
					// Example: file "../X/a.p12" resolves outside dir and is refused; the
					// separator appended to the folder path also keeps ETAB/AB2 from passing as
					// inside ETAB/AB.
					File f = new File(dir,fileName);
					// only files inside the ou directory may be sent
					if(f.exists() && f.getCanonicalPath().startsWith(dir.getCanonicalPath()+File.separator)) {
						byte[] buff=FileContent.getContent(f);
						response.setContentLength(buff.length);
						response.setContentType("application/octet-stream");
						response.getOutputStream().write(buff);
						response.getOutputStream().flush();
						response.getOutputStream().close();
						response.setStatus(HttpServletResponse.SC_OK);
						return;
					} else {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : config file not found for ou "+ou);
						return;
					}
				} else {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : config file not found for ou "+ou);
					return;
				}
			}

			else {
				if(debug) System.err.println("==> Servlet "+servletName+": unknown operation '"+op+"'");
				response.sendError(HttpServletResponse.SC_NOT_FOUND, servletName+" : unknown operation");
				return;
			}
			
			
		} catch (Exception e) {
			// Any exception, including I/O errors while reading the body or the file, answers 500
			// with the exception text.
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occured: " + e.toString());
		}
	}

	// returns the ou directory, or null if it does not lie directly inside the ETAB folder
	private static File getOuDirectory(String ou) throws IOException {
		// The base path is built from placeholders that parseSystemProperty expands.
		File base = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}ETAB"));
		// ou is upper-cased, so "abc" and "ABC" map to the same ETAB/ABC folder.
		File dir = new File(base, ou.toUpperCase());
		// Example: ou "../x" gives ETAB/../X, whose canonical parent is the parent of ETAB, so
		// null is returned; "a/b" gives ETAB/A/B, whose parent is ETAB/A, and is refused too.
		File parent = dir.getCanonicalFile().getParentFile();
		if(parent == null || !parent.equals(base.getCanonicalFile())) {
			return null;
		}
		return dir;
	}
	
}
