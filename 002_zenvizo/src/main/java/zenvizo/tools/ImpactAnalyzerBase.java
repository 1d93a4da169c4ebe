/*
 * Builds an impact report that links each configured resource (JDBC data sources, URL endpoints
 * and web services) to the processes and ports that use it. The report is written as an iText PDF
 * and, optionally, as an XML record tree. launch reads the flags, then initialize loads jeefs.xml,
 * resources.xml and every app's process descriptors into the shared maps and opens the document.
 * analyse then runs processJdbc, processUrl and processWeb in that order and closes the outputs.
 * Each section first adds child records to the shared record and then reads them back to lay out
 * bullet lists, so the XML and the PDF show the same data. addCepDescription and processCEP are
 * empty here, so CEP content appears only when a subclass overrides them.
 */
package zenvizo.tools;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.process.bpel.Port;
import zenvizo.process.bpel.Process;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.JdbcXaResource;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RtEjb;
import zenvizo.server.deploy.runtime.RtEjbJar;
import zenvizo.server.deploy.runtime.RtResourceRef;
import zenvizo.server.deploy.runtime.ServiceResource;
import zenvizo.server.deploy.runtime.UrlResource;
import zenvizo.ui.util.ResourceLoader;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

public class ImpactAnalyzerBase
{

  /**
   * Static, so it is shared by every instance. initialize sets it and getResourceString reads it.
   * If the bundle never loads, this stays null, and getResourceString then falls back to returning
   * the key itself.
   */
  static ResourceLoader   analyzerResLoader;

  /**
   * One shared converter, set by the static block below to ignore comments. It parses
   * service-resource.xml and zenvizo-ea.xml. resources.xml is converted by a separate new XMLJava
   * on which setFormat is not called.
   */
  static XMLJava          x2j = new XMLJava();

  /**
   * The constructor builds every font as Helvetica. hudge (18 pt bold) is used for section titles
   * and bullet symbols, bigBold (14 pt) for driver and protocol headings, little (8 pt) for the
   * header and footer, and the rest are 10 pt.
   */
  Font                    font;
  Font                    hudge;
  Font                    bigBold;
  Font                    bold;
  /**
   * Each color feeds the bold font built from it, so process names, resource names and CEP entries
   * can be told apart by color in the PDF and in the legend that initialize writes.
   */
  Color                   processColor;
  Font                    processFont;
  Color                   resourceColor;
  Font                    resourceFont;
  Color                   cepColor;
  Font                    cepFont;
  Font                    italic;
  Font                    little;

  /**
   * Parsed resources.xml. Its URL resources are also indexed in urlResource. Its JDBC, XA and
   * service resources drive processJdbc and processWeb.
   */
  Resources               resources;
  /**
   * Parsed jeefs.xml. processUrl uses its queue and gateway definitions to find file, mail and
   * other endpoint URLs.
   */
  JmsServer               jeefs;
  /**
   * Keyed by the absolute path of each process.xml or linkedProcess.*.xml file, so linked
   * processes get their own entries. getProcessByJdbcSource relies on this path to find the
   * zenvizo-ea.xml next to the file.
   */
  TreeMap<String,Process> processesByPath;
  /**
   * Keyed by process name. A later file with the same name replaces an earlier entry here, while
   * processesByPath keeps both.
   */
  TreeMap<String,Process> processesByName;
  /**
   * Cache of parsed zenvizo-ea.xml files, keyed by absolute path, so each file is read only once
   * across all EJBSQL ports.
   */
  TreeMap<String,ZenvizoEa> zenvizoEa;
  /**
   * JNDI name to URL resource. processUrl uses it to replace a gateway endpoint URL with the real
   * URL when the endpoint names a URL resource.
   */
  TreeMap<String,UrlResource> urlResource;
  /**
   * Keyed by the name of each subdirectory under an app's META-INF/websvcs-res. Directories with
   * the same name in different apps overwrite each other. processWeb reads this only when
   * resources.xml declares no service resources.
   */
  TreeMap<String,ServiceResource> serviceResources;

  /**
   * Set by initialize only when pdf is on. launch passes its path to the viewer, and analyse
   * prints it.
   */
  protected File          pdfFile;
  /**
   * Created together with pdfFile. When pdf is off it stays null, and analyse does not touch it.
   */
  PdfWriter               pdfWriter;

  /**
   * Select which sections analyse runs. They are set by -jdbc, -url, -web, -all or setDefault.
   */
  boolean                 processjdbc;
  boolean                 processurl;
  boolean                 processweb;

  boolean                 debug;
  /**
   * When set, processUrl drops every URL whose protocol parses as file. That includes every queue
   * endpoint it resolves to a file: path.
   */
  boolean                 ignoreFileResources;

  /**
   * Write the record tree as XML after the PDF document is closed. The XML goes to a file when
   * output is set, otherwise to standard output.
   */
  boolean                 xml;
  boolean                 pdf;

  /**
   * Base output name whose extension is replaced by .pdf or .xml. For the PDF, null means
   * ImpactAnalyzer.pdf. For XML, null or empty means standard output.
   */
  String                  output;

  /**
   * Root of the XML tree, named zenvizo-resources. Each section adds its own subtree (jdbc,
   * url-res, web-svc) and reads it back to build the PDF.
   */
  DomMappedRecord         record;
  /**
   * Created by initialize even when pdf is off. In that case no writer is attached, but the
   * sections still add content to it.
   */
  Document                document;

  static
  {
    x2j.setFormat("ignore-comments=true");
  }

  public static void main(
    String[] args) throws Throwable
  {
    ImpactAnalyzerBase ia = new ImpactAnalyzerBase();
    ia.launch(args);
  }

  /**
   * Flags may come in any order, and unknown arguments are ignored. -base and -viewer take the
   * next argument and are ignored when they come last. Flags only set fields, so initialize sees
   * them all. With -pdf and -viewer, the finished PDF is opened by running the viewer command.
   */
  protected void launch(
    String[] args) throws Exception
  {
    String pdfViewer = null;
    for (int i = 0; i < args.length; i++)
    {
      if ("-d".equals(args[i]))
      {
        debug = true;
      }
      else if ("-nofile".equals(args[i]))
      {
        ignoreFileResources = true;
      }
      else if ("-jdbc".equals(args[i]))
      {
        processjdbc = true;
      }
      else if ("-url".equals(args[i]))
      {
        processurl = true;
      }
      else if ("-web".equals(args[i]))
      {
        processweb = true;
      }
      else if ("-xml".equals(args[i]))
      {
        xml = true;
      }
      else if ("-pdf".equals(args[i]))
      {
        pdf = true;
      }
      else if ("-all".equals(args[i]))
      {
        processjdbc = true;
        processurl = true;
        processweb = true;
      }
      else if ("-base".equals(args[i]))
      {
        // Sets zenvizo.base before initialize() runs, because every configuration path is resolved
        // from ${zenvizo.base}.
        if (i < args.length - 1)
        {
          i++;
          System.setProperty("zenvizo.base", args[i]);
        }
      }
      else if ("-viewer".equals(args[i]))
      {
        if (i < args.length - 1)
        {
          i++;
          pdfViewer = args[i];
        }
      }
    }
    initialize();
    analyse();
    if (pdf && pdfViewer != null)
    {
      // The viewer value is split on spaces so it can carry its own options. The PDF's absolute
      // path is added as the last element of the command array.
      String tab[] = StringUtility.toArray(pdfViewer, " ", true);
      String[] tmp = new String[tab.length + 1];
      for (int i=0; i<tab.length; i++)
        tmp[i] = tab[i];
      tmp[tab.length] = pdfFile.getAbsolutePath();
      SimpleExecutor exec = new SimpleExecutor();
      exec.execute(tmp);
    }
  }

  /**
   * Preset for callers that do not use launch. It turns on the three sections and PDF output and
   * hides file URLs, but leaves XML off. Call it before initialize, because initialize reads pdf
   * to decide whether to create the PDF file.
   */
  public void setDefault()
  {
    pdf = true;
    processjdbc = true;
    processurl = true;
    processweb = true;
    ignoreFileResources = true;
  }
  
  public File getPdfFile()
  {
    return pdfFile;
  }

  public boolean isXml()
  {
    return xml;
  }

  public void setXml(
    boolean xml)
  {
    this.xml = xml;
  }

  public boolean isPdf()
  {
    return pdf;
  }

