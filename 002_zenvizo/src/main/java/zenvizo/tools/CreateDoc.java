package zenvizo.tools;

import java.io.FileOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a plain text as a PDF document, one paragraph per line.
 */
public class CreateDoc {

	public static void create(String text, String pdfFile) throws Exception {
		Document doc = new Document();
		FileOutputStream fos = new FileOutputStream(pdfFile);
		try {
			PdfWriter.getInstance(doc, fos);
			doc.open();
			for (String line : text.split("\n", -1)) doc.add(new Paragraph(line.length() == 0 ? " " : line));
			doc.close();
		} finally {
			fos.close();
		}
	}

	public static void main(String[] args) throws Exception {
		create(args[0], args[1]);
	}
}
