/*
 * Decrypts an AES-encrypted file through AesEncryption.uncrypt. The key and IV come from "key:iv"
 * text, from bean properties, or from names looked up in the process "Environment" message.
 * transform unwraps array arguments to their first element, maps the input (File, path, byte array
 * or BlobContainer) to a source file and the output (File, path or BlobContainer) to a target
 * file, then decrypts. Raw bytes pass through a temporary file deleted in finally. A BlobContainer
 * output gets its blob message repointed at the decrypted file and committed, and errors surface
 * as RuntimeException.
 */
package zenvizo.transform;

import java.io.File;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.AesEncryption;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
 * perform aes uncryption using specified symetric key and Iv
 * in input : file path of encoded content (or an opened file handle)
 * in output : file path of decoded content (or an opened file handle)   
 */
@ClassVersion(date={"22/12/2016","06/11/2019"},reason={"new","supports configParameter"})
public class AesUncryptTransformer implements Transformer {
	protected DataEngine dataEngine;
	String key;
	String iv;
	boolean debug;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getIv() {
		return iv;
	}
	public void setIv(String iv) {
		this.iv = iv;
	}
	public void setDebug(boolean b) {
		debug=b;
	}
	public boolean isDebug() {
		return(debug);
	}

	// A string configuration is split at its first colon: "k1:v1:x" yields key "k1" and iv "v1:x",
	// and text with no colon changes nothing. A ConfigProperty array goes through
	// ConfigProperty.configure, with errors ignored.
	public void configure(TransformerDefinition def) {
		Object conf=def.getConfiguration();
		if (conf instanceof String) {
			String s=(String)conf;
			if (s != null) {
				int pos=s.indexOf(':');
				if (pos != -1) {
					key=s.substring(0,pos);
					iv=s.substring(pos+1);
				}
			}
		}
		else if (conf instanceof ConfigProperty[]) {
			try {
				ConfigProperty.configure(this,(ConfigProperty[])conf,true);
			}
			catch (Exception ex) {
			}
		}
	}
	
	public void setDataEngine(DataEngine de) {
		dataEngine=de;
	}
	
