/*
 * Loads a fixed list of XML value sets from the classpath when the class initializes and keeps one
 * parsed DOM per set in a static map. Each set's key is the part of its file name between the last
 * '_' and the last '.'. Lookups run XPath over ValueSet/ConceptList/Concept in a chosen set,
 * returning one attribute of the first matching concept, or a comma-joined list of codes.
 * getClassDocFromTypeDoc instead walks the MappedConceptList of the correspondence set to turn a
 * document type code into a class code. Errors are printed and turned into null or empty results,
 * not thrown.
 */
package zenvizo.port.dmp;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@ClassVersion(date = {"30/07/2014", "26/09/2018", "30/02/2020", "18/06/2021"}, 
      reason = {"Added JB_legalRepresentative and getAttribute() by any attribute.",
               "change trace in getAttribute()", 
               "search() is now synchronized",
               "getClassDocFromTypeDoc uses ASS_X16-CorrespondanceType-Classe-DMP.xml"})
public class ValuesSet {
   // Names that share the part after the last '_' map to the same key, so a later file replaces an
   // earlier one under that key.
   final static String[] setNames = {"CI-SIS_jdv_activProf.xml",
                                     "CI-SIS_jdv_AllergyAndIntoleranceCodes.xml",
                                     "CI-SIS_jdv_authorSpecialty.xml",
                                     "CI-SIS_jdv_catProf.xml",
                                     "CI-SIS_jdv_causeAccidentDom.xml",
                                     "CI-SIS_jdv_chapitresBiologie.xml",
                                     "CI-SIS_jdv_ClinicalStatusCodes.xml",
                                     "CI-SIS_jdv_dateCons.xml",
                                     "CI-SIS_jdv_demConsult.xml",
                                     "CI-SIS_jdv_healthcareFacilityTypeCode.xml",
                                     "CI-SIS_jdv_HealthStatusCodes.xml",
                                     "CI-SIS_jdv_nivEtude.xml",
                                     "CI-SIS_jdv_observationInterpretation.xml",
                                     "CI-SIS_jdv_practiceSettingCode.xml",
                                     "CI-SIS_jdv_ProblemCodes.xml",
                                     "CI-SIS_jdv_rechAgHbS.xml",
                                     "CI-SIS_jdv_typeCode.xml",
                                     "CI-SIS_jdv_typeGardeEnfant.xml",
                                     "CI-SIS_jdv_typeGardePleinTemps.xml",
                                     "CI-SIS_jdv_typPres.xml",
                                     "JB_classeDocuments.xml",
                                     "JB_formatDocuments.xml",
                                     "JB_typeActivite.xml",
                                     "JB_vihfSpeciality.xml",
                                     "JB_vihfProfession.xml",
                                     "JB_cdaConfidentiality.xml",
                                     "JB_cdaMask.xml",
                                     "JB_legalRepresentative.xml",
                                     "CI-SIS_jdv_chapitresBiologie.xml",
                                     "ASS_X16-CorrespondanceType-Classe-DMP.xml"
                                   };

   // set name (file name part after the last '_') -> Document
   static Map sets = new HashMap();
   // This is created lazily by the first loadSet and reused for every later parse.
   static DocumentBuilder documentBuilder;

   static {
      // Every set is parsed once, when the class first initializes.
      load();
   }

   public static void load() {
      String currentName = null;
      // One try wraps the whole loop, so the first file that fails ends loading. Its name is
      // printed, and the sets after it stay absent from the map.
      try {
            for (int i = 0; i < setNames.length; i++) {      
               currentName = setNames[i];          
               loadSet(setNames[i]);
            }
      } catch (Exception x) {
         System.err.println("ValuesSet.load error " + currentName);
         x.printStackTrace();
      }
   }

   /**
    * Return the display Name matching set/code or null
    * 
    * @param set  Name of value set
    * @param code Code in value set
    * @return The display name or null if not found
    */
   public static String getDisplayName(String set, String code) {
      // The result is null when the code is absent and empty when the concept lacks the attribute.
      String ret = getAttribute(set, code, "displayName");
      if ("true".equals(System.getProperty("DMP_VALUE_SET_DEBUG"))) {
         System.err.println("dmp-port.ValuesSet.getDisplayName(" + set + "," + code + ") returns [ " + ret + " ]");
      }
      return ret;
   }

