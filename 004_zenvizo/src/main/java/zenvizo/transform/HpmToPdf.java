/*
 * Renders one record as a text-only A4 PDF and writes it into the file behind a BlobContainer.
 * transform takes the record from the first element of an Object[] input and adds one paragraph
 * per labelled field in a fixed order. It then adds the non-blank address lines and finally the
 * report lines. Before writing, it asks the process runtime over JNDI for a message named like the
 * container; when one is found, it points that BlobMessage at the new file and commits it.
 * configure and the setters fix the font used for every paragraph.
 */
package zenvizo.transform;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;

import javax.naming.InitialContext;

import zenvizo.process.BlobContainer;
import zenvizo.process.BlobMessage;
import zenvizo.process.ProcessMessage;
import zenvizo.process.ProcessRuntime;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.server.deploy.ConfigProperty;

/**
 * this transformer builds the PDF with the iText API
 *
 */
public class HpmToPdf implements Transformer
{
	DataEngine dataEngine;
	/**
	 * When true, transform prints the target path, the message update and any error with its stack
	 * trace to standard error; it never changes the output.
	 */
	boolean debug;
	
	// font settings
	String fontFamily = FontFactory.COURIER;
	/**
	 * The three font settings are combined once per call by FontFactory.getFont and shared by
	 * every paragraph; the defaults are Courier, 9 points, normal style.
	 */
	int fontSize = 9;
	int fontType = Font.NORMAL;
	
	/**
	 * Constructor
	 */
	public HpmToPdf()
	{
	}
	
