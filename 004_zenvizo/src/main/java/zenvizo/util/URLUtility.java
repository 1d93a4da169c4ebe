/*
 * Downloads the content of a URL, either into a file (SaveContent) or into a byte array
 * (GetContent). User info in the URL is split into user and password. These are installed as the
 * default java.net.Authenticator for the transfer, and the default is set back to null afterwards.
 */
package zenvizo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;

public class URLUtility {

	public static String SaveContent(String surl, String path) throws Exception {
		URL url = new URL(surl);
		return(SaveContent(url, path));
	}
	
	public static String SaveContent(String surl, String path, String name) throws Exception {
		URL url = new URL(surl);
		return(SaveContent(url, path, name));
	}

    
	public static String SaveContent(URL url, String path) throws Exception {
		String loc = url.getFile();
		int slash = loc.lastIndexOf("/");
		if (slash != -1)
			loc = loc.substring(slash + 1);
		return(SaveContent(url, path, loc));
	}


	public static String SaveContent(URL url, String path, String loc) throws Exception {
		Authenticator auth = null;
		if (url.getUserInfo() != null) {
			String user = url.getUserInfo();
			String pass = null;
			// Splits at the first ':'; without one the password stays null.
			if (user.indexOf(':') != -1) {
				pass = user.substring(user.indexOf(':') + 1);
				user = user.substring(0, user.indexOf(':'));
			}
			auth = new URLAuthenticator(user, pass);
			// setDefault is JVM-wide, so while the transfer runs this authenticator applies to
			// connections opened by any thread.
			Authenticator.setDefault(auth);
		}

		URLConnection connection = url.openConnection();
		InputStream input = connection.getInputStream();
		// Forward slashes in path become the platform separator, so path "out/dl" and name "b.zip"
		// give out\dl\b.zip on Windows.
		String fileName = path.replace('/', File.separatorChar) + File.separator + loc;
		FileOutputStream out = new FileOutputStream(fileName);
		byte[] buff = new byte[8 * 1024];
		int sz = 0;
		try {
			// Copies in 8 KB chunks until read reports the end of the stream.
			while ((sz = input.read(buff)) > 0)
				out.write(buff, 0, sz);
		} finally {
			try {
				out.close();
			}
			catch (Exception e) {}
			try {
				input.close();
			}
			catch (Exception e) {}
			if (auth != null)
				Authenticator.setDefault(null);
		}
		return(fileName);
	}
	

	public static byte[] GetContent(String surl) throws Exception {
		URL url = new URL(surl);
		return(GetContent(url));
	}

	/**
	 * Handles credentials the same way as SaveContent, but buffers the whole body in memory.
	 */
	public static byte[] GetContent(URL url) throws Exception {
		String loc = url.getFile();
		int slash = loc.lastIndexOf("/");
		if (slash != -1)
			loc = loc.substring(slash + 1);

		Authenticator auth = null;
		if (url.getUserInfo() != null) {
			String user = url.getUserInfo();
			String pass = null;
			if (user.indexOf(':') != -1) {
				pass = user.substring(user.indexOf(':') + 1);
				user = user.substring(0, user.indexOf(':'));
			}
			auth = new URLAuthenticator(user, pass);
			Authenticator.setDefault(auth);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream input = null;
		try {
			URLConnection connection = url.openConnection();
			input = connection.getInputStream();
			byte[] buff = new byte[8 * 1024];
			int sz = 0;
			while ((sz = input.read(buff)) > 0)
				out.write(buff, 0, sz);
		} finally {
			try {
				input.close();
			}
			catch (Exception e) {}
			if (auth != null)
				Authenticator.setDefault(null);
		}
		return(out.toByteArray());
	}


    public static void main(String[] args) throws Exception {
    	System.err.println(SaveContent(args[0], "."));
    }

}
