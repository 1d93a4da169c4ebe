/*
 * Receives an XML document sent over HTTP, optionally reformats it and stores it in a temporary
 * file, then replies with an HTML page. init copies the servlet's init parameters into the
 * instance fields that steer every later request. doPost reads the whole body and decodes it with
 * charset. It saves the body, then parses it again to take identification fields from its header
 * and, when a vitaleData element is present, the beneficiary picked by choixPersonneEnCarte. It
 * then builds one of three replies: an echo of the received data (pong), a built-in thank-you
 * page, or the content of the file named by ack. doGet hands GET requests to doPost, and xml2html
 * and escapeHtml render parsed records as escaped HTML.
 */
package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class SesamVitaleServlet extends HttpServlet {
  String charset = "UTF-8";
  String ack;
  boolean saveFile = true;
  boolean formatXml = true;
  boolean saveTwoFiles = false;
  boolean debug = false;
  /**
   * Placeholders in this path are resolved by StringUtility.parseSystemProperty each time a file
   * is saved, not when the parameter is read.
   */
  String saveDir = "${zenvizo.home}${/}SVDATA";
  String nomSite = "Zenvizo";
  /**
   * When true, the reply echoes the received data and takes precedence over both the built-in page
   * and ack.
   */
  boolean pong = false;
  /**
   * Has effect only when pong is on and a file was actually saved.
   */
  boolean showUrl = false;
  /**
   * Chooses, in the pong reply, between a nested HTML list built by xml2html and the record
   * reassembled as indented XML inside a pre block.
   */
  boolean listOuput = true;

  public SesamVitaleServlet () {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Unknown parameter names are ignored. Most flags become true only for exactly "true", so
    // "TRUE" or "yes" turns them off.
    Enumeration names = config.getInitParameterNames();
    String parameter;
    String value;
    while (names.hasMoreElements()) {
      parameter = (String)names.nextElement();
      value = config.getInitParameter(parameter);
      if ("charset".equals(parameter))
        charset = value;
      else
      if ("ack".equals(parameter))
        ack = value;
      else
      if ("saveFile".equals(parameter))
        saveFile = "true".equals(value);
      else
      if ("formatXml".equals(parameter))
        formatXml = "true".equals(value);
      else
      if ("saveTwoFiles".equals(parameter))
        saveTwoFiles = "true".equals(value);
      else
      if ("saveDir".equals(parameter))
        saveDir = value;
      else
      if ("nomSite".equals(parameter))
        nomSite = value;
      else
      if ("pong".equals(parameter))
        pong = "true".equals(value);
      else
      if ("showUrl".equals(parameter))
        showUrl = "true".equals(value);
      else
      if ("debug".equals(parameter))
        debug = "true".equals(value);
      else
      if ("listOuput".equals(parameter)) {
        try {
          // Unlike the other flags, Boolean.parseBoolean ignores case, so "TRUE" sets listOuput to
          // true; any other value, null included, gives false.
          listOuput = Boolean.parseBoolean(value);
        }
        catch (Exception ex) {}
      }
    }
    if (debug)
      System.err.println("SesamVitaleServlet started...");
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    if (debug)
      System.err.println("SesamVitaleServlet.doPost from " + req.getRemoteHost());
    // The whole body is buffered in memory before anything else happens; the loop ends when read
    // returns -1 at end of stream or returns 0.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buff = new byte[1024];
    int len;
    while ((len = req.getInputStream().read(buff)) > 0)
      baos.write(buff, 0, len);
    baos.close();

    /**
     * XML as submitted
     */
    String xml;
    // Without a charset the platform default encoding is used; the same choice is applied when the
    // saved files are written.
    if (charset == null)
      xml = baos.toString();
    else
      xml = baos.toString(charset);

    // Stays null when saving is off or fails, which hides both the URL in the pong reply and the
    // file name in the built-in page.
    String datafile = null; // name of the saved file
    if (saveFile) {
      String vitaleDataXml = null;
      // Reformatting parses the body into a record and reassembles it with two-space indentation.
      // If parsing fails, the stack trace is printed and the body is saved exactly as received.
      if (formatXml || saveTwoFiles) {
        try {
          DomMappedRecord record = DelegateRec.createMappedRecord();
          XmlParser parser = new XmlParser();
          parser.parse(xml, record, new Properties());
          record.setMetaData(new DomMetaDataImpl());
          record.getMetaData().putProperty("indent", "true");
          record.getMetaData().putProperty("tab", "2");
          record.getMetaData().putProperty("cdata-encoding", "true");

          // Parse VitaleData string into a separate XML file
          if (saveTwoFiles) {
            // vitaleData carries a nested XML document as a string. It is parsed into its own
            // record, assembled separately and then removed from the outer record, so the main
            // file does not repeat it. On failure vitaleDataXml stays null and only one file is
            // written.
            try {
              String vd = (String)record.getFirstValue("vitaleData");
              DomMappedRecord vitaleData = DelegateRec.createMappedRecord();
              parser.parse(vd, vitaleData, new Properties());
              vitaleData.setMetaData(new DomMetaDataImpl());
              vitaleData.getMetaData().putProperty("indent", "true");
              vitaleData.getMetaData().putProperty("tab", "2");
              vitaleData.getMetaData().putProperty("cdata-encoding", "true");
              vitaleDataXml = (String)(new XmlAssembler()).assemble(vitaleData, null, null);
              record.remove("vitaleData");
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          // Format the XML
          xml = (String)(new XmlAssembler()).assemble(record, null, null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      try {
        // The name is "data_" plus a generated part plus ".xml", for example data_123.xml. The
        // second file sits in the same directory with "VITALE" prefixed, for example
        // VITALEdata_123.xml.
        File dir = new File(StringUtility.parseSystemProperty(saveDir));
        dir.mkdirs();
        File f = File.createTempFile("data_", ".xml", dir);
        PrintWriter pw = charset == null ? new PrintWriter(f) : new PrintWriter(f, charset);
        pw.print(xml);
        pw.flush();
        pw.close();
        datafile = f.getName();
        if (saveTwoFiles && vitaleDataXml != null) {
          File v = new File(f.getParentFile(), "VITALE" + f.getName());
          pw = charset == null ? new PrintWriter(v) : new PrintWriter(v, charset);
          pw.print(vitaleDataXml);
          pw.flush();
          pw.close();
          if (debug)
            System.err.println("=> rcv XML vitale-data (" + vitaleDataXml.length() + " bytes)");
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
        // Any failure while saving ends the request with this exception, so no reply page is
        // written.
        throw new IOException(ex);
      }
    }
    if (debug)
      System.err.println("=> rcv XML data (" + xml.length() + " bytes)");

    // These defaults survive when the header cannot be parsed; paramok flips to false on each
    // missing field or on any parse error.
    String from = "inconnu";
    String personne = "";
    boolean testCnx = false;
    boolean paramok = true;

    /**
     * Parse header for identification
     */
    DomMappedRecord record = DelegateRec.createMappedRecord();
    record.setMetaData(new DomMetaDataImpl());
    try {
      XmlParser parser = new XmlParser();
      // Parses xml as it now stands, which is the reformatted text when formatting succeeded.
      parser.parse(xml, record, new Properties());
      
      StringBuilder sb = new StringBuilder();
      // Each missing header field (prenom, nom, etablissement, identifiant) appends a placeholder
      // and clears paramok. Present names are capitalized, and every value is HTML-escaped, giving
      // text shaped like "A B<br>C / D".
      if (record.getFirstValue("header/prenom") == null) {
        sb.append("(prenom manquant)");
        paramok = false;
      }
      else
        sb.append(escapeHtml(StringUtility.capitalize((String)record.getFirstValue("header/prenom"))));

      if (record.getFirstValue("header/nom") == null) {
        sb.append(" (nom manquant)");
        paramok = false;
      }
      else
        sb.append(" ").append(escapeHtml(StringUtility.capitalize((String)record.getFirstValue("header/nom"))));
      sb.append("<br>");
      
      if (record.getFirstValue("header/etablissement") == null) {
        sb.append("(etablissement manquant)");
        paramok = false;
      }
      else
        sb.append(escapeHtml((String)record.getFirstValue("header/etablissement")));
      sb.append(" / ");
      
      if (record.getFirstValue("header/identifiant") == null) {
        sb.append("(identifiant manquant)");
        paramok = false;
      }
      else
        sb.append(escapeHtml((String)record.getFirstValue("header/identifiant")));
      
      from = sb.toString();
      // The value "OK" marks a connection test, and the built-in reply then confirms the
      // connection instead of describing a beneficiary.
      testCnx = "OK".equals(record.getFirstValue("testConnection"));
      
      // When two files were saved, vitaleData was removed from xml earlier, so this lookup returns
      // null and personne stays empty.
      String vitaleString = (String)record.getFirstValue("vitaleData");
      if (vitaleString != null) {
        
        // Retrieve identification of a patient using the SV card
        int choixPersonneEnCarte = 1;
        try {
          // Stays 1 when the field is missing or not a number. The same index selects the entry in
          // both listeBenef and inscVitale.
          choixPersonneEnCarte = Integer.parseInt((String)record.getFirstValue("choixPersonneEnCarte"));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
        if (debug)
          System.err.println("=> choixPersonneEnCarte=" + choixPersonneEnCarte);

        DomMappedRecord vitale = DelegateRec.createMappedRecord();
        parser.parse(vitaleString, vitale, new Properties());
        vitale.setMetaData(new DomMetaDataImpl());
        
        String nomPersonne;
        String prenomPersonne;
        String dateEnCarte;
        String insc;

        // With index 2, for example, the path read is listeBenef/element[2]/ident/nomUsuel.
        nomPersonne = (String)vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/nomUsuel");
        prenomPersonne = (String)vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/prenomUsuel");
        dateEnCarte = (String)vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/naissance/dateEnCarte");
        // The card date is read as yyMMdd and rewritten as dd/MM/yyyy, so 850317 becomes
        // 17/03/1985. If parsing fails, the raw value is kept.
        try {
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
          SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
          dateEnCarte = sdf2.format(sdf.parse(dateEnCarte));
        }
        catch (Exception ex) {}
        insc = null;
        try {
          // Read from the outer record, not from the card record. When the value is missing, insc
          // stays null and the reply reports it as unavailable.
          insc = (String)record.getFirstValue("inscVitale/element[" + choixPersonneEnCarte + "]/insc");
        }
        catch (Exception ex) {}

        // escapeHtml returns null for null, so a missing name part shows up as the text "null".
        personne = escapeHtml(prenomPersonne) + " " + escapeHtml(nomPersonne) + " (n&eacute;(e) le " + escapeHtml(dateEnCarte) + ")";
        if (insc != null)
          personne = personne + "<br>INSC : " + escapeHtml(insc);
        else
          personne = personne + "<br>(INSC indisponible)";
      }
    }
    catch (Exception e) {
      paramok = false;
      e.printStackTrace();
    }

    /**
     * Acknowledge reception
     */
    PrintWriter out = resp.getWriter();
    resp.setContentType("text/html");
    // Reply precedence is pong first, then the built-in page when ack is empty, and otherwise the
    // ack file.
    if (pong) {
      StringBuilder sb = new StringBuilder();
      if (showUrl && datafile!=null) {
        String url = "http://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + "/DATA/" + datafile;
        sb.append("<center><b>URL sur le contenu du fichier transmis :</b><br><br>");
        sb.append(escapeHtml(url));
        sb.append("<br><br></center><br>");
      }
      
      sb.append("<center><b>Donn&eacute;es re&ccedil;ues :</b></center><hr>");

      if (listOuput)
        xml2html(DelegateRec.createIndexedRecord(record), sb);
      else {
        sb.append("<pre>");
        // Assembles without an XML header, with two-space indentation, so the record displays as a
        // readable tree.
        record.getMetaData().putProperty("header", "false");
        record.getMetaData().putProperty("indent", "true");
        record.getMetaData().putProperty("initial-indent", "");
        record.getMetaData().putProperty("tab", "2");
        XmlAssembler ass = new XmlAssembler();
        String s = (String)ass.assemble(record, null, null);
        s = s.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        sb.append(s);
        sb.append("</pre>");
      }
      xml = sb.toString();
    }
    else
    if (StringUtility.isEmpty(ack)) {
      // reponse par defaut
      String nl = System.getProperty("line.separator");
      StringBuilder sb = new StringBuilder();
      sb.append("<p>Merci cher <b>").append(from).append("</b>.");
      if (!paramok)
        sb.append("<br>/!\\ Attention : certains param&egrave;tres ne sont pas renseign&eacute;s /!\\" +
                  "<br>/!\\ V&eacute;rifiez votre configuration /!\\");
      sb.append("</p>");
      // A connection test shows nomSite as validated. Otherwise the page names the beneficiary
      // and, when saved, the file name.
      if (testCnx)
        sb.append("<p>Votre connexion <b>").append(nomSite).append("</b> est valid&eacute;e.</p>").append(nl);
      else {
        sb.append("<p>Les informations SESAM-Vitale concernant<br>" +
           "<b>").append(personne).append("</b><br><br>ont bien &eacute;t&eacute; enregistr&eacute;es ");
        if (datafile != null) {
          sb.append("dans le fichier <b>").append(datafile).append("</b><br>");
        }
        sb.append("et seront trait&eacute;es sous peu.</p>").append(nl);
      }
      xml = sb.toString();
    }
    else {
      try {
        // ack names a file whose path may hold placeholders. Its bytes are decoded with the
        // platform default charset, and any read failure falls back to a fixed text.
        xml = new String(FileContent.getContent(StringUtility.parseSystemProperty(ack)));
      }
      catch (Exception ex) {
        xml = "R&eacute;ception OK";
      }
    }
    // By now xml holds the HTML reply, not the received document.
    out.print(xml);
    if (debug)
      System.err.println("snd XML of " + xml.length() + " bytes");
    out.flush();
    out.close();
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    // GET requests go through the same reading, saving and reply steps.
    doPost(request, response);
  }

  /**
   * Appends the record name in bold and its elements as a nested list, recursing into child
   * records. Mapped records are first converted to indexed ones so they can be walked by position.
   * A data element named vitaleData is parsed as XML and shown as its own sublist, falling back to
   * name = value if it does not parse. Element types other than data, indexed or mapped records
   * are skipped. On error the stack trace is printed and partial HTML stays in sb. The returned
   * string is sb's whole content.
   */
  private String xml2html(DomIndexedRecord dir, StringBuilder sb) {
    try {
      sb.append("<b>").append(escapeHtml(String.valueOf(dir.getRecordName()))).append("</b>");
      sb.append("<ul>");
      for (int i=0; i<dir.size(); i++) {
        DomElement de = (DomElement)dir.get(i);
        if (de instanceof DomData) {
          if ("vitaleData".equals(de.getElementName())) {
            try {
              DomIndexedRecord record = DelegateRec.createIndexedRecord();
              record.setMetaData(new DomMetaDataImpl());
              XmlParser parser = new XmlParser();
              parser.parse((String)((DomData)de).getValue(), record, new Properties());
              sb.append("<hr><center><b>Contenu de la carte SESAM-Vitale</b></center><hr>");
              sb.append("<li>");
              xml2html(record, sb);
              sb.append("</li>");
            }
            catch (Exception ex) {
              sb.append("<li><i>").append(escapeHtml(String.valueOf(de.getElementName()))).append("</i> = ").append(escapeHtml(String.valueOf(((DomData)de).getValue()))).append("</li>");
            }
          }
          else
            sb.append("<li><i>").append(escapeHtml(String.valueOf(de.getElementName()))).append("</i> = ").append(escapeHtml(String.valueOf(((DomData)de).getValue()))).append("</li>");
        }
        else
        if (de instanceof DomIndexedRecord) {
          sb.append("<li>");
          xml2html((DomIndexedRecord)de, sb);
          sb.append("</li>");
        }
        else
        if (de instanceof DomMappedRecord) {
          sb.append("<li>");
          xml2html(DelegateRec.createIndexedRecord((DomMappedRecord)de), sb);
          sb.append("</li>");
        }
      }
      sb.append("</ul>");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return sb.toString();
  }

  /**
   * Replaces the five characters that are special in HTML text and attributes with entities, so
   * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null gives null.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&' : sb.append("&amp;"); break;
      case '<' : sb.append("&lt;"); break;
      case '>' : sb.append("&gt;"); break;
      case '"' : sb.append("&quot;"); break;
      case '\'' : sb.append("&#39;"); break;
      default : sb.append(c);
      }
    }
    return sb.toString();
  }
}
