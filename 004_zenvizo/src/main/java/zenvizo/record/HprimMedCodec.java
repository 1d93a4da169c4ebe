/*
 * Converts between a line-based patient report text and a tree of indexed records, in both
 * directions. parse reads each patient block into a PATIENT record: first a fixed sequence of
 * header lines, then free report lines up to a lab or end marker, then pipe-delimited TEX/RES
 * lines grouped into RESULTAT sub-records. assemble walks the same records by position and writes
 * the lines back with CRLF endings and the same markers, so it depends on the child order that
 * parse creates. Properties switch tracing, trimming, strict length checks, header skipping and
 * the alternate correspondent/prescriber layout, which isAlternate decides and a subclass can
 * override.
 */
package zenvizo.record;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringParser;

/**
 * This class permits to parse and to assemble an H_PRIM_MED document.<br>
 */
@ClassVersion(date={"07/09/2010","05/06/2013","01/12/2015","03/12/2015","08/12/2015","22/05/2018","17/12/2021" }
 ,reason={"bug fixed : parse + assemble when no results","bug fixed : parse on empty CodePostal/Ville","alt-code-correspondant + alt-code-prescripteur","skip-header + bug fixed in RES parse","isAlternate()","bug fixed : check for at least 11 char (not 12) for CodeCorrespondant/NomCorrespondant parse","strict + main with args"} 
)
public class HprimMedCodec implements RecordParser,RecordAssembler
{
	
  // Names given, in order, to the pipe tokens after the leading tag of a non-TEX result line;
  // tokens beyond the thirteenth are dropped, and a shorter line simply yields fewer fields.
  static final String[] resFields = {"Libelle","Code","Type","Resultat1","Unite1","LimiteInferieure1","LimiteSuperieure1","Anormalite","Statut","Resultat2","Unite2","LimiteInferieure2","LimiteSuperieure2"};
  static final String nl = "\r\n";
  
  // True only when prop maps name to the exact string "true"; a null prop gives false, and because
  // get is used, default properties are not consulted.
  protected boolean isAlternate(String name,Properties prop)
  {
	  if (prop == null)
		  return false;
	  return "true".equals(prop.get(name));
  }
  
