/*
 * Writes one fixed file, CI-SIS_jdv_loincBiologie.xml, into the destination directory. Each
 * non-blank line not starting with "#" becomes one Concept. The fixed codeSystem constant serves
 * as both the value set id and each concept's codeSystem. Fields pass through clean, which also
 * escapes them for XML, so they are written without further escaping.
 */
package zenvizo.port.dmp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

import zenvizo.util.StringUtility;

/**
	 * Builds the SVS value set of LOINC biology codes from a file whose
	 * fields are separated by '$'.
	 */

public class ExtractJeuxDeValeursBio {

	public static void main(String[] args) throws Exception {
		
		String csv=args[0];
		String dest=args[1];
		int loops = Integer.MAX_VALUE;
		String jeux = null;
		
		// A numeric args[2] caps the loop; other text is stored in jeux.
		if (args.length > 2) {
			try {
				loops = Integer.parseInt(args[2]);
			} catch (Exception x) {
				jeux = args[2];
			}
		}

		BufferedReader in = new BufferedReader(new FileReader(csv));
		String line = null;
		
		String codeSystem = "2.16.840.1.113883.6.1";
		
		BufferedWriter out = null;
		String fileName = "CI-SIS_jdv_loincBiologie.xml";
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest + File.separatorChar + fileName), "UTF-8"));
		writeHeader(out, codeSystem, "LOINC-R\u00e9sultatsBiologie");
		
		int i = 0;
		while (i < loops && (line = in.readLine()) != null) {
			if (line.trim().length() == 0 || line.trim().charAt(0) == '#')
				continue;

			System.err.println(line);
			
			// Empty tokens are dropped, so a line with fewer than two non-empty "$" fields throws
			// NoSuchElementException and stops the run.
			StringTokenizer st = new StringTokenizer(line,"$");
			String loinc = st.nextToken();
			loinc = clean(loinc);
			
			String displayName = st.nextToken();
			displayName = clean(displayName);
		
			if (i == loops)
				return;
				
	
			out.write("\t\t\t<Concept code=\"" + loinc  + "\" displayName=\"" + displayName + "\" codeSystem=\""+codeSystem+"\"> </Concept>");
			out.newLine();
		}
		
		in.close();

		writeFooter(out);
		// writeFooter has already closed out, and a second close has no effect under Closeable.
		out.close();
	}
	
	private static String clean(String val) {
		val = val.replace('\u00A0',' ');
		val = val.trim();
		// Escaping happens here, after trimming, so code and displayName can go into attributes as
		// they are.
		val = StringUtility.escapeXml(true,val);
		return val;
	}
	
	private static void writeHeader(BufferedWriter out, String valueSetOID, String valueSetName) throws Exception {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.newLine();
		out.write("<RetrieveValueSetResponse xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:ihe:iti:svs:2008 SVS.xsd\" xmlns=\"urn:ihe:iti:svs:2008\">");
		out.newLine();
		// The display name passed in contains "é"; the writer encodes it as UTF-8, matching the
		// declaration.
		out.write("\t<ValueSet id=\"" + valueSetOID + "\" displayName=\"" + valueSetName +"\" >");
		out.newLine();
		out.write("\t\t<ConceptList>");
		out.newLine();	
	}
	
	private static void writeFooter(BufferedWriter out) throws Exception {
		out.write("\t\t</ConceptList>");
		out.newLine();
		out.write("\t</ValueSet>");
		out.newLine();
		out.write("</RetrieveValueSetResponse>");
		out.close();
	}
}
