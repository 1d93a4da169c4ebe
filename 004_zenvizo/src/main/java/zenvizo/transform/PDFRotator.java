/*
 * Rotates every page of a PDF by a configured number of degrees and writes the result to a file.
 * transform unwraps array arguments and loads the document from a File, a path String, a byte
 * array or a BlobContainer. It then resolves an output file from a File, a path String or a
 * BlobContainer, adds rotation to each page and saves. For a BlobContainer output it also looks up
 * the process runtime through JNDI; when that works, it points the matching BlobMessage at the
 * written file and commits it. configure fills debug, rotation and password through their setters,
 * and main drives the same path from the command line.
 */
package zenvizo.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

@ClassVersion(date="22/04/2020", reason="new")
public class PDFRotator implements Transformer{
	
	protected DataEngine dataEngine;
	
	boolean debug;
	/**
	 * Degrees added to each page's existing rotation; 0 by default, which leaves each page at its
	 * current rotation modulo 360.
	 */
	int rotation;
	/**
	 * When null the document is loaded without a password, otherwise through the load overloads
	 * that take one.
	 */
	String password;

	@Override
	public void configure(TransformerDefinition def) {
		Object conf = def.getConfiguration();
		if (conf instanceof ConfigProperty[] ){
			try {
				// Exceptions are swallowed, so a failing configuration leaves fields at their
				// earlier values: on a fresh instance rotation 0, debug false and password null.
				ConfigProperty.configure(this, (ConfigProperty[]) conf, true); // ignoreUnknown
			} catch (Exception e) {
				//ignore
			}
		}
	}

	@Override
	public void setDataEngine(DataEngine de) {
		this.dataEngine = de;
	}

	/**
	 * @return the debug
	 */
	public boolean isDebug() {
		return debug;
	}

	
	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	/**
	 * @return the rotation value
	 */
	public int getRotation() {
		return rotation;
	}
	
	/**
	 * @param r the rotation to set
	 */
	public void setRotation(int r) {
		this.rotation = r;
	}