	/**
	 * see Transformer interface
	 *
	 * @param inputObject
	 * @param output a BlobContainer
	 * @return the output
	 */
	public Object transform(Object inputObject, Object output)
	{
		DomMappedRecordImpl in = null;
		try
		{
			// Any input that is not an Object[] holding a DomMappedRecordImpl at index 0 fails
			// here with a ClassCastException, which the outer catch wraps in a RuntimeException.
			Object[] t = (Object[])inputObject;
			in = (DomMappedRecordImpl)t[0];
			
			File outputFile = null;
	        FileOutputStream out = null;
	        
	        ((BlobContainer)output).fromStorage();		// retrieves property into storage file
	        
	        // blob stays null when the lookup or the message retrieval throws, for example outside
	        // a process; the PDF is still written and only the message update is skipped.
	        BlobMessage blob = null;
			try
			{
				// try to retrieve blobMessage in process context
				InitialContext ctx = new InitialContext();
				// The runtime's process name and id are set on the container before its name is
				// used to fetch the matching process message.
				ProcessRuntime pr = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
				((BlobContainer)output).setProcessName(pr.getProcessName());
				((BlobContainer)output).setProcessId(pr.getProcessId());
				ProcessMessage pm = pr.getMessage(((BlobContainer)output).getName());
				blob = (BlobMessage)pm.getContent();
			}
			catch(Exception e) {}

			if(debug)
				System.err.println("HpmToPdf: PDF will be written into file '"+((BlobContainer)output).getAbsoluteFile()+"' (BlobContainer)");
			// The path is read from the container after fromStorage has run, and missing parent
			// directories are created so the stream below can be opened.
			outputFile = new File(((BlobContainer)output).getAbsoluteFile());
			File parent = outputFile.getParentFile();
			if(!parent.exists())
				parent.mkdirs();
			// The stream is opened before the Document exists because PdfWriter.getInstance must
			// bind the document to it before open.
			out = new FileOutputStream(outputFile);
	        
	        // step 1: creation of a document-object
	        Document document = new Document(PageSize.A4, 40, 40, 40, 40);
	        // step 2: we create a writer that listens to the document
	        PdfWriter.getInstance(document, out);
	        // step 3: we open the document
	        document.open();
	        // step 4: we add the paragraphs to the document
	        
	        Font font = FontFactory.getFont(fontFamily, fontSize, fontType);
	        
	        // Each header line is the label plus the first value of the named field, built by
	        // string concatenation, so a null value prints as "null".
	        String s = "Nom : "+in.getFirstValue("NomPatient");
			Paragraph p = new Paragraph(s,font);
			document.add(p);
			s = "Prénom : "+in.getFirstValue("PrenomPatient");
			p = new Paragraph(s,font);
			document.add(p);
			
			// Only DomData entries produce lines, and a value is trimmed and skipped when blank;
			// for example values " 5 Main St ", "   " and null yield the single paragraph "Adresse
			// : 5 Main St".
			DomElement[] addr = (DomElement[])in.get("//Adresse");
			for(int i=0; addr != null && (i < addr.length); i++)
			{
				if(addr[i] instanceof DomData)
				{
					s = (String)((DomData)addr[i]).getValue();
					if(s == null)
						s = "";
					else
						s = s.trim();
					if(s.length() > 0)
					{
						p = new Paragraph("Adresse : "+s,font);
						document.add(p);
					}
				}
			}
			
			s = "Code postal : "+in.getFirstValue("CodePostal");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Ville : "+in.getFirstValue("Ville");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Date de naissance : "+in.getFirstValue("DateNaissance");
			p = new Paragraph(s,font);
			document.add(p);
			// Both parts of the number are joined with one space on a single line.
			s = "N. sécurité sociale : "+in.getFirstValue("SecuriteSociale")+" "+in.getFirstValue("ExtSecuriteSociale");
			p = new Paragraph(s,font);
			document.add(p);
			s = "N. dossier : "+in.getFirstValue("NumeroDossier");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Date dossier : "+in.getFirstValue("DateDossier");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Code correspondant : "+in.getFirstValue("CodeCorrespondant");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Nom correspondant : "+in.getFirstValue("NomCorrespondant");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Code prescripteur : "+in.getFirstValue("CodePrescripteur");
			p = new Paragraph(s,font);
			document.add(p);
			s = "Nom prescripteur : "+in.getFirstValue("NomPrescripteur");
			p = new Paragraph(s,font);
			document.add(p);
			// A paragraph holding only a newline separates the header block from the report text.
			p = new Paragraph("\n",font);
			document.add(p);
			
			// Report entries are added one paragraph each, untrimmed and without the blank filter
			// used for addresses.
			DomElement[] dt = (DomElement[])in.get("//CompteRendu");
			for(int i=0; dt != null && (i < dt.length); i++)
			{
				if(dt[i] instanceof DomData)
				{
					s = (String)((DomData)dt[i]).getValue();
					p = new Paragraph(s, font);
					document.add(p);
				}
			}
	
	        // step 5: we close the document
	        document.close();
	
			// Closing the document finishes the PDF; the stream is closed after it, and errors
			// from that close are ignored.
			try { out.close(); } catch(Exception x) {}
			if(blob != null)
			{
				// signal the file update in Blob message
				blob.setFilePath(outputFile.getAbsolutePath());
				// The file path is set before commit so the committed message refers to the file
				// just written.
				blob.commit(false);
				if(debug)
					System.err.println("HpmToPdf: blob message "+((BlobContainer)output).getName()+" content updated");
			}
		}
		catch(Exception e)
		{
			if(debug)
			{
				System.err.println("HpmToPdf: error");
				e.printStackTrace();
			}
			// Every failure reaches the caller as an unchecked RuntimeException wrapping the
			// cause; debug only adds logging.
			throw new RuntimeException(e);
		}
		// The same container object that was passed in is returned.
		return output;
	}

	public void configure(TransformerDefinition def)
	{
		Object conf = def.getConfiguration();
		// Only a ConfigProperty array is applied, with this object as target; any other
		// configuration type, and any exception while applying, leaves the current settings in
		// place.
		if(conf instanceof ConfigProperty[])
		{
			try { ConfigProperty.configure(this,(ConfigProperty[])conf,true); } 
			catch(Exception e) {}
		}
	}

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


	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public int getFontType()
	{
		return fontType;
	}

	public void setFontType(int fontType)
	{
		this.fontType = fontType;
	}

}