	public Object transform(Object inputObject, Object output) {
		// The original argument is kept so that its optional second element can name the temporary
		// file's suffix.
		Object input=inputObject;
		if (input != null && (input instanceof Object[])) input=((Object[])input)[0];
		if (output != null && (output instanceof Object[])) output=((Object[])output)[0];
		String mykey=key;
		String myiv=iv;
		// With the configParameter/ prefix, the key holds a name whose value is read from the
		// Environment message on every call. The IV is looked up only within this branch, so a
		// prefixed IV beside a plain key is used literally.
		if (key != null && (key.startsWith("configParameter/"))) {
			try {
				InitialContext context=new InitialContext();
				ProcessRuntime pr=(ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
				ProcessMessage pm=pr.getMessage("Environment");
				DomMappedRecord environment=(DomMappedRecord)pm.getContent();
				mykey=(String)environment.getFirstValue(key);
				if (iv != null && (iv.startsWith("configParameter/"))) myiv=(String)environment.getFirstValue(iv);				
			}
			catch (Exception ex) {
				throw (new RuntimeException("Erreur AES uncrypt",ex));
			}
		}
		if (debug) {
			System.err.println("TR-AES-UNC: input="+( input!=null?input.getClass().getName():"null" )+" output="+( output!=null?output.getClass().getName():"null" ));
			// Only whether the key is null is logged; its value is masked.
			System.err.println("TR-AES-UNC: key="+ (mykey!=null?"***":"null") +" - iv="+ (myiv));
		}
		File tempFile=null;
		try {
			File inputFile=null;
			if (input instanceof File) inputFile=(File)input;
			else if (input instanceof String) inputFile=new File((String) input);
			else if (input instanceof byte[]) {
				String suffix="doc";
				// An input array {bytes, "txt"} gives a temp file ending in ".txt"; otherwise the
				// suffix is ".doc".
				if (inputObject instanceof Object[] && ((Object[])inputObject).length>1 && ((Object[])inputObject)[1] instanceof String) {
					suffix=(String)((Object[])inputObject)[1];
				}
				tempFile=File.createTempFile("tmp_",("."+suffix));
				FileContent.setContent(tempFile.getAbsolutePath(),(byte[])input);
				inputFile=tempFile;
			}
			else if (input instanceof BlobContainer) {
				((BlobContainer)input).fromStorage();
				inputFile=new File(((BlobContainer)input).getAbsoluteFile());
			}
			
			File outputFile=null;
			BlobMessage blobMessage=null;
			if (output instanceof File) outputFile=(File)output;
			else if (output instanceof String) outputFile=new File((String) output);
			else if (output instanceof BlobContainer) {
				try {
					InitialContext ctx=new InitialContext();
					// Binding the blob to the running process name and id comes before reading its
					// absolute path, and the named process message provides the BlobMessage that
					// is updated afterwards.
					ProcessRuntime runtime=(ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
					((BlobContainer)output).setProcessName(runtime.getProcessName());
					((BlobContainer)output).setProcessId(runtime.getProcessId());
					ProcessMessage pm=runtime.getMessage(((BlobContainer)output).getName());
					blobMessage=(BlobMessage)pm.getContent();
				}
				catch (Exception ex) {
					throw (new RuntimeException("Erreur AES uncrypt",ex));
				}
				outputFile=new File(((BlobContainer)output).getAbsoluteFile());
				try {
					// Parent directories are created when missing; any failure is swallowed and
					// would show up in the decryption call instead.
					File parent=outputFile.getParentFile();
					if (!parent.exists()) parent.mkdirs();
				}
				catch (Exception ex1) {
					
				}
			}
			if (debug) {
				// The probes are guarded so that a logging failure falls back to plain file names
				// and never blocks decryption.
				try {
					String lin="",lout=""; 
					try {
						if (inputFile.exists()) lin="("+(inputFile.length())+" bytes)";
						if (outputFile.exists()) lout="("+(outputFile.length())+" bytes)";
					}
					catch (Exception ex) {}
					String ins=inputFile.getAbsolutePath()+" (exists="+(inputFile.exists())+") "+lin;
					String ous=outputFile.getAbsolutePath()+" (exists="+(outputFile.exists())+") "+lout;
					System.err.println("TR-AES-UNC: inputFile info="+(ins));
					System.err.println("TR-AES-UNC: outputFile info="+(ous));
				}
				catch (Exception ex) {
					System.err.println("TR-AES-UNC: inputFile="+(inputFile));
					System.err.println("TR-AES-UNC: outputFile="+(outputFile));
				}
			}
			AesEncryption.uncrypt(inputFile,outputFile,mykey,myiv);
			if (debug) {
				String lout=""; 
				try {
					if (outputFile.exists()) lout="("+(outputFile.length())+" bytes)";
				}
				catch (Exception ex) {}
				System.err.println("TR-AES-UNC: uncrypt done - outputFile="+(outputFile.getAbsolutePath())+" (exists="+(outputFile.exists())+") "+lout);
			}
			// Only a BlobContainer output sets this, and committing makes the message refer to the
			// decrypted file.
			if (blobMessage != null) {
				blobMessage.setFilePath(outputFile.getAbsolutePath());
				blobMessage.commit(false);
				if (debug) {
					System.err.println("TR-AES-UNC: blob message "+((BlobContainer)output).getName()+" content updated");
				}
			}
		}
		catch (RuntimeException ex) {
			if (debug) {
				System.err.println("TR-AES-UNC: error");
				ex.printStackTrace();
			}
			// Runtime exceptions pass through unchanged, while checked exceptions are wrapped with
			// the uncrypt message below.
			throw ex;
		}
		catch (Exception ex) {
			if (debug) {
				System.err.println("TR-AES-UNC: error");
				ex.printStackTrace();
			}
			throw (new RuntimeException("Erreur AES uncrypt",ex));
		}
		finally {
			// Executes whether decryption succeeded or not, deleting the temporary copy of
			// byte-array input.
			if (tempFile != null) tempFile.delete();
		}
		// The value returned is the unwrapped output element rather than any array the caller
		// passed.
		return(output);
	}

}
