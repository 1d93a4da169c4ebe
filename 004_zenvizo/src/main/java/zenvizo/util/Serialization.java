/*
 * Turns objects into bytes and back, and stores or loads them as files. Objects use standard Java
 * serialization, except a MailMessage, which becomes raw RFC 822 mail when isHandleMailMessage is
 * on or the message asks for it. Reading tries Java deserialization first and, in mail mode,
 * rebuilds a MailMessage from bytes that look like mail.
 */
package zenvizo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import zenvizo.jms.MailMessage;

@ClassVersion(date={"30/08/2016","26/01/2017","25/10/2021","08/02/2022"},
    reason={"handleMailMessage","getByteBuffer() checks for MailMessage.isSaveInEml()",
        "DynamicConfigProperties jms.eml-mail-message can be use as MM_SERIALIZED_IN_EML",
        "isHandleMailMessage() returns false only if DCP jms.disable-eml-mail-message is set to true"}
)
public class Serialization {
  // Returns null for null input. Example: with the global mode off, a MailMessage whose
  // isSaveInEml is true still becomes RFC 822 bytes.
  public static byte[] getByteBuffer(Object obj) throws IOException {
    if(obj==null) return null;
    boolean saveInEml=isHandleMailMessage();
    if(!saveInEml && obj instanceof MailMessage) 
      saveInEml=((MailMessage)obj).isSaveInEml();
    if(saveInEml && obj instanceof MailMessage) {
      try {
        return ((MailMessage)obj).toRfc822AsByteArray();
      } catch(IOException e) {
        throw e;
      } catch(Exception e) {
        throw new IOException(e.getMessage());          
      }
    } else {
      byte [] buffer=null;
			ByteArrayOutputStream baout = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baout);
			oos.writeObject(obj);
	    buffer = baout.toByteArray();
	    baout.close();
			return buffer;
    }
  }
	
	public static Object getBufferedObject(byte [] buff) throws Exception {
		if(buff==null) return null;

		// The thread's context class loader is fetched inside a privileged action and handed to
		// CLObjectInputStream.
		ClassLoader cl = (ClassLoader) java.security.AccessController.doPrivileged 
		  (new java.security.PrivilegedAction() {
			public Object run() {
				return Thread.currentThread().getContextClassLoader();
				}
			});

		Object obj=null;
		Exception error=null;
		
		try {
			CLObjectInputStream in = new CLObjectInputStream(new ByteArrayInputStream(buff),cl);
			obj = in.readObject();
		} catch (Exception e) {
		  // The first failure is kept and rethrown unless the bytes pass IsMail; a match becomes a
		  // MailMessage given the temp directory and a random UUID name.
		  error = e;
		  // not a serialized object: it may be a raw RFC 822 mail
			if(isHandleMailMessage() && MailMessage.IsMail(buff)) {
			  ByteArrayInputStream bais=new ByteArrayInputStream(buff);
			  MailMessage mm=new MailMessage(new java.io.File(System.getProperty("java.io.tmpdir"))
			    ,""+java.util.UUID.randomUUID(),bais);
			  return mm;
			}
		}
		
		if(error!=null) throw error;
		
		return obj;
	}

	public static Object getBufferedObject(byte [] buff,ClassLoader cl) throws Exception {
    // A null loader falls back to the context-loader overload.
    if(cl==null) return getBufferedObject(buff);
		if(buff==null) return null;
		
		Object obj=null;
		Exception error=null;
		
		try {
			CLObjectInputStream in = new CLObjectInputStream(new ByteArrayInputStream(buff),cl);
			obj = in.readObject();
		} catch (Exception e) {
		  error = e;
		  // not a serialized object: it may be a raw RFC 822 mail
			if(isHandleMailMessage() && MailMessage.IsMail(buff)) {
			  ByteArrayInputStream bais=new ByteArrayInputStream(buff);
			  MailMessage mm=new MailMessage(new java.io.File(System.getProperty("java.io.tmpdir"))
			    ,""+java.util.UUID.randomUUID(),bais);
			  return mm;
			}
		}
		
		if(error!=null) throw error;
		
		return obj;
	}
	
	public static void writeObject(Object obj, java.io.File file) throws java.io.IOException {
    writeObject(obj,file.getAbsolutePath());
	}

	public static void writeObject(Object obj, String fileName) throws java.io.IOException {
    byte [] buffer=getByteBuffer(obj);
    // Both branches write the bytes from getByteBuffer; only the stream type differs.
    if(isHandleMailMessage() && obj instanceof MailMessage) {
      java.io.FileOutputStream fos=new java.io.FileOutputStream(fileName);
      fos.write(buffer);
      fos.flush();
      fos.close();
    } else {
      java.io.DataOutputStream dos=new java.io.DataOutputStream
        (new java.io.FileOutputStream(fileName));
      dos.write(buffer,0,buffer.length);
      dos.flush();
      dos.close();
    }
	}

  public static Object readObject(String fileName) throws Exception {
    // Example: a/b.ser becomes a\b.ser where the separator is a backslash.
    return readObject(new java.io.File(fileName.replace('/',java.io.File.separatorChar)));
  }

	public static Object readObject(java.io.File fd) throws Exception {
  	// The file length sizes the buffer; the loop reads what available() reports until that many
  	// bytes arrive or the stream ends.
  	int size=(int)fd.length();
		byte [] buffer=new byte[size];
		java.io.FileInputStream in = new java.io.FileInputStream(fd);
		int off=0;
		int len=in.available();
		int ret=0;
		int max=0;
		while(max<size && ret!=-1) {
		  ret=in.read(buffer,off,len);
		  max+=ret;
		  off+=ret;
  		len=in.available();
		}
		in.close();
    return getBufferedObject(buffer);
	}
	
	// Example: MM_SERIALIZED_IN_EML=true gives true whatever jms.disable-eml-mail-message says;
	// otherwise that property set to true gives false, anything else gives true.
	private static boolean isHandleMailMessage() {
    String val=System.getProperty("MM_SERIALIZED_IN_EML");
    if("true".equals(val)) return true;
    val=DynamicConfigProperties.getProperty("jms.disable-eml-mail-message");
    if("true".equals(val)) return false;
    return true;
	}
	
	// Prints the class and text of the object in the file named by the first argument, then writes
	// it to that name plus .ser.
	public static void main(String[] args) throws Exception {
	  Object object=Serialization.readObject(args[0]);
		System.err.println("object is "+object.getClass().getName()+" : ");
		System.err.println(object);
		System.err.println("----------------------------------------");
		Serialization.writeObject(object,args[0]+".ser");
	}
}
