package zenvizo.tools;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.parser.RtfParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * <p>This converts an rtf file to a pdf file.
 * Input is a rtf file, output is a pdf file.
 */
public class Rtf2Pdf {

	public static void main(String[] args) throws Exception {
        String input=args[0];
        String output=input;
        // A dot at index 0 is not treated as an extension, so ".rtf" becomes ".rtf.pdf" while
        // "a.rtf" becomes "a.pdf".
        int dot=output.lastIndexOf('.');
        if(dot>0) output=output.substring(0, dot);
        output=output + ".pdf";
		
		rtf2Pdf(input,output);
	}
	
	public static void rtf2Pdf(String input, String output) throws Exception {
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(output));
        document.open();
        RtfParser parser = new RtfParser(null);
        // report a Windows OS name before parsing; the JDK's process launcher (which iText uses to
        // read the environment) checks os.name once, when first loaded: load it with the real name
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 7");
        parser.convertRtfDocument(new FileInputStream(input), document);
        document.close();
	}
	
}
