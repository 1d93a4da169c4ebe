/*
 * Converts one document into an output file. An image going to a .pdf output is rendered onto an
 * A4 page with iText. In test mode the file is copied. Anything else goes through an
 * OpenOffice-based converter reached at host:port. Inputs given as Base64 text or bytes are first
 * written to a temp file, which is deleted in the finally block, along with disconnecting
 * whichever converter was created. When the output is a BlobContainer, its blob message is pointed
 * at the produced file and committed after conversion.
 */
package zenvizo.transform;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.tools.DocumentConverter;
import zenvizo.tools.JodConverter;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;

/**
 * Convertit un document office
 * 
 *
 */
@ClassVersion(date={"22/10/2014", "02/03/2016", "28/02/2019", "06/03/2019"}, reason={"bug fixed on blobs objects + useJod", "handle when input is byte[]", "image to pdf", "content + bug fixed (BlobMessage.commit was true - changed to false)"})

public class DocumentTransformer implements Transformer {
	
	protected DataEngine dataEngine;
	
  // Passed to whichever converter is created; configure can set it together with the port.
  String host = "localhost";
  int port = 8100;
  boolean debug;
  // Chooses JodConverter when true, DocumentConverter otherwise.
  boolean useJod;
  // Copies the input unchanged instead of converting. The image-to-PDF branch is tested first, so
  // images are still rendered when the output is a .pdf.
  boolean testOnly;
  
  // Only read when the input is a String. When true, the string is decoded as Base64; when false,
  // it is treated as a path.
  boolean content; // si le fichier en entr√©e contient le contenu en B64
  // Subtracted from the usable page width when computing the image scale factor.
  int indentation;
  boolean landscape;
  // Forces image scaling even when the image already fits the usable area.
  boolean scale;

  // Applied to all four sides only when positive. Zero or negative keeps the Document's own
  // margins.
  int margin;
  
  boolean center;
  
  // Debug line prefix. transform appends "-" and the process name when the runtime lookup
  // succeeds.
  private String prompt = "TR-DOC";
  
  public void setHost(String h) {host=h;}
  
	public String getHost() {
		return host;
	}

	public void setPort(int p) {port=p;}

	public int getPort() {
		return port;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}
	
	public void setUseJod(boolean useJod) {
		this.useJod = useJod;
	}
	
	public boolean isUseJod() {
		return useJod;
	}

	public boolean isTestOnly() {
		return testOnly;
	}

	public void setTestOnly(boolean testOnly) {
		this.testOnly = testOnly;
	}
	
	public boolean isContent() {
		return content;
	}

	public void setContent(boolean content) {
		this.content = content;
	}
	
	public boolean isScale() {
		return scale;
	}