	/**
	 * @return the password (if the PDF is protected)
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set (if the PDF is protected)
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public Object transform(Object _input, Object _output) {
		Object input = _input;
		// Only the first array element is used, and the unwrapped output, not the raw argument, is
		// what transform returns.
		if (input != null && (input instanceof Object[])){ // sollte nicht vorkommen!
			input = ((Object[]) input)[0];
		}

		Object output = _output;
		if (output != null && (output instanceof Object[])){ // sollte nicht vorkommen!
			output = ((Object[]) output)[0];
		}

		String prompt = "PDFRotator";
		if (debug){
			System.err.println(prompt + ": input is " + (input==null ? "null" : input.getClass().getName()));
			System.err.println(prompt + ": output is " + (output==null ? "null" : output.getClass().getName()));
		}
					
		File tempFile = null;
		PDDocument pdf = null;
		try {
			
			
			File inputFile = null;
			
			// === input handling
			if (input instanceof File) {
				inputFile = (File) input;
			}else if (input instanceof String){
				inputFile = new File((String) input);
			}else if (input instanceof byte[]){
				// A byte array is parsed in memory and leaves inputFile null, which skips the
				// same-file check below.
				if (password==null){
					pdf = PDDocument.load((byte[]) input);
				}else{
					pdf = PDDocument.load((byte[]) input, password);
				}
			}else if (input instanceof BlobContainer){
				BlobContainer bin = (BlobContainer) input;
				bin.fromStorage();
				inputFile = new File(bin.getAbsoluteFile());
			}
			
			// load PDF if not has be done previously
			if (pdf==null){
				// File, String and BlobContainer inputs reach this point with pdf still null and
				// are loaded from inputFile.
				if (password==null){
					pdf = PDDocument.load(inputFile);
				}else{
					pdf = PDDocument.load(inputFile, password);
				}
			}

			
			// === now we have a loaded PDFDocument...
			
			File outputFile = null;
			FileOutputStream fileOutputStream = null;
			BlobMessage blobMessage = null;
			
			// === output handling
			if (output instanceof File){
				outputFile = (File) output;
			}else if (output instanceof String){
				outputFile = new File((String) output);
			}else if (output instanceof BlobContainer){
				// this is why we need the Process Runtime
				((BlobContainer)output).fromStorage();
				// If the lookup, the message fetch or the cast fails, blobMessage stays null: the
				// file is still written but the commit after saving is skipped.
				try {
					InitialContext ctx = new InitialContext();
					ProcessRuntime runtime = (ProcessRuntime) ctx.lookup("java:comp/env/services/processRuntime");
					((BlobContainer)output).setProcessName(runtime.getProcessName());
					((BlobContainer)output).setProcessId(runtime.getProcessId());
					ProcessMessage pm = runtime.getMessage(((BlobContainer)output).getName());
					blobMessage = (BlobMessage) pm.getContent();
				} catch (Exception e) {
					// not in deployed context !
				}				
				if (debug){
					System.err.println(prompt + ": PDF will be written into file '" + ((BlobContainer) output).getAbsoluteFile() + "' (BlobContainer)");
				}
				outputFile = new File(((BlobContainer) output).getAbsoluteFile());
				
				File parent = outputFile.getParentFile();
				if (!parent.exists()){
					parent.mkdirs();
				}
			}
			
			// Opening the stream creates or truncates the output file (or a temp file when the output
			// is also the input) before any page is rotated.
			if (inputFile != null && inputFile.getCanonicalFile().equals(outputFile.getCanonicalFile())){
				// When input and output resolve to the same canonical file, saving goes to a temp
				// file so the source stays intact until save completes. The temp file is copied
				// over outputFile after the stream is closed and deleted in finally.
				tempFile = File.createTempFile("pdfrotator", ".pdf");
				fileOutputStream = new FileOutputStream(tempFile);
			}else{
				// For an output that is not a File, String or BlobContainer, outputFile is null
				// here, so this constructor throws and transform rethrows the exception wrapped.
				fileOutputStream = new FileOutputStream(outputFile);
			}

			if (debug){
				try {
					String ins = inputFile.getAbsolutePath() + " (exists=" + inputFile.exists() + ")";
					String msg="";
					if (outputFile!=null && outputFile.exists()){
						msg=" ("+outputFile.length() + " bytes)";
					}
					String ous = outputFile.getAbsolutePath() + " (exists=" + outputFile.exists() + ")" + msg;
					
					System.err.println(prompt + ": inputFile=" + ins);
					System.err.println(prompt + ": outputFile=" + ous);
				} catch (Exception e) {
					System.err.println(prompt + ": inputFile=" + inputFile);
					System.err.println(prompt + ": outputFile=" + outputFile);
				}
			}
			
			// *************** PDF manipulations (Convert) **************
			
			for (PDPage pg : pdf.getPages()) {
				// The sum is taken modulo 360: a page at 270 with rotation 180 becomes 450 % 360 =
				// 90. A negative sum keeps its sign under Java's remainder, so 0 + -90 gives -90.
				int r = pg.getRotation();
				pg.setRotation((r + rotation)%360);
			}
			
			// Save and close happen before the stream is closed and before any temp copy, so the
			// copy sees the complete document.
			pdf.save(fileOutputStream);
			pdf.close();
			
			if (debug){
				String msg="";
				if (outputFile!=null && outputFile.exists()){
					msg=" ("+outputFile.length() + " bytes)";
				}
				System.err.println(prompt + ": convert done - outputFile=" + outputFile.getAbsolutePath() + " (exists=" + outputFile.exists() + ")" + msg);
			}

			try {
				fileOutputStream.close();
			} catch (Exception e) {
				// ignore
			}
			if (tempFile != null){
				Files.copy(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			
			if (blobMessage!=null){
				blobMessage.setFilePath(outputFile.getAbsolutePath());
				blobMessage.commit(false);
				if (debug){
					System.err.println(prompt + ": blob message " + ((BlobContainer)output).getName() + " content updated");
				}
			}
			
		} catch (Exception e) {
			if (debug){
				System.err.println(prompt + ": error");
				e.printStackTrace();
			}
			// Every exception reaches the caller as an unchecked RuntimeException; debug only adds
			// a stack trace.
			throw new RuntimeException(e);
		} finally {
			if (tempFile != null) {
				// Delete temp file
				tempFile.delete();
			}
		}
		return output;
	}

	public static final void main(String [] args) throws Exception{
		String input=null;
		String output=null;
		PDFRotator conv = new PDFRotator();
		
		for (int i=0; i<args.length; i++){
			// A value flag given as the last argument is ignored; a non-integer -r value makes
			// parseInt throw out of main.
			if ("-i".equals(args[i]) && i<args.length-1){
				input=args[++i];
			}else if ("-o".equals(args[i]) && i<args.length-1){
				output=args[++i];
			}else if ("-r".equals(args[i]) && i<args.length-1){
				conv.setRotation(Integer.parseInt(args[++i]));
			}else if ("-d".equals(args[i])){
				conv.setDebug(true);
			}
			else if ("-?".equals(args[i])){
				System.err.println("usage: ImageToPdfTransformer -i inputFile [-o outputFile]");
			}
		}
		// Both -i and -o are required; otherwise usage is printed and nothing is transformed.
		if (input==null || output==null) {
			System.err.println("usage: ImageToPdfTransformer -i inputFile [-o outputFile]");
			return ;
		}
		
		File inputFile=new File(input);
		if (!inputFile.exists() || !inputFile.isFile()){
			System.err.println(inputFile.getAbsolutePath()+" is not a file");
			return;
		}
		
		// Paths go in as Strings, so the printed response is the output path String.
		Object response = conv.transform(input, output);
		System.out.println("Response is " + response);

	}
}
