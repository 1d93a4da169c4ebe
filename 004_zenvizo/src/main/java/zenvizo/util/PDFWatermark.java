/*
 * Stamps one line of text on every page of a PDF, below or above the existing page content, and
 * writes the result either to a given destination or, when none is given, back over the source
 * through a temporary file. main turns positional command-line arguments into text, placement,
 * color, size and layer, then calls the full AddWatermark. The three-argument overload uses 48
 * points, under the content and automatic color. A placement of the form "top:n" draws the text
 * horizontally, n points below the page top, in the darker gray. Any other placement centers it
 * diagonally in the lighter gray.
 */
package zenvizo.util;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@ClassVersion(date = "07/01/2022", reason = "new")
public class PDFWatermark {

	static public Color defaultColor = new Color(192,192,192);
	static public Color defaultColor2 = new Color(80,80,80);

	/**
	 * lancer la commande :
	 * java zenvizo.util.PDFWatermark source.pdf [dest.pdf] [texte] [top:n] [rrggbb|-] [taille] [under]
	 */
	public static void main(String[] args) throws Exception {
		File src = new File(args[0]);
		File dest = null;
		String model = null;
		Color color = null;
		boolean under = true;
		int size = 48;
		
		if (args.length > 1) {
			dest = new File(args[1]);
		}
		
		String text = "ANNULE  ET  REMPLACE";
		if (args.length > 2) {
			text = args[2];
		}
		
		if (args.length > 3) {
			model = args[3];
		}

		// A "-" keeps the automatic color. Otherwise the first six characters are read as hex
		// pairs, so "ff8000" gives red 255, green 128 and blue 0, and a shorter value throws.
		if (args.length > 4 && !"-".equals(args[4])) {
			String c = args[4];
			int r = Integer.parseInt(c.substring(0, 2), 16);
			int v = Integer.parseInt(c.substring(2, 4), 16);
			int b = Integer.parseInt(c.substring(4, 6), 16);
			color = new Color(r,v,b);
		}

		if (args.length > 5) {
			size = Integer.parseInt(args[5]);
		}

		if (args.length > 6) {
			// Boolean.parseBoolean yields true only for "true" in any case, so any other word
			// draws the text over the content.
			under = Boolean.parseBoolean(args[6]);
		}
		
		AddWatermark(src, dest, text, under, size, color, model);
	}
	
	public static void AddWatermark(File src, File dest, String text) throws Exception {
		AddWatermark(src, dest, text, true, 48, null, null);
	}

	public static void AddWatermark(File src, File dest, String text, boolean under, int size, Color color, String model) throws Exception {

		if (color == null) {
			if (model != null && model.startsWith("top:")) {
				color = defaultColor2;
			} else {
				color = defaultColor;
			}
		}
		
		PdfReader reader = new PdfReader(src.getAbsolutePath());

		File tmp = null;
		if (dest != null) {
			tmp = dest;
		} else {
			// Without a destination the stamped copy is first written to a temporary file and
			// moved over the source at the end.
			tmp = File.createTempFile("watermark_", ".pdf");
		}
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(tmp));

		BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED); 
		int n = reader.getNumberOfPages();
		// PdfReader numbers its pages from 1.
		for (int i = 1; i <= n; i++) {
			PdfContentByte pcb = null;
			if (under) {
				pcb = stamper.getUnderContent(i);
			} else {
				pcb = stamper.getOverContent(i);
			}
			pcb.beginText();
			pcb.setColorFill(color);
			pcb.setFontAndSize(bf, size);
			if (model != null && model.startsWith("top:")) {
				// The number after "top:" is a distance from the top edge: "top:50" on a page 842
				// points high puts the baseline at y 792. A non-numeric value throws
				// NumberFormatException.
				int top = Integer.parseInt(model.substring(4));
				pcb.showTextAligned(PdfContentByte.ALIGN_CENTER, text, reader.getPageSize(i).getWidth() / 2, reader.getPageSize(i).getHeight() - top, 0);
			} else {
				pcb.showTextAligned(PdfContentByte.ALIGN_CENTER, text, reader.getPageSize(i).getWidth() / 2, reader.getPageSize(i).getHeight() / 2, 45);
			}
			pcb.endText();
		}
		// Closing the stamper writes the output file, and it comes before the reader is closed and
		// before any move.
		stamper.close();
		reader.close();
		
		if (dest == null) {
			// Replaces the source only after the stamper and reader are closed; a failed move
			// throws, and the move also works when the temp directory is on another filesystem.
			Files.move(tmp.toPath(), src.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

}
