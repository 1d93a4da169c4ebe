/*
 * Converts JSON object text to XML by letting org.json render the object's keys as elements and
 * wrapping the result in one root element. When indentation is requested, that text is parsed into
 * a DOM record and reassembled with two-space indentation and no header.
 */
package zenvizo.util;

import java.text.ParseException;
import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomIndexedRecord;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class Json2Xml {
	public static String toXml(String content, String root, boolean indent) throws ParseException {
		// A null or empty root name falls back to "root", so the output always has a single
		// enclosing element.
		if (StringUtility.isEmpty(root)) root = "root";
		String retour = null;
		try {
			JSONObject json = new JSONObject(content);
			retour = '<'+root+'>' + XML.toString(json) + "</"+root+'>';
		} catch (JSONException e) {
			// The JSON library reports no usable position, so the error offset is always 0.
			throw new ParseException(e.getMessage(), 0);
		}

		if (indent) {
			XmlParser parser = new XmlParser();
			DomIndexedRecord record = DelegateRec.createIndexedRecord();
			parser.parse(retour, record, new Properties());

			record.setMetaData(new DomMetaDataImpl());
			record.getMetaData().putProperty("header", "false");
			record.getMetaData().putProperty("indent", "true");
			record.getMetaData().putProperty("tab", "2");

			XmlAssembler ass = new XmlAssembler();
			retour = (String)ass.assemble(record, null, null);
		}

		return retour;
	}

	public static void main(String args[]) throws Exception {
		System.out.println(Json2Xml.toXml(FileContent.getContentAsString(args[0]), "data", true));
	}
}