   public static String getCodeSystem(String set, String code) {
      String ret = getAttribute(set, code, "codeSystem");
      if ("true".equals(System.getProperty("DMP_VALUE_SET_DEBUG"))) {
         System.err.println("dmp-port.ValuesSet.getCodeSystem(" + set + "," + code + ") returns [ " + ret + " ]");
      }
      return ret;
   }

   // An unknown set makes the map return null, and dereferencing it throws into the catch. A code
   // containing a double quote breaks the XPath. In both cases null is returned.
   static String getAttribute(String set, String code, String attr) {
      try {
         Element found = search(set, code);
         if (found == null) {
            if ("true".equals(System.getProperty("DMP_VALUE_SET_DEBUG"))) {
               System.err.println("ValuesSet.getAttribute(" + set + "," + code + "," + attr + ") returns null");
            }
            return null;
         }

         return found.getAttribute(attr);
      } catch (Exception x) {
         System.err.println("ValuesSet.getAttribute(" + set + "," + code + "," + attr + ") " + x);
         return null;
      }
   }

   /**
    * Find a concept when any of its attribute matches a value and then return
    * another attribute.
    * 
    * @param set       Value set
    * @param byName    The name of the attribute that will be used for selection
    * @param byVal     The expected value of the attribute that will be used for
    *                  selection
    * @param whichName The attribute which value is wanted
    * @return The attribute value
    */
   public static String getAttribute(String set, String byName, String byVal, String whichName) {
      try {
         StringBuilder sb = new StringBuilder("ValueSet/ConceptList/Concept[@");
         // For byName "displayName" and byVal "X", the expression becomes
         // ValueSet/ConceptList/Concept[@displayName="X"].
         sb.append(byName).append("=\"").append(byVal).append("\"]");

         XPath xpath = XPathFactory.newInstance().newXPath();
         Document doc = (Document) sets.get(set);
         Element root = doc.getDocumentElement();
         NodeList nl = (NodeList) xpath.evaluate(sb.toString(), root, XPathConstants.NODESET);
         Element found = (Element) nl.item(0);
         if (found == null) {
            return null;
         }

         // DOM returns an empty string, not null, when the concept lacks whichName.
         return found.getAttribute(whichName);
      } catch (Exception x) {
         System.err.println(
               "ValuesSet.getAttribute(" + set + "," + byName + "," + byVal + "," + whichName + ") " + x);
         return null;
      }
   }

   private static void loadSet(String name) throws Exception {
      StringBuilder sb = new StringBuilder("/dmp/jeuxDeValeurs/");
      sb.append(name);
      // A missing resource yields a null stream, and parsing it throws, which ends load.
      InputStream is = ValuesSet.class.getResourceAsStream(sb.toString());
      if (documentBuilder == null) {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setIgnoringComments(true);
         documentBuilder = dbf.newDocumentBuilder();
      }
      Document doc = documentBuilder.parse(is);
      // For "CI-SIS_jdv_activProf.xml", start points at the '_' before "activProf" and end at
      // ".xml", so the key is "activProf". "ASS_X16-CorrespondanceType-Classe-DMP.xml" gives
      // "X16-CorrespondanceType-Classe-DMP".
      int start = name.lastIndexOf('_');
      int end = name.lastIndexOf('.');

      sets.put(name.substring(start + 1, end), doc);
   }

   // The method is synchronized on the ValuesSet class, so lookups that go through it run one at a
   // time. The first matching concept wins, and an empty node list gives null.
   private static synchronized Element search(String set, String code) throws Exception {
      StringBuilder sb = new StringBuilder("ValueSet/ConceptList/Concept[@code=\"");
      sb.append(code).append("\"]");

      XPath xpath = XPathFactory.newInstance().newXPath();
      Document doc = (Document) sets.get(set);
      Element root = doc.getDocumentElement();
      NodeList nl = (NodeList) xpath.evaluate(sb.toString(), root, XPathConstants.NODESET);
      return (Element) nl.item(0);
  }

