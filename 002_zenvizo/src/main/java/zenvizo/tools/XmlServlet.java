/*
 * Receives XML sent over HTTP, can pretty-print it and save it to a uniquely named file, reads
 * header fields and an embedded SESAM-Vitale card payload, and answers with an HTML fragment. init
 * copies servlet init parameters into instance fields that doPost reads on every request, and
 * doGet just delegates to doPost. The reply is one of three things: a "pong" dump of every
 * received element (built recursively by xml2html, or shown as escaped indented XML), a standard
 * thank-you message, or the contents of a configured ack file. Received values are passed through
 * escapeHtml before being placed in the HTML.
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

/**
 * A servlet for receiving XML
 */
@SuppressWarnings("serial")
public class XmlServlet extends HttpServlet {
  /**
   * Decodes the request bytes and encodes the saved file; when null, both steps fall back to the
   * platform default charset.
   */
  String charset = "UTF-8";
  String ack;
  boolean saveFile = true, formatXml, debug, pong, showUrl;
  /**
   * The placeholders are resolved by StringUtility.parseSystemProperty only when a file is saved,
   * and a relative result is placed under the web application root. The raw, unresolved string is
   * what goes into the URL shown when showUrl is set.
   */
  String saveDir = "${zenvizo.home}${/}HTTP";
  String nomSite = "Zenvizo";
  /**
   * In pong mode, chooses between a nested HTML list (true) and escaped, indented XML inside a pre
   * block (false).
   */
  boolean listOuput = true;

