/*
 * Loads a fixed list of semicolon-separated code tables from classpath resources into in-memory
 * DOM trees when the class is initialised, and answers lookups of a concept's displayName or
 * codeSystem by table short name and code. Each file becomes a
 * RetrieveValueSetResponse/ValueSet/ConceptList tree with one Concept element per data line,
 * stored in the shared sets map. A lookup runs an XPath query over that tree and returns the first
 * matching concept's attribute, or null when anything fails.
 */
package zenvizo.port.mss;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse le fichier au format ";" et identifie les definitions de codes et alimente un dom.
 */
public class TabFiles {
	/**
	 * Ensemble des fichiers tabs.
	 */
	final static String[] setNames = { "RNR_G07.tab", "RNR_G08.tab", "RNR_R11.tab", "RNR_R37.tab", "RNR_R38.tab", "RNR_G15.tab", "RNR_Profil_VIHF.tab" };

	/**
	 * Table d'origine charset par fichier.
	 */
	static Map<String, String> charsets = new HashMap<String, String>();
	static {
		// Keyed by the short file name, the text between the first underscore and the last dot,
		// which is also the key loadSet uses for sets, so each entry of setNames needs a matching
		// entry here.
		charsets.put("G07", "ISO-8859-1");
		charsets.put("G08", "ISO-8859-1");
		charsets.put("R11", "ISO-8859-1");
		charsets.put("R37", "UTF-8");
		charsets.put("R38", "ISO-8859-1");
		charsets.put("G15", "ISO-8859-1");
		charsets.put("Profil_VIHF", "ISO-8859-1");
	}
	
	/**
	 * Ensemble des dom par fichier.
	 */
	static Map sets = new HashMap();
	
	/**
	 * Created by the first loadSet call and reused for every later file.
	 */
	static DocumentBuilder documentBuilder;
	
	static {
		load();
	}
	
	public static void load() {
		try {
		// The try wraps the whole loop, so the first file that fails stops the loop and the files
		// after it in setNames are not loaded.
		for( int i = 0; i < setNames.length; i++ ) {
			loadSet(setNames[i]);
		}
		} catch ( Exception x ) {
			x.printStackTrace();
		}
	}
	
	public static String getDisplayName(String set, String code) {
		return getAttribute(set, code, "displayName");
	}
	
	public static String getCodeSystem(String set, String code) {
		return getAttribute(set, code, "codeSystem");
	}
	
	/**
	 * Any failure, such as an unknown set (no document), no matching code (item(0) is null) or a
	 * query error, is printed and turned into null.
	 */
	private static String getAttribute(String set, String code, String attr) {
		try {
			Element found = search(set, code);
			return found.getAttribute(attr);
		} catch( Exception x ) {
			System.err.println("getAttribute("+ set + " " + code + " " + attr + ") " + x);
			return null;
		}	
		
	}
	/**
	 * Charge un fichier tab dans un dom, indexe par le nom court du fichier.
	 */	
	private static void loadSet(String name) throws Exception {
		StringBuilder sb = new StringBuilder("/mss/fichierTab/");
		sb.append(name);
		InputStream is = TabFiles.class.getResourceAsStream(sb.toString());
		// Les lignes jusqu'a celle commencant par <codeSystem> sont ignorees,
		// chaque ligne suivante : <codeSystem>;<code>;...;<displayName>
		
		if( documentBuilder == null ) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			documentBuilder = dbf.newDocumentBuilder();
		}
		Document doc = documentBuilder.newDocument();
		Node root = doc.createElement("RetrieveValueSetResponse");
		doc.appendChild(root);
		Node node1 = doc.createElement("ValueSet");
		root.appendChild(node1);
		Node snode = doc.createElement("ConceptList");
		node1.appendChild(snode);
		// For example RNR_Profil_VIHF.tab gives Profil_VIHF, since the cut starts after the first
		// underscore and ends before the last dot.
		int start = name.indexOf('_');
		int end = name.lastIndexOf('.');
		name = name.substring(start + 1, end);
		((Element) node1).setAttribute("displayName", name);
		
		BufferedReader in = new BufferedReader(new InputStreamReader(is, charsets.get(name)));
		String line = null;
		// Skips the header up to and including the line that starts with <codeSystem>; if no such
		// line exists the reader reaches the end and the table stays empty.
		while( (line = in.readLine()) != null ) {
			if( line.startsWith("<codeSystem>") ) {
				break;
			}
		}
		while( (line = in.readLine()) != null ) {
			// StringTokenizer drops empty fields, so consecutive semicolons count as one
			// separator; the first, second and fourth non-empty fields are kept, and a line with
			// fewer than four throws, abandoning this file before it is stored in sets.
			StringTokenizer st = new StringTokenizer(line, ";");
			Element ent = doc.createElement("Concept");
			snode.appendChild(ent);
			String tok = st.nextToken();
			
			ent.setAttribute("codeSystem", tok);
			
			tok = st.nextToken();
			ent.setAttribute("code", tok);
			
			tok = st.nextToken();
			tok = st.nextToken();
			ent.setAttribute("displayName", tok);
		}
		
		sets.put(name, doc);
		
		in.close();
	}
	
	private static Element search(String set, String code) throws Exception {
		StringBuilder sb = new StringBuilder("ValueSet/ConceptList/Concept[@code=\"");
		sb.append(code).append("\"]");
		XPath xpath = XPathFactory.newInstance().newXPath();
		Document doc = (Document) sets.get(set);
		Element root = doc.getDocumentElement();
		NodeList nl = (NodeList) xpath.evaluate(sb.toString(), root, XPathConstants.NODESET);
		return (Element) nl.item(0);
	}
	
	public static void main(String[] args) throws Exception {
		System.err.println("R38 " + getDisplayName("R38", "SCD01"));
		
		System.err.println("G08 " + getCodeSystem("G08", "8"));
		System.err.println("G08 " + getDisplayName("G08", "8"));
	}
}
