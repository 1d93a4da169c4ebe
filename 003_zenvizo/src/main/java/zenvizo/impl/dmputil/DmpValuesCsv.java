/*
 * Converts an XML value set, named by the first argument, into CSV on standard output. It parses
 * the file into a DOM record and moves to the first element matched by ValueSet/ConceptList. It
 * then prints a four-column header and one row for each child of that element.
 */
package zenvizo.impl.dmputil;

import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.FileContent;

public class DmpValuesCsv
{
	public static void main(String[] args) throws Exception
	{
		String xpath = "ValueSet/ConceptList";

		DomMappedRecordImpl rec = (DomMappedRecordImpl)DelegateRec.createMappedRecord();
        XmlParser parser = new XmlParser();
        parser.parse(FileContent.getContent(args[0]), rec, new Properties());
        
        DomIndexedRecord xml = rec.getIndexedRecord();
        
        if (xpath != null && xpath.length() > 0) {
        	DomElement[] de = (DomElement[])rec.get(xpath);
        	xml = ((DomMappedRecordImpl)de[0]).getIndexedRecord();
        }
        
        System.out.println("\"Code interne\",\"Code DMP\",\"Description\",\"Code systeme\"");

        for (int i=0;i<xml.size();i++) {
        	DomElement de = (DomElement)xml.get(i);
        	String code = de.getAttribute("code");
        	String displayName = de.getAttribute("displayName");
        	String codeSystem = de.getAttribute("codeSystem");
        	// The leading comma leaves the Code interne column empty; code is written without
        	// quotes, while the other two attributes are quoted.
        	System.out.println(","+code+",\""+displayName+"\",\""+codeSystem+"\"");
        }

		
	}
}