  /**
   * Parse an H_PRIM_MED document into the specified Record.
   * @param data The H_PRIM_MED document.
   * @param record The record into which parsing takes place.
   * @param prop The properties.
   */
  @Override
  public boolean parse(Object data,DomRecord record,Properties prop) 
    throws MissingResourceException, ParseException
  {
	  // The data must be a String, otherwise the cast throws ClassCastException.
	  LineNumberReader in = new LineNumberReader(new StringReader((String)data));
	  int i=0;
	  // The record is cleared first so that parse replaces any earlier content instead of
	  // appending to it.
	  record.clear();
	  String line = null;
	  DomIndexedRecordImpl dir = null;
	  // The record must be the indexed implementation or a mapped one wrapping it; any other type
	  // fails the cast.
	  if (record instanceof DomIndexedRecordImpl)
		  dir = (DomIndexedRecordImpl)record;
	  else
		  dir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
	  DomData el;
	  DomIndexedRecordImpl pat;
	  boolean trace = false;
	  boolean trim = false;
	  boolean strict = false;
	  // Number of leading lines to discard; a non-numeric skip-header value is ignored and leaves
	  // 0.
	  int skipLine = 0;
	  boolean altCodeCorrespondant = isAlternate("alt-code-correspondant",prop);
	  boolean altCodePrescripteur = isAlternate("alt-code-prescripteur",prop);
	  if (prop!=null)
	  {
		  trace = "true".equals(prop.get("parse-trace")); 
		  trim = "true".equals(prop.get("trim"));
		  strict = "true".equals(prop.get("strict"));
		  if (prop.getProperty("skip-header")!=null)
			  try
			  {
				  skipLine = Integer.parseInt(prop.getProperty("skip-header"));
			  }
			  catch (Exception ex) {}
	  }
	  try {
		  line = in.readLine();
		  // Each pass reads one patient block; the loop ends at end of input or at a line
		  // containing *FINFICHIER*.
		  while (true) 
		  {
			  if (trace)
				  System.err.println("["+line+"]");
			  // Input that ends in the middle of a block returns false and leaves the records
			  // filled so far.
			  if (line == null)
				  return false;
			  while (skipLine>0)
			  {
				  skipLine--;
				  line = in.readLine();
				  if (line == null)
					return false; 
			  }

			  pat = (DomIndexedRecordImpl)dir.addRecord("PATIENT");
			  el = pat.addData("CodePatient");
			  if (trim) line = line.trim();
			  el.setValue(line);
					 
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("NomPatient");
			  if (trim) line = line.trim();
			  el.setValue(line);
					 
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("PrenomPatient");
			  if (trim) line = line.trim();
			  el.setValue(line);
					    
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("Adresse");
			  if (trim) line = line.trim();
			  el.setValue(line);
					  
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  // The second address line reuses the name Adresse, so a patient holds two Adresse
			  // entries in order.
			  el = pat.addData("Adresse");
			  if (trim) line = line.trim();
			  el.setValue(line);
					    
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  // Splits at the first space, e.g. "75001 PARIS" gives CodePostal "75001" and Ville
			  // "PARIS"; a line without a space becomes the city with an empty postal code.
			  int sep = line.indexOf(" ");
			  if (sep != -1) 
			  {
				  el = pat.addData("CodePostal");
				  String s = line.substring(0, sep);
				  if (trim) s = s.trim();
				  el.setValue(s);
						    
				  el = pat.addData("Ville");
				  s = line.substring(sep+1);
				  if (trim) s = s.trim();
				  el.setValue(s);
			  }
			  else 
			  {
				  el = pat.addData("CodePostal");
				  el.setValue("");
				  el = pat.addData("Ville");
				  if (trim) line = line.trim();
				  el.setValue(line);
			  }
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("DateNaissance");
			  if (trim) line = line.trim();
			  el.setValue(line);
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  // Split at the first space into number and extension; unlike most fields, this line
			  // and NumeroDossier are never trimmed.
			  sep = line.indexOf(" ");
			  el = pat.addData("SecuriteSociale");
			  if (sep == -1)
				  el.setValue(line);
			  else
				  el.setValue(line.substring(0, sep));
			  el = pat.addData("ExtSecuriteSociale");
			  if (sep == -1)
				  el.setValue("");
			  else
				  el.setValue(line.substring(sep+1));
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("NumeroDossier");
			  el.setValue(line);
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  el = pat.addData("DateDossier");
			  if (trim) line = line.trim();
			  el.setValue(line);
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  // In strict mode a correspondent line shorter than 11 characters stops parsing with
			  // false.
			  if (line.length()<11 && strict)
				  return false;
			  String CodeCorrespondant = "";
			  String NomCorrespondant = "";
			  // Alternate layout: the code runs up to the first space and the trimmed rest is the
			  // name; a line with no space, or one starting with a space, becomes the whole code
			  // with an empty name.
			  if (altCodeCorrespondant)
			  {
			    CodeCorrespondant = line;
			    int sp = CodeCorrespondant.indexOf(' ');
			    if (sp > 0)
			    {
			    	NomCorrespondant = CodeCorrespondant.substring(sp+1).trim();
				    CodeCorrespondant = CodeCorrespondant.substring(0,sp);
			    }
			  }
			  else if (line.length()>=11)
			  {
			    // Fixed layout: characters 0 to 9 are the code and index 11 onward the name, so
			    // index 10 is skipped as a separator; "ABC1234567 DR X" gives "ABC1234567" and "DR
			    // X". Shorter lines outside strict mode leave both empty.
			    CodeCorrespondant = line.substring(0, 10);
			    NomCorrespondant = line.substring(11);
			  }
			  if (trim) { CodeCorrespondant = CodeCorrespondant.trim(); NomCorrespondant = NomCorrespondant.trim(); }
			  el = pat.addData("CodeCorrespondant");
			  el.setValue(CodeCorrespondant);
			  el = pat.addData("NomCorrespondant");
			  el.setValue(NomCorrespondant);
			  line = in.readLine();
			  if (trace)
				  System.err.println("["+line+"]");
			  if (line == null)
				  return false;
			  // The prescriber line needs 11 characters, like the correspondent line, in both the
			  // strict check and the fixed-column branch. So an 11-character prescriber line yields
			  // an empty name.
			  if (line.length()<11 && strict)
				  return false;
			  String CodePrescripteur = "";
			  String NomPrescripteur = "";
			  if (altCodePrescripteur)
			  {
			    CodePrescripteur = line;
			    int sp = CodePrescripteur.indexOf(' ');
			    if (sp > 0)
			    {
			    	NomPrescripteur = CodePrescripteur.substring(sp+1).trim();
				    CodePrescripteur = CodePrescripteur.substring(0,sp);
			    }
			    else
			    	NomPrescripteur = "";
			  }
			  else if (line.length()>=11)
			  {
			    CodePrescripteur = line.substring(0, 10);
			    NomPrescripteur = line.substring(11);
			  }
			  if (trim) { CodePrescripteur = CodePrescripteur.trim(); NomPrescripteur = NomPrescripteur.trim(); }
			  el = pat.addData("CodePrescripteur");
			  el.setValue(CodePrescripteur);
			  el = pat.addData("NomPrescripteur");
			  el.setValue(NomPrescripteur);
			  // Set when the report ends directly on the FIN marker, meaning the block has no lab
			  // section.
			  boolean fin = false;
			  // Markers are matched anywhere in the line; if input ends here, fin stays false and
			  // an empty RESULTAT is still added below.
			  while ((line = in.readLine()) != null) 
			  {
				  if (trace)
					  System.err.println("["+line+"]");
				  if (line.indexOf("****LAB****") != -1)
					  break;
				  if (line.indexOf("****FIN****") != -1) 
				  {
					  fin = true;
					  break;
				  }
				  el = pat.addData("CompteRendu");
				  if (trim) line = line.trim();
				  el.setValue(line);
			  }
			  // Records whether the previous result line was TEX; a TEX line after RES lines opens
			  // a new RESULTAT, so each RESULTAT holds leading texts followed by its RES lines.
			  boolean tex = true;
			  if (!fin) 
			  {
				  DomIndexedRecordImpl resultat = (DomIndexedRecordImpl)pat.addRecord("RESULTAT");
				  while ((line = in.readLine()) != null) 
				  {
					  if (trace)
						  System.err.println("["+line+"]");
					  if (line.indexOf("****FIN****") != -1)
						  break;
					  if (line.trim().length() == 0)
						  continue;
					  if (line.startsWith("TEX")) 
					  {
						  if (!tex) 
						  {
							  resultat = (DomIndexedRecordImpl)pat.addRecord("RESULTAT");
							  tex = true;
						  }
						  // The tag token is skipped and only the next token, if any, is stored as
						  // Texte.
						  StringParser st = new StringParser(line, "|");
						  st.nextToken();
						  if (st.hasMoreTokens()) 
						  {
							  el = resultat.addData("Texte");
							  String s1 = st.nextToken();
							  if (trim) s1 = s1.trim();
							  el.setValue(s1);
						  }
					  } 
					  else 
					  {
						  // Any non-blank line not starting with TEX is taken as a result,
						  // whatever its tag.
						  tex = false;
						  DomIndexedRecordImpl res = (DomIndexedRecordImpl)resultat.addRecord("RES");
						  StringParser st = new StringParser(line, "|");
						  st.nextToken();
						  for (i = 0; st.hasMoreTokens() && i < resFields.length; i++) 
						  {
							  String s1 = st.nextToken();
							  el = res.addData(resFields[i]);
							  if (trim) s1 = s1.trim();
							  el.setValue(s1);
						  }
					  }
				  }
			  }
			  // This line either ends the file or is the next patient's CodePatient, which the
			  // loop top then uses.
			  line = in.readLine();
			  if (line == null || line.indexOf("*FINFICHIER*") != -1)
			    break;
		  }
		  in.close();
	  } 
	  catch (IOException ex) 
	  {
	  }
	  return true;
  }
  
