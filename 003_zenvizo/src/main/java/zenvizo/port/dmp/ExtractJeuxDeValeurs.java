/*
 * Converts a semicolon-separated value-set file into SVS RetrieveValueSetResponse XML files in the
 * destination directory. Rows are read in order. A change of output name closes the current file
 * with writeFooter and opens the next with writeHeader, so rows meant for one file must be
 * contiguous. An optional third argument is either a file-count limit or a value set name filter.
 */
package zenvizo.port.dmp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

public class ExtractJeuxDeValeurs {

	
	
public static void main(String[] args) throws Exception {
		
		String csv=args[0];
		String dest=args[1];
		String lastOutput = null;
		int loops = Integer.MAX_VALUE;
		String jeux = null;
		
		// A numeric args[2] limits how many files are written; any other text keeps only rows
		// whose value set name equals it.
		if (args.length > 2) {
			try {
				loops = Integer.parseInt(args[2]);
			} catch (Exception x) {
				jeux = args[2];
			}
		}

		BufferedReader in = new BufferedReader(new FileReader(csv));
		String line = null;
		BufferedWriter out = null;
		int i = 0;
		while (i < loops && (line = in.readLine()) != null) {
			if (line.trim().length() == 0 || line.trim().charAt(0) == '#')
				continue;

			System.err.println(line);
			
			// StringTokenizer skips empty tokens, so each ";" is prefixed with a space to keep
			// empty fields: "a;;b" becomes "a ; ;b", giving "a ", " " and "b", which clean trims
			// to "a", "" and "b".
			StringTokenizer st = new StringTokenizer(line.replace(";", " ;"),";");
			String valueSetOID = st.nextToken();
			valueSetOID = clean(valueSetOID);
			// Rows with fewer than six fields are skipped; an optional seventh field names the
			// output file.
			if (!st.hasMoreTokens())
				continue;
			String valueSetName = st.nextToken();
			valueSetName = clean(valueSetName);
			
			if (jeux != null && !valueSetName.equals(jeux))
				continue;
				
			if (!st.hasMoreTokens())
				continue;
			String code = st.nextToken();
			code = clean(code);
			
			if (!st.hasMoreTokens())
				continue;
			String displayName = st.nextToken();
			displayName = clean(displayName);
			
			if (!st.hasMoreTokens())
				continue;
			String codeSystemName = st.nextToken();
			codeSystemName = clean(codeSystemName);
			
			if (!st.hasMoreTokens())
				continue;
			String codeSystem = st.nextToken();
			codeSystem = clean(codeSystem);
			
			String fileName = null;
			if (st.hasMoreTokens())
				fileName = clean(st.nextToken());
			// A missing or empty file name defaults to the value set name plus ".xml", so set "X"
			// goes to "X.xml".
			if (fileName == null || fileName.length() == 0)
				fileName = valueSetName + ".xml";
			else
				fileName = clean(fileName);
			
			// i counts finished files. With loops=1, the second output name sets i to 1, the first
			// file gets its footer and main returns.
			if (!fileName.equals(lastOutput))
			{
				if (lastOutput != null)
					i++;
				
				if (out != null)
					writeFooter(out);
				
				if (i == loops)
					return;
				
				lastOutput = fileName;
				out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest + File.separatorChar + fileName), "UTF-8"));
				writeHeader(out, valueSetOID, valueSetName);
			}
			
			// Concept attributes are escaped, while the header's OID and name are written as they
			// are.
			out.write("\t\t\t<Concept code=\"" + escape(code)  + "\" displayName=\"" + escape(displayName) + "\" codeSystem=\""+escape(codeSystem)+"\" codeSystemName=\""+ escape(codeSystemName) +"\"> </Concept>");
			out.newLine();
		}
		
		in.close();

		// Closes the last open file after the input ends.
		writeFooter(out);
	}
	
	/**
	 * Values are not escaped here; only no-break spaces are turned into
	 * spaces and ends trimmed.
	 */
	private static String clean(String val) {
		val = val.replace('\u00A0',' ');
		val = val.trim();
		return val;
	}
	
	/**
	 * "&" is replaced first so the entities added by the later replacements are not escaped again.
	 */
	private static String escape(String val) {
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	private static void writeHeader(BufferedWriter out, String valueSetOID, String valueSetName) throws Exception {
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.newLine();
		out.write("<RetrieveValueSetResponse xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:ihe:iti:svs:2008 SVS.xsd\" xmlns=\"urn:ihe:iti:svs:2008\">");
		out.newLine();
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
		// Closing here means the caller must open a new writer before writing again.
		out.close();
	}
}