  @SuppressWarnings("unchecked")
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Parameters are matched by exact name, and unknown names are ignored. Each flag except
    // listOuput becomes true only for the exact text "true". listOuput uses Boolean.parseBoolean,
    // which ignores case and returns false instead of throwing.
    Enumeration en = config.getInitParameterNames();
    while (en.hasMoreElements()) {
      String parameter = (String) en.nextElement();
      String value = config.getInitParameter(parameter);
      if ("charset".equals(parameter)) {
        charset = value;
      }
      else if ("ack".equals(parameter)) {
        ack = value;
      }
      else if ("saveFile".equals(parameter)) {
        saveFile = "true".equals(value);
      }
      else if ("formatXml".equals(parameter)) {
        formatXml = "true".equals(value);
      }
      else if ("saveDir".equals(parameter)) {
        saveDir = value;
      }
      else if ("nomSite".equals(parameter)) {
        nomSite = value;
      }
      else if ("pong".equals(parameter)) {
        pong = "true".equals(value);
      }
      else if ("showUrl".equals(parameter)) {
        showUrl = "true".equals(value);
      }
      else if ("debug".equals(parameter)) {
        debug = "true".equals(value);
      }
      else if ("listOuput".equals(parameter)) {
        try {
          listOuput = Boolean.parseBoolean(value);
        }
        catch (Exception e) {
        }
      }
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // read xml data in a String
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buff = new byte[1024];
    int len;
    // Reads the whole body in 1 KB chunks and stops when read returns 0 or -1.
    while ((len = req.getInputStream().read(buff)) > 0) {
      baos.write(buff, 0, len);
    }
    baos.close();
    String xml;
    if (charset == null) {
      xml = baos.toString();
    } else {
      xml = baos.toString(charset);
    }
    // if needed, save the xml data in an uniquely named file
    File datafile = null;
    if (saveFile) {
      // Formatting parses the text and rebuilds it with a two-space indent. If anything fails, the
      // stack trace is printed and the original text is saved unchanged.
      if (formatXml) {
        try {
          DomMappedRecord record = DelegateRec.createMappedRecord();
          XmlParser parser = new XmlParser();
          parser.parse(xml, record, new Properties());
          record.setMetaData(new DomMetaDataImpl());
          record.getMetaData().putProperty("indent", "true");
          record.getMetaData().putProperty("tab", "2");
          xml = (String) new XmlAssembler().assemble(record, null, null);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      try {
        // A relative directory is joined to the context root's real path with a single slash
        // between them, so "HTTP" becomes "<root>/HTTP/".
        File dir = new File(StringUtility.parseSystemProperty(saveDir));
        if (!dir.isAbsolute()) {
          StringBuilder sb = new StringBuilder(getServletContext().getRealPath("/"));
          String rel = dir.getPath();
          if (!rel.startsWith("/")) sb.append("/");
          sb.append(rel);
          if (!rel.endsWith("/")) sb.append("/");
          dir = new File(sb.toString());
        }
        dir.mkdirs();
        // createTempFile picks a fresh name of the form data_<unique>.xml, so concurrent requests
        // never overwrite each other's files. datafile stays set even if the write below fails.
        datafile = File.createTempFile("data_", ".xml", dir);
        PrintWriter pw = charset == null ? new PrintWriter(datafile) : new PrintWriter(datafile, charset);
        pw.print(xml);
        pw.flush();
        pw.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (debug) {
      System.err.println("=> rcv XML of " + xml.length() + " bytes - datafile=" + datafile);
    }
    // initialize information if needed : the ping part of the 'ack' function
    String from = "inconnu";
    String personne = "";
    boolean testCnx = false;
    boolean paramok = true;
    // This second parse works on the possibly reformatted text and produces the record that is
    // used for the reply.
    DomMappedRecord record = DelegateRec.createMappedRecord();
    record.setMetaData(new DomMetaDataImpl());
    try {
      // parse xml data to an xml record
      XmlParser parser = new XmlParser();
      parser.parse(xml, record, new Properties());
      // if needed, display information received : the pong part of the 'ack' function
      StringBuilder sb = new StringBuilder();
      // For each of the four header fields, a missing value adds a placeholder and clears paramok,
      // while a present value is escaped (names are also capitalized). For example, prenom "jean"
      // with no nom gives "Jean (nom manquant)<br>...".
      if (record.getFirstValue("header/prenom") == null) {
        sb.append("(prenom manquant)");
        paramok = false;
      } else {
        sb.append(escapeHtml(StringUtility.capitalize((String) record.getFirstValue("header/prenom"))));
      }
      if (record.getFirstValue("header/nom") == null) {
        sb.append(" (nom manquant)");
        paramok = false;
      } else {
        sb.append(" ").append(escapeHtml(StringUtility.capitalize((String) record.getFirstValue("header/nom"))));
      }
      sb.append("<br>");
      if (record.getFirstValue("header/etablissement") == null) {
        sb.append("(etablissement manquant)");
        paramok = false;
      } else {
        sb.append(escapeHtml((String) record.getFirstValue("header/etablissement")));
      }
      sb.append(" / ");
      if (record.getFirstValue("header/identifiant") == null) {
        sb.append("(identifiant manquant)");
        paramok = false;
      } else {
        sb.append(escapeHtml((String) record.getFirstValue("header/identifiant")));
      }
      from = sb.toString();
      // Only the exact value "OK" turns on the connection-validated message.
      testCnx = "OK".equals(record.getFirstValue("testConnection"));
      String vitaleString = (String) record.getFirstValue("vitaleData");
      if (vitaleString != null) {
        // if there is vitale data, parse them
        int choixPersonneEnCarte = 1;
        try {
          choixPersonneEnCarte = Integer.parseInt((String) record.getFirstValue("choixPersonneEnCarte"));
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        if (debug) System.err.println("=> choixPersonneEnCarte=" + choixPersonneEnCarte);
        DomMappedRecord vitale = DelegateRec.createMappedRecord();
        // vitaleData carries a nested XML document as text, which is parsed into its own record.
        parser.parse(vitaleString, vitale, new Properties());
        vitale.setMetaData(new DomMetaDataImpl());
        String nomPersonne = (String) vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/nomUsuel");
        String prenomPersonne = (String) vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/prenomUsuel");
        String dateEnCarte = (String) vitale.getFirstValue("listeBenef/element[" + choixPersonneEnCarte + "]/ident/naissance/dateEnCarte");
        try {
          // Turns the card's yyMMdd date into dd/MM/yyyy, and SimpleDateFormat's two-digit-year
          // rule picks the century. If parsing fails, the raw value is kept.
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
          SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
          dateEnCarte = sdf2.format(sdf.parse(dateEnCarte));
        }
        catch (Exception e) {
        }
        String insc = null;
        try {
          // The INSC value is looked up in the outer request record, not in the card record.
          insc = (String) record.getFirstValue("inscVitale/element[" + choixPersonneEnCarte + "]/insc");
        }
        catch (Exception e) {
        }
        // A missing name or date shows up as the text "null", because escapeHtml goes through
        // String.valueOf.
        personne = escapeHtml(prenomPersonne) + " " + escapeHtml(nomPersonne) + " (n&eacute;(e) le " + escapeHtml(dateEnCarte) + ")";
        if (insc != null) {
          personne += "<br>INSC : " + escapeHtml(insc);
        } else {
          personne += "<br>(INSC indisponible)";
        }
      }
    }
    catch (Exception e) {
      // Any parse failure marks the parameters as incomplete, but fields already gathered into sb
      // are not copied to from.
      paramok = false;
      e.printStackTrace();
    }
    PrintWriter out = resp.getWriter();
    resp.setContentType("text/html");
    if (pong) {
      // generate a html page with all data received
      StringBuilder sb = new StringBuilder();
      // The link is built from the request's host, port and context path plus the raw saveDir and
      // the file name, with exactly one slash between the parts. It appears only when a file was
      // actually created.
      if (showUrl && datafile != null) {
        StringBuilder sb2 = new StringBuilder("http://");
        sb2.append(req.getServerName()).append(":").append(req.getServerPort());
        sb2.append(req.getContextPath());
        if (!saveDir.startsWith("/")) sb2.append("/");
        sb2.append(saveDir);
        if (!saveDir.endsWith("/")) sb2.append("/");
        sb2.append(datafile.getName());
        String url = sb2.toString();
        sb.append("<center><b>URL sur le contenu du fichier transmis :</b><br><br>");
        sb.append(escapeHtml(url));
        sb.append("<br><br></center><br>");
      }
      sb.append("<center><b>Donn&eacute;es re&ccedil;ues :</b></center><hr>");
      if (listOuput) {
        // The mapped record is turned into an indexed record so that its elements can be walked by
        // position.
        xml2html(DelegateRec.createIndexedRecord(record), sb);
      } else {
        sb.append("<pre>");
        // The header is turned off so that no XML declaration is printed, and angle brackets are
        // then replaced so the browser shows the markup as text.
        record.getMetaData().putProperty("header", "false");
        record.getMetaData().putProperty("indent", "true");
        record.getMetaData().putProperty("initial-indent", "");
        record.getMetaData().putProperty("tab", "2");
        XmlAssembler ass = new XmlAssembler();
        String s = (String) ass.assemble(record, null, null);
        s = s.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        sb.append(s);
        sb.append("</pre>");
      }
      xml = sb.toString();
    } else {
      // An empty ack selects the built-in message. from and personne were already escaped when
      // they were built, but nomSite is inserted as configured.
      if (StringUtility.isEmpty(ack)) {
        // generate standard response text
        String nl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("<p>Merci cher <b>").append(from).append("</b>.");
        if (!paramok) {
          sb.append("<br>/!\\ Attention : certains param&egrave;tres ne sont pas renseign&eacute;s /!\\");
          sb.append("<br>/!\\ V&eacute;rifiez votre configuration /!\\");
        }
        sb.append("</p>");
        if (testCnx) {
          sb.append("<p>Votre connexion <b>").append(nomSite).append("</b> est valid&eacute;e.</p>").append(nl);
        } else {
          sb.append("<p>Les informations SESAM-Vitale concernant<br><b>").append(personne).append("</b><br><br>ont bien &eacute;t&eacute; enregistr&eacute;es, et seront trait&eacute;es sous peu.</p>").append(nl);
        }
        xml = sb.toString();
      } else {
        // or return your own ack text
        File f = new File(StringUtility.parseSystemProperty(ack));
        if (!f.exists() && !f.isAbsolute()) {
          StringBuilder sb = new StringBuilder(getServletContext().getRealPath("/"));
          String rel = f.getPath();
          if (!rel.startsWith("/")) sb.append("/");
          sb.append(rel);
          f = new File(sb.toString());
        }
        xml = new String(FileContent.getContent(f));
      }
    }
    // print response text (ack maybe)
    out.print(xml);
    if (debug) {
      System.err.println("snd XML of " + xml.length() + " bytes");
    }
    out.flush();
    out.close();
  }

  /**
   * GET requests are handled exactly like POST, including reading the request body.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doPost(request, response);
  }

  /**
   * Appends the record name in bold, then a ul with one li per element. A data element is shown as
   * name = value, and nested indexed or mapped records recurse into their own list. A vitaleData
   * value is parsed as XML and rendered under a card heading, falling back to a plain name = value
   * line if parsing fails. On an exception the stack trace is printed and the partial, possibly
   * unclosed output is kept. The return value is the whole buffer, and the callers ignore it.
   */
  private String xml2html(DomIndexedRecord dir, StringBuilder sb) {
    try {
      sb.append("<b>").append(escapeHtml(dir.getRecordName())).append("</b>");
      sb.append("<ul>");
      for (int i = 0; i < dir.size(); i++) {
        DomElement de = (DomElement) dir.get(i);
        if (de instanceof DomData) {
          if ("vitaleData".equals(de.getElementName())) {
            try {
              DomIndexedRecord record = DelegateRec.createIndexedRecord();
              record.setMetaData(new DomMetaDataImpl());
              XmlParser parser = new XmlParser();
              parser.parse((String) ((DomData) de).getValue(), record, new Properties());
              sb.append("<hr><center><b>Contenu de la carte SESAM-Vitale</b></center><hr>");
              sb.append("<li>");
              xml2html(record, sb);
              sb.append("</li>");
            }
            catch (Exception e) {
              sb.append("<li><i>").append(escapeHtml(de.getElementName())).append("</i> = ").append(escapeHtml(((DomData) de).getValue())).append("</li>");
            }
          } else {
            sb.append("<li><i>").append(escapeHtml(de.getElementName())).append("</i> = ").append(escapeHtml(((DomData) de).getValue())).append("</li>");
          }
        }
        else
        if (de instanceof DomIndexedRecord) {
          sb.append("<li>");
          xml2html((DomIndexedRecord) de, sb);
          sb.append("</li>");
        }
        else
        if (de instanceof DomMappedRecord) {
          sb.append("<li>");
          xml2html(DelegateRec.createIndexedRecord((DomMappedRecord) de), sb);
          sb.append("</li>");
        }
      }
      sb.append("</ul>");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return sb.toString();
  }

  /**
   * A null value becomes "null". The five characters &, <, >, double quote and single quote are
   * replaced with entities, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
   */
  private static String escapeHtml(Object o) {
    String s = String.valueOf(o);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