	public void setScale(boolean scale) {
		this.scale = scale;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public boolean isCenter() {
		return center;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public int getIndentation() {
		return indentation;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}
	
	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if(conf instanceof String) {
			String s = (String)conf;
			if(s != null) {
		  	// The string is split at the first colon: "srv:8101" sets host srv and port 8101,
		  	// while a bare "8101" changes only the port. A non-numeric port throws
		  	// NumberFormatException out of configure.
		  	int pos = s.indexOf(':');
		  	if(pos != -1) {
		  		host = s.substring(0, pos);
		  		port = Integer.parseInt(s.substring(pos+1));
		  	}
		  	else {
		  		port = Integer.parseInt(s);
		  	}
			}
		}
		else if(conf instanceof ConfigProperty[]) {
			try {ConfigProperty.configure(this, ((ConfigProperty[])conf), true);}catch(Exception e){}
		}
	}
	
	@Override
	public void setDataEngine(DataEngine de) {
		dataEngine = de;
	}
	 
	public Object transform(Object inputObject, Object output) {
		try {
			// A failed lookup, for example when run from main, is ignored and leaves the prompt
			// unchanged.
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime) context.lookup("java:comp/env/services/processRuntime");
			prompt += "-" + pr.getProcessName();
		}
		catch(Exception e) {}
		
		// Unwrap the first element of array arguments
		Object input = inputObject;
		// Only the first element of an array is used. A second String element of the input array
		// is read later as the temp-file suffix.
		if(input != null && input instanceof Object[])
			input = ((Object[])input)[0];

	  if(output != null && output instanceof Object[])
	  	output = ((Object[])output)[0];

		if(debug) {
		  System.err.println(prompt + ":  input=" + (input != null ? input.getClass().getName() : "null"));
		  System.err.println(prompt + ": output=" + (output != null ? output.getClass().getName() : "null"));
	  }
		
	  // converters connecting to an OpenOffice.org instance on host:port
	  DocumentConverter documentConverter = null;
	  JodConverter jodConverter = null;
	  // Set only when the content had to be written to disk; the finally block deletes it even
	  // after a failure.
	  File tempFile = null;
	  
	  try {
	  	File inputFile = null;
		  if(input instanceof File)
		  		inputFile = (File)input;
		  
		  else if(input instanceof String) {
		  	if(content) {
					String suffix = "doc";
					// The suffix names the temp file, and the image test further down relies on
					// the file name. For example, {bytes, "png"} gives ".png" and takes the
					// image-to-PDF path, while no suffix gives ".doc".
					if(inputObject instanceof Object[] && ((Object[])inputObject).length > 1 && ((Object[])inputObject)[1] instanceof String)
						suffix = (String)((Object[])inputObject)[1];
					if(! suffix.startsWith("."))
						suffix = "." + suffix;
					tempFile = File.createTempFile("tmp_", suffix);
					FileContent.setContent(tempFile.getAbsolutePath(), Base64Coder.decodeBlock((String)input));
					inputFile = tempFile;
					if(debug) System.err.println(prompt + ": base64-content decoded in temp file " + inputFile + " (" + inputFile.length() + " bytes)");
		  	}
			  else
			  	inputFile = new File((String)input);
		  }
		  
		  else if(input instanceof byte[]) {
				String suffix = "doc";
				if(inputObject instanceof Object[] && ((Object[])inputObject).length > 1 && ((Object[])inputObject)[1] instanceof String)
					suffix = (String)((Object[])inputObject)[1];
				if(! suffix.startsWith("."))
					suffix = "." + suffix;
				tempFile = File.createTempFile("tmp_", suffix);
				FileContent.setContent(tempFile.getAbsolutePath(), (byte[])input);
				inputFile = tempFile;
				if(debug) System.err.println(prompt + ": binary-content wrote in temp file " + inputFile + " (" + inputFile.length() + " bytes)");
		  }
		  else if(input instanceof BlobContainer) {
		  	((BlobContainer)input).fromStorage();
		  	inputFile = new File(((BlobContainer)input).getAbsoluteFile());			
		  }
		  
	  	File outputFile = null;
	  	BlobMessage blobMessage = null;
	  	
		  if(output instanceof File) 
		  		outputFile = (File)output;
		  else if(output instanceof String) 
		  		outputFile = new File((String)output);
		  else if(output instanceof BlobContainer) {
		  	// Tags the container with the process name and id, then fetches the BlobMessage stored
		  	// under the container's name. Any failure is ignored, leaving blobMessage null, so no
		  	// commit happens.
		  	try {
					InitialContext ctx = new InitialContext();
					ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
					((BlobContainer)output).setProcessName(runtime.getProcessName());
					((BlobContainer)output).setProcessId(runtime.getProcessId());
					ProcessMessage pm = runtime.getMessage(((BlobContainer)output).getName());
					blobMessage = (BlobMessage)pm.getContent();
				} catch (Exception e) {}				

		  	outputFile = new File(((BlobContainer)output).getAbsoluteFile());
		  	// Creates missing parent folders; errors here are ignored and surface later when the
		  	// output is written.
		  	try {
					File parent = outputFile.getParentFile();
					if(! parent.exists())
						parent.mkdirs();
				} catch (Exception e) {}				
		  }
		  if(debug) {
		  	try {
			  	String ins = inputFile.getAbsolutePath() + " (exists=" + inputFile.exists() + ")";
			  	String ous = outputFile.getAbsolutePath() + " (exists=" + outputFile.exists() + ")";
				  System.err.println(prompt + ":  inputFile=" + ins);
				  System.err.println(prompt + ": outputFile=" + ous);
		  	}
		  	catch(Exception e) {
				  System.err.println(prompt + ":  inputFile=" + inputFile);
				  System.err.println(prompt + ": outputFile=" + outputFile);
		  	}
		  }
		  
		  // Extensions are compared in lower case, so "Scan.JPG" matches ".jpg".
		  String nameIn = inputFile.getName().toLowerCase();
		  String nameOut = outputFile.getName().toLowerCase();
		  if(nameOut.endsWith(".pdf") && (nameIn.endsWith(".jpg") || nameIn.endsWith(".jpeg") || nameIn.endsWith(".png") || nameIn.endsWith(".gif"))) {
		  	// Si le fichier en sortie est un pdf, et le fichier en entree est une image, creation d'un pdf image/pdf
		  	// com.lowagie.text.Document et com.lowagie.text.Image
		  	Document document;
		  	// Landscape uses the A4 size rotated.
		  	if (landscape) document = new Document(PageSize.A4.rotate());
				else document = new Document(PageSize.A4);
				if(margin > 0) {
					document.setMargins(margin, margin, margin, margin);
				}
				Image image = Image.getInstance(inputFile.getAbsolutePath());
				if(center) {
          image.setAlignment(Element.ALIGN_CENTER);
				}
				// taille utile de la page (hors marges) et taille de l'image
				float pw = document.getPageSize().getWidth()-document.leftMargin()-document.rightMargin();
				float ph = document.getPageSize().getHeight()-document.bottomMargin()-document.topMargin();
				float iw = image.getWidth();
				float ih = image.getHeight();

				// Scales to the usable width minus indentation, e.g. width 595 - 2*36 margin - 0 =
				// 523; a 1046 px image gets 50%. The factor is lowered when needed so the height fits too.
				if(scale || iw > pw || ih > ph) {
					float scaler = ((document.getPageSize().getWidth()-document.leftMargin()-document.rightMargin()-indentation)/image.getWidth()) * 100;
					scaler = Math.min(scaler, (ph / ih) * 100);
					image.scalePercent(scaler);
				}				
				// The writer must be attached before open(). The document is written out on
				// close(), after which the stream is closed, with errors ignored.
				FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
				PdfWriter.getInstance(document, fileOutputStream);
				document.open();
				document.add(image);
				document.close();
			  if(debug) System.err.println(prompt + ": image convert done - outputFile=" + outputFile.getAbsolutePath() + " (exists=" + outputFile.exists() + ")");

				try {fileOutputStream.close();} catch(Exception e) {}
		  }
		  else if(testOnly) {
		  	if(debug) System.err.println(prompt + ": testOnly: copying file");
		  	FileUtility.CopyFile(inputFile, outputFile);
		  	if(debug) System.err.println(prompt + ": testOnly: copy done (exists=" + outputFile.exists() + ")");
		  }
		  else {
		    if(debug) System.err.println(prompt + ": API=" + (useJod ? "com.artofsolving.jodconverter.openoffice" : "net.sf.jooreports.openoffice"));
		    if(useJod) {
		    	jodConverter = new JodConverter();
		    	jodConverter.setHost(host);
		    	jodConverter.setPort(port);
		    	jodConverter.setDebug(debug);	    	
		    	jodConverter.convert(inputFile, outputFile);
		    }
		    else {
		  	  documentConverter = new DocumentConverter();		
		  	  documentConverter.setHost(host);
		  	  documentConverter.setPort(port);
		    	documentConverter.convert(inputFile, outputFile);
		    }
			  if(debug) System.err.println(prompt + ": document convert done - outputFile=" + outputFile.getAbsolutePath() + " (exists=" + outputFile.exists() + ")");
		  }
		  
		  // Runs only when the blob message was found. It records the produced file path on the
		  // message, then commits it.
		  if(blobMessage != null) {
		  	blobMessage.setFilePath(outputFile.getAbsolutePath());
		  	blobMessage.commit(false);
		  	if(debug) System.err.println(prompt + ": blob message " + ((BlobContainer)output).getName() + " content updated");
		  }		  
	  }
	  catch(Exception e) {
	  	// Every failure is rethrown as a RuntimeException; the stack trace is printed only in
	  	// debug mode.
	  	if(debug) {
		    System.err.println(prompt + ": error");
		    e.printStackTrace();			  	
	  	}
	  	throw new RuntimeException(e);
	  }
	  finally {
		  if(documentConverter != null) {
		  	documentConverter.disconnect();
		  }
		  if(jodConverter != null) {
		  	jodConverter.disconnect();
		  }
		  if(tempFile != null) {
		  	tempFile.delete();
		  }
	  }
	  
	  // Returns the (unwrapped) output reference, not the converted content.
	  return output;
	}
  
