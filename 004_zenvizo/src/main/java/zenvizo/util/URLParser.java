/*
 * Parses a URL string into protocol, domain, user, password, host, port, file, query and anchor
 * fields, and rebuilds a string from them. The constructor does all parsing in one pass and hands
 * the text after '?' to setQuery, which fills queryValues. toString rebuilds the query from that
 * map, not from the raw query text. Setters change single fields afterwards without any
 * re-parsing.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;

@ClassVersion(date={"27/06/2016","12/01/2017","18/07/2017","20/07/2020"}, 
reason={"protocol is not checked anymore - all protocols accepted",
 "bug fixed : '?' can be 1st char of 'query', with empty 'file'",
 "user:pass can be base64-encoded if with the form '{base64}xxxx'",
 "Added the query in the toString()"})
public class URLParser implements Serializable {

	String url;
	String proto;
	String host;
	String file;
	String query;
	String domain;
	String user;
	String password;
	// -1 means no port; toString and getAccessPoint print a port only when it is above zero.
	int port=-1;
	String anchor;

	HashMap<String,String> queryValues;


    public URLParser(String s) throws MalformedURLException {
    	url = s;
        // The protocol is the text before the first ':'; a string that starts with ':' or has no
        // ':' is rejected.
        int pos=s.indexOf(':');
        if (pos <= 0) throw new MalformedURLException("missing protocol for URL " + url);
        String val = s.substring(0,pos);
        for (int j=0; j < protocols.length; j++)
        	if (protocols[j].equals(val)) {
        		proto = protocols[j];
        		break;
        	}
		// Names missing from protocols are still accepted as written here.
		if (proto == null) proto = val;

        val = s.substring(pos+1);
        // file and email take the rest as a path with no host. java does the same but refuses a
        // "//" authority. jms keeps everything after "jms:" as host and parses nothing more.
        if (proto.equals("file") || proto.equals("email")) { }
        else if (proto.equals("java")) { if (val.startsWith("//")) throw new MalformedURLException(url); }
        else if (proto.equals("jms")) {
        	host = url.substring(4);
        	return;
        }
        else {
	        // mailto has no "//" before the host part
	        if (!proto.equals("mailto")) {
	            if (!val.startsWith("//")) throw new MalformedURLException(url);
	            val = val.substring(2);
	        }
	        if (val.length() == 0) throw new MalformedURLException(url);
	
	        pos = val.indexOf('/');
	        if (pos < 0) {
	            host=val;
	            val=null;
	        }
	        else {
	            host=val.substring(0,pos);
	            val=val.substring(pos+1);
	        }
	
	        // The first '@' ends the user info, which then splits at its first ':' into user and
	        // password. A ';' in the user gives the domain, so the example yields domain dom, user
	        // bob and password pw. A domain is split off only when a password is present.
	        pos=host.indexOf('@');
	        if (pos == 0) throw new MalformedURLException(url);
	        if (pos > 0) {
	            user=host.substring(0,pos);
	            // A "{base64}" prefix marks user info encoded as a whole; it is decoded before the
	            // ':' and ';' splits.
	            if (user.startsWith("{base64}")) user = Base64Coder.decode(user.substring(8));
	            host=host.substring(pos+1);
	
	            pos=user.indexOf(':');
	            if (pos==0) throw new MalformedURLException(url);
	            if (pos > 0) {
	                password=user.substring(pos+1);
	                user=user.substring(0,pos);
	                pos=user.indexOf(';');
	                if (pos!=-1) {
	                    domain=user.substring(0,pos);
	                    user=user.substring(pos+1);
	                }
	            }
	        }
	
	        pos=host.indexOf(':');
	        if (pos==0) throw new MalformedURLException(url);
	        if (pos > 0) {
	            // A non-numeric port makes Integer.parseInt throw NumberFormatException, not
	            // MalformedURLException.
	            port=Integer.parseInt(host.substring(pos+1));
	            host=host.substring(0,pos);
	        }
	        
	        // With no path, file, query and anchor stay null; "mailto:bob@host" ends here with
	        // user bob and host "host".
	        if (val==null) return;
		}
			
        // The anchor is cut off before the query is searched, so a '#' inside a query ends it. A
        // '#' at index 0 is not taken as an anchor.
        if ((pos=val.indexOf('#'))>0) {
        	anchor = val.substring(pos+1);
        	val=val.substring(0,pos);
        }
        // '?' may be the first character, giving an empty file.
        if ((pos=val.indexOf('?'))>=0) {
            file=val.substring(0,pos);
            setQuery(val.substring(pos+1));
        }
        else file=val;

    }


    public String toString() {
    	return toString(false);
    }

    public String toString(boolean hidePwd) {
        StringBuffer sb = new StringBuffer(proto);
        sb.append(':');
        if (!"file".equals(proto) && !"java".equals(proto) && !"email".equals(proto)) {
        	if (!"mailto".equals(proto)) sb.append("//");
        	if (user!=null) {
        		if (domain!=null) sb.append(domain).append(";");
        		sb.append(user);
        		if (password!=null) {
        			sb.append(':');
                    if (!hidePwd) sb.append(password);
                    else sb.append(StringUtility.hidePassword(password, true));
        		}
                sb.append('@');
        	}
            sb.append(host);
            if (port>0) sb.append(':').append(Integer.toString(port));
            // mailto gets a '/' only when it has a file, which keeps "mailto:bob@host" unchanged.
            if (!"mailto".equals(proto) || file!=null) sb.append('/');
        }
        if (file!=null) sb.append(file);
        if (queryValues != null) {
        	sb.append('?');
            Iterator<String> it = queryValues.keySet().iterator();
            int i=0;
            while(it.hasNext()) {
            	if (i > 0) sb.append('&');
            	String s = it.next();
            	sb.append(s).append('=').append(queryValues.get(s));
            	i++;
            }
        }
        if (anchor!=null) sb.append('#').append(anchor);
        return sb.toString();
    }


    // Unlike the constructor, this accepts only names listed in protocols.
    public void setProtocol(String val) throws MalformedURLException {
    	String p = null;
    	for (int j=0; j < protocols.length; j++)
    		if (protocols[j].equals(val)) {
    			p = protocols[j];
    			break;
    		}
    	if (p == null) throw new MalformedURLException("unknown protocol :" + val);
    	proto = p;
    }
    public String getProtocol() {
        return proto;
    }


    public void setHost(String h) {
        host=h;
    }
    public String getHost() {
        return host;
    }

    public String getAccessPoint() {
        StringBuffer sb = new StringBuffer(proto);
        sb.append(':');
        if (!"file".equals(proto) && !"email".equals(proto)) {
        	sb.append("//");
            sb.append(host);
            if (port>0) sb.append(':').append(Integer.toString(port));
            sb.append('/');
        }
        return sb.toString();
    }


    public void setPort(int p) {
        port=p;
    }
    public int getPort() {
        return port;
    }


    public void setFile(String f) {
        file=f;
    }
    public String getFile() {
        return file;
    }


	public String getTarget() {
		if (anchor == null) return file;
		StringBuffer sb = new StringBuffer(file);
		sb.append('#');
		sb.append(anchor);
		return sb.toString();
	}



	// Keeps the raw text and parses name=value pairs split on '&', without URL-decoding. Segments
	// lacking '=' or with an empty name are skipped, a repeated name keeps its last value, and
	// pairs are added to any map already present. Example: "a=1&flag&b=" gives a=1 and b mapped to
	// empty text.
	public void setQuery(String q) {
		query=q;
        if (query==null) return;

		int pos=0;
		String val = query;
		// Empty segments from a leading or doubled '&' are skipped, so "&a=1" adds only a=1.
		while((pos=val.indexOf('&')) >= 0) {
			String str = val.substring(0,pos);
			val = val.substring(pos+1);
			if ((pos=str.indexOf('='))<=0) continue;
			if (queryValues == null) queryValues = new HashMap<String,String>();
			queryValues.put(str.substring(0,pos), str.substring(pos+1));
		}
		if ((pos=val.indexOf('='))>0) {
			if (queryValues == null) queryValues = new HashMap<String,String>();
			queryValues.put(val.substring(0,pos), val.substring(pos+1));
		}
	}
    public String getQuery() {
        return query;
    }

    public void setAnchor(String a) {
        anchor=a;
    }
    public String getAnchor() {
        return anchor;
    }

    public void setUser(String u) {
        user=u;
    }
    public String getUser() {
        return user;
    }

    public void setPassword(String p) {
        password=p;
    }
    public String getPassword() {
        return password;
    }


	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}


	// Returns the map itself, so changes made by the caller show up in toString and getParameter.
	public HashMap getQueryValues() {
		return queryValues;
	}

	public Iterator getParameterNames() {
		return queryValues==null?null:queryValues.keySet().iterator();
	}

	public String getParameter(String name) {
		return queryValues==null?null:queryValues.get(name);
	}


	// Reads URLs from standard input, one per line, and prints each parsed field until the input
	// ends.
	public static void main(String[] argv) throws IOException {
		String line=null;
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		System.out.print("Url>");
		while((line=in.readLine())!=null) {
			try {
				URLParser au=new URLParser(line);
				System.err.println("URL:\t"+au.toString());
				System.err.println("Proto:\t"+au.getProtocol());
				System.err.println("Host:\t"+au.getHost());
				System.err.println("Port:\t"+au.getPort());
				System.err.println("Domain:\t"+au.getDomain());
				System.err.println("User:\t"+au.getUser());
				System.err.println("Pass:\t"+au.getPassword());
				System.err.println("File:\t"+au.getFile());
				System.err.println("Query:\t"+au.getQuery());
				System.err.println("Anchor:\t"+au.getAnchor());
				if (au.getQueryValues() != null) {
					Iterator it = au.getQueryValues().keySet().iterator();
					while (it.hasNext()) {
						String s = (String) it.next();
						System.out.println("value:\t"+s + "=" + au.getQueryValues().get(s));
					}
				}
			} catch (Throwable t) { t.printStackTrace(); }
    		System.out.print("Url>");
		}
	}




	// Known protocol names; setProtocol rejects any other.
	static final String[] protocols = {
		"rmi","iiop","tn3270","tnvip","telnet","serial","jdbc",
		"acp","aap","tcp","https","sftp","ftps","pops","ssl",
		"tls","pop3s","imaps","smtps","ssmtp",
		"ftp","http","gopher","mailto","news", "nntp","wais",
		"file","prospero","z39.50s","z39.50r",
		"cid","mid","vemmi","service","imap",
		"nfs","acap","rtsp","tip","pop","data","pop3",
		"smtp","afs","mailserver","smb","cifs","jbrmi",
		"jbiiop","jbacp","java","jms","ldap","ldaps",
		"email","ssh"
	};
}
