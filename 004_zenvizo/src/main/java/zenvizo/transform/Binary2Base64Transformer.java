package zenvizo.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zenvizo.jms.AttachmentBean;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.Base64Coder;
import zenvizo.util.FileContent;

/**
 * This Transformer is able to assemble and convert the different read file
 * classes into a base64 stream which it either returns as string or writes into
 * a file, depending on what is the format of the output object. 
 *
 */

public class Binary2Base64Transformer implements Transformer {

	boolean debug;

	/**
	 * Accepts a BlobContainer, byte[], File, String path or AttachmentBean, optionally wrapped as
	 * the first element of an array, and returns either the base64 String or the same output
	 * object after its file has been overwritten.
	 */
	public Object transform(Object input, Object output) {

		// Get the call arguments
		Object in = input;

		if(in == null) {
			if (debug) System.err.println("Binary2Base64Transformer : input object is null - nothing to do ;-)");
			return null;
		}
		
		// Only the first element is used; an empty array throws ArrayIndexOutOfBoundsException.
		if(in instanceof Object[]) {
			Object[] t = (Object[])in;
			in = t[0];
		}

		if (debug) System.err.println("Binary2Base64Transformer : input object is " + in.getClass().getName() + " - output object is " + (output == null ? "null" : output.getClass().getName()));
		
		// Every branch below either fills content or throws, so the encoder never sees a null from
		// a missing branch.
		byte[] content = null;
		try {
			// Get the content in the source file
			if (in instanceof BlobContainer) {
				((BlobContainer)in).fromStorage();
				if (debug) System.err.println("Binary2Base64Transformer : content read from file '" + ((BlobContainer)in).getAbsoluteFile() + "' (BlobContainer)");
				try {
					content = FileContent.getContent(((BlobContainer)in).getAbsoluteFile());
				}
				catch(IOException e) {
					throw new RuntimeException("can't read file " + ((BlobContainer)in).getAbsoluteFile(), e);
				}
			}
			else if (in instanceof byte[]) {
				content = (byte[])in;
			}
			else if (in instanceof File) {
				if (debug) System.err.println("Binary2Base64Transformer : content read from file '" + ((File)in).getAbsolutePath() + "' (File)");
				try {
					content = FileContent.getContent((File)in);
				}
				catch(IOException e) {
					throw new RuntimeException(e);
				}
			}
			else if (in instanceof String) {
				if (debug) System.err.println("Binary2Base64Transformer : content read from file '" + in + "' (String)");
				content = FileContent.getContent((String)in);
			}
			else if (in instanceof AttachmentBean) {
				if (debug) System.err.println("Binary2Base64Transformer : content read from file '" + ((AttachmentBean)in).getFile().getAbsolutePath() + "' (AttachmentBean)");
				content = FileContent.getContent(((AttachmentBean)in).getFile());
			}
			else {
				throw new IllegalArgumentException("Binary2Base64Transformer : '" + in.getClass().getName() + "' input message not supported");
			}
			
			// Assemble the content into base64 stream
			String base64 = new String(Base64Coder.encode(content));

			// Depending on the type of the target output, translate the base64
			// stream accordingly
			if (output instanceof String) {
				// The output is to be sent as a String: no need for further treatment.
				if (debug) System.err.println("Binary2Base64Transformer : base64 will be returned as String");
				// The passed String only selects this mode; its value is discarded and the base64
				// text replaces it.
				output = base64;
			}
			else if (output instanceof BlobContainer) {
				((BlobContainer) output).fromStorage();
				if (debug) System.err.println("Binary2Base64Transformer : base64 will be written into file '" + ((BlobContainer) output).getAbsoluteFile() + "' (BlobContainer)");
				// The file is truncated and rewritten; the stream is not closed if write throws.
				FileOutputStream fos = new FileOutputStream(new File(((BlobContainer) output).getAbsoluteFile()));
				fos.write(base64.getBytes());
				fos.flush();
				fos.close();
			}
			else if (output instanceof File) {
				if (debug) System.err.println("Binary2Base64Transformer : base64 will be written into file '" + ((File)output).getAbsolutePath() + "' (File)");
				FileOutputStream fos = new FileOutputStream((File)output);
				fos.write(base64.getBytes());
				fos.flush();
				fos.close();
			}
			else if (output instanceof AttachmentBean) {
				if (debug) System.err.println("Binary2Base64Transformer : base64 will be written into file '" + ((AttachmentBean)output).getFile().getAbsolutePath() + "' (AttachmentBean)");
				FileOutputStream fos = new FileOutputStream(((AttachmentBean)output).getFile());
				fos.write(base64.getBytes());
				fos.flush();
				fos.close();
			}
			else {
				// A null output reaches here and throws NullPointerException from getClass, which
				// the generic handler wraps.
				throw new IllegalArgumentException("Binary2Base64Transformer : '" + output.getClass().getName() + "' output message not supported");
			}

			// Return the new output Object
			return output;
		} 
		catch (IllegalArgumentException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RuntimeException("Error in Binary2Base64Transformer", e);
		}
	}


	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if(conf instanceof ConfigProperty[]) {
			// Configuration errors are printed and ignored, leaving debug at its previous value.
			try {ConfigProperty.configure(this, ((ConfigProperty[])conf), true);}catch(Exception x) {x.printStackTrace();}
		}
	}


	@Override
	public void setDataEngine(DataEngine de) {
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
}