  // Command-line entry point: -h, -p, -i and -o take the next argument only when one follows. -?
  // prints usage without stopping.
  public static final void main(String[] args) throws Exception {
  	String input = null;
  	String output = null;
  	DocumentTransformer conv = new DocumentTransformer();
  	for(int i=0; i<args.length; i++) {
  		if("-h".equals(args[i]) && i<args.length-1) {
  			conv.host = args[++i];
  		}
  		else if("-p".equals(args[i]) && i<args.length-1) {
  			conv.port = Integer.parseInt(args[++i]);
  		}
  		else if("-i".equals(args[i]) && i<args.length-1) {
  			input = args[++i];
  		}
  		else if("-o".equals(args[i]) && i<args.length-1) {
  			output = args[++i];
  		}
  		else if("-d".equals(args[i])) {
  			conv.setDebug(true);
  		}
  		else if("-j".equals(args[i])) {
  			conv.setUseJod(true);
  		}
  		else if("-?".equals(args[i])) {
		    System.err.println("usage: DocumentTransformer [-h host][-p port] -i inputFile [-o outputFile]");
  		}
  	}
  	
  	if(input == null) {
	    System.err.println("usage: DocumentTransformer [-h host][-p port] -i inputFile [-o outputFile]");
	    return;
  	}
  	
  	// The default output swaps the last extension for .pdf: "report.docx" gives "report.pdf", and
  	// "notes" gives "notes.pdf".
  	if(output == null) {
  		int pos = input.lastIndexOf('.');
  		if(pos == -1)
  			output = input + ".pdf";
  		else
  			output = input.substring(0, pos) + ".pdf";
  	}
  	
  	File inputFile = new File(input);
    // Only an existing regular file is converted, and it is passed as a path string.
    if(inputFile.exists() && inputFile.isFile()) {
    	Object response = conv.transform(input, output);
    	System.out.println("Response is " + response);
    }
    else
    	System.err.println(inputFile.getAbsolutePath() + " is not a file");
  }
}