  public void setPdf(
    boolean pdf)
  {
    this.pdf = pdf;
  }

  public String getOutput()
  {
    return output;
  }

  public void setOutput(
    String output)
  {
    this.output = output;
  }

  public boolean isIgnoreFileResources()
  {
    return ignoreFileResources;
  }

  public void setIgnoreFileResources(
    boolean b)
  {
    ignoreFileResources = b;
  }

  /**
   * Only builds fonts, colors and empty maps. No file is read until initialize.
   */
  public ImpactAnalyzerBase()
  {
    font = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL);
    hudge = FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD);
    bigBold = FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD);
    bold = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
    processColor = new Color(0x52, 0x28, 0x6A);
    processFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, processColor);
    resourceColor = new Color(0x00, 0x00, 0xFF);
    resourceFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, resourceColor);
    cepColor = new Color(0x47, 0x83, 0x65);
    cepFont = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, cepColor);
    italic = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC);
    little = FontFactory.getFont(FontFactory.HELVETICA, 8);

    processesByPath = new TreeMap<String,Process>();
    processesByName = new TreeMap<String,Process>();
    zenvizoEa = new TreeMap<String,ZenvizoEa>();
    urlResource = new TreeMap<String,UrlResource>();
    serviceResources = new TreeMap<String,ServiceResource>();
  }

  /**
   * Loads jeefs.xml, resources.xml and every app under ${zenvizo.base}/apps, then opens the
   * document and writes the title page. Set pdf and output before calling this. A missing
   * configuration file makes it throw. A missing resource bundle is only logged.
   */
  public void initialize() throws Exception
  {
    // A bundle that fails to load is only printed. analyzerResLoader keeps its previous value
    // (null on first use), and every label then falls back through getResourceString.
    try
    {
      analyzerResLoader = new ResourceLoader(ResourceBundle.getBundle("zenvizo.tools.analyzer", Locale.getDefault()), null);
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
    }

    String xml;

    xml = FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jeefs.xml"));
    jeefs = (JmsServer) FileUtility.FromXml(xml, new JmsServer());

    xml = FileContent.getContentAsString(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}resources.xml"));
    resources = (Resources) new XMLJava().convert(xml, new Resources());
    // Builds the JNDI-name index used by processUrl. When two URL resources share a JNDI name, the
    // later one wins.
    if (resources.getUrlResource() != null)
    {
      for (int i=0; i<resources.getUrlResource().length; i++)
      {
        urlResource.put(resources.getUrlResource()[i].getJndiName(), resources.getUrlResource()[i]);
      }
    }
    
    // Only directories holding META-INF/process.xml count as apps. File.list returns null when the
    // apps directory is absent, so the loop below then throws and initialize fails.
    File appBase = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}apps"));
    String apps[] = appBase.list(new FilenameFilter()
      {
        public boolean accept(
          File dir, String name)
        {
          File appDir = new File(dir, name);
          if (!appDir.isDirectory())
            return false;
          File metaInf = new File(appDir, "META-INF");
          if (metaInf.exists() && metaInf.isDirectory())
          {
            File procfile = new File(metaInf, "process.xml");
            if (procfile.exists() && procfile.isFile())
              return true;
            return false;
          }
          return false;
        }
      });

    for (int i = 0; i < apps.length; i++)
    {
      File appDir = new File(appBase, apps[i]);
      File metaInf = new File(appDir, "META-INF");
      File procfile = new File(metaInf, "process.xml");
      // The main descriptor is stored under its absolute path, which getProcessByJdbcSource later
      // uses to find zenvizo-ea.xml in the same META-INF directory.
      xml = new String(FileContent.getContent(procfile));
      Process process = new Process();
      process.load(xml);
      process.setArchivePath(procfile.getAbsolutePath());
      processesByPath.put(procfile.getAbsolutePath(), process);
      processesByName.put(process.getName(), process);
      
      // Linked process descriptors, matched by the linkedProcess.*.xml name pattern, are loaded
      // like the main one and get their own path entries. They also enter processesByName, where a
      // name clash with the main process replaces it.
      String links[] = metaInf.list(new FilenameFilter()
        {
          public boolean accept(
            File dir, String name)
          {
            if (name.startsWith("linkedProcess.") && name.endsWith(".xml"))
              return true;
            return false;
          }
        });
      if (links != null)
      {
        for (int ii = 0; ii<links.length; ii++)
        {
          File linkfile = new File(metaInf, links[ii]);
          xml = new String(FileContent.getContent(linkfile));
          process = new Process();
          process.load(xml);
          process.setArchivePath(linkfile.getAbsolutePath());
          processesByPath.put(linkfile.getAbsolutePath(), process);
          processesByName.put(process.getName(), process);
        }
      }
      
      // Each subdirectory of websvcs-res is expected to hold a service-resource.xml. It is parsed
      // with the shared converter and stored under the subdirectory name.
      File websvcsDir = new File(metaInf, "websvcs-res");
      if (websvcsDir.exists() && websvcsDir.isDirectory())
      {
        String websvcs[] = websvcsDir.list(new FilenameFilter()
          {
            public boolean accept(
              File dir, String name)
            {
              File d = new File(dir, name);
              return d.isDirectory();
            }
          });
        if (websvcs != null)
        {
          for (int ii=0; ii<websvcs.length; ii++)
          {
            File dir = new File(websvcsDir, websvcs[ii]);
            File srvrsc = new File(dir, "service-resource.xml");
            xml = new String(FileContent.getContent(srvrsc));
            ServiceResource serviceResource = (ServiceResource) x2j.convert(xml, new ServiceResource());
            serviceResources.put(websvcs[ii], serviceResource);
          }
        }
      }
    }

    // Metadata set here is what XmlAssembler sees when analyse turns this tree into text.
    record = DelegateRec.createMappedRecord();
    record.setRecordName("zenvizo-resources");
    record.setMetaData(new DomMetaDataImpl());
    record.getMetaData().putProperty("header", "false");
    record.getMetaData().putProperty("indent", "true");
    record.getMetaData().putProperty("tab", "2");
    record.getMetaData().putProperty("xmlns", "false");
    
    // A4 page with 50-point margins on all four sides.
    document = new Document(PageSize.A4, 50, 50, 50, 50);
    
    if (pdf)
    {
      // Example output names: null becomes ImpactAnalyzer.pdf, report.txt becomes report.pdf,
      // report becomes report.pdf, and .cfg becomes .cfg.pdf, because a dot at index 0 is not
      // treated as an extension.
      String pdfout = output;
      if (pdfout == null)
        pdfout = "ImpactAnalyzer.pdf";
      if (!pdfout.endsWith(".pdf"))
      {
        int dot = pdfout.lastIndexOf('.');
        if (dot > 0)
          pdfout = pdfout.substring(0, dot);
        pdfout = pdfout + ".pdf";
      }
      pdfFile = new File(pdfout);
      pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
    }
    // The document must be open before the title and legend are added below, and before any
    // section adds content.
    document.open();

    Phrase ph = new Phrase(getResourceString("page") + " ", little);
    // The second argument makes iText append the page number after the phrase, so the footer reads
    // the text of the page key followed by the number.
    HeaderFooter footer = new HeaderFooter(ph, true);
    footer.setAlignment(Element.ALIGN_CENTER);
    document.setFooter(footer);

    String s = getResourceString("dateFormat");
    if (s == null)
      s = "yyyy-MM-dd";
    SimpleDateFormat sdf = new SimpleDateFormat(s);
    // The header shows the report title and the run date in the chosen format, right-aligned on
    // each page.
    String d = getResourceString("ImpactAnalyzer") + " - " + sdf.format(new Date());
    ph = new Phrase(d, little);
    HeaderFooter header = new HeaderFooter(ph, false);
    header.setAlignment(Element.ALIGN_RIGHT);
    document.setHeader(header);

    Paragraph p = new Paragraph(getResourceString("ImpactAnalyzer"), hudge);
    p.setAlignment(Element.ALIGN_CENTER);
    p.setSpacingAfter(20);
    document.add(p);

    // The legend writes each label in the font later used for that kind of item, so it also works
    // as a color key. addCepDescription can insert a line between the resources and processes
    // entries.
    p = new Paragraph(getResourceString("description") + "\n\n", font);
    p.add(new Chunk(getResourceString("resources") + "\n", resourceFont));
    addCepDescription(p);
    p.add(new Chunk(getResourceString("processes")+ "\n", processFont));
    p.add(new Chunk(getResourceString("ports") + "\n", italic));
    p.setSpacingAfter(20f);
    document.add(p);
  }

  /**
   * Needs initialize first, because document, record and resources are created there. Sections run
   * in the fixed order JDBC, URL, web. The document is closed before the XML is assembled, and
   * pdfWriter is closed last.
   */
  public void analyse() throws Exception
  {
    if (processjdbc)
      processJdbc();

    if (processurl)
      processUrl();

    if (processweb)
      processWeb();

    document.close();
  
    if (xml)
    {
      // The whole record tree is assembled in one call, including every section that ran.
      // Unselected sections simply have no subtree.
      String xml = (String)new XmlAssembler().assemble(record, null, null);
      
      if (!StringUtility.isEmpty(output))
      {
        String xmlout = output;
        if (!xmlout.endsWith(".xml"))
        {
          int dot = xmlout.lastIndexOf('.');
          if (dot > 0)
            xmlout = xmlout.substring(0, dot);
          xmlout = xmlout + ".xml";
        }
        // Only the XML path expands ${...} system properties in output. The PDF path in initialize
        // uses output as it is.
        File out = new File(StringUtility.parseSystemProperty(xmlout));
        java.io.PrintWriter pw = new java.io.PrintWriter(out);
        pw.print(xml.trim());
        pw.flush();
        pw.close();
        System.out.println("XML wrote in file " + out.getAbsolutePath());
      }
      else
        System.out.println(xml.trim());
    }
    if (pdf)
    {
      // Only reached when initialize created pdfWriter, which it does whenever pdf is true.
      pdfWriter.close();
      System.out.println("PDF wrote in file " + pdfFile.getAbsolutePath());
    }
  }

  /**
   * Works in two passes. First it walks every JDBC and XA resource from resources.xml and records,
   * for each data source, what uses it. Then it renders those records as nested bullet lists with
   * one heading per driver. Both passes depend on getProcessByJdbcSource, which scans every loaded
   * process.
   */
  protected void processJdbc() throws Exception
  {
    Paragraph p = new Paragraph(getResourceString("RessourcesJDBC"), hudge);
    p.setAlignment(Element.ALIGN_LEFT);
    p.setSpacingAfter(20);
    document.add(p);

    JdbcResource jdbcResource[] = resources.getJdbcResource();
    DomData dd;
    // Non-XA resources are grouped under this jdbc record. The rendering pass below reads jdbc-res
    // children from it.
    DomRecord jdbcr = record.addRecord("jdbc");
    if (jdbcResource != null)
    {
      for (int i = 0; i < jdbcResource.length; i++)
      {
        DomRecord jdbcres = jdbcr.addRecord("jdbc-res");
        dd = jdbcres.addData("driver");
        dd.setValue(jdbcResource[i].getDriver());
        JdbcSource jdbcSource[] = jdbcResource[i].getJdbcSource();
        if (jdbcSource != null && jdbcSource.length > 0)
        {
          for (int j = 0; j < jdbcSource.length; j++)
          {
            if (debug)
              System.err.println("JDBC-RES " + jdbcResource[i].getDriver());
            // Repository, BPM repository and jdbc/memory sources are listed with a type label
            // instead of being looked up. Every other source gets a record only when at least one
            // process uses it.
            if (!jdbcSource[j].isRepository() && !jdbcSource[j].isBpmRepository() && !"jdbc/memory".equals(jdbcSource[j].getJndiName()))
            {
              TreeMap<String,String> map = getProcessByJdbcSource(jdbcSource[j].getJndiName());
              if (map.size() > 0)
              {
                DomRecord jdbc = jdbcres.addRecord("jdbc");
                dd = jdbc.addData("name");
                dd.setValue(jdbcSource[j].getJndiName());
                if (debug)
                  System.err.println("\tJDBC-SRC " + jdbcSource[j].getJndiName());
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext())
                {
                  String processName = it.next();
                  DomRecord proc = jdbc.addRecord("process");
                  dd = proc.addData("name");
                  dd.setValue(processName);
                  String ports = map.get(processName);
                  // Splits the usage string built by getProcessByJdbcSource. For example,
                  // "RSC:dbName,readPort,writePort" gives one resource value dbName and two port
                  // values, readPort and writePort.
                  String tab[] = StringUtility.toArray(ports, ",", true);
                  for (int ii = 0; ii < tab.length; ii++)
                  {
                    // entries prefixed with "RSC:" come from process resources, the others are port names
                    if (tab[ii].startsWith("RSC:"))
                    {
                      dd = proc.addData("resource");
                      dd.setValue(tab[ii].substring(4));
                    }
                    else
                    {
                      dd = proc.addData("port");
                      dd.setValue(tab[ii]);
                    }
                  }
                  if (debug)
                    System.err.println("\t\tused by process " + processName);
                }
              }
            }
            else
            {
              // jdbc/memory is checked first, so it gives MEMORY even if a repository flag is also
              // set. Otherwise a repository source gives REPOSITORY, and the remaining case, a BPM
              // repository, gives BPM.
              String type;
              if ("jdbc/memory".equals(jdbcSource[j].getJndiName()))
                type = "MEMORY";
              else
                type = jdbcSource[j].isRepository() ? "REPOSITORY" : "BPM";
              DomRecord jdbc = jdbcres.addRecord("jdbc");
              dd = jdbc.addData("name");
              dd.setValue(jdbcSource[j].getJndiName());
              dd = jdbc.addData("resource");
              dd.setValue(type);
              if (debug)
                System.err.println("\tJDBC-SRC " + jdbcSource[j].getJndiName() + " is " + type);
            }
          }
        }
      }
    }
    
    // Same classification and usage splitting as the loop above. Each XA resource record is added
    // under the root record instead of under jdbcr.
    JdbcXaResource jdbcXaResource[] = resources.getJdbcXaResource();
    if (jdbcXaResource != null)
    {
      for (int i = 0; i < jdbcXaResource.length; i++)
      {
        DomRecord jdbcres = record.addRecord("jdbc-xa-res");
        dd = jdbcres.addData("driver");
        dd.setValue(jdbcXaResource[i].getDriver());
        JdbcSource jdbcSource[] = jdbcXaResource[i].getJdbcSource();
        if (jdbcSource != null && jdbcSource.length > 0)
        {
          for (int j = 0; j < jdbcSource.length; j++)
          {
            if (debug)
              System.err.println("JDBC-RES " + jdbcXaResource[i].getDriver());
            if (!jdbcSource[j].isRepository() && !jdbcSource[j].isBpmRepository() && !"jdbc/memory".equals(jdbcSource[j].getJndiName()))
            {
              TreeMap<String,String> map = getProcessByJdbcSource(jdbcSource[j].getJndiName());
              if (map.size() > 0)
              {
                DomRecord jdbc = jdbcres.addRecord("jdbc");
                dd = jdbc.addData("name");
                dd.setValue(jdbcSource[j].getJndiName());
                if (debug)
                  System.err.println("\tJDBC-SRC " + jdbcSource[j].getJndiName());
                Iterator<String> it = map.keySet().iterator();
                while (it.hasNext())
                {
                  String processName = it.next();
                  DomRecord proc = jdbc.addRecord("process");
                  dd = proc.addData("name");
                  dd.setValue(processName);
                  String ports = map.get(processName);
                  String tab[] = StringUtility.toArray(ports, ",", true);
                  for (int ii = 0; ii < tab.length; ii++)
                  {
                    if (tab[ii].startsWith("RSC:"))
                    {
                      dd = proc.addData("resource");
                      dd.setValue(tab[ii].substring(4));
                    }
                    else
                    {
                      dd = proc.addData("port");
                      dd.setValue(tab[ii]);
                    }
                  }
                  if (debug)
                    System.err.println("\t\tused by process " + processName);
                }
              }
            }
            else
            {
              String type;
              if ("jdbc/memory".equals(jdbcSource[j].getJndiName()))
                type = "MEMORY";
              else
                type = jdbcSource[j].isRepository() ? "REPOSITORY" : "BPM";
              DomRecord jdbc = jdbcres.addRecord("jdbc");
              dd = jdbc.addData("name");
              dd.setValue(jdbcSource[j].getJndiName());
              dd = jdbc.addData("resource");
              dd.setValue(type);
              if (debug)
                System.err.println("\tJDBC-SRC " + jdbcSource[j].getJndiName() + " is " + type);
            }
          }
        }
      }
    }
    

    // Rendering pass. A driver heading is printed only when its record has at least one jdbc
    // child. A driver whose sources are all unused therefore appears only in the XML, as a driver
    // value.
    DomElement jdbcres[] = ((DomMappedRecord)jdbcr).getXml("jdbc-res");
    if (jdbcres != null)
    {
      for (int i = 0; i < jdbcres.length; i++)
      {
        DomMappedRecord res = (DomMappedRecord) jdbcres[i];
        DomElement jdbcs[] = res.getXml("jdbc");
        if (jdbcs != null)
        {
          String driver = (String) res.getFirstValue("driver");
          p = new Paragraph(driver, bigBold);
          document.add(p);
  
          // Unnumbered iText list with a 20-point symbol indent. Its items are data source names,
          // and each item gets a nested list of its users.
          List urlType = new List(false, 20);
          urlType.setListSymbol(new Chunk("\u2022", hudge));
          for (int j = 0; j < jdbcs.length; j++)
          {
            DomMappedRecord r = (DomMappedRecord) jdbcs[j];
            String jdbcName = (String) r.getFirstValue("name");
            ListItem listItem = new ListItem(jdbcName, bold);
            urlType.add(listItem);
  
            List plist = new List(false, 20);
            urlType.setListSymbol(new Chunk("\u2022", hudge));
            // Typed sources (MEMORY, REPOSITORY, BPM) carry a resource value and no process
            // children. Used sources carry process children, so each item shows one kind or the
            // other.
            DomElement resource[]=r.getXml("resource");
            DomData rsc;
  
            for (int ii=0; resource != null && ii<resource.length; ii++)
            {
              if (resource[ii] instanceof DomData)
              {
                rsc = (DomData) resource[ii];
                p = new Paragraph("", font);
                p.add(new Chunk((String) rsc.getValue(), resourceFont));
                plist.add(new ListItem(p));
              }
            }
            DomElement process[] = r.getXml("process");
            DomMappedRecord proc;
            for (int ii=0; process != null && ii<process.length; ii++)
            {
              if (process[ii] instanceof DomMappedRecord)
              {
                proc = (DomMappedRecord)process[ii];
                String processName = (String) proc.getFirstValue("name");
                // A process matched only through a process resource has no port values, and one
                // matched only through ports has no resource values. Each bracketed part is added
                // only when its joined string is not null.
                String ports = StringUtility.ToString((Object[]) proc.getValue("port"), ", ");
                String rsc1 = StringUtility.ToString((Object[]) proc.getValue("resource"), ", ");
                p = new Paragraph("", font);
                p.add(new Chunk(processName, processFont));
                if (ports != null)
                  p.add(new Chunk(" (" + ports + ")", italic));
                if (rsc1 != null)
                  p.add(new Chunk(" (" + rsc1 + ")", resourceFont));
                plist.add(new ListItem(p));
              }
            }
            listItem.add(plist);
          }
          p = new Paragraph("", font);
          p.add(urlType);
          p.setSpacingAfter(10f);
          document.add(p);
        }
      }
    }
    
    // Reads "jdbc-xa-res" from the root record, where the XA loop above added those records.
    jdbcres = record.getXml("jdbc-xa-res");
    if (jdbcres != null)
    {
      for (int i = 0; i < jdbcres.length; i++)
      {
        DomMappedRecord res = (DomMappedRecord) jdbcres[i];
        DomElement jdbcs[] = res.getXml("jdbc");
        if (jdbcs != null)
        {
          String driver = (String) res.getFirstValue("driver");
          p = new Paragraph(driver, bigBold);
          document.add(p);
  
          List urlType = new List(false, 20);
          urlType.setListSymbol(new Chunk("\u2022", hudge));
          for (int j = 0; j < jdbcs.length; j++)
          {
            DomMappedRecord r = (DomMappedRecord) jdbcs[j];
            String jdbcName = (String) r.getFirstValue("name");
            ListItem listItem = new ListItem(jdbcName, bold);
            urlType.add(listItem);
  
            List plist = new List(false, 20);
            urlType.setListSymbol(new Chunk("\u2022", hudge));
            DomElement resource[]=r.getXml("resource");
            DomData rsc;
  
            for (int ii=0; resource != null && ii<resource.length; ii++)
            {
              if (resource[ii] instanceof DomData)
              {
                rsc = (DomData) resource[ii];
                p = new Paragraph("", font);
                p.add(new Chunk((String) rsc.getValue(), resourceFont));
                plist.add(new ListItem(p));
              }
            }
            DomElement process[] = r.getXml("process");
            DomMappedRecord proc;
            for (int ii=0; process != null && ii<process.length; ii++)
            {
              if (process[ii] instanceof DomMappedRecord)
              {
                proc = (DomMappedRecord)process[ii];
                String processName = (String) proc.getFirstValue("name");
                String ports = StringUtility.ToString((Object[]) proc.getValue("port"), ", ");
                String rsc1 = StringUtility.ToString((Object[]) proc.getValue("resource"), ", ");
                p = new Paragraph("", font);
                p.add(new Chunk(processName, processFont));
                if (ports != null)
                  p.add(new Chunk(" (" + ports + ")", italic));
                if (rsc1 != null)
                  p.add(new Chunk(" (" + rsc1 + ")", resourceFont));
                plist.add(new ListItem(p));
              }
            }
            listItem.add(plist);
          }
          p = new Paragraph("", font);
          p.add(urlType);
          p.setSpacingAfter(10f);
          document.add(p);
        }
      }
    }
    
    // Empty paragraph that adds 20 points of space after the JDBC section.
    p = new Paragraph("", font);
    p.setSpacingAfter(20f);
    document.add(p);
  }

  /**
   * Collects URL-like endpoints into rsc, a sorted map from URL to a sorted map of users. A user
   * key starting with "process " names a process and maps to a port or name suffix. The key CEP
   * maps to a CEP value. Any other key names a resource. Sources are resources.xml URL resources,
   * gateway endpoints, queue files and known Java connector ports. processCEP may add more before
   * the map is written to url-res and rendered.
   */
  protected void processUrl() throws Exception
  {
    Paragraph p = new Paragraph(getResourceString("RessourcesURL"), hudge);
    p.setAlignment(Element.ALIGN_LEFT);
    p.setSpacingAfter(20);
    document.add(p);

    TreeMap<String,TreeMap<String,String>> rsc = new TreeMap<String,TreeMap<String,String>>();
    TreeMap<String,String> list;
    
    if (resources.getUrlResource() != null)
    {
      for (int i=0; i<resources.getUrlResource().length; i++)
      {
        list = rsc.get(resources.getUrlResource()[i].getUrl());
        if (list == null)
        {
          list = new TreeMap<String,String>();
          rsc.put(resources.getUrlResource()[i].getUrl(), list);
        }
        // A URL resource becomes a user keyed by its JNDI name with an empty value, so it is later
        // written as a resource entry.
        list.put(resources.getUrlResource()[i].getJndiName(), "");
      }
    }
    
    QueueDefinition queue[] = jeefs.getQueueDefinition();
    GatewayDefinition gw[] = jeefs.getGatewayDefinition();
    if (gw != null)
    {
      for (int i = 0; i < gw.length; i++)
      {
        // Example: gateway "orders_inbound" with a loaded process named "orders" becomes user
        // "process orders" with value "inbound". If no process "orders" is loaded, the key stays
        // "orders_inbound" and is shown as a resource.
        String name = gw[i].getName();
        String value = gw[i].getName();
        try
        {
          int sep;
          if ((sep=name.indexOf('_'))>0)
          {
            String pn = name.substring(0, sep);
            value = name.substring(sep+1);
            Process pb = processesByName.get(pn);
            if (pb!=null)
              name = "process " + pb.getName();
          }
  
          EndpointDefinition from = gw[i].getReadFrom();
          String fromUrl = from.getUrl();
          UrlResource urlrsc=null;
          // The endpoint URL is resolved in order. A URL resource with that JNDI name wins.
          // Otherwise a queue endpoint becomes queue:<name>, or file:<path> when jeefs.xml defines
          // the queue. A mail endpoint gets a built host URL. Any other endpoint keeps its raw
          // URL.
          if (urlResource != null && fromUrl != null)
            urlrsc = urlResource.get(fromUrl);
          if (urlrsc != null)
            fromUrl = urlrsc.getUrl();
          else if (from instanceof QueueEndpointDefinition)
          {
            fromUrl = "queue:" + ((QueueEndpointDefinition)from).getQueueName();
            for (int j = 0; queue != null && j < queue.length; j++)
            {
              if (queue[j].getName().equals(((QueueEndpointDefinition)from).getQueueName()))
              {
                fromUrl = "file:" + StringUtility.parseSystemProperty(queue[j].getPath());
                break;
              }
            }
          }
          else if (from instanceof MailEndpointDefinition)
          {
            // An explicit port wins. Otherwise the protocol picks the standard POP3 port 110 or
            // IMAP port 143. Any other protocol gets no port.
            fromUrl = "mailserver://" + ((MailEndpointDefinition)from).getHost();
            if (((MailEndpointDefinition)from).getPort()>0)
              fromUrl += ":" + ((MailEndpointDefinition)from).getPort();
            else if ("pop3".equalsIgnoreCase(((MailEndpointDefinition)from).getProto()))
              fromUrl += ":" + 110;
            else if ("imap".equalsIgnoreCase(((MailEndpointDefinition)from).getProto()))
              fromUrl += ":" + 143;
          }
          if (debug)
            System.err.println("GW " + gw[i].getName() + " : fromUrl=" + fromUrl);

          if (fromUrl != null)
          {
            list = rsc.get(fromUrl);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(fromUrl, list);
            }
            list.put(name, value);
          }
          
          EndpointDefinition to = gw[i].getWriteTo();
          String toUrl = to.getUrl();
          urlrsc = null;
          if (urlResource != null && toUrl != null)
            urlrsc = urlResource.get(toUrl);
          if (urlrsc != null)
            toUrl = urlrsc.getUrl();
          else if (to instanceof QueueEndpointDefinition)
          {
            toUrl = "queue:" + ((QueueEndpointDefinition)to).getQueueName();
            for (int j = 0; queue != null && j < queue.length; j++)
            {
              if (queue[j].getName().equals(((QueueEndpointDefinition)to).getQueueName()))
              {
                toUrl = "file:" + StringUtility.parseSystemProperty(queue[j].getPath());
                break;
              }
            }
          }
          else if (to instanceof MailEndpointDefinition)
          {
            toUrl = "smtp://default";
            if (!StringUtility.isEmpty(((MailEndpointDefinition)to).getSmtpHost()))
              toUrl = "smtp://" + ((MailEndpointDefinition)to).getSmtpHost();
          }
          if (toUrl != null)
          {
            list = rsc.get(toUrl);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(toUrl, list);
            }
            list.put(name, value);
          }
        }
        catch (Exception ex)
        {
          // A failing gateway is only logged. Entries already added for its read side stay in rsc.
          System.err.println("error processing gw " + name + " value=" + value);
          ex.printStackTrace();
        }
      }
    }
    // Every defined queue is added under its file: URL, even when no gateway uses it. Names are
    // split on the first '_' in the same way as gateways.
    if (queue != null)
    {
      for (int i = 0; i < queue.length; i++)
      {
        String path = "file:" + StringUtility.parseSystemProperty(queue[i].getPath());
        list = rsc.get(path);
        if (list == null)
        {
          list = new TreeMap<String,String>();
          rsc.put(path, list);
        }
        String name = queue[i].getName();
        String value = queue[i].getName();
        int sep;
        if ((sep=name.indexOf('_'))>0)
        {
          value = name.substring(sep+1);
          String pn = name.substring(0, sep);
          Process pb = processesByName.get(pn);
          if (pb!=null)
            name = "process " + pb.getName();
        }
        list.put(name, value);
      }
    }
    
    // Only Java ports are examined. Each connector kind builds its URL from config properties.
    // rar, TCP/IP, FTP and SMB ports whose needed property is empty are skipped, while LDAP ports
    // are always added.
    Iterator<String> it = processesByName.keySet().iterator();
    while (it.hasNext())
    {
      String processName = it.next();
      Process process = processesByName.get(processName);
      Port ports[] = process.getDefinitions().getPort();
      if (ports == null) continue;
      for (int i=0; i<ports.length; i++)
      {
        // Resource adapter ports (a .rar path) and the TCP/IP connector both use their
        // connectionURL property directly as the key.
        if ("java".equals(ports[i].getType()) && ports[i].getPath() != null && ports[i].getPath().endsWith(".rar"))
        {
          String url = (String)ConfigProperty.getUsefulValue("connectionURL", ports[i].getConfigProperty());
          if (!StringUtility.isEmpty(url))
          {
            list = rsc.get(url);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(url, list);
            }
            list.put("process " + processName, ports[i].getName());
          }
        }
        else if ("java".equals(ports[i].getType()) && "java:zenvizo.process.TcpIpConnector".equals(ports[i].getUri()))
        {
          String url = (String) ConfigProperty.getUsefulValue("connectionURL", ports[i].getConfigProperty());
          if (!StringUtility.isEmpty(url))
          {
            list = rsc.get(url);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(url, list);
            }
            list.put("process " + processName, ports[i].getName());
          }
        }
        else if ("java".equals(ports[i].getType()) && "java:zenvizo.process.eics.LDAPConnector".equals(ports[i].getUri()))
        {
          StringBuilder sb = new StringBuilder("ldap://");
          sb.append((String)ConfigProperty.getUsefulValue("host", ports[i].getConfigProperty()));
          try
          {
            Integer pi = (Integer)ConfigProperty.getUsefulValue("port", ports[i].getConfigProperty());
            if (pi.intValue() > 0)
              sb.append(":").append(pi.intValue());
          }
          catch (Exception e)
          {
          }
          String url = sb.toString();
          list = rsc.get(url);
          if (list == null)
          {
            list = new TreeMap<String,String>();
            rsc.put(url, list);
          }
          list.put("process " + processName, ports[i].getName());
        }
        else if ("java".equals(ports[i].getType()) && "java:zenvizo.port.ftp.SyncFtpClient".equals(ports[i].getUri()))
        {
          String host = (String)ConfigProperty.getUsefulValue("host", ports[i].getConfigProperty());
          if (!StringUtility.isEmpty(host))
          {
            StringBuilder sb = new StringBuilder("ftp://");
            sb.append(host);
            try
            {
              Integer pi = (Integer)ConfigProperty.getUsefulValue("port", ports[i].getConfigProperty());
              if (pi.intValue() > 0)
                sb.append(":").append(pi.intValue());
            }
            catch (Exception e)
            {
            }
            String s = (String)ConfigProperty.getUsefulValue("directory", ports[i].getConfigProperty());
            if (!StringUtility.isEmpty(s))
              sb.append("/").append(s);
            String url = sb.toString();
            list = rsc.get(url);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(url, list);
            }
            list.put("process " + processName, ports[i].getName());
          }
        }
        else if ("java".equals(ports[i].getType()) && "java:zenvizo.port.smb.SyncSmbClient".equals(ports[i].getUri()))
        {
          String host = (String)ConfigProperty.getUsefulValue("host", ports[i].getConfigProperty());
          if (!StringUtility.isEmpty(host))
          {
            StringBuilder sb = new StringBuilder("smb://");
            sb.append(host);
            String s = (String)ConfigProperty.getUsefulValue("service", ports[i].getConfigProperty());
            if (!StringUtility.isEmpty(s))
              sb.append("/").append(s);
            String url = sb.toString();
            list = rsc.get(url);
            if (list == null)
            {
              list = new TreeMap<String,String>();
              rsc.put(url, list);
            }
            list.put("process " + processName, ports[i].getName());
          }
        }
      }
    }
    
    // Called before rsc is written, so anything it adds is grouped and rendered like the other
    // entries. A user keyed CEP is written as cep data.
    processCEP(rsc);
    
    // URLs are grouped under a child record named after their protocol. A key URLParser cannot
    // parse has a null protocol, and its url record goes directly under url-res.
    DomRecord urlres = record.addRecord("url-res");
    Iterator<String> it1 = rsc.keySet().iterator();
    while (it1.hasNext())
    {
      String key = it1.next();
      try
      {
        String protocol = null;
        try
        {
          URLParser parser = new URLParser(key);
          protocol = parser.getProtocol();
        }
        catch (Exception e)
        {        
        }
        
        // Applied per URL after parsing, so a key whose protocol cannot be read is kept even when
        // file resources are ignored.
        if (ignoreFileResources && "file".equals(protocol))
          continue;
        
        DomRecord node = urlres;
        if (protocol != null)
        {
          // Looks up an existing protocol group, so all URLs of one protocol share a single child.
          // Because rsc is sorted, groups are created in the order of their first URL.
          DomRecord x = (DomRecord)record.getFirst("url-res/" + protocol);
          if (x != null)
            node = x;
          else
            node = urlres.addRecord(protocol);
        }
        DomRecord url = node.addRecord("url");
        DomData dd = url.addData("name");
        dd.setValue(key);
        list = rsc.get(key);
        if (debug)
          System.err.println("RSC " + key + " used by :");
        Iterator<String> it2 = list.keySet().iterator();
        while (it2.hasNext())
        {
          String entry = it2.next();
          String value = list.get(entry);
          // The "process " prefix is stripped off for the process name. The stored value (a port
          // or a name suffix) becomes the port.
          if (entry.startsWith("process "))
          {
            DomRecord proc = url.addRecord("process");
            dd = proc.addData("name");
            dd.setValue(entry.substring("process ".length()));
            dd = proc.addData("port");
            dd.setValue(value);
          }
          else if ("CEP".equals(entry))
          {
            dd = url.addData("cep");
            dd.setValue(value);
          }
          else
          {
            dd = url.addData("resource");
            dd.setValue(entry);
          }
          if (debug)
            System.err.println("\t" + entry);
        }
      }
      catch (Exception ex)
      {
        System.err.println("error processing gw " + key);
        ex.printStackTrace();
      }
    }

    // Walks the indexed form of url-res so protocol groups come out in the order they were added.
    // Only indexed-record children are treated as groups, each printed under a protocol heading.
    DomIndexedRecord dir = ((DomMappedRecordImpl)urlres).getIndexedRecord();
    DomIndexedRecord proto;
    DomMappedRecord urlr;
    for (int i = 0; i < dir.size(); i++)
    {
      if (dir.get(i) instanceof DomIndexedRecord)
      {
        proto = (DomIndexedRecord) dir.get(i);
        String protocol = proto.getRecordName();
        p = new Paragraph(protocol, bigBold);
        document.add(p);
        List urlType = new List(false, 20);
        urlType.setListSymbol(new Chunk("\u2022", hudge));
        for (int j = 0; j < proto.size(); j++)
        {
          if (proto.get(j) instanceof DomIndexedRecord)
          {
            // Wraps each indexed url child as a mapped record so its name, process, resource and
            // cep values can be fetched by key.
            urlr = DelegateRec.createMappedRecord((DomIndexedRecord)proto.get(j));
            String url = (String) urlr.getFirstValue("name");
            ListItem listItem = new ListItem(url, bold);
            urlType.add(listItem);
  
            List plist = new List(false, 20);
            urlType.setListSymbol(new Chunk("\u2022", hudge));
            DomElement process[] = urlr.getXml("process");
            DomElement resource[]=urlr.getXml("resource");
            DomElement cep[] = urlr.getXml("cep");
            // The nested list is attached only when the URL has at least one resource, CEP or
            // process entry.
            if (process != null || resource != null || cep != null)
            {
              DomData res;
              for (int ii=0; resource != null && ii<resource.length; ii++)
              {
                if (resource[ii] instanceof DomData)
                {
                  res = (DomData) resource[ii];
                  p = new Paragraph("", font);
                  p.add(new Chunk((String) res.getValue(), resourceFont));
                  plist.add(new ListItem(p));
                }
              }
              for (int ii=0; cep != null && ii<cep.length; ii++)
              {
                if (cep[ii] instanceof DomData)
                {
                  res = (DomData) cep[ii];
                  p = new Paragraph("", font);
                  p.add(new Chunk((String) res.getValue(), cepFont));
                  plist.add(new ListItem(p));
                }
              }
              DomMappedRecord proc;
              for (int ii=0; process != null && ii<process.length; ii++)
              {
                if (process[ii] instanceof DomMappedRecord)
                {
                  proc = (DomMappedRecord)process[ii];
                  String processName = (String)proc.getFirstValue("name");
                  // For gateway and queue users this holds the name suffix after the first '_',
                  // not a port name.
                  String ports = (String)proc.getFirstValue("port");
                  p = new Paragraph("", font);
                  p.add(new Chunk(processName, processFont));
                  p.add(new Chunk(" (" + ports + ")", italic));
                  plist.add(new ListItem(p));
                }
              }
              listItem.add(plist);
            }
          }
        }
        p = new Paragraph("", font);
        p.add(urlType);
        p.setSpacingAfter(10f);
        document.add(p);
      }
    }
    
    p = new Paragraph("", font);
    p.setSpacingAfter(20f);
    document.add(p);
  }

  /**
   * For each service resource it finds an endpoint URL and skips resources with none. The URL is
   * either the configured one, a ${configParameter/...} reference resolved against the owning
   * process, or the location attribute of a WSDL file found on disk. A second pass moves process
   * users whose port has its own url property to that URL. The map is then written to web-svc and
   * rendered as one bullet list.
   */
  protected void processWeb() throws Exception
  {
    Paragraph p = new Paragraph(getResourceString("RessourcesWEB"), hudge);
    p.setAlignment(Element.ALIGN_LEFT);
    p.setSpacingAfter(20);
    document.add(p);

    if (resources.getServiceResource() != null)
    {
      TreeMap<String,TreeMap<String,String>> rsc = new TreeMap<String,TreeMap<String,String>>();
      TreeMap<String,String> list;
      String url, path;
      String n;
      int sep;
      for (int i=0; i<resources.getServiceResource().length; i++)
      {
        if (debug)
          System.err.println("SRV-RES " + resources.getServiceResource()[i].getJndiName());
        url = resources.getServiceResource()[i].getUrl();
        path = null;
        if (debug)
          System.err.println("\tURL=" + url);
        // With no configured URL, the WSDL URL decides. A META-INF/ WSDL gives a path inside the
        // app, a file: WSDL is dropped, and any other value is kept as the URL.
        if (StringUtility.isEmpty(url))
        {
          url = resources.getServiceResource()[i].getWsdlUrl();
          if (debug)
            System.err.println("\tWSDL-URL=" + url);
          if (url != null && url.startsWith("META-INF/"))
          {
            n = resources.getServiceResource()[i].getJndiName();
            // The app directory is the JNDI name up to the first '_'. For example "orders_svc"
            // with "META-INF/x.wsdl" gives ${zenvizo.base}/apps/orders/META-INF/x.wsdl.
            if (n.indexOf('_') > 0)
              n = n.substring(0, n.indexOf('_'));
            path = "${zenvizo.base}${/}apps${/}" + n + "${/}" + url;
          }
          else if (url != null && url.startsWith("file:"))
          {
            // Clearing a file: WSDL URL makes the block below search the default websvcs-res
            // locations by resource name.
            url = null;
          }
        }
        else if (url.startsWith("${configParameter/"))
        {
          // Only resolved when the JNDI name has a process prefix. For example,
          // ${configParameter/endpoint} looks for a parameter named endpoint in the process named
          // before the first '_'. If none matches, url keeps the placeholder text. The line below
          // prints to standard error regardless of debug.
          if ((sep=resources.getServiceResource()[i].getJndiName().indexOf('_'))>0)
          {
            String urlcp = url.substring("${configParameter/".length());
            urlcp = urlcp.substring(0, urlcp.length()-1);
            String processName = resources.getServiceResource()[i].getJndiName().substring(0, sep);
            Process proc = processesByName.get(processName);
            System.err.println("=> processName=" + processName + " - proc=" + proc + " urlcp=[" + urlcp + "]");
            if (proc != null && proc.getConfigParameter() != null)
            {
              for (int ii=0; ii<proc.getConfigParameter().length; ii++)
              {
                if (urlcp.equals(proc.getConfigParameter()[ii].getName()))
                {
                  url = proc.getConfigParameter()[ii].getValue();
                  break;
                }
              }
            }
          }
        }

        // Entered when no URL has been found yet or a META-INF WSDL path was built. The URL then
        // comes from the WSDL file's location attribute.
        if (StringUtility.isEmpty(url) || path != null)
        {
          if (path == null)
          {
            // Without '_', the path is websvcs-res/<name>/<wsdl file> under zenvizo.base, retried
            // with a lowercased name if missing. With '_', the app's own websvcs-res is used. For
            // example, JNDI name orders_pay with WSDL file Pay.v2.wsdl gives
            // apps/orders/websvcs-res/Pay/Pay.v2.wsdl, cut at the first dot.
            sep = resources.getServiceResource()[i].getJndiName().indexOf('_');
            if (sep == -1)
            {
              path = "${zenvizo.base}${/}websvcs-res${/}" + resources.getServiceResource()[i].getName() + "${/}"
                  + resources.getServiceResource()[i].getServiceRef().getWsdlFile();
              File f = new File(StringUtility.parseSystemProperty(path));
              if (!f.exists())
                path = "${zenvizo.base}${/}websvcs-res${/}" + resources.getServiceResource()[i].getName().toLowerCase() + "${/}"
                    + resources.getServiceResource()[i].getServiceRef().getWsdlFile();
            }
            else
            {
              String proc = resources.getServiceResource()[i].getJndiName().substring(0, sep);
              String file = resources.getServiceResource()[i].getServiceRef().getWsdlFile();
              String name = file.substring(0, file.indexOf('.'));
              path = "${zenvizo.base}${/}apps${/}" + proc + "${/}websvcs-res${/}" + name + "${/}" + file;
            }
          }
          File f = new File(StringUtility.parseSystemProperty(path));
          if (debug)
            System.err.println("\tpath=" + f.getAbsolutePath() + " exists=" + f.exists());
          if (f.exists())
          {
            // getLocation returns null on any parse problem, so such a resource is skipped by the
            // empty check below.
            url = getLocation(f);
          }
          else
            url = null;
        }
        
        if (StringUtility.isEmpty(url))
        {
          if (debug)
            System.err.println("\tURL not found for jndiName=" + resources.getServiceResource()[i].getJndiName());
          continue;
        }
        
        if (url.toLowerCase().endsWith("?wsdl"))
          url = url.substring(0, url.length() - "?wsdl".length());

        if (debug)
          System.err.println("\tadd URL " + url + " for resource " + resources.getServiceResource()[i].getJndiName());
        list = rsc.get(url);
        if (list == null)
        {
          list = new TreeMap<String,String>();
          rsc.put(url, list);
        }
        // Same first-'_' split as in processUrl, except that a process prefix becomes "process
        // <name>" only when that process is loaded.
        String name = resources.getServiceResource()[i].getJndiName();
        String value = resources.getServiceResource()[i].getJndiName();
        if ((sep=name.indexOf('_'))>0)
        {
          String pn = name.substring(0, sep);
          value = name.substring(sep+1);
          Process pb = processesByName.get(pn);
          if (pb!=null)
            name = "process " + pb.getName();
        }
        list.put(name, value);
      }

      // Moves are recorded first and applied after the loops, because changing rsc or its inner
      // maps while iterating their key sets would throw ConcurrentModificationException. Each move
      // is packed as URL, user and port joined by tabs.
      ArrayList<String> toremove = new ArrayList<String>();
      ArrayList<String> toadd = new ArrayList<String>();
      Iterator<String> it = rsc.keySet().iterator();
      while (it.hasNext())
      {
        String key = it.next();
        list = rsc.get(key);
        Iterator<String> it2 = list.keySet().iterator();
        while (it2.hasNext())
        {
          String entry = it2.next();
          String port = list.get(entry);
          if (entry.startsWith("process "))
          {
            // The lookup cannot miss, because a "process " key is only added after a successful
            // processesByName lookup above.
            Process process = processesByName.get(entry.substring("process ".length()));
            Port ports[] = process.getDefinitions().getPort();
            for (int i=0; ports != null && i<ports.length; i++)
            {
              if (ports[i].getName().equals(port))
              {
                // A port's own url property overrides the service resource URL. A
                // ${configParameter/...} value is resolved against the same process's parameters,
                // and if none matches the placeholder text is used as the new key.
                String url1 = (String)ConfigProperty.getUsefulValue("url", ports[i].getConfigProperty());
                if (url1 != null && url1.startsWith("${configParameter/"))
                {
                  String urlcp = url1.substring("${configParameter/".length());
                  urlcp = urlcp.substring(0, urlcp.length()-1);
                  if (process.getConfigParameter() != null)
                  {
                    for (int ii=0; ii<process.getConfigParameter().length; ii++)
                    {
                      if (urlcp.equals(process.getConfigParameter()[ii].getName()))
                      {
                        url1 = process.getConfigParameter()[ii].getValue();
                        break;
                      }
                    }
                  }
                }
                if (url1 != null)
                {
                  toremove.add(key + "\t" + entry + "\t" + port);
                  toadd.add(url1 + "\t" + entry + "\t" + port);
                }
              }
            }
          }
        }
      }
      
      // Removes the user from its old URL. An old URL left with no users stays in rsc and is still
      // written, with no nested list.
      for (int i=0; i<toremove.size(); i++)
      {
        String tab[] = StringUtility.toArray(toremove.get(i), "\t");
        TreeMap<String,String> map = rsc.get(tab[0]);
        map.remove(tab[1]);
      }
      // Re-adds the user under its port URL, creating the map if the URL is new.
      for (int i=0; i<toadd.size(); i++)
      {
        String tab[] = StringUtility.toArray(toadd.get(i), "\t");
        TreeMap<String,String> map = rsc.get(tab[0]);
        if (map == null)
        {
          map = new TreeMap<String,String>();
          rsc.put(tab[0], map);
        }
        map.put(tab[1], tab[2]);
      }
      
      // Each URL becomes a url record with name, process and resource children, mirroring
      // processUrl but without protocol grouping.
      DomRecord websrv = record.addRecord("web-svc");
      Iterator<String> it1 = rsc.keySet().iterator();
      while (it1.hasNext())
      {
        String key = it1.next();
        String protocol = null;
        try
        {
          URLParser parser = new URLParser(key);
          protocol = parser.getProtocol();
        }
        catch (Exception e)
        {        
        }
        DomRecord url1 = websrv.addRecord("url");
        DomData dd = url1.addData("name");
        dd.setValue(key);
        list = rsc.get(key);
        if (debug)
          System.err.println("WEB-SRV " + key + " used by :");
        Iterator<String> it2 = list.keySet().iterator();
        while (it2.hasNext())
        {
          String entry = it2.next();
          String value = list.get(entry);
          if (entry.startsWith("process "))
          {
            DomRecord proc = url1.addRecord("process");
            dd = proc.addData("name");
            dd.setValue(entry.substring("process ".length()));
            dd = proc.addData("port");
            dd.setValue(value);
          }
          else
          {
            dd = url1.addData("resource");
            dd.setValue(entry);
          }
          if (debug)
            System.err.println("\t" + entry);
        }
      }

      // All web service URLs share a single bullet list, in the sorted order of rsc.
      DomElement urls[] = ((DomMappedRecord)websrv).getXml("url");
      if (urls != null)
      {
        List urlType = new List(false, 20);
        urlType.setListSymbol(new Chunk("\u2022", hudge));
        DomMappedRecord urlr;
        DomData dd;
        for (int i=0; i<urls.length; i++)
        {
          urlr = (DomMappedRecord)urls[i];
          String name = (String)urlr.getFirstValue("name");
          ListItem listItem = new ListItem(name, bold);
          urlType.add(listItem);
     
          List plist = new List(false, 20);
          urlType.setListSymbol(new Chunk("\u2022", hudge));
          DomElement resource[]=urlr.getXml("resource");
          DomElement process[] = urlr.getXml("process");
          if (resource != null || process != null)
          {
            for (int ii=0; resource != null && ii<resource.length; ii++)
            {
              if (resource[ii] instanceof DomData)
              {
                dd = (DomData) resource[ii];
                p = new Paragraph("", font);
                p.add(new Chunk((String) dd.getValue(), resourceFont));
                plist.add(new ListItem(p));
              }
            }
            DomMappedRecord proc;
            for (int ii=0; process != null && ii<process.length; ii++)
            {
              if (process[ii] instanceof DomMappedRecord)
              {
                proc = (DomMappedRecord)process[ii];
                String processName = (String)proc.getFirstValue("name");
                String ports = (String)proc.getFirstValue("port");
                p = new Paragraph("", font);
                p.add(new Chunk(processName, processFont));
                p.add(new Chunk(" (" + ports + ")", italic));
                plist.add(new ListItem(p));
              }
            }
            listItem.add(plist);
          }
        }
        p = new Paragraph("", font);
        p.add(urlType);
        p.setSpacingAfter(10f);
        document.add(p);
      }
    }
    else if (!serviceResources.isEmpty())
    {
      // When resources.xml declares no service resources, the per-app ones loaded in initialize
      // are only printed to standard error, and no web entries are added to the record or the PDF.
      ServiceResource serviceResource;
      String key;
      Iterator<String> it = serviceResources.keySet().iterator();
      while (it.hasNext())
      {
        key = it.next();
        serviceResource = serviceResources.get(key);
        System.err.println("ServiceResource " + key);
      }
    }
    
    // Empty paragraph that adds 10 points of space after the web section.
    p = new Paragraph("", font);
    p.setSpacingAfter(10f);
    document.add(p);
  }

  /**
   * Returns a map from process name to a usage string for one JNDI name, scanning every loaded
   * descriptor in path order. Because the map is keyed by process name, files sharing a name merge
   * into one entry. A matching process resource replaces whatever that name held with
   * "RSC:<property name>", and matching SQL or EJBSQL ports are then appended with commas.
   */
  protected TreeMap<String,String> getProcessByJdbcSource(
    String jndi)
  {
    TreeMap<String,String> list = new TreeMap<String,String>();

    Iterator<String> it = processesByPath.keySet().iterator();
    while (it.hasNext())
    {
      String path = it.next();
      Process process = processesByPath.get(path);

      // A process resource matches when its config property value equals the JNDI name. Of several
      // matches, only the last one is kept.
      if (process.getResource() != null)
      {
        for (int i = 0; i < process.getResource().length; i++)
        {
          if (jndi.equals(process.getResource()[i].getConfigPropertyValue()))
            list.put(process.getName(), "RSC:" + process.getResource()[i].getConfigPropertyName());
        }
      }
      
      Port ports[] = process.getDefinitions().getPort();
      if (ports == null) continue;
      for (int i = 0; i < ports.length; i++)
      {
        // SQL ports are matched by subtype, or by a URI ending in SqlWrapperPort. A port with no
        // URI and a non-SQL subtype is not matched here.
        if ("SQL".equals(ports[i].getSubType()) 
        ||  (ports[i].getUri() != null && ports[i].getUri().endsWith("SqlWrapperPort")))
        {
          // A SQL port matches when its dataSourceJndi property equals the JNDI name. For example,
          // ports a and b give "a,b", or "RSC:db,a,b" after a resource match.
          String dataSource = (String)ConfigProperty.getUsefulValue("dataSourceJndi", ports[i].getConfigProperty());
          if (jndi.equals(dataSource))
          {
            String pn = list.get(process.getName());
            if (pn == null)
              pn = ports[i].getName();
            else
              pn += "," + ports[i].getName();
            list.put(process.getName(), pn);
          }
        }
        else if ("EJBSQL".equals(ports[i].getSubType()))
        {
          // EJBSQL ports are resolved through zenvizo-ea.xml. The code finds the EJB whose name
          // equals the port's ejbName and takes the JNDI name of its jdbc/database resource
          // reference. The labelled block lets the first hit leave all nested loops at once.
          String sessName=null;
          try
          {
            sessName = (String)ConfigProperty.getUsefulValue("ejbName", ports[i].getConfigProperty());
            String dataSource = null;
            loop:
            {
              File f = new File(path);
              // zenvizo-ea.xml is expected in the same directory as the process descriptor.
              File jbea = new File(f.getParentFile(), "zenvizo-ea.xml");
              String xml;
              ZenvizoEa jea = zenvizoEa.get(jbea.getAbsolutePath());
              if (jea == null)
              {
                xml = new String(FileContent.getContent(jbea));
                jea = (ZenvizoEa) x2j.convert(xml, new ZenvizoEa());
                zenvizoEa.put(jbea.getAbsolutePath(), jea);
              }
              for (int j=0; j<jea.getEnterpriseApplication().length; j++)
              {
                RtEjbJar rtEjbJar[] = jea.getEnterpriseApplication()[j].getRtEjbJar();
                for (int k=0; k<rtEjbJar.length; k++)
                {
                  RtEjb rtEjb[] = rtEjbJar[k].getRtEjb();
                  for (int l=0; l<rtEjb.length; l++)
                  {
                    if (sessName.equals(rtEjb[l].getEjbName()))
                    {
                      RtResourceRef rtResourceRef[] = rtEjb[l].getRtResourceRef();
                      for (int m=0; m<rtResourceRef.length; m++)
                      {
                        if ("jdbc/database".equals(rtResourceRef[m].getResRefName()))
                        {
                          dataSource = rtResourceRef[m].getJndiName();
                          break loop;
                        }
                      }
                    }
                  }
                }
              }
            }
            if (jndi.equals(dataSource))
            {
              String pn = list.get(process.getName());
              if (pn == null)
                pn = ports[i].getName();
              else
                pn += "," + ports[i].getName();
              list.put(process.getName(), pn);
            }
          }
          catch (Exception e)
          {
            // Any failure, such as an unreadable zenvizo-ea.xml, a null array or a missing
            // ejbName, is logged, and only this port is left out of the result.
            System.err.println("error in process " + path);
            System.err.println("error searching sessName '" + sessName + "' for port " + ports[i].getName() + " of process " + process.getName());
            e.printStackTrace();
          }
        }
      }
    }

    return list;
  }

  /**
   * Parses the WSDL into a record tree and returns the location attribute of the first child of
   * the first wsdl:port under the first wsdl:service. The wsdl: prefix must match literally. Any
   * failure, including a missing element, returns null, which processWeb treats as no URL.
   */
  protected String getLocation(
    File wsdlfile)
  {
    try
    {
      XmlParser parser = new XmlParser();
      DomIndexedRecord dir = DelegateRec.createIndexedRecord();
      parser.parse(FileContent.getContentAsString(wsdlfile), dir, new Properties());
      
      dir = (DomIndexedRecord) searchNode(dir, "wsdl:service");
      dir = (DomIndexedRecord) searchNode(dir, "wsdl:port");
      String location = ((DomData)dir.get(0)).getAttribute("location");
      if (debug)
        System.err.println("\tlocation=" + location);
      return location;
    }
    catch (Exception e)
    {
      System.err.println("error retrieving location for WSDL " + wsdlfile.getAbsolutePath() + " : " + e.toString());
      if (debug)
        e.printStackTrace();
      return null;
    }
  }

  /**
   * Looks only at direct children and returns the first whose name matches. A data match returns
   * its value rather than the node, a record match returns the record itself, and no match returns
   * null.
   */
  protected Object searchNode(
    DomIndexedRecord dir, 
    String name)
  {
    for (int i=0; i<dir.size(); i++)
    {
      Object node = dir.get(i);
      if (node instanceof DomData)
      {
        DomData dd = (DomData)node;
        if (name.equals(dd.getName()))
          return dd.getValue();
      }
      else if (node instanceof DomIndexedRecord)
      {
        DomIndexedRecord dd = (DomIndexedRecord)node;
        if (name.equals(dd.getRecordName()))
          return dd;
      }
    }
    return null;
  }

  /**
   * Example: an unresolved key processes yields Processes after a warning, and a one-character key
   * comes back as it is. If the loader is null or throws, the key is returned unchanged with no
   * warning.
   */
  protected String getResourceString(
    String nm)
  {
    try
    {
      String s = analyzerResLoader.getResourceString(nm);
      if (!StringUtility.isEmpty(s))
        return s;
      System.err.println(">>> Unresolved Resource [ " + nm + " ] <<<");
      if (nm.length() < 2)
        return nm;
      return Character.toUpperCase(nm.charAt(0)) + nm.substring(1);
    }
    catch (Exception e)
    {
      return nm;
    }
  }

  /**
   * Empty here. initialize calls it with the legend paragraph between the resources and processes
   * lines, so an override can add a line in cepFont.
   */
  protected void addCepDescription(
    Paragraph p)
  {
  }
  
  /**
   * Empty here. processUrl calls it with the URL-to-users map before that map is written. An entry
   * added under the user key CEP is written as cep data and shown in cepFont.
   */
  protected void processCEP(
    TreeMap<String,TreeMap<String,String>> rsc)
  {
  }
  
}
