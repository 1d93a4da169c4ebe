/*
 * Command-line checker for InscGenerator.computeINSC, with three modes chosen by the options. With
 * -vitale it reads the XML files of a directory, extracts each beneficiary's first name, birth
 * date and nir, and prints the computed pair. With -f alone it reads an HSSF workbook and compares
 * each row with the expected values stored in it. Otherwise it computes one value from -p, -d, -n
 * and -c.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.im.util.InscGenerator;
import zenvizo.record.DelegateRec;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileComparator;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class CheckInsc {
	public static void main(String[] args) throws Exception {
		String prenom = null;
		String dateNaissance = null;
		String nir = null;
		String cleNir = null;
		String insc = null;
		String cleInsc = null;
		String file = null;
		String vitaleDir = null;
		// A value is taken from the next argument only when one follows; unknown arguments are
		// ignored.
		for (int i = 0; i < args.length; i++) {
			if ("-p".equals(args[i]) && i < args.length-1) prenom = args[++i];
			else if ("-d".equals(args[i]) && i < args.length-1) dateNaissance = args[++i];
			else if ("-n".equals(args[i]) && i < args.length-1) nir = args[++i];
			else if ("-c".equals(args[i]) && i < args.length-1) cleNir = args[++i];
			else if ("-f".equals(args[i]) && i < args.length-1) file = args[++i];
			else if ("-vitale".equals(args[i]) && i < args.length-1) vitaleDir = args[++i];
		}

		if (vitaleDir != null) {
			File dir = new File(vitaleDir);
			File[] xml = dir.listFiles();
			FileComparator fc = new FileComparator(FileComparator.NAME_ASC);
			Arrays.sort(xml, fc);
		
			for (int ii = 0; ii < xml.length; ii++) {
				// In directory mode, -f acts as a filter: only the file with exactly that name is
				// processed.
				if (file != null && !file.equals(xml[ii].getName())) continue;
				String name = xml[ii].getName().toUpperCase();
				// The suffix test is made on the upper-cased name, so .xml and .XML both match;
				// the printed name is the upper-cased file name without the suffix, so carte1.xml
				// gives CARTE1.
				if (!name.endsWith(".XML")) continue;
				name = name.substring(0, name.length()-4);
				String xmlstr = new String(FileContent.getContent(xml[ii]));
System.err.println(name);
System.out.println(name);

		        DomMappedRecord record = DelegateRec.createMappedRecord();
		        XmlParser parser = new XmlParser();
		        parser.parse(xmlstr, record, new Properties());

		        DomElement[] de = (DomElement[])record.get("listeBenef/element");
		        for (int i = 0; i < de.length; i++) {
		        	DomMappedRecord benef = (DomMappedRecord)((DomMappedRecord)de[i]).getFirstValue("ident");
		        	
		        	DomMappedRecord amo = (DomMappedRecord)((DomMappedRecord)de[i]).getFirstValue("amo");
		        	String qualBenef = (String)amo.getFirstValue("qualBenef");

		        	String nom0 = (String)benef.getFirstValue("nomUsuel");
		        	String prenom0 = (String)benef.getFirstValue("prenomUsuel");
		        	String dateNaissance0 = (String)benef.getFirstValue("naissance/dateEnCarte");
		        	String nir0 = (String)benef.getFirstValue("nirCertifie");
		        	// Without nirCertifie, only a beneficiary whose qualBenef is 0 falls back to
		        	// the nir field; the others are reported as impossible and skipped.
		        	if (StringUtility.isEmpty(nir0)) {
			        	if (!"0".equals(qualBenef)) {
System.err.println("  [ " + name + " Bénéficiaire " + (i+1) + " ] " + nom0 + " / " + prenom0 + " / " + dateNaissance0 + " : IMPOSSIBLE (pas de nirCertifie pour ayant-droit)");
System.out.println("  [ " + name + " Bénéficiaire " + (i+1) + " ] : IMPOSSIBLE (pas de nirCertifie pour ayant-droit)");
		        			continue;
		        		}
		        		nir0 = (String)benef.getFirstValue("nir");
		        	}
		        	
		        	String cleNir0 = "";
		        	// A nir holding a space is split into number and key: "123 45" gives nir0 123
		        	// and cleNir0 45. Without a space, the key stays empty.
		        	int space = nir0.indexOf(' ');
		        	if (space != -1) {
		        		cleNir0 = nir0.substring(space+1);
		        		nir0 = nir0.substring(0, space);
		        	}
		        	String[] myinsc = InscGenerator.computeINSC(prenom0, dateNaissance0, nir0, cleNir0);
// Standard error gets the full input and the result; standard output gets only the file, the
// beneficiary number and the result.
System.err.println("  [ " + name + " Bénéficiaire " + (i+1) + " ] " + nir0 + " " + cleNir0 + " / " + nom0 + " / " + prenom0 + " / " + dateNaissance0 + " : " + myinsc[0] + " " + myinsc[1]);
System.out.println("  [ " + name + " Bénéficiaire " + (i+1) + " ] : " + myinsc[0] + " " + myinsc[1]);
		        }
			}
		}
		else if (file != null) {
			HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file));
			// Data is read from the second sheet (index 1), and every cell is read as a rich-text
			// string.
			HSSFSheet sheet = workbook.getSheetAt(1);
			
			Iterator rows = sheet.rowIterator();
			HSSFRow row;
			int idxrow = 0;
			String first = null;
			String last = null;
			while ( rows.hasNext() ) {
				row = (HSSFRow)rows.next();
				idxrow++;
				// The first two rows are skipped as headers but still counted, so the row numbers
				// in error messages and the total printed at the end include them.
				if (idxrow <= 2) continue;
				prenom = row.getCell(0).getRichStringCellValue().getString();
				dateNaissance = row.getCell(1).getRichStringCellValue().getString();
				nir = row.getCell(2).getRichStringCellValue().getString();
				cleNir = row.getCell(3).getRichStringCellValue().getString();
				insc = row.getCell(4).getRichStringCellValue().getString();
				cleInsc = row.getCell(5).getRichStringCellValue().getString();
				if (first == null) first = prenom + " " + dateNaissance + " " + nir + " " + cleNir;
				last = prenom + " " + dateNaissance + " " + nir + " " + cleNir;
				String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
				// A mismatch on either the value or its key is reported, with the expected pair
				// under EUX and the computed one under NOUS.
				if (!myinsc[0].equals(insc) || !myinsc[1].equals(cleInsc)) {
					System.out.println("erreur ligne " + idxrow + " : =======================");
					System.out.println("  EUX  : " + insc + " " + cleInsc);
					System.out.println("  NOUS : " + myinsc[0] + " " + myinsc[1]);
				}
			}
			System.out.println(idxrow + " lignes lues :");
			System.out.println("1ere     " + first);
			System.out.println("Derniere " + last);
		}
		else {
			String[] myinsc = InscGenerator.computeINSC(prenom, dateNaissance, nir, cleNir);
			System.out.println("INSC=" + myinsc[0]);
			System.out.println("CLE=" + myinsc[1]);
			// getClef is applied to the computed value and printed next to the key from
			// computeINSC so the two can be compared.
			System.out.println("GET CLE=" + InscGenerator.getClef(myinsc[0]));
		}
	}
}