  /**
   * Assemble the content of a {@link DomRecord} into an H_PRIM_MED document.
   * @param record The record to assemble.
   * @return the H_PRIM_MED document.
   */
  @Override
  public Object assemble (DomRecord record,Properties prop,Object container)
    throws IllegalArgumentException
  {
	int patNum;
    Object obj;
    StringBuilder sb = new StringBuilder();
    DomIndexedRecordImpl dir = null;
    if (record instanceof DomIndexedRecordImpl)
  	  dir = (DomIndexedRecordImpl)record;
    else
  	  dir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
	// Each child of the top record is treated as a patient record.
	patNum = dir.size();
	for (int pidx=0;pidx<patNum; pidx++) 
	{
      DomIndexedRecordImpl pat = (DomIndexedRecordImpl)dir.get(pidx);
      // Fields are read by position in the order parse adds them: CodePatient, NomPatient,
      // PrenomPatient, two Adresse, CodePostal, Ville, DateNaissance, SecuriteSociale,
      // ExtSecuriteSociale, NumeroDossier, DateDossier; a record built in another order writes
      // values on the wrong lines.
      int idx = 0;
      DomData elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      // Postal code and city share one line joined by a space, the form parse splits.
      sb.append(elem.getValue()).append(' ');
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(' ');
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      sb.append(elem.getValue()).append(nl);
      elem = (DomData)(pat.get(idx++));
      String v = (String)elem.getValue();
      elem = (DomData)(pat.get(idx++));
      String v2 = (String)elem.getValue();
      // In the alternate layout, null values become empty and the code is written unpadded, still
      // followed by a space and the name.
      boolean altCodeCorrespondant = isAlternate("alt-code-correspondant",prop);
      if (altCodeCorrespondant)
      {
    	if (v==null) v="";
    	if (v2==null) v2="";
      }
      else
      {
        // Fixed layout: an empty code becomes "." and the code is padded to 10 characters, so the
        // name lands at index 11 where parse expects it; "AB" is followed by eight spaces, then
        // the separator. Longer codes are not cut.
        if (v==null || v.length()==0) v=".";
        while (v.length()<10)
        	v+=" ";
      }
      sb.append(v).append(' ');
      sb.append(v2).append(nl);
      elem = (DomData)(pat.get(idx++));
      v = (String)elem.getValue();
      elem = (DomData)(pat.get(idx++));
      v2 = (String)elem.getValue();
      boolean altCodePrescripteur = isAlternate("alt-code-prescripteur",prop);
      if (altCodePrescripteur)
      {
    	if (v==null) v="";
    	if (v2==null) v2="";
      }
      else
      {
        if (v==null || v.length()==0) v=".";
        while (v.length()<10)
        	v+=" ";
      }
      sb.append(v).append(' ');
      sb.append(v2).append(nl);
      // Consecutive CompteRendu entries become report lines; the first child with another name
      // ends the report.
      while (idx < pat.size())      
      {
        DomElement del = (DomElement)pat.get(idx);
        if (!del.getElementName().equals("CompteRendu"))
          break;
        elem = (DomData)del;
        idx++;
        sb.append(elem.getValue()).append(nl);
      }
      // Any child left after the report, even an empty RESULTAT, triggers the lab marker, matching
      // what parse produces when no FIN follows the report.
      if (idx<pat.size())
      {
	    sb.append("****LAB****").append(nl);
	
	    int sz = pat.size();
	    while (idx < sz) 
	    {
	      obj = pat.get(idx);
	      // Only indexed sub-records are written; other remaining children are skipped.
	      if (obj instanceof DomIndexedRecord) 
	      {
	        DomIndexedRecord resultat2 = (DomIndexedRecord)pat.get(idx);
	        int resSz = resultat2.size();
	        
	        for (int i=0;i<resSz;i++)
	        {
	          DomElement del= ((DomElement)resultat2.get(i));
	          // Texte becomes "TEX|" plus its value; any other element becomes "RES|" and every
	          // field followed by a pipe, e.g. "Glu","GLU" gives "RES|Glu|GLU|", which parse maps
	          // back to the same fields.
	          if (del.getElementName().equals("Texte")) 
	          {
	            sb.append("TEX|");
	            if (del instanceof DomData)
	            {
	              elem = (DomData)del;
	              sb.append(elem.getValue());
	            }
	            sb.append(nl);
	          } 
	          else
	          {
	            sb.append("RES|");
	            if (del instanceof DomIndexedRecord)
	            {
	              DomIndexedRecord res = (DomIndexedRecord)del;
	              int rs = res.size();
	              for (int j=0;j<rs;j++)
	              {
	                elem = (DomData)res.get(j);
	                sb.append(elem.getValue()).append('|');
	              }
	            }
	            sb.append(nl);
	          }
	        }
	      }
	      idx++;
	    }
      }
      sb.append("****FIN****").append(nl);
	}
	// Closing marker after all patients; parse stops on a line containing *FINFICHIER*, which this
	// one does.
	sb.append("****FINFICHIER****").append(nl);
	return sb.toString();
  }

