/*
 * Models one file as a JSON entry: name, size, modification date, Base64 content, and optional
 * mime type, charset, compression, encryption and checksums. readFrom fills an entry from a disk
 * file. It records size and checksums of the original bytes, then AES-encrypts, then compresses,
 * then Base64-encodes. getContentAsByteArray reverses that order and caches the result, and check,
 * writeTo and getInputStream all rely on it. The AES key and IV are read from the shared
 * Properties, so those must be set before readFrom, toJson or decoding. Static helpers read and
 * write lists under a "file" array, and main drives them from the command line.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.WriterConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.tools.MD5Sum;
import zenvizo.tools.SHA256Sum;

import org.apache.log4j.Logger;

@ClassVersion(date={"29/06/2018", "21/08/2019"},
			  reason={"md5sum + check", "sha256sum + encryption + compression"})
public class JsonDocument {
	// Fourteen digits from year to second with no separators; used both to parse the date
	// attribute and to write it back.
	public final static SimpleDateFormat formatIso = new SimpleDateFormat("yyyyMMddHHmmss");

    String name;
    // -1 when the JSON has no size, which makes check skip every verification.
    long size;
    Date date;
	// Base64 text of the stored bytes, which may still be compressed and/or encrypted.
	String content;
	// Cache of the processed bytes; null means not computed yet, and a failed decode puts it back
	// to null.
	byte[] contentAsByteArray;
	String mimeType;
	String encryption;
	String compression;
	String md5sum;
	String sha256sum;
	String charset;
	// Filled only from incoming JSON; toJson writes freshly computed signatures from the current
	// properties instead of these fields.
	String aesKeySignature;
	String aesIvSignature;
	// Expected to hold aes-key and aes-iv; looked up at each encrypt, decrypt and toJson call.
	Properties properties = new Properties();
  	// Optional; every logging call checks it for null first.
  	Logger log4j;

	public JsonDocument() {
	}

  public JsonDocument(JsonObject json) {
	  this(json, null, false);
  }

  public JsonDocument(JsonObject json, boolean check) {
	this(json, null, check);
  }

  // Properties are installed before anything else because the optional check decrypts with them. A
  // missing or empty name throws IllegalArgumentException, and absent string attributes become
  // empty strings.
  public JsonDocument(JsonObject json, Properties p, boolean check) {
  	if (p != null)
  		setProperties(p);

  	this.name = json.getString("name", "");
  	if (StringUtility.isEmpty(this.name))
  		throw new IllegalArgumentException("name attribute is missing");

  	this.size = json.getLong("size", -1);

  	try {
  	  // A missing or unparseable date is swallowed and leaves date null, so toJson and toXml then
  	  // omit it.
  	  this.date = formatIso.parse(json.getString("date", ""));
  	} catch (Exception e) {
	}

  	this.content = json.getString("content", "");
  	this.mimeType = json.getString("mimeType", "");
  	this.encryption = json.getString("encryption", "");
  	this.charset = json.getString("charset", "");
  	this.compression = json.getString("compression", "");
  	this.md5sum = json.getString("md5sum", "");
    this.sha256sum = json.getString("sha256sum", "");
	this.aesKeySignature = json.getString("aes-key-signature", "");
	this.aesIvSignature = json.getString("aes-iv-signature", "");

  	if (check)
  	  check();
  }

  // Name, size and content are always written. The date is written only when set, and the optional
  // strings only when non-empty.
  public JsonObject toJson() {
  	JsonObject json = new JsonObject();
    json.add("name", this.name);

  	if (this.date != null)
  	  json.add("date", formatIso.format(this.date));
	json.add("size", this.size);
  	json.add("content", this.content);

  	if (!StringUtility.isEmpty(this.mimeType))
  		json.add("mimeType", this.mimeType);

  	if (!StringUtility.isEmpty(this.encryption)) {
  		json.add("encryption", this.encryption);

  		String key = properties.getProperty("aes-key");
  		String iv = properties.getProperty("aes-iv");

  		// Signatures are emitted only when encryption is labelled and both key and IV are present;
  		// they are SHA-256 sums of the key and IV strings, not the values themselves.
  		if (!StringUtility.isEmpty(key) && !StringUtility.isEmpty(iv)) {
  			json.add("aes-key-signature", SHA256Sum.sha256Sum(key));
  	  		json.add("aes-iv-signature", SHA256Sum.sha256Sum(iv));
  		}
  	}

   	if (!StringUtility.isEmpty(this.charset))
   		json.add("charset", this.charset);

   	if (!StringUtility.isEmpty(this.compression))
   		json.add("compression", this.compression);

   	if (!StringUtility.isEmpty(this.md5sum))
   		json.add("md5sum", this.md5sum);

   	if (!StringUtility.isEmpty(this.sha256sum))
   		json.add("sha256sum", this.sha256sum);

  	return json;
  }

  // Verification runs against the fully restored bytes, since readFrom records size and checksums
  // of the original file. For example, a 1000-byte file compressed to 400 bytes keeps size 1000,
  // and check compares against the 1000 decoded bytes. Decode failures surface as
  // RuntimeException.
  public void check() {
	if (size > -1) {
		// Fills the cache, so a later writeTo or getInputStream reuses these bytes without
		// decoding again.
		getContentAsByteArray();
		if (contentAsByteArray.length != size)
			throw new RuntimeException("size does not match (got "+size+" - found "+contentAsByteArray.length+")");

		if (!StringUtility.isEmpty(md5sum)) {
		  	String md5 = MD5Sum.md5Sum(contentAsByteArray);
		  	if (!md5sum.equals(md5))
		  		throw new RuntimeException("bad md5sum (got "+md5sum+" - found "+md5+")");
		}

		if (!StringUtility.isEmpty(sha256sum)) {
			String sha256 = SHA256Sum.sha256Sum(contentAsByteArray);
			if (!sha256sum.equals(sha256))
				throw new RuntimeException("bad sha256sum (got "+sha256sum+" - found "+sha256+")");
		}
	}
  }

  public String toString() {
	return toString(false);
  }

  public String toString(boolean indent) {
  	return this.toJson().toString(indent?WriterConfig.PRETTY_PRINT:WriterConfig.MINIMAL);
  }

  // Gives a readable summary rather than a round-trippable form. Content longer than 80 characters
  // is cut; for 100 characters it prints characters 0-19, the total of 100, then characters 80-99.
  public String toXml() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintWriter pw = new PrintWriter(baos);
      pw.println("<json-document>");
      pw.println("  <name>"+this.name+"</name>");
	  pw.println("  <size>"+this.size+"</size>");

      if (this.date != null)
      	pw.println("  <date>"+formatIso.format(this.date)+"</date>");

      if (this.content != null && this.content.length() > 80)
      	pw.println("  <content>"+this.content.substring(0, 20)+"... (total "+this.content.length()+" bytes) ..."+this.content.substring(this.content.length()-20)+"</content>");
      else
        pw.println("  <content>"+this.content+"</content>");

      if (!StringUtility.isEmpty(this.mimeType)) {
      	pw.println("  <mimeType>"+this.mimeType+"</mimeType>");
      }

      if (!StringUtility.isEmpty(this.encryption)) {
      	pw.println("  <encryption>"+this.encryption+"</encryption>");
      }

      if (!StringUtility.isEmpty(this.charset)) {
      	pw.println("  <charset>"+this.charset+"</charset>");
      }

      if (!StringUtility.isEmpty(this.compression)) {
      	pw.println("  <compression>"+this.compression+"</compression>");
      }

      if (!StringUtility.isEmpty(this.md5sum)) {
      	pw.println("  <md5sum>"+this.md5sum+"</md5sum>");
      }

      if (!StringUtility.isEmpty(this.sha256sum)) {
      	pw.println("  <sha256sum>"+this.sha256sum+"</sha256sum>");
      }

      pw.println("</json-document>");
      // PrintWriter buffers, so it must be flushed before the byte stream is read.
      pw.flush();
      pw.close();

      return baos.toString();
  }

  public void readFrom(File file) throws IOException {
	  readFrom(file, null, null, null, null);
  }

  public void readFrom(File file, String mimeType, String charset, String encryption) throws IOException {
	  readFrom(file, mimeType, charset, encryption, null);
  }

  // Size, date and both checksums are taken from the file before any transformation. Encryption is
  // applied before compression, and compression before Base64. An unrecognised compression value
  // stores plain Base64 with no compression label. Mime type and charset are only overwritten when
  // given non-empty.
  public void readFrom(File file, String mimeType, String charset, String encryption, String compression) throws IOException {
	setName(file.getName());
	setSize(file.length());
    setDate(new Date(file.lastModified()));
    setMd5sum(MD5Sum.getFileMD5Sum(file));
    setSha256sum(SHA256Sum.getFileSHA256Sum(file));

    byte[] data = FileContent.getContent(file);

	if ("aes".equalsIgnoreCase(encryption)) {
		String key = properties.getProperty("aes-key");
		String iv = properties.getProperty("aes-iv");

		// Without both key and IV the data is stored unencrypted, and no encryption label is
		// recorded further down.
		if (!StringUtility.isEmpty(key) && !StringUtility.isEmpty(iv)) {
		  	ByteArrayInputStream in = new ByteArrayInputStream(data);
		  	ByteArrayOutputStream out = new ByteArrayOutputStream();

		  	AesEncryption.encrypt(in, out, key, iv);

		  	data = out.toByteArray();
	  	} else {
			if (log4j != null)
				log4j.warn("no key and/or iv available to process AES encryption");
			encryption = null;
		}
	}

	if ("zip".equalsIgnoreCase(compression)) {
		// Passes the file name along with the data, so the archive can name its entry after it.
		byte[] compressed = ZipUtility.ZipContent(data, file.getName());
      	setContent(new String(Base64Coder.encode(compressed)));
      	// The label is kept as given ("gz" or "gzip"), and decoding accepts both spellings.
      	setCompression(compression);
	} else if ("gzip".equalsIgnoreCase(compression) || "gz".equalsIgnoreCase(compression)) {
		byte[] compressed = ZipUtility.gzip(data);
		setContent(new String(Base64Coder.encode(compressed)));
		setCompression(compression);
	} else {
    	setContent(new String(Base64Coder.encode(data)));
    }

    if (!StringUtility.isEmpty(mimeType))
    	setMimeType(mimeType);

    if (!StringUtility.isEmpty(encryption))
    	setEncryption(encryption);

    if (!StringUtility.isEmpty(charset))
    	setCharset(charset);
  }

  // Missing parent directories are created first. The bytes written are the decompressed and
  // decrypted content, not the stored Base64.
  public void writeTo(File file) throws IOException {
    FileOutputStream fos = null;
    File tmp = null;

  	try {
  		if (file.getParentFile() != null && !file.getParentFile().exists())
  			file.getParentFile().mkdirs();

  		fos = new FileOutputStream(file);
	  	fos.write(getContentAsByteArray());
	  	fos.flush();
	} catch (IOException e) {
		throw e;
	} finally {
		// Close errors are ignored so they cannot hide an exception already being thrown.
		try { if (fos != null) fos.close(); } catch (Exception e) {}
		if (tmp != null) tmp.delete();
	}
  }

  public byte[] getContentAsByteArray() {
    return getContentAsByteArray(true);
  }

  // Any cached array is returned as is, whatever the process flag, so a call with false after a
  // call with true still yields processed bytes. Otherwise the content is Base64-decoded, then
  // unzipped or gunzipped, then AES-decrypted when process is true. Without a key and IV, only a
  // warning is logged and the still-encrypted bytes are cached and returned.
  public byte[] getContentAsByteArray(boolean process) {
  	if (contentAsByteArray != null)
  		return contentAsByteArray;

  	try {
  	  	contentAsByteArray = Base64Coder.decode(getContent().toCharArray());
  	  	if (log4j != null)
  	  		log4j.debug("base64-decoded content-length="+contentAsByteArray.length);

  	  	if (process && "zip".equalsIgnoreCase(compression)) {
  	  		contentAsByteArray = ZipUtility.UnzipContent(contentAsByteArray);
  	  		if (log4j != null)
  	  			log4j.debug("unzipped content-length="+contentAsByteArray.length);
  	  	} else if (process && ("gzip".equalsIgnoreCase(compression) || "gz".equalsIgnoreCase(compression))) {
  	  		contentAsByteArray = ZipUtility.gunzip(contentAsByteArray);
  	  		if (log4j != null)
  	  			log4j.debug("gunzipped content-length="+contentAsByteArray.length);
  	  	}
  	  	// Decryption comes after decompression, as readFrom compresses the ciphertext.
  	  	if (process && "aes".equalsIgnoreCase(encryption)) {
  			String key = properties.getProperty("aes-key");
  			String iv = properties.getProperty("aes-iv");
  			if (log4j != null)
  				log4j.debug("process uncrypt AES");

  			if (!StringUtility.isEmpty(key) && !StringUtility.isEmpty(iv)) {
  			  	ByteArrayInputStream in = new ByteArrayInputStream(contentAsByteArray);
  			  	ByteArrayOutputStream out = new ByteArrayOutputStream();

  			  	AesEncryption.uncrypt(in, out, key, iv);
  			  	contentAsByteArray = out.toByteArray();
  			  	if (log4j != null)
  	  				log4j.debug("aes-uncrypted content-length="+contentAsByteArray.length);
  		  	} else {
  				if (log4j != null)
  					log4j.warn("no key and/or iv available to process AES uncryption");
  			}
  	  	}

  	} catch (IllegalArgumentException e) {
		// IllegalArgumentException is itself a RuntimeException, so it must be caught before the
		// generic handler. It is rethrown as a plain RuntimeException carrying only the message,
		// and the cache is cleared so the next call retries.
		if (log4j != null)
			log4j.error("getting content as byte-array : "+e.getMessage());
  	    contentAsByteArray = null;
  	    throw new RuntimeException(e.getMessage());
  	} catch (RuntimeException e) {
		if (log4j != null)
			log4j.error("getting content as byte-array : "+e.getMessage());
  		contentAsByteArray = null;
  		throw e;
  	} catch (IOException e) {
		if (log4j != null)
			log4j.error("getting content as byte-array", e);
  	  	contentAsByteArray = null;
  	  	throw new RuntimeException(e.getMessage());
  	}

  	return contentAsByteArray;
  }

  // Needed after changing the content string, compression, encryption or properties, because the
  // cache is otherwise returned unchanged.
  public void resetContentAsByteArray() {
  	contentAsByteArray = null;
  }

  // Any decode failure is rewrapped as IOException, so stream consumers see a single checked type.
  public InputStream getInputStream() throws IOException {
  	try {
  		return new ByteArrayInputStream(getContentAsByteArray());
  	} catch (Exception e) {
  		throw new IOException(e.getMessage(), e);
  	}
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSize() {
	return this.size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public Date getDate() {
	return this.date;
  }

  public void setDate(Date date) {
	this.date = date;
  }

  public String getContent() {
	return this.content;
  }

  // Leaves the cache, size and checksums untouched.
  public void setContent(String content) {
	this.content = content;
  }

  // Treats the bytes as plain data: they are copied into the cache, stored Base64 without
  // compression or encryption, and size and both checksums are recomputed from them.
  public void setContent(byte[] buff) {
  	contentAsByteArray = new byte[buff.length];
  	System.arraycopy(buff, 0, contentAsByteArray, 0, buff.length);
	this.content = new String(Base64Coder.encode(buff));
	this.size = buff.length;
	md5sum = MD5Sum.md5Sum(contentAsByteArray);
	sha256sum = SHA256Sum.sha256Sum(contentAsByteArray);
  }

  // Reads until read returns 0 or -1 and leaves the stream open for the caller. Size, checksums
  // and the cache are all derived from the bytes read.
  public void setContent(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int size = 0, len;
    byte[] buf = new byte[4096];

    while ((len = is.read(buf)) > 0) {
      baos.write(buf, 0, len);
      size += len;
    }

    this.contentAsByteArray = baos.toByteArray();
    this.content = new String(Base64Coder.encode(this.contentAsByteArray));
    this.md5sum = MD5Sum.md5Sum(this.contentAsByteArray);
    this.sha256sum = SHA256Sum.sha256Sum(this.contentAsByteArray);
    this.size = size;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getEncryption() {
    return this.encryption;
  }

  public void setEncryption(String encryption) {
    this.encryption = encryption;
  }

  public String getCharset() {
    return this.charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public String getCompression() {
    return this.compression;
  }

  public void setCompression(String compression) {
    this.compression = compression;
  }

  public String getMd5sum() {
    return this.md5sum;
  }

  public void setMd5sum(String md5sum) {
    this.md5sum = md5sum;
  }

  public String getSha256sum() {
	  return this.sha256sum;
	}

  public void setSha256sum(String sha256sum) {
	    this.sha256sum = sha256sum;
  }

  public String getAesKeySignature() {
	return aesKeySignature;
  }

  public void setAesKeySignature(String aesKeySignature) {
	this.aesKeySignature = aesKeySignature;
  }

  public String getAesIvSignature() {
	return aesIvSignature;
  }

  public void setAesIvSignature(String aesIvSignature) {
	this.aesIvSignature = aesIvSignature;
  }

  // Stores the given object itself, so later changes the caller makes to it are seen by key
  // lookups.
  public void setProperties(Properties p) {
  	properties = p;
  }

  public Properties getProperties() {
  	return properties;
  }

  public Logger getLog4j() {
	return log4j;
  }

  public void setLog4j(Logger log4j) {
	this.log4j = log4j;
  }

  public static String ToString(ArrayList<JsonDocument> list) {
  	return ToString(list, false);
  }

  // Wraps each document's toJson in an array under "file"; an empty list yields an object whose
  // "file" array is empty.
  public static String ToString(ArrayList<JsonDocument> list, boolean indent) {
    JsonObject json = new JsonObject();
    JsonArray array = new JsonArray();

    for (int i = 0; i < list.size(); i++) {
      array.add(list.get(i).toJson());
    }

    json.add("file", array);

    return json.toString(indent?WriterConfig.PRETTY_PRINT:WriterConfig.MINIMAL);
  }

  // Each element must be a JSON object with a non-empty name. No properties are installed and no
  // check runs, so encrypted entries need setProperties before their bytes are read.
  public static ArrayList<JsonDocument> FromString(String content) throws IOException {
    ArrayList<JsonDocument> list = new ArrayList<JsonDocument>();
    JsonObject json = Json.parse(new StringReader(content)).asObject();
    JsonArray array = json.get("file").asArray();
    Iterator<JsonValue> it = array.iterator();
    JsonObject element;
    JsonDocument jd;

    while (it.hasNext()) {
      element = (JsonObject)it.next();
      jd = new JsonDocument(element);
      list.add(jd);
    }

    return list;
  }

  // Works on a copy made by reparsing the text, so the caller's object is untouched. "file" may be
  // a single object or an array, and content over 200 characters keeps only its first and last 16
  // characters plus the total length. On any failure the stack trace is printed and the original
  // object is returned.
  public static JsonObject getShortJson(JsonObject json) {
	String c;

  	try {
		JsonObject sjson = Json.parse(new StringReader(json.toString())).asObject();
		JsonArray array;

		JsonValue jv = sjson.get("file");
		if (jv instanceof JsonObject) {
			JsonObject jo = (JsonObject)sjson.get("file");
			sjson = sjson.remove("file");
			c = jo.getString("content", "");
			// Content is removed before being re-added because add appends a second member of the
			// same name rather than replacing it.
			jo = jo.remove("content");
			if (c.length() > 200)
				c = c.substring(0, 16)+"... (total "+c.length()+" bytes) ..."+c.substring(c.length()-16);
			jo.add("content", c);
			sjson.add("file", jo);
		} else if (jv instanceof JsonArray) {
	  		array = sjson.get("file").asArray();
			Iterator<JsonValue> it = array.iterator();
			JsonObject jo;

			while (it.hasNext()) {
				jo = (JsonObject)it.next();
				c = jo.getString("content", "");
				jo = jo.remove("content");
				if (c.length() > 200)
					c = c.substring(0, 16)+"... (total "+c.length()+" bytes) ..."+c.substring(c.length()-16);
				// Each element is the live object inside the copied array, so editing it updates
				// sjson without re-adding the array.
				jo.add("content", c);
			}
		}

    	return sjson;
  	} catch (Exception e) {
		e.printStackTrace();
  	}

	return json;
  }

  // -o write -f file -m mimetype -c compression -e encryption -cs charset -p aes-key=xxx -p aes-iv=xxx
  public static void main(String args[]) throws Exception {
    // Value-taking flags are consumed only when a following argument exists, and unknown arguments
    // are ignored. Repeated -f and -p accumulate, while other flags keep their last value.
    if (args.length == 0) {
	  usage();
	  return;
    }

    Properties p = new Properties();
    ArrayList<String> files = new ArrayList<String>();
    String operation = null;
    String jsonfile = null;
    String mimetype = null;
    String charset = null;
    String compression = null;
    String encryption = null;
    boolean stdout = false;
    String s;
    int eq;

    for (int i = 0; i < args.length; i++) {
      if ("-o".equals(args[i]) && i<args.length-1) {
    	operation = args[++i];
      } else if ("-f".equals(args[i]) && i<args.length-1) {
      	files.add(args[++i]);
      } else if ("-p".equals(args[i]) && i<args.length-1) {
      	s = args[++i];
    	// Splits at the first '=', so "aes-key=ab=c" stores key aes-key with value "ab=c". Entries
    	// with no '=' or a leading '=' are dropped.
    	eq = s.indexOf('=');
    	if (eq > 0)
          p.put(s.subSequence(0, eq), s.substring(eq+1));
      } else if ("-j".equals(args[i]) && i<args.length-1) {
       	jsonfile = args[++i];
      } else if ("-c".equals(args[i]) && i<args.length-1) {
       	compression = args[++i];
      } else if ("-e".equals(args[i]) && i<args.length-1) {
       	encryption = args[++i];
      } else if ("-m".equals(args[i]) && i<args.length-1) {
    	mimetype = args[++i];
      } else if ("-cs".equals(args[i]) && i<args.length-1) {
		charset = args[++i];
      } else if ("-out".equals(args[i])) {
    	stdout = true;
      } else if ("-?".equals(args[i])) {
    	usage();
    	return;
      }
    }    

    // Used only for the overwrite prompt in read mode. An operation matching none of the branches
    // below does nothing but close it.
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

    // Every listed file is packed with the same mime type, charset, compression, encryption and
    // properties, and the whole list is printed as indented JSON.
    if ("w".equals(operation) || "write".equals(operation)) {
      ArrayList<JsonDocument> list = new ArrayList<JsonDocument>();
      JsonDocument doc;

      for (int i = 0; i < files.size(); i++) {
        doc = new JsonDocument();
        doc.setProperties(p);
		doc.readFrom(new File(files.get(i)), mimetype, charset, encryption, compression);
        list.add(doc);
      }

      System.out.println(ToString(list, true));
    } else if ("r".equals(operation) || "read".equals(operation)) {
      JsonObject json = Json.parse(new StringReader(FileContent.getContentAsString(jsonfile))).asObject();
      JsonArray array = json.get("file").asArray();
      Iterator<JsonValue> it = array.iterator();
      JsonObject element;
      JsonDocument db;
      File f;
      boolean b;

      while (it.hasNext()) {
        element = (JsonObject)it.next();
        // The check flag verifies each entry on construction, so a size or checksum mismatch
        // throws and stops the remaining extraction.
        db = new JsonDocument(element, p, true);
        f = new File(db.getName());

        // Names that resolve outside the current directory, such as "../x" or an absolute path
        // elsewhere, are reported and skipped.
        if (!isInside(new File("."), f)) {
          System.err.println("nom de fichier invalide : "+db.getName());
          continue;
        }

		if (stdout) {
		  // This prints the decoded entry content, not a file on disk.
		  System.out.println("fichier "+f.getName()+" ("+db.getContentAsByteArray().length+" bytes) extrait :\n"+new String(db.getContentAsByteArray()));
		} else {
			b = true;

			// An existing file is overwritten only on an answer of y or o in any case; an empty
			// reply or anything else skips it.
			if (f.exists()) {
				b = false;
			  	System.out.print("le fichier "+f.getName()+" existe deja - l'ecraser ? [o/N] ");
			  	String line = stdin.readLine();
			  	b = "y".equalsIgnoreCase(line) || "o".equalsIgnoreCase(line);
			}

			if (b) {
				db.writeTo(f);
				System.out.println("fichier "+f.getName()+" ("+f.length()+" bytes) extrait");
			}
	    }
      }
    } else if ("xml".equals(operation)) {
      JsonObject json = Json.parse(new StringReader(FileContent.getContentAsString(jsonfile))).asObject();
      JsonArray array = json.get("file").asArray();
      Iterator<JsonValue> it = array.iterator();
      JsonObject element;
      JsonDocument db;

      while (it.hasNext()) {
        element = (JsonObject)it.next();
        // Each entry is verified the same way as in read mode before its summary is printed.
        db = new JsonDocument(element, p, true);
        System.out.println(db.toXml());
        System.out.println("-------------------------------------------");
      }
    } else if ("short".equals(operation)) {
      JsonObject json = Json.parse(new StringReader(FileContent.getContentAsString(jsonfile))).asObject();

      JsonObject jshort = getShortJson(json);

      System.out.println(jshort.toString(WriterConfig.PRETTY_PRINT));
    } else if ("json".equals(operation)) {
      JsonObject json = Json.parse(new StringReader(FileContent.getContentAsString(jsonfile))).asObject();
      System.out.println(json.toString(WriterConfig.PRETTY_PRINT));
    }

    stdin.close();
  }

  // Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
  // the separator stops a base of /data from matching /database, and it also means the base
  // directory itself does not count as inside.
  private static boolean isInside(File base, File f) throws IOException {
	String basePath = base.getCanonicalPath();
	String path = f.getCanonicalPath();
	if (!basePath.endsWith(File.separator))
		basePath = basePath + File.separator;
	return path.startsWith(basePath);
  }

  private static void usage() {
	System.err.println("usage: -o write <-f file>[-f file][-m mimetype][-c compression (zip|gz)][-e encryption (aes)][-cs charset]");
	System.err.println("       -o read <-j json_file>");
  }
}
