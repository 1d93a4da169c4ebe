/*
 * Command-line client that sends a multipart form POST and saves the reply. main parses the
 * options into an instance, asks for confirmation when -i is given, and then calls post and get in
 * that order. post opens the connection and writes form fields, an optional file and optional
 * text. get reads the reply from that same connection and writes it to a file or to standard
 * output. If get runs without an earlier post, it opens its own GET connection and installs a
 * default Authenticator when a user is set.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import zenvizo.util.MultiPartFormOutputStream;

// ------------------------------------------------------------------------------
// HttpPost utility
// ---
public class HttpPost {
	String url,user,password,outputFileName;
	File   inputFile;
	String mimeType = "application/octet-stream",text;
	boolean  quiet;	
	/**
	 * Each entry is name + form feed + value; post splits at the first form feed.
	 */
	ArrayList<String> fields = new ArrayList<String>();
	/**
	 * Shared by post and get so get reads the response to the request post sent.
	 */
	URLConnection    urlConn;
	
	public void setUrl(String s) {
		url = s;
	}
	public void setUser(String s) {
		user = s;
	}
	public void setPassword(String s) {
		password = s;
	}
	public void setOutputFileName(String s) {
		this.outputFileName = s;
	}
	public void setInputFile(File f) {
		this.inputFile = f;
	}
	public void setMimeType(String s) {
		this.mimeType = s;
	}
	public void setQuiet() {
		this.quiet = true;
	}
	public void addField(String name,String value) {
		fields.add(name + "\f" + value);
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Unknown options are ignored, and an option given last without its value is skipped.
	 */
	public static void main(String args[]) throws Exception {
		HttpPost http = new HttpPost();
		int		sep;
		BufferedReader stdin;
		String line,s;
		int i;
		boolean confirm = false;
		
		for (i = 0 ; i < args.length ; i++) {
			if ("-U".equals(args[i])) {
				if (i < args.length - 1) {
					http.setUrl(args[++i]);
				}
			} else if ("-u".equals(args[i])) {
				if (i < args.length - 1) {
					http.setUser(args[++i]);
				}
			} else if ("-p".equals(args[i])) {
				if (i < args.length - 1) {
					http.setPassword(args[++i]);
				}
			} else if ("-f".equals(args[i])) {
				if (i < args.length - 1) {
					s = args[++i];
					// The file argument may carry a MIME type after the first ':', e.g.
					// "data.bin:image/png".
					if ((sep = s.indexOf(':')) != -1) {
						http.mimeType = s.substring(sep + 1);
						s = s.substring(0,sep);
					}
					http.setInputFile(new File(s));
				}
			} else if ("-o".equals(args[i])) {
				if (i < args.length - 1) {
					http.setOutputFileName(args[++i]);
				}
			} else if ("-t".equals(args[i])) {
				if (i < args.length - 1) {
					http.setText(args[++i]);
				}
			} else if ("-F".equals(args[i])) {
				if (i < args.length - 1) {
					s = args[++i];
					// The field splits at the first '=', so "a=b=c" gives name "a" and value
					// "b=c"; an argument without '=' is dropped.
					if ((sep = s.indexOf('=')) != -1) {
						http.addField(s.substring(0,sep),s.substring(sep + 1));
					}
				}
			} else if ("-i".equals(args[i])) {
				confirm = true;
			} else if ("-q".equals(args[i])) {
				http.setQuiet();
			} else if ("-?".equals(args[i])) {
			    usage();
				return;
			}
		}
		if (http.url == null) {
			usage();
			return;
		}
		if (confirm) {
	        System.out.println("Download " + http.url);
	        System.out.print("Continue [y/N] ? ");
			
			stdin = new BufferedReader(new InputStreamReader(System.in));
			line = stdin.readLine();
			// Only "y" or "o", in any case, continue; anything else, including end of input,
			// aborts.
			if (!"y".equalsIgnoreCase(line) && !"o".equalsIgnoreCase(line)) {
				System.out.println("download aborted - exiting");
				return;
			}
		}
		http.post();
		http.get();
	}
	
	public static void usage() {
	    System.err.println("usage: HttpPost -U URL [-u user][-p password][-f inputfile[:mimeType]][-o outputfile][-F fldName=fldValue][-i][-v][-q]");
	}
	
	public void post() throws IOException {
		URL target = new URL(url);
		// The same boundary goes into the Content-Type header and the stream, so the server can
		// split the parts.
		String separator = MultiPartFormOutputStream.createBoundary();
		urlConn = MultiPartFormOutputStream.createConnection(target,user,password);
		urlConn.setRequestProperty("Accept","*/*");
		urlConn.setRequestProperty("Content-Type",MultiPartFormOutputStream.getContentType(separator));
		urlConn.setRequestProperty("Connection","Keep-Alive");
		urlConn.setRequestProperty("Cache-Control","no-cache");
		MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), separator);
		
		// fields are stored as name + form feed + value
		for (int i = 0 ; i < fields.size() ; i++) {
			int sep = fields.get(i).indexOf('\f');
			String name = fields.get(i).substring(0,sep);
			String value = fields.get(i).substring(sep + 1);
			out.writeField(name,value);
		}
    	if (inputFile != null) {
			out.writeFile(inputFile.getName(),mimeType,inputFile);
    	}
    	if (text != null) {
    		// The text is sent as a file part named "text" with file name text.txt, encoded as
    		// ASCII.
    		out.writeFile("text","text/plain","text.txt",text.getBytes("ASCII"));
    	}
		// Closing ends the multipart body; the response is read later by get.
		out.close();
	}
	
	public void get() throws IOException {
		URL		target = new URL(url);
		int		i,len;
		boolean inFile = false;
		String line,remoteFileName = null;
		byte[]	buff = new byte[1024];
		OutputStream outfile = System.out;
		
		if (urlConn == null) {
			if (user != null) {
			    Authenticator.setDefault(new HttpAuthenticator(user,password));
			}
			urlConn = target.openConnection();
		}
		InputStream in = urlConn.getInputStream();
		String contentDisposition = null;
		try {
			// E.g. `attachment; filename="r.csv"` gives r.csv; a missing header makes split throw,
			// the trace is printed and remoteFileName stays null.
			contentDisposition = urlConn.getHeaderField("content-disposition");
			String[] attributes = contentDisposition.split(";");
			for (String attribute : attributes) {
			    if (attribute.toLowerCase().contains("filename")) {
			    	remoteFileName = attribute.substring(attribute.indexOf('"') + 1,attribute.lastIndexOf('"'));
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (outputFileName == null) {
			if (remoteFileName != null) {
				// getName keeps only the last path element of the server's file name.
				outputFileName = new File(remoteFileName).getName();
			} else {
			    try {
			        // The name comes from the URL's path and query: "/d/f.zip" gives "f.zip",
			        // while "/d/" stays "/d/" because the slash is the last character.
			        outputFileName = target.getFile();
				    i = outputFileName.lastIndexOf('/');
				    if (i != -1 && i != outputFileName.length() - 1) {
				        outputFileName = outputFileName.substring(i + 1);
				    }
				} catch (Exception e) {
					System.err.println("Error: " + e.toString());
					System.err.println("output will be written in http.data file...");
					outputFileName = "http.data";
				}
			}
		}
		// "-" keeps System.out as the destination.
		if (outputFileName != null && !"-".equals(outputFileName)) {
			File fp = new File(outputFileName);
			// An existing file is overwritten without asking only in quiet mode.
			if (fp.exists() && !quiet) {
			    System.out.print("File " + outputFileName + " already exists - Continue [y/N] ? ");
			    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
				line = stdin.readLine();
				if (!"y".equalsIgnoreCase(line) && !"o".equalsIgnoreCase(line)) {
					System.out.println("download aborted - exiting");
					return;
				}
			}
			if (!quiet) {
				System.out.println("Downloading file " + outputFileName);
			}
		    outfile = new FileOutputStream(outputFileName);
		    inFile = true;
		}
		while ((len = in.read(buff)) != -1) {
		    outfile.write(buff,0,len);
		    // One dot is printed per read of up to 1024 bytes.
		    if (inFile && !quiet) {
		    	System.out.print(".");
		    }
		}
		outfile.flush();
		// Only a file is closed; System.out stays open.
		if (inFile) {
		    if (!quiet) {
		    	System.out.println();
		    }
			outfile.close();
		}	
	}
}