   /**
    * List the supported type codes
    */
   public static String listSupportedTypeCodeValues() {
      StringBuilder ret = new StringBuilder();
      try {
         StringBuilder sb = new StringBuilder("ValueSet/ConceptList/Concept");

         XPath xpath = XPathFactory.newInstance().newXPath();
         // This reads the set loaded from "CI-SIS_jdv_typeCode.xml".
         Document doc = (Document) sets.get("typeCode");
         Element root = doc.getDocumentElement();
         NodeList nl = (NodeList) xpath.evaluate(sb.toString(), root, XPathConstants.NODESET);
         if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
               Element found = (Element) nl.item(i);
               String val = found.getAttribute("code");
               // A comma goes before every code but the first, so codes A, B and C give "A,B,C".
               // No concepts, or any exception, gives "".
               if (ret.length() > 0) {
                  ret.append(",");
               }
               ret.append(val);
            }

         }
      } catch (Exception e) {
      }
      return ret.toString();
   }

   // <MappedConcept>
   //  <Concept code="52766003" codeSystem="2.16.840.1.113883.6.96" codeSystemName="SNOMEDCT"
   //           displayName="Compte rendu du diagnostic génétique oncologique et/ou post-natal"/>
   //   <Concept code="CR-DiagGèn-TMPC" codeSystem="1.2.250.1.213.1.1.3.4.1" codeSystemName="ASIP_SANTE-TC_DMP-ClaC"
   //            displayName="Compte-rendu de diagnostic génétique"/>
   //  </MappedConcept>

   public static String getClassDocFromTypeDoc(String typeCode) {
      String val = null;
      try {
         // This matches the MappedConcept with any child Concept carrying typeCode, so passing
         // either code of the pair selects the same mapping.
         String xp1 = "ValueSet/MappedConceptList/MappedConcept[Concept/@code=\"" + typeCode + "\"]";
         String xp2 = "Concept[@codeSystem=\"1.2.250.1.213.1.1.4.1\"]"; // DMP ClaDoc
         
         XPath xpath = XPathFactory.newInstance().newXPath();
         Document doc = (Document) sets.get("X16-CorrespondanceType-Classe-DMP");
         Element root = doc.getDocumentElement();
         NodeList nl = (NodeList) xpath.evaluate(xp1, root, XPathConstants.NODESET);
         Element el = (Element) nl.item(0);
         
         // The second query is relative to that MappedConcept and keeps its concept in the
         // class-document code system. If either query finds nothing, the dereference throws, and
         // the method returns null.
         NodeList nl2 = (NodeList) xpath.evaluate(xp2, el, XPathConstants.NODESET);
         Element el2 = (Element) nl2.item(0);
         val = el2.getAttribute("code");
      } catch (Exception e) {
         // The trace prints only when the dynamic configuration flag is "true".
         if ("true".equals(DynamicConfigProperties.getProperty("port.dmp.valuesset-traces")))  {
            System.err.println("DMP.ValuesSet.getRealClassDocFromTypeDoc error searching typeCode=" + typeCode);
            e.printStackTrace();
         }
      }
      return val;
   }

   public static void main(String[] args) throws Exception {
      String cv = "RESPRN";
      String rc = getDisplayName("legalRepresentative", cv);
      // "RESPRN" is first tried as a code. If it is not a code but matches some concept's
      // displayName, the value itself is used as the display name.
      if (rc == null && getAttribute("legalRepresentative", "displayName", cv, "displayName") != null) {
         rc = cv;
      }
      if (rc == null) {
         throw new IllegalArgumentException("Bad relationship role code " + cv);
      }
      // The code system is then found through the display name.
      String csv = getAttribute("legalRepresentative", "displayName", rc, "codeSystem");
      System.err.println("Code " + cv + " dispName " + rc + " codeSys " + csv);
   }

}
