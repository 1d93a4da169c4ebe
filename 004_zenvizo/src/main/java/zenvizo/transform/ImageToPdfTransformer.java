/*
 * Converts a single image into a one-page A4 PDF. transform accepts a File, a path String, a
 * base64 String when content is true, or a byte array, and writes to a File, a path String or a
 * BlobContainer. Byte and base64 input is first written to a temp file. When compression is set,
 * the image is re-encoded as JPEG into a second temp file. The image is scaled to the printable
 * area when required, and a BlobContainer output also updates the matching process BlobMessage.
 * Both temp files are deleted in finally unless keepFile is set. configure, the setters or main's
 * flags must set the options before transform runs.
 */
package zenvizo.transform;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.cci.DataEngine;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

@ClassVersion(date={"28/02/2019","05/03/2019","01/08/2019"},reason={"new","bug fixed for BlobContainer in output","add compression"})
public class ImageToPdfTransformer implements Transformer
{
	protected DataEngine dataEngine;
	boolean debug;
	// When true, a String input is taken as base64 image data and decoded into a temp file; when
	// false, it is taken as a file path.
	boolean content;
	// Points subtracted from the printable width, and only from the width, when the scale factor
	// is computed.
	int indentation;
	// When true, the A4 page is rotated so that its width is greater than its height.
	boolean landscape;
	// When true, the image is scaled even if it already fits inside the printable area.
	boolean scale;
	// Applied to all four sides only when greater than zero; otherwise the Document keeps its own
	// default margins.
	int margin;
	boolean center;
	// Prefix for debug lines; transform appends "-" and the process name whenever the runtime
	// lookup succeeds.
	private String prompt = "IMG2PDF";
	// When true, the decoded or copied input and the compressed JPEG stay on disk after transform.
	boolean keepFile;
	// The value is parsed as a float and used as the ImageWriteParam quality, which ranges from 0
	// to 1; an unparsable or out-of-range value throws inside the compression block and the image
	// is used uncompressed.
	String compression;		// JPEG compression quality applied to the image before the PDF is built, empty for none

	
	/**
	 * see Transformer interface
	 * 
	 * @param def TransformerDefinition
	 */
	public void configure(TransformerDefinition def)
	{
		// Only a ConfigProperty array is applied, with this object as target; other configuration
		// types and any exception leave the current settings unchanged.
		Object conf = def.getConfiguration();
		if(conf instanceof ConfigProperty[])
		{
			try { ConfigProperty.configure(this,(ConfigProperty[])conf,true); } 
			catch(Exception e) {}
		}
	}

