/*
 * Converts HPRIM MED text into a DOM record tree and back again. parse reads a String line by
 * line. For each patient it reads thirteen fixed lines and splits them into seventeen data
 * elements. It then reads free report lines up to ****LAB**** or ****FIN****, and after that LAB
 * lines, which it groups into RESULTAT records holding Texte values and RES records. The line
 * after a patient's end opens the next patient unless it holds *FINFICHIER* or input ends.
 * assemble walks the same tree by position and writes the lines back with \r\n endings, so it
 * depends on the element order that parse creates.
 */
package zenvizo.record;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;

/** parse and assemble a HPRIM MED message whose first line is a header
 */
@ClassVersion(date="04/05/2013", 
              reason="created from HprimMedCodec : add 1st line == header")
public class HprimMedHeaderCodec implements RecordParser, RecordAssembler 
{
    /**
     * Names for the RES columns, in the order they follow the line tag. A RES line with more than
     * thirteen columns after the tag keeps only the first thirteen, and a shorter line simply adds
     * fewer elements.
     */
    static final String[] resFields = {
        "Libelle",
        "Code",
        "Type",
        "Resultat1",
        "Unite1",
        "LimiteInferieure1",
        "LimiteSuperieure1",
        "Anormalite",
        "Statut",
        "Resultat2",
        "Unite2",
        "LimiteInferieure2",
        "LimiteSuperieure2"
        };
    /**
     * Line ending written by assemble on every platform; parse accepts any line ending that
     * LineNumberReader recognises.
     */
    static final String nl = "\r\n";
    
