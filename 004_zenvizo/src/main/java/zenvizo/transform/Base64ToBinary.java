/*
 * Decodes base64 text into bytes. A DomMappedRecord input has the text at the configured xpath
 * decoded into a byte[]. A String input is decoded with Base64Coder.decodeBlock, then written to
 * the file behind a BlobContainer or File output, or returned as a byte[] when the output is
 * neither. Any other input returns the output unchanged, and the process name found through JNDI
 * only labels the debug lines.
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
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/**
 * Transforms a base64 node of a DomRecord into a byte[].<br>
 * Transform a String (full or base64 block) into a byte[]
 */
@ClassVersion(date={"03/07/2017","06/03/2019"},reason={"New class","handles String as input object"})
public class Base64ToBinary implements Transformer {
	String xpath = null;
	boolean debug;
	// Rewritten on each transform call when the runtime lookup succeeds, so a failed lookup keeps
	// the name from the previous call.
	private String prompt = "BASE64-BIN";

	/**
	 * Sets the xpath location pointing of the inner node in the DomRecord.
	 * @param xpath String the location to look the text content within the DomRecord
	 */
	public void setXPath(String xpath) {
		this.xpath = xpath;
	}
	
	/**
	 * Gets the xpath location pointing of the inner node in the DomRecord.
	 * @return xpath the location to look the text content within the DomRecord
	 */
	public String getXPath() {
		return xpath;
	}
	
	/**
	 * Gets the debug setting.
	 * @return debug boolean
	 */
	public boolean isDebug() {
		return debug;
	}
	
	/**
	 * Sets the debug setting.
	 * @param debug boolean
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	@Override
	public Object transform(Object inputObject, Object output) {
		// Stays true until the input is known to be a DomMappedRecord; from then on a failure
		// returns output instead of throwing.
		boolean throwError = true;
		try {
			// A failed lookup is ignored; only the debug prefix depends on it.
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
			prompt = "BASE64-BIN" + "-" + pr.getProcessName();
		} catch (Exception e) {
		}
		try {
			Object input = inputObject;
			// Only element 0 of an array input is used.
			if (input != null && input instanceof Object[]) {
				input = ((Object[])input)[0];
			}
			if (debug) {
				System.err.println(prompt + ":  input=" + (input != null ? input.getClass().getName() : "null"));
				System.err.println(prompt + ": output=" + (output != null ? output.getClass().getName() : "null"));
			}
			if (input instanceof DomMappedRecord) {
				throwError = false;
				DomMappedRecord msg = (DomMappedRecord)input;
				String base64 = (String)msg.getFirstValue(getXPath());
				byte[] buff = null;
				// When the node has no value, null is returned.
				if (base64 != null) {
					// Surrounding whitespace is trimmed before decoding.
					base64 = base64.trim();
					buff = Base64Coder.decode(base64.toCharArray());
					if (debug) {
						System.err.println(prompt + ": base64 content decoded (" + buff.length + " bytes)");
						return buff;
					}
				}
				return buff;
			} else if (!(input instanceof String)) {
				return output;
			} 
			byte[] buff = Base64Coder.decodeBlock((String)input);
			if (debug) {
				System.err.println(prompt + ": base64 content decoded (" + buff.length + " bytes)");
			}
			if (output instanceof BlobContainer) {
				((BlobContainer)output).fromStorage();
				BlobMessage blobMessage  = null;
				// The runtime lookup stamps the container with the process name and id and fetches
				// the BlobMessage stored under the container name; any failure leaves blobMessage
				// null, so the file is still written but no message is updated.
				try {
					InitialContext ctx = new InitialContext();
					ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
					((BlobContainer)output).setProcessName(runtime.getProcessName());
					((BlobContainer)output).setProcessId(runtime.getProcessId());
					ProcessMessage pm = runtime.getMessage(((BlobContainer)output).getName());
					blobMessage = (BlobMessage)pm.getContent();
				} catch (Exception e) {
				}
				File outputFile = new File(((BlobContainer)output).getAbsoluteFile());
				File parent = outputFile.getParentFile();
				// Missing parent directories are created before writing.
				if (!parent.exists()) {
					parent.mkdirs();
				}
				FileContent.setContent(outputFile.getAbsolutePath(), buff);
				if (debug) {
					System.err.println(prompt + ": binary content wrote in " + outputFile.getAbsolutePath() + " exists=" + outputFile.exists() + (outputFile.exists() ? " (" + outputFile.length() + " bytes)" : ""));
				}
				// The blob message is pointed at the written file and committed, so it refers to
				// the new content.
				if (blobMessage != null) {
					blobMessage.setFilePath(outputFile.getAbsolutePath());
					blobMessage.commit(false);
					if (debug) {
						System.err.println(prompt + ": blob message " + ((BlobContainer)output).getName() + " content updated");
						return output;
					}
				}
				return output;
			} else if (output instanceof File) {
				File outputFile = (File)output;
				File parent = outputFile.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				FileContent.setContent(outputFile.getAbsolutePath(), buff);
				if (debug) {
					System.err.println(prompt + ": binary content wrote in " + outputFile.getAbsolutePath() + " exists=" + outputFile.exists() + (outputFile.exists() ? " (" + outputFile.length() + " bytes)" : ""));
				}
				return output;
			}
			// With no file-like output, the decoded bytes are the result.
			return buff;
		} catch (Throwable t) {
			if (debug) {
				System.err.println(prompt + ": error");
				t.printStackTrace();
			}
			// Throwable is caught, so Errors are wrapped or swallowed too; on the String path they
			// surface as a RuntimeException.
			if (throwError) {
				throw new RuntimeException(t);
			} else {
				return output;
			}
		}
	}

    @Override
    public void configure(TransformerDefinition def) {
        Object conf = def.getConfiguration();
        // A String configuration is taken directly as the xpath; a ConfigProperty[] is applied
        // through ConfigProperty.configure, with its exceptions discarded.
        if (conf instanceof String) {
        	setXPath((String)conf);
        } else if (conf instanceof ConfigProperty[]) {
            try {
                ConfigProperty.configure(this, (ConfigProperty[])conf, true);            	
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public void setDataEngine(DataEngine de) {        
    }
}
