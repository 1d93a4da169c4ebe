/*
 * Encrypts its input with an OpenPGP public key and writes the result into the file of a
 * BlobContainer. transform turns a DomRecord, BlobContainer, byte array, File or String into
 * bytes, reads the public key from the configured key file and encrypts using the configured
 * compression and armor settings. It then writes the output file and returns output. configure
 * sets these fields through the setters by property name, so publicKeyFile has to be set before
 * transform runs.
 */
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

import org.bouncycastle.openpgp.PGPPublicKey;

public class PGPCryptTransformer implements Transformer {

	/**
	 * Passed through StringUtility.parseSystemProperty before use; the resulting path has to name
	 * an existing file.
	 */
	String publicKeyFile;
	String compression;
	boolean armor;
	
	boolean debug;
	
	@Override
	public Object transform(Object input, Object output) {

		if (input==null){
			if (debug){
				System.err.println("PGPCryptTransformer : input object is null - nothing to do ;-)");
			}
			return null;
		}
		// Object array input is reduced to its first element. An empty array throws here; a primitive
		// array such as byte[] is left as it is.
		if (input instanceof Object[]){
			Object[] t = (Object[]) input;
			input = t[0];
		}
		if (debug){
			System.err.println("PGPCryptTransformer : input object is " + input.getClass().getName());
		}

		byte[] clear = null;
		// The assembled DomRecord is encoded with the platform default charset, as are String
		// inputs below.
		if (input instanceof DomRecord){
			// toString 
			clear = ((String)((DomRecord)input).assemble()).getBytes();
		}else if (input instanceof BlobContainer){
			try {
				clear = FileContent.getContent(((BlobContainer)input).getAbsoluteFile());
			} catch (IOException e) {
				throw new RuntimeException("can't read file " + ((BlobContainer)input).getAbsoluteFile(),e);
			}
		}else if (input instanceof byte[]){
			clear = (byte[]) input;
		}else if (input instanceof File){
			try {
				clear = FileContent.getContent((File)input);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else if (input instanceof String){
			clear = ((String)input).getBytes();
		}else{
			throw new IllegalArgumentException(input.getClass().getName() + ": input message not supported");
		}

		// The output type is checked before the key file is opened, so a wrong output fails
		// without reading the key.
		if (!( output instanceof BlobContainer)){
			throw new IllegalArgumentException(output.getClass().getName() + ": output is not BlobContainer");
		}

		
		FileInputStream pubKey = null;
		try {
			
			if (debug){
				System.err.println("PGPCryptTransformer IN (" + clear.length + " bytes)");
			}

			// get the PublicKey from the PublicKeyFile
			// -------
			File keyfile= new File(StringUtility.parseSystemProperty(publicKeyFile));
			// A missing key file raises IllegalArgumentException, but the catch below wraps it, so
			// callers see a RuntimeException.
			if (!keyfile.exists()){
				throw new IllegalArgumentException(keyfile.getAbsolutePath() + " : public key file not found");
			}
			if (debug){
				System.err.println("PGPCryptTransformer uses public key file '"+keyfile.getAbsolutePath()+"'");
			}
			pubKey = new FileInputStream(keyfile);
			
			PGPPublicKey pk = PgpEncryption.readPublicKey(pubKey);
			
			// encrypt data using PublicKey
			// -------
			byte[] encrypted = PgpEncryption.encrypt(clear, pk, null, true, compression, armor);

			if (debug){
				System.err.println("PGPCryptTransformer OUT (" + encrypted.length + " bytes)");
			}
			
			// write the cryptogram into OUTPUT
			// -------
			File outputFile = new File(((BlobContainer)output).getAbsoluteFile());
			// An existing output file is overwritten, not appended to.
			FileOutputStream fos = new FileOutputStream(outputFile);
			fos.write(encrypted);
			fos.flush();
			fos.close();
			
			return output;
		} catch (Exception e){
			// Any exception inside the try, including read, key and write errors, is wrapped with
			// this message.
			throw new RuntimeException("Error in PGPCryptTransformer",e);
		} finally {
			// close pubKey
			try { if (pubKey!=null){pubKey.close();} } catch (Exception x) {};
		}
	}

	@Override
	public void configure(TransformerDefinition def) {
		// get configuration 'properties' from TransformerDefinition and set them.
		Object conf = def.getConfiguration();
		if (conf instanceof ConfigProperty[] ){
			try {
				// Unknown property names are skipped; other configuration errors are printed and
				// otherwise ignored, leaving the affected fields unset.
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

	public String getPublicKeyFile() {
		return publicKeyFile;
	}

	public void setPublicKeyFile(String publicKeyFile) {
		this.publicKeyFile = publicKeyFile;
	}

	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public boolean isArmor() {
		return armor;
	}

	public void setArmor(boolean armor) {
		this.armor = armor;
	}
}