    /**
     * Fills record from the message text. Returns true when input ends or a *FINFICHIER* line
     * follows a complete patient. Returns false as soon as one of the thirteen fixed lines is
     * missing, leaving the partly filled PATIENT in the record. data must be a String. prop may be
     * null; its "parse-trace" and "trim" entries must equal "true" to print each line to stderr or
     * to trim values.
     */
    public boolean parse(Object data, DomRecord record, Properties prop) throws MissingResourceException, ParseException {
        LineNumberReader in = new LineNumberReader
            (new StringReader((String)data));
        record.clear();
        String line = null;
        DomIndexedRecordImpl dir = null;
        if (record instanceof DomIndexedRecordImpl) {
            dir = (DomIndexedRecordImpl) record;
        }
        else {
            // Any record that is not indexed is cast to DomMappedRecordImpl; other record types
            // end in ClassCastException.
            dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl)record).getIndexedRecord();
        }
        boolean trace = false;
        boolean trim = false;
        if (prop != null) {
            trace = "true".equals(prop.get("parse-trace"));
            trim = "true".equals(prop.get("trim"));
        }
        try {
            // The first line read becomes the first patient's EnTete; each later patient takes its
            // EnTete from the line read at the bottom of the loop.
            line = in.readLine();  // pull first line == header (EnTete)
            // une ou plusiuers listes PATIENT
            while (true) {          
                // un patient
                if (trace) {
                    System.err.println("EnTete ["+line+"]");
                }
                // An empty message yields false with no PATIENT added.
                if (line == null) {
                    return false;
                }
                DomIndexedRecordImpl pat = (DomIndexedRecordImpl) dir.addRecord ("PATIENT");
                DomData el = pat.addData ("EnTete");
                if (trim) line = line.trim();
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("CodePatient ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("CodePatient");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("NomPatient ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("NomPatient");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("PrenomPatient ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("PrenomPatient");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("Adresse (1) ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("Adresse");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("Adresse (2) ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("Adresse");
                el.setValue(line);
                
                line = in.readLine();
                if (trace) {
                    System.err.println("CodePostal / Ville ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                // Splits at the first space without trimming first. "75001 PARIS" gives CodePostal
                // "75001" and Ville "PARIS". A line with no space is all city with an empty code,
                // and a leading space also gives an empty code.
                int sep = line.indexOf(" ");
                if (sep != -1) {
                    el = pat.addData ("CodePostal");
                    String s = line.substring(0,sep);
                    if (trim) s=s.trim();
                    el.setValue(s);
                    el = pat.addData ("Ville");
                    s = line.substring(sep+1);
                    if (trim) s=s.trim();
                    el.setValue(s);
                }
                else {
                    el = pat.addData ("CodePostal");
                    el.setValue("");
                    el = pat.addData ("Ville");
                    if (trim) line = line.trim();
                    el.setValue(line);
                }

                line = in.readLine();
                if (trace) {
                    System.err.println("DateNaissance ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("DateNaissance");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("SecuriteSociale / ext ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                // Same first-space rule as the postal line: "ABC DE" gives SecuriteSociale "ABC"
                // and ExtSecuriteSociale "DE"; with no space the extension is empty.
                sep = line.indexOf(" ");
                el = pat.addData ("SecuriteSociale");
                if (sep == -1) {
                    if (trim) line = line.trim();
                    el.setValue(line);
                }
                else {
                    String s = line.substring(0,sep);
                    if (trim) s=s.trim();
                    el.setValue(s);
                }

                el = pat.addData ("ExtSecuriteSociale");
                if (sep == -1) {
                    el.setValue("");
                }
                else {
                    String s = line.substring(sep+1);
                    if (trim) s=s.trim();
                    el.setValue(s);
                }
                
                line = in.readLine();
                if (trace) {
                    System.err.println("NumeroDossier ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("NumeroDossier");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("DateDossier ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                if (trim) line = line.trim();
                el = pat.addData ("DateDossier");
                el.setValue(line);

                line = in.readLine();
                if (trace) {
                    System.err.println("Correspondant ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                // Fixed columns: code in 0..9, one separator column at 10, name from 11. A 20-char
                // line "ABC       XDUPONT JEAN" gives code "ABC       " and name "DUPONT JEAN";
                // under 11 chars the whole line is the name and the code is empty.
                if (line.length() < 11) {
                    el = pat.addData ("CodeCorrespondant");
                    el.setValue("");
                    el = pat.addData ("NomCorrespondant");
                    if (trim) line = line.trim();
                    el.setValue(line);
                }
                else {
                    String CodeCorrespondant = line.substring(0,10);
                    String NomCorrespondant = line.substring(11);
                    if (trim) {
                        CodeCorrespondant = CodeCorrespondant.trim();
                        NomCorrespondant = NomCorrespondant.trim();
                    }
                    el = pat.addData ("CodeCorrespondant");
                    el.setValue(CodeCorrespondant);
                    el = pat.addData ("NomCorrespondant");
                    el.setValue(NomCorrespondant);
                }

                line = in.readLine();
                if (trace) {
                    System.err.println("Prescripteur ["+line+"]");
                }
                if (line == null) {
                    return false;
                }
                // Prescripteur uses the same fixed columns and the same under-11-characters rule
                // as Correspondant.
                if (line.length() < 11) {
                    el = pat.addData ("CodePrescripteur");
                    el.setValue("");
                    el = pat.addData ("NomPrescripteur");
                    if (trim) line = line.trim();
                    el.setValue(line);
                }
                else {
                    String CodePrescripteur = line.substring(0,10);
                    String NomPrescripteur = line.substring(11);
                    if (trim) {
                        CodePrescripteur = CodePrescripteur.trim();
                        NomPrescripteur = NomPrescripteur.trim();
                    }
                    el = pat.addData ("CodePrescripteur");
                    el.setValue(CodePrescripteur);
                    el = pat.addData ("NomPrescripteur");
                    el.setValue(NomPrescripteur);
                }

                // fin stays false both when ****LAB**** was met and when input ran out inside the
                // report, so the LAB block below runs in both cases; an exhausted input still gets
                // one empty RESULTAT.
                boolean fin = false;
                // corps
                while ((line=in.readLine()) != null) {
                    if (trace) {
                        System.err.println("["+line+"]");
                    }
                    if (line.indexOf("****LAB****") != -1) {
                        // section LAB

                        break;
                    }
                    if (line.indexOf("****FIN****") != -1) {
                        // end de message
                        fin = true;
                        break;
                    }

                    el = pat.addData ("CompteRendu");
                    if (trim) line = line.trim();
                    el.setValue(line);
                }

                // tex records whether the last LAB line was TEX. It starts true, so a first TEX
                // line goes into the RESULTAT created just below instead of opening another.
                boolean tex = true;
                if (! fin) {
                    // section LAB
                    DomIndexedRecordImpl resultat = (DomIndexedRecordImpl) pat.addRecord("RESULTAT");
                    while ((line=in.readLine()) != null) {
                        if (trace) {
                            System.err.println("["+line+"]");
                        }
                        if (line.indexOf("****FIN****") != -1) {
                            break;
                        }
                        // Blank or whitespace-only LAB lines are ignored and do not change the
                        // TEX/RES grouping.
                        if (line.trim().length() == 0) continue;

                        // A TEX line after RES lines opens a new RESULTAT; consecutive TEX lines
                        // share one. For example, TEX, RES, RES, TEX, RES gives two records:
                        // {Texte, RES, RES} and {Texte, RES}.
                        if (line.startsWith("TEX")) {
                            if (! tex) {
                                //changement
                                resultat = (DomIndexedRecordImpl) pat.addRecord("RESULTAT");
                                tex=true;
                            }
                            // TEX
                            StringTokenizer st = new StringTokenizer(line, "|");
                            // StringTokenizer merges adjacent separators and only the token after
                            // the tag is kept. "TEX||note|more" stores "note", and "TEX" alone
                            // adds no Texte.
                            st.nextToken(); //skip first field
                            if (st.hasMoreTokens()) {
                                el = resultat.addData ("Texte");
                                String s1 = st.nextToken();
                                if (trim) s1=s1.trim();
                                el.setValue(s1);
                            }
                            
                        }
                        else {
                            // Any other non-blank line is read as RES, whatever its tag.
                            tex = false;
                            // RES
                            DomIndexedRecordImpl res = (DomIndexedRecordImpl) 
                                resultat.addRecord("RES");
                            // Empty columns are kept in place, so "RES||x" yields an empty value
                            // then "x"; trailing empty columns are dropped.
                            String[] f = line.split("\\|");
                            // f[0] is the line tag and is skipped
                            for (int i=0;
                                 i+1 < f.length && i<resFields.length;i++) {
                                // i indexes resFields while the value comes from column i+1.
                                // "RES|Glucose|GLU|N|5.2" sets Libelle=Glucose, Code=GLU, Type=N
                                // and Resultat1=5.2, then stops.
                                el = res.addData (resFields[i]);
                                String s1 = f[i+1];
                                if (trim) s1=s1.trim();
                                el.setValue(s1);
                            }
                        }
                    }
                }
                
                // After a patient ends, a null line or a line containing *FINFICHIER* (which
                // ****FINFICHIER**** matches) ends parsing with true. Any other line becomes the
                // next PATIENT's EnTete.
                line = in.readLine();
                if (line == null) {
                    break;
                }
                if (line.indexOf ("*FINFICHIER*") != -1){
                    break;
                }
            }
            in.close();
            return true;
        }
        catch (IOException x) { }
        return true;
    }

    /**
     * Writes every child of record back as HPRIM MED text and returns it as a String; prop and
     * container are not read. Each patient must start with the seventeen DomData elements in
     * parse's order, because they are fetched by position and cast without checking their names.
     */
    public Object assemble (DomRecord record, Properties prop, Object container) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        DomIndexedRecordImpl dir = null;
        if (record instanceof DomIndexedRecordImpl) {
            dir = (DomIndexedRecordImpl) record;
        }
        else {
            dir = (DomIndexedRecordImpl) ((DomMappedRecordImpl)record).getIndexedRecord();
        }

        int patNum = dir.size();
        for (int pidx=0; pidx< patNum; pidx++) {
            DomIndexedRecordImpl pat = (DomIndexedRecordImpl) dir.get(pidx);
            DomData elem ;
            String v;
            int idx=0;
            int sz;
            elem =  (DomData) pat.get(idx++); //Entete
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //CodePatient;
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //NomPatient;
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //PrenomPatient;
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //Adresse;
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //Adresse;
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //CodePostal
            // CodePostal and Ville share one line joined by a space. An empty code gives a line
            // starting with a space, which parse splits back into an empty code and the city.
            sb.append(elem.getValue()).append(' ');
            elem =  (DomData) pat.get(idx++); //Ville
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //DateNaissance
            sb.append(elem.getValue()).append(nl);

            elem =  (DomData) pat.get(idx++); //SecuriteSociale
            // Same join for SecuriteSociale and its extension; an empty extension leaves a
            // trailing space that parse reads back as an empty extension.
            sb.append(elem.getValue()).append(' ');
            elem =  (DomData) pat.get(idx++); //Extension
            sb.append(elem.getValue()).append(nl);

            elem =  (DomData) pat.get(idx++); //NumeroDossier
            sb.append(elem.getValue()).append(nl);
            elem =  (DomData) pat.get(idx++); //DateDossier
            sb.append(elem.getValue()).append(nl);

            elem =  (DomData) pat.get(idx++); //Correspondant code
            v = (String) elem.getValue(); //Correspondant code
            // A null or empty code is written as "." and padded to ten characters, then one
            // separator space is added, so the name starts at column 11 where parse reads it. "AB"
            // becomes "AB" plus eight spaces plus the separator. A code longer than ten characters
            // is not cut, so it shifts the name.
            if (v==null || v.length()==0) v = ".";
            while (v.length() < 10) {
                v += " ";
            }
            sb.append(v).append(' ');
            elem =  (DomData) pat.get(idx++); //Correspondant nom
            sb.append(elem.getValue()).append(nl);

            elem =  (DomData) pat.get(idx++); //Prescripteur code
            v = (String) elem.getValue(); //Prescripteur code
            // Same ten-column layout as the Correspondant line.
            if (v==null || v.length()==0) v = ".";
            while (v.length() < 10) {
                v += " ";
            }
            sb.append(v).append(' ');
            elem =  (DomData) pat.get(idx++); //Prescripteur nom
            sb.append(elem.getValue()).append(nl);

            // while CompteRendu section
            while (idx < pat.size()) {
                DomElement del = (DomElement) pat.get(idx);
                if (! del.getElementName().equals("CompteRendu")) {
                    break;
                }
                elem = (DomData) del;
                idx++;
                sb.append(elem.getValue()).append(nl);
            }
            // ****LAB**** is written only when some element follows the report text. Among those
            // elements, only DomIndexedRecord children are written.
            if (idx < pat.size()) {
                // LAB section
                sb.append("****LAB****").append(nl);
                sz = pat.size();
                for (; idx< sz; idx++) {
                    Object obj = pat.get(idx);
                    if (obj instanceof DomIndexedRecord) {
                        // one RESULTAT record
                        DomIndexedRecord resultat = (DomIndexedRecord) pat.get(idx);
                        int resSz = resultat.size();
                        for (int i=0; i<resSz; i++){
                            DomElement del = (DomElement) resultat.get(i);
                            // Texte yields "TEX|value"; a Texte that is not DomData gives a bare
                            // "TEX|".
                            if (del.getElementName().equals("Texte")) {
                                // TEX
                                sb.append("TEX|");
                                if (del instanceof DomData) {
                                    elem = (DomData) del;
                                    sb.append(elem.getValue());
                                }
                                sb.append(nl);
                            }
                            else {
                                // RES - enclosed in RESULTAT
                                sb.append("RES|");
                                // Every other element yields a RES line where each field ends with
                                // '|'. Fields Glucose and GLU give "RES|Glucose|GLU|", and parse's
                                // split drops the trailing empty column. An element that is not a
                                // record gives "RES|" alone.
                                if (del instanceof DomIndexedRecord) {
                                    DomIndexedRecord res = (DomIndexedRecord) del;
                                    int rs = res.size();
                                    for (int j=0; j<rs; j++) {
                                        elem = (DomData) res.get(j);
                                        sb.append(elem.getValue()).append('|');
                                    }
                                }
                                sb.append(nl);
                            }
                        }
                    }   
                }
            }
            // Every patient is closed with ****FIN****, even without a LAB section, and the whole
            // text ends with one ****FINFICHIER**** line that parse's end check recognises.
            sb.append("****FIN****").append(nl);
        }
        sb.append("****FINFICHIER****").append(nl);
        return sb.toString();
    }

    /**
     * Test entry. It parses the file named by args[0], prints the record as XML to stderr and
     * prints the reassembled text to stdout. The trace flag is on unless args[1] is given and is
     * not "true".
     */
    public static void main(String[] args) throws Exception 
    {
        String content = new String(FileContent.getContent(args[0]));
        boolean debug = true;
        if (args.length > 1) {
            debug = "true".equals(args[1]);
        }
        DomIndexedRecordImpl rec = new DomIndexedRecordImpl();
        DomMetaDataImpl md = new DomMetaDataImpl();
        rec.setMetaData(md);
        // Registers this class by name as both the parser and the assembler in the record's
        // metadata.
        md.setParser("zenvizo.record.HprimMedHeaderCodec");
        md.setAssembler("zenvizo.record.HprimMedHeaderCodec");
        md.put("parse-trace",""+debug);
        md.put("generate-all","true");
        md.put("indent","true");
        rec.parse(content);
        System.err.println(rec.toXml());
        String ass = (String) rec.assemble();
        System.out.println(ass);
    }
};