  // Command-line driver: parses the file given by -f, prints the record as XML, and with -assemble
  // also prints the reassembled text.
  public static void main (String[] args) throws Exception
  {
	  String filename = null;
	  int skip = 0;
	  boolean assemble = false;
	  boolean alt = false;
	  boolean debug = false;
	  boolean genall = true;
	  boolean trim = false;
	  // -f, -genall and -skip take the following argument only when one exists; unknown arguments
	  // are ignored, and a non-numeric -skip value throws NumberFormatException.
	  for (int i=0;i<args.length;i++)
	  {
		  if ("-f".equals(args[i]) && i < args.length-1)
		    filename = args[++i];
		  else if ("-genall".equals(args[i]) && i < args.length-1)
			  genall = "true".equals(args[++i]);
		  else if ("-skip".equals(args[i]) && i < args.length-1)
		    skip = Integer.parseInt(args[++i]);
		  else if ("-d".equals(args[i]))
			  debug = true;
		  else if ("-alt".equals(args[i]))
			  alt = true;
		  else if ("-trim".equals(args[i]))
			  trim = true;
		  else if ("-assemble".equals(args[i]))
		      assemble = true;
	  }
	  if (filename == null)
	  {
		  System.err.println("usage : <-f filename>[-d (debug)][-genall <true|false>][-trim][-skip num][-alt][-assemble]");
		  return;
	  }
	  // The bytes are decoded with the platform default charset.
	  String content = new String(FileContent.getContent(filename));
	  DomIndexedRecordImpl rec = new DomIndexedRecordImpl();
	  DomMetaDataImpl md = new DomMetaDataImpl();
	  rec.setMetaData(md);
	  // The metadata names this class as parser and assembler and holds the options under the keys
	  // that parse reads.
	  md.setParser("zenvizo.record.HprimMedCodec");
	  md.setAssembler("zenvizo.record.HprimMedCodec");
	  md.put("parse-trace",""+debug);
	  md.put("generate-all",""+genall);
	  md.put("trim",""+trim);
	  md.put("indent", "true");
	  if (alt)
	  {
	    md.put("alt-code-correspondant","true");
	    md.put("alt-code-prescripteur","true");
	  }
	  if (skip > 0)
	    md.put("skip-header",""+skip);
	  rec.parse(content);
	  System.out.println(rec.toXml());
	  if (assemble)
	  {
	      String ass = (String)rec.assemble();
	      System.out.println(ass); 
	  }
  }
}
