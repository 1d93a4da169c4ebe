package zenvizo.transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.PgpEncryption;
import zenvizo.util.StringUtility;

public class PGPUncryptTransformer implements Transformer {

	String secretKeyFile;
	String passphrase;
	
	boolean debug;
	
	@Override
	public Object transform(Object input, Object output) {

		if (input==null){
			if (debug){
				System.err.println("PGPUncryptTransformer : input object is null - nothing to do ;-)");
			}
			return null;
		}
		// Object array input is reduced to its first element. An empty array fails here; a primitive
		// array such as byte[] is left as it is.
		if (input instanceof Object[]){
			Object[] t = (Object[]) input;
			input = t[0];
		}
		if (debug){
			System.err.println("PGPUncryptTransformer : input object is " + input.getClass().getName() + " - output object is " + (output==null ? "null" : output.getClass().getName()));
		}

		byte[] encrypted = null;
		if (input instanceof DomRecord){
			// toString 
			encrypted = ((String)((DomRecord)input).assemble()).getBytes();
		}else if (input instanceof BlobContainer){
			try {
				encrypted = FileContent.getContent(((BlobContainer)input).getAbsoluteFile());
			} catch (IOException e) {
				throw new RuntimeException("can't read file " + ((BlobContainer)input).getAbsoluteFile(),e);
			}
		}else if (input instanceof byte[]){
			encrypted = (byte[]) input;
		}else if (input instanceof File){
			try {
				encrypted = FileContent.getContent((File)input);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else if (input instanceof String){
			encrypted = ((String)input).getBytes();
		}else{
			throw new IllegalArgumentException(input.getClass().getName() + ": input message not supported");
		}

		
		
		FileInputStream secKey = null;
		try {
			
			if (debug){
				System.err.println("PGPUncryptTransformer IN (" + encrypted.length + " bytes)");
			}

			
			// get the SecretKey from the SecretKeyFile
			// -------
			File keyfile= new File(StringUtility.parseSystemProperty(secretKeyFile));
			if (!keyfile.exists()){
				throw new IllegalArgumentException(keyfile.getAbsolutePath() + " : secret key file not found");
			}
			if (debug){
				System.err.println("PGPUncryptTransformer uses secret key file '"+keyfile.getAbsolutePath()+"'");
			}
			// An empty or missing passphrase is rejected before the secret key file is opened.
			if (StringUtility.isEmpty(passphrase)){
				throw new IllegalArgumentException("passphrase is not defined");
			}

			secKey = new FileInputStream(keyfile);
			
			
			// use SecretKey to decrypt
			// -------
			byte[] decrypted  = PgpEncryption.decrypt(encrypted, secKey, passphrase.toCharArray());
			
			if (debug){
				System.err.println("PGPUncryptTransformer OUT (" + decrypted.length + " bytes)");
			}
			
			// A DomRecord output is filled by parsing the clear bytes and no file is written.
			// Every other output type ends in a file.
			if (output instanceof DomRecord){
				((DomRecord) output).parse(decrypted);
			}else{
				File outputFile = null;
				if (output instanceof BlobContainer){
					outputFile = new File(((BlobContainer)output).getAbsoluteFile());
				}else if (output instanceof String){
					outputFile= new File((String)output);
				}else if (output instanceof File){
					outputFile = (File)output;
				}else{
					// Any output that isn't a BlobContainer, String, File or DomRecord gets a new temp
					// file, which is never deleted here. The temp file is returned only when
					// output was null. A non-null output of another type is returned unchanged,
					// even though the data went to the temp file.
					outputFile = File.createTempFile("PGP_", ".clear");
					if (output==null) output = outputFile;
				}
					
				// write the decrypted data into OUTPUT
				// -------
				FileOutputStream fos = new FileOutputStream(outputFile);
				fos.write(decrypted);
				fos.flush();
				fos.close();
			}
			
			return output;
		} catch (IllegalArgumentException e){
			throw e;
		}catch (Exception e){
			throw new RuntimeException("Error in PGPUncryptTransformer",e);
		} finally {
			// close secKey
			try { if (secKey!=null){secKey.close();} } catch (Exception x) {};
		}
	}

	@Override
	public void configure(TransformerDefinition def) {
		// get configuration 'properties' from TransformerDefinition and set them.
		Object conf = def.getConfiguration();
		if (conf instanceof ConfigProperty[] ){
			try {
				ConfigProperty.configure(this, (ConfigProperty[]) conf, true); // ignoreUnknown
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

	}

	@Override
	public void setDataEngine(DataEngine de) {		
	}

	// ==== getter/setter for configuration properties ====
	
	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getSecretKeyFile() {
		return secretKeyFile;
	}

	public void setSecretKeyFile(String secretKeyFile) {
		this.secretKeyFile = secretKeyFile;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

}
