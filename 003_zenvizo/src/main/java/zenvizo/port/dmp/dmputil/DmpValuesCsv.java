/*
 * Command-line tool that parses the XML file named by args[0] and takes the children of the first
 * ValueSet/ConceptList element. It prints a CSV header and then one row per child, built from its
 * code, displayName and codeSystem attributes.
 */
package zenvizo.port.dmp.dmputil;

import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.FileContent;



public class DmpValuesCsv {
	
	 public static void main(String args[]) throws Exception {
		String xpath = "ValueSet/ConceptList";
		
		DomMappedRecordImpl record = (DomMappedRecordImpl)DelegateRec.createMappedRecord();
		new XmlParser().parse(FileContent.getContent(args[0]), record, new Properties());
		DomIndexedRecord xml = record.getIndexedRecord();
		if (xpath != null && xpath.length() > 0) {
			// Only the first match is used; with no match, de[0] throws and no rows are printed.
			DomElement de[] = (DomElement[])record.get(xpath);
			xml = ((DomMappedRecordImpl)de[0]).getIndexedRecord();
		}
		System.out.println("\"Code interne\",\"Code DMP\",\"Description\",\"Code systeme\"");
        for (int i = 0; i < xml.size(); i++) {
            DomElement de = (DomElement)xml.get(i);
			String code = de.getAttribute("code");
			String displayName = de.getAttribute("displayName");
			String codeSystem = de.getAttribute("codeSystem");
			// The leading comma leaves the "Code interne" column empty. code is written unquoted
			// and the other two values in double quotes.
			System.out.println(","+code+",\""+displayName+"\",\""+codeSystem+"\"");
		}
	}
}
