/*
 * Forces the alternate space-separated layout for the correspondent and prescriber lines by making
 * isAlternate return true whatever the properties. Its main parses the file named by the first
 * argument with tracing on and prints the XML to standard error.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

@ClassVersion(date="08/12/2015",reason="new")
public class HprimMedCodecAlt extends HprimMedCodec 
{
	@Override
	protected boolean isAlternate(String name,Properties prop)
	{
		return true;
	}
	public static void main (String[] args) throws Exception
	{
	  String content = new String(FileContent.getContent(args[0]));
	  DomIndexedRecordImpl rec = new DomIndexedRecordImpl();
	  DomMetaDataImpl md = new DomMetaDataImpl();
	  rec.setMetaData(md);
	  md.setParser("zenvizo.record.HprimMedCodecAlt");
	  md.setAssembler("zenvizo.record.HprimMedCodecAlt");
	  md.put("parse-trace","true");
	  md.put("generate-all","true");
	  md.put("indent", "true");
	  // A second argument such as "skip-3" passes "3" as skip-header.
	  if (args.length>1 && args[1].startsWith("skip-"))
	    md.put("skip-header", args[1].substring(5));
	  rec.parse(content);
	  System.err.println(rec.toXml());
	}
}