	/**
	 * see Transformer interface
	 */
	public void setDataEngine(DataEngine de)
	{
		dataEngine = de;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public boolean isKeepFile()
	{
		return keepFile;
	}

	public void setKeepFile(boolean keepFile)
	{
		this.keepFile = keepFile;
	}

	/**
	 * @return Returns the content.
	 */
	public boolean isContent()
	{
		return content;
	}

	/**
	 * @param content
	 *                The content to set.
	 */
	public void setContent(boolean content)
	{
		this.content = content;
	}
	
	public boolean isScale()
	{
		return scale;
	}

	public void setScale(boolean scale)
	{
		this.scale = scale;
	}

	public boolean isLandscape()
	{
		return landscape;
	}

	public void setLandscape(boolean landscape)
	{
		this.landscape = landscape;
	}

	public int getMargin()
	{
		return margin;
	}

	public void setMargin(int margin)
	{
		this.margin = margin;
	}

	public boolean isCenter()
	{
		return center;
	}

	public void setCenter(boolean center)
	{
		this.center = center;
	}

	/**
	 * @return Returns the indentation.
	 */
	public int getIndentation()
	{
		return indentation;
	}

	/**
	 * @param indentation
	 *                The indentation to set.
	 */
	public void setIndentation(int indentation)
	{
		this.indentation = indentation;
	}

	public String getCompression()
	{
		return compression;
	}

	public void setCompression(String compression)
	{
		this.compression = compression;
	}

	/**
	 * @see Transformer you can use this method directly from Java
	 * 
	 * @param inputObject
	 * 		an image file (File, String (filename with/without path or base64 content)) or image data (byte array)
	 * @param output
	 * 		a File object (if file), a String (with filename with/without path) or a BlobContainer
	 * @return the output
	 */
	public Object transform(Object inputObject, Object output)
	{
		try
		{
			// This lookup only feeds the debug prefix, and it fails silently when no process
			// runtime is bound.
			InitialContext context = new InitialContext();
			ProcessRuntime pr = (ProcessRuntime)context.lookup("java:comp/env/services/processRuntime");
			prompt += "-"+pr.getProcessName();
		}
		catch(Exception e) {}
		
		Object input = inputObject;
		// An array input or output is reduced to its first element; the original input array is
		// still read at the suffix step, where its second element may name the temp file
		// extension.
		if((input != null) && (input instanceof Object[]))
			input = ((Object[])input)[0];
		if((output != null) && (output instanceof Object[]))
			output = ((Object[])output)[0];
		
		if(debug)
		{
			System.err.println(prompt+": input is "+(input == null ? "null" : input.getClass().getName()));
			System.err.println(prompt+": output is "+(output == null ? "null" : output.getClass().getName()));
			System.err.println(prompt+": content="+content);
		}
		
		// Both temp files are declared outside the try so that finally can delete them on success
		// and on failure.
		File tempFile = null;
		File compressedImageFile = null;
		try
		{
			File inputFile = null;
			// analyze the input type
			if(input instanceof File)
				inputFile = (File)input;
			else if(input instanceof String)
			{
				if(content)
				{
					tempFile = File.createTempFile("tmp_", ".data");
					// The decoded bytes are written to disk because the compression step and
					// Image.getInstance both read the image from a path.
					FileContent.setContent(tempFile.getAbsolutePath(), Base64Coder.decodeBlock((String)input));
					inputFile = tempFile;
					if(debug)
						System.err.println(prompt+": base64 image-content decoded in temp file "+inputFile+" ("+inputFile.length()+" bytes)");
				}
				else
					inputFile = new File((String)input);
			}
			else if(input instanceof byte[])
			{
				// For example, the input {bytes, "png"} gives a temp file named tmp_<n>.png;
				// without a String second element, the suffix is "doc".
				String suffix = "doc";
				if((inputObject instanceof Object[]) && (((Object[])inputObject).length > 1) && (((Object[])inputObject)[1] instanceof String))
					suffix = (String)((Object[])inputObject)[1];
				tempFile = File.createTempFile("tmp_", "."+suffix);
				FileContent.setContent(tempFile.getAbsolutePath(), (byte[])input);
				inputFile = tempFile;
			}
			
			// analyze output
			File outputFile = null;
			FileOutputStream out = null;	// opened here only for a BlobContainer output
			
			BlobMessage blob = null;
			if(output instanceof File)
				outputFile = (File)output;
			else if(output instanceof String)
				outputFile = new File((String)output);
			else if(output instanceof BlobContainer)
			{
				((BlobContainer)output).fromStorage();		// retrieves property into storage file
				// This lookup is the same as the one used for the prompt, but here it also stamps
				// the process name and id on the container and fetches the message named after it;
				// on failure blob stays null.
				try
				{
					// try to retrieve blobMessage in process context
					InitialContext ctx = new InitialContext();
					ProcessRuntime pr = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
					((BlobContainer)output).setProcessName(pr.getProcessName());
					((BlobContainer)output).setProcessId(pr.getProcessId());
					ProcessMessage pm = pr.getMessage(((BlobContainer)output).getName());
					blob = (BlobMessage)pm.getContent();
				}
				catch(Exception e) {}

				if(debug)
					System.err.println(prompt+": PDF will be written into file '"+((BlobContainer)output).getAbsoluteFile()+"' (BlobContainer)");
				// Missing parent directories are created so that FileOutputStream can open the
				// file.
				outputFile = new File(((BlobContainer)output).getAbsoluteFile());
				File parent = outputFile.getParentFile();
				if(!parent.exists())
					parent.mkdirs();
				out = new FileOutputStream(outputFile);
			}
			
			if(debug)
			{
				try
				{
					String ins = inputFile.getAbsolutePath()+" (exists="+inputFile.exists()+")";
					String msg = "";
					if((outputFile != null) && outputFile.exists())
						msg = " ("+outputFile.length()+" bytes)";
					String ous = outputFile.getAbsolutePath()+" (exists="+outputFile.exists()+")"+msg;
					System.err.println(prompt+": inputFile="+ins);
					System.err.println(prompt+": outputFile="+ous);
				}
				catch(Exception x)
				{
					// This fallback prints the raw references when building the detailed lines
					// throws, for example when inputFile is null.
					System.err.println(prompt+": inputFile="+inputFile);
					System.err.println(prompt+": outputFile="+outputFile);
				}
			}
			
			// do the job
			Document document;
			// The orientation is fixed before the margins, because the printable area is derived
			// from both.
			if(landscape)
				document = new Document(PageSize.A4.rotate());
			else
				document = new Document(PageSize.A4);
			
			if(margin > 0)
				document.setMargins(margin, margin, margin, margin);
			
			if(!StringUtility.isEmpty(compression))
			{
				try
				{
					// A value such as "0.5" decodes the image with ImageIO and writes it as JPEG
					// at quality 0.5; inputFile is then switched to the JPEG, so the PDF embeds
					// the smaller image.
					float comp = Float.parseFloat(compression);
					BufferedImage bimage = ImageIO.read(inputFile);
					compressedImageFile = File.createTempFile("compressed_", ".jpg");
					OutputStream os = new FileOutputStream(compressedImageFile);
					Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
					// When no JPEG writer is registered, next throws, and the catch below keeps
					// the original image.
					ImageWriter writer = writers.next();
					ImageOutputStream ios = ImageIO.createImageOutputStream(os);
					writer.setOutput(ios);
					ImageWriteParam param = writer.getDefaultWriteParam();
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(comp);
					// No metadata or thumbnails are written, only the pixel data at the chosen
					// quality.
					writer.write(null, new IIOImage(bimage, null, null), param);
					os.close();
					ios.close();
					writer.dispose();
					if(debug)
						System.err.println(prompt+" compression "+comp+" : initial size="+inputFile.length()+" - compressed="+compressedImageFile.length());
					inputFile = compressedImageFile;
				}
				catch (Exception e)
				{
					if(debug)
					{
						System.err.println(prompt+": error");
						e.printStackTrace();
					}
					// not critical, the image is kept uncompressed
				}
			}
			
			Image image = Image.getInstance(inputFile.getAbsolutePath());
			if(center)
				image.setAlignment(Element.ALIGN_CENTER);

			// scale after having calculated page-size by taking in account margins
			float pw = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
			float ph = document.getPageSize().getHeight() - document.bottomMargin() - document.topMargin();
			float iw = image.getWidth();
			float ih = image.getHeight();
			// Scaling fits the image width; the factor is lowered when needed so the height fits too.
			if(scale || (iw > pw) || (ih > ph))
			{ // scale image
				// The factor is a percentage: with margin 40 and indentation 0, a 1030x500 image
				// gets min(515/1030, 762/500)×100 = 50; a 1000x2000 image gets min(51.5, 38.1) =
				// 38.1.
				float scaler = (((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin()) - indentation) / image.getWidth()) * 100;
				scaler = Math.min(scaler, (ph / ih) * 100);
				image.scalePercent(scaler);
			}

			// A BlobContainer output already has its stream open; File and String outputs are
			// opened here.
			if(out == null)
				out = new FileOutputStream(outputFile);
			// The writer must be attached before open, otherwise the document has nowhere to write
			// its pages.
			PdfWriter.getInstance(document, out);

			document.open();
			document.add(image);
			document.close();
			if(debug)
			{
				String msg = "";
				if((outputFile != null) && outputFile.exists())
					msg = " ("+outputFile.length()+" bytes)";
				System.err.println(prompt+": convert done - outputFile="+outputFile.getAbsolutePath()+" (exists="+outputFile.exists()+")"+msg);
			}
			
			// The stream is closed after document.close, and errors from this close are ignored.
			try { out.close(); } catch(Exception x) {}
			if(blob != null)
			{
				// signal the file update in Blob message
				blob.setFilePath(outputFile.getAbsolutePath());
				// The message is committed only after the file is complete and its path has been
				// set.
				blob.commit(false);
				if(debug)
					System.err.println(prompt+": blob message "+((BlobContainer)output).getName()+" content updated");
			}
		}
		catch(Exception e)
		{
			if(debug)
			{
				System.err.println(prompt+": error");
				e.printStackTrace();
			}
			// Every failure except a compression failure is rethrown as an unchecked
			// RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}
		finally
		{  // manage temp file
			// This cleanup runs even when transform throws, so keepFile is the only way to inspect
			// the intermediate files.
			if((tempFile != null) && !keepFile)
				tempFile.delete();
			if((compressedImageFile != null) && !keepFile)
				compressedImageFile.delete();
		}
		// The returned value is the output after any array unwrapping, not the original argument.
		return output;
	}

	/**
	 * main for test
	 */
	public static final void main(String[] args) throws Exception
	{
		// A flag that needs a value is ignored when it is the last argument; unknown arguments are
		// skipped.
		String input = null;
		String output = null;
		ImageToPdfTransformer conv = new ImageToPdfTransformer();
		conv.setContent(false);
		for(int i=0; i<args.length; i++)
		{
			if("-i".equals(args[i]) && (i<(args.length-1)))
				input = args[++i];
			else if("-o".equals(args[i]) && (i<(args.length-1)))
				output = args[++i];
			else if("-indent".equals(args[i]) && (i<(args.length-1)))
				conv.setIndentation(Integer.parseInt(args[++i]));
			else if("-compression".equals(args[i]) && (i<(args.length-1)))
				conv.setCompression(args[++i]);
			else if("-m".equals(args[i]) && (i<(args.length-1)))
				conv.setMargin(Integer.parseInt(args[++i]));
			else if("-d".equals(args[i]))
				conv.setDebug(true);
			else if("-l".equals(args[i]))
				conv.setLandscape(true);
			else if("-s".equals(args[i]))
				conv.setScale(true);
			else if("-c".equals(args[i]))
				conv.setCenter(true);
			else if("-?".equals(args[i]))
			{
				// The usage line is printed, and the loop and conversion then continue.
				System.err.println("usage: ImageToPdfTransformer -i inputFile [-o outputFile]");
			}
		}
		
		if(input == null)
		{
			System.err.println("usage: ImageToPdfTransformer -i inputFile [-o outputFile]");
			return;
		}
		if(output == null)
		{ // define outputfile
			// With no -o, only the last extension is replaced by .pdf: "scan.png" becomes
			// "scan.pdf", and "scan" becomes "scan.pdf".
			int pos = input.lastIndexOf('.');
			if(pos == -1)
				output = input+".pdf";
			else
				output = input.substring(0,pos)+".pdf";
		}
		File inputFile = new File(input);
		if(!inputFile.exists() || !inputFile.isFile())
		{
			System.err.println(inputFile.getAbsolutePath()+" is not a file");
			return;
		}
		// The input is passed as a String with content false, so transform reads it as a path.
		Object response = conv.transform(input, output);
		System.out.println("Response is "+response);
	}
}
