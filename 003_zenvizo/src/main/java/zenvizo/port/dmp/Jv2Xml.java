/*
 * Converts a ';'-separated value-set file into an SVS document built as a DomRecord tree, then
 * writes it to one or more files in the working directory. Row 1 gives the id (column 1) and type
 * (column 2), row 2 column 2 gives the version, and row 3 is skipped. Each later row gives
 * codeSystem, code and displayName. The type selects the output names through map.
 */
package zenvizo.port.dmp;

import com.Ostermiller.util.CSVParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.StringUtility;

/**
 * Convertit un fichier CSV de jeu de valeurs (separateur ';') au format
 * XML RetrieveValueSetResponse.
 * 
 */
public class Jv2Xml {
	
	/**
	 * Maps a value-set type to output file names; a comma-separated value, as for subjectRole,
	 * writes the same document to each file.
	 */
	static HashMap<String, String> map = new HashMap<String, String>();
	
	static {
		map.put("classCode", "JB_classeDocuments.xml");
		map.put("confidentialityCode", "JB_cdaConfidentiality.xml");		
		map.put("contentTypeCode", "JB_typeActivite.xml");
		map.put("QualiteRepresentantLegal", "JB_legalRepresentative.xml");
		map.put("subjectRole", "JB_vihfSpeciality.xml,JB_vihfProfession.xml");
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		CSVParser parser = new CSVParser(new FileReader(file), ';');
		DomRecord record = DelegateRec.createIndexedRecord();
		record.setMetaData(DelegateRec.createMetaData());
		record.getMetaData().putProperty("indent", "true");
		record.getMetaData().putProperty("tab", "4");
		record.getMetaData().putProperty("encoding", "UTF-8");
		record.setAttribute("xmlns:xi", null);
		record.setAttribute("xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		record.setAttribute("xsi:schemaLocation", "urn:ihe:iti:svs:2008 SVS.xsd");
		record.setAttribute("xmlns", "urn:ihe:iti:svs:2008");
		record.setRecordName("RetrieveValueSetResponse");
		// The three header rows are read before any concept, so a shorter file or row fails here.
		String[] h1 = parser.getLine();

		String[] h2 = parser.getLine();
		parser.getLine();
		String type = h1[2];
		DomRecord ValueSet = record.addRecord("ValueSet");
		ValueSet.setAttribute("id", h1[1]);
		ValueSet.setAttribute("displayName", type);
		ValueSet.setAttribute("version", h2[2]);

		DomRecord ConceptList = ValueSet.addRecord("ConceptList");
		String[] tab;
		while ((tab = parser.getLine()) != null) {
			DomData dd = ConceptList.addData("Concept");
			dd.setAttribute("code", tab[1]);
			dd.setAttribute("displayName", tab[2]);
			dd.setAttribute("codeSystem", tab[0]);
		}
		parser.close();

		// Unmapped types get a default name: type "X" is written to "CI-SIS_jdv_X.xml", while
		// "classCode" goes to JB_classeDocuments.xml.
		String output = "CI-SIS_jdv_" + type + ".xml";
		if (map.get(type) != null) {
			output = map.get(type);
		}
		String[] f = StringUtility.toArray(output, ",", true);
		// Names are relative to the working directory, and the record is assembled again for each
		// file.
		for (int i = 0; i < f.length; i++) {
			FileOutputStream fos = new FileOutputStream(f[i]);
			// getBytes encodes in UTF-8, matching the encoding the document declares.
			fos.write(((String) record.assemble()).getBytes("UTF-8"));
			fos.flush();
			fos.close();
			System.out.println("Fichier " + f[i] + " créé pour le type " + type);
		}
	}
}
