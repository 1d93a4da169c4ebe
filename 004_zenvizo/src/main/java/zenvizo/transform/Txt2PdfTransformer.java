/*
 * Converts plain text into an A4 PDF with the lowagie iText library. transform picks a line reader
 * from the input's type and an output stream from the output's type. It then applies the
 * configured font, margins, header, footer and metadata, which a control record passed with the
 * input can override for that call only, and writes one left-aligned paragraph per text line.
 * Configuration reaches the fields through the setters, driven either by configure from deployment
 * properties or by main from command-line options. For a DomRecord output the PDF is built in
 * memory and then parsed into the record; every other output is a file.
 */
package zenvizo.transform;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.jms.AttachmentBean;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * This class is a simple transformer from .txt file to .pdf
 */
@ClassVersion(date = "18/07/2017", reason = "spacing + header + footer + numberedFooter + metadata")
public class Txt2PdfTransformer implements Transformer {
  /**
   * Passed to FontFactory.getFont with fontSize and fontType; if that call throws, the body falls
   * back to Helvetica 10 normal.
   */
  String fontFamily = "Helvetica";
  int fontSize = 10;
  /**
   * Used as all four page margins (left, right, top, bottom) of the A4 page.
   */
  int spacing = 40;
  /**
   * Style bits from Font such as Font.NORMAL; a control record gives it as an integer string.
   */
  int fontType = Font.NORMAL;
  /**
   * When not empty, reading stops at the first line whose trimmed text equals it, and neither that
   * line nor any later one is written; with "END", the line "  END " stops the output.
   */
  String endPattern;
  /**
   * These fields are the configured values; a control record overrides them for its own call only.
   */
  String author, subject, title, header;
  String footer;
  /**
   * Passed to HeaderFooter as its numbered flag, so it only has effect when a footer text is set.
   */
  boolean numberedFooter;
  /**
   * When true, each step traces its input, output and sizes to System.err.
   */
  boolean debug;

  /**
   * Extra key/value pairs written into the PDF keywords; a control record adds its entries for its
   * own call only.
   */
  HashMap<String, String> metadata = new HashMap<String, String>();
  /**
   * this method reads a text file and write a pdf
   * using open source library lowagie : http://www.lowagie.com
   * @param in input message (File, String, AttachmentBean, BlobContainer, byte[])
   * @param out output message (File, String, AttachmentBean, BlobContainer, DomRecord, ...)
   * @return out
   */
  @Override
  public Object transform(Object in, Object out) {
    // A null input returns before out is examined, so no output file is created or truncated.
    if (in == null) {
      if (debug) {
        System.err.println("Txt2PdfTransformer : input object is null - nothing to do ;-)");
      }
      return (null);
    }
    // =================================================================
    // 0 - CTRL will contain metadata
    DomMappedRecord ctrl = null;
    // An object array input carries the text source at index 0 and an optional control record at
    // index 1; an empty array fails on t[0]. A byte[] input is the text itself.
    if (in instanceof Object[]) {
      Object[] t = (Object[])in;
      if(debug) {
        System.err.println("input is array of "+t.length+" elements");
      }
      in = t[0];
      // The control record is optional, and elements past index 1 are ignored.
      if(t.length>1) {
        if(t[1] instanceof DomRecord) {
          ctrl = (DomMappedRecord)t[1];
        }
      }
    } else {
      if(debug) {
        System.err.println("input is not an array -_-");
      }
    }
    if (debug) {
      System.err.println("Txt2PdfTransformer : input object is " + (in == null ? "null" : in.getClass().getName()) + " - output object is " + (out == null ? "null" : out.getClass().getName()));
    }
    BufferedReader reader = null;
    Document document = null;
    try {
      // =================================================================
      // 1 - INPUT STREAM
      if (in instanceof BlobContainer) {
        ((BlobContainer) in).fromStorage();
        if (debug) {
          System.err.println("Txt2PdfTransformer : text read from blob file '" + ((BlobContainer) in).getAbsoluteFile() + "' (BlobContainer)");
        }
        try {
          // The blob is brought from storage before its absolute path is read; FileReader decodes
          // with the platform default charset.
          reader = new BufferedReader(new FileReader(((BlobContainer) in).getAbsoluteFile()));
        } catch(IOException e) {
          throw new RuntimeException("can't read file "+((BlobContainer)in).getAbsoluteFile(),e);
        }
      } else if (in instanceof byte[]) {
          if (debug) {
            System.err.println("Txt2PdfTransformer : text read from byte[] (" + ((byte[]) in).length + " bytes)");
          }
          // Bytes are decoded with the platform default charset, so non-ASCII text depends on the
          // JVM's settings.
          reader = new BufferedReader(new StringReader(new String((byte[]) in)));
      } else if (in instanceof File) {
        if (debug) {
          System.err.println("Txt2PdfTransformer : text read from file '" + ((File) in).getAbsolutePath() + "' (File)");
        }
        try {
          reader = new BufferedReader(new FileReader(((File) in).getAbsolutePath()));
        } catch(IOException e) {
          throw new RuntimeException(e);
        }
      } else if (in instanceof String) {
        if (debug) {
          System.err.println("Txt2PdfTransformer : text read from String (" + ((String) in).length() + " bytes)");
        }
        reader = new BufferedReader(new StringReader((String) in));
      } else if (in instanceof AttachmentBean) {
        if (debug) {
          System.err.println("Txt2PdfTransformer : text read from attachment file '" + ((AttachmentBean) in).getFile().getAbsolutePath() + "' (AttachmentBean)");
        }
        // Unlike the other file inputs, a missing attachment file is not wrapped here; the outer
        // catch wraps it as "Error in Txt2PdfTransformer".
        reader = new BufferedReader(new FileReader(((AttachmentBean) in).getFile().getAbsolutePath()));
      } else {
        // The outer catch rethrows IllegalArgumentException unchanged, so callers see this message
        // directly.
        throw new IllegalArgumentException("Txt2PdfTransformer : '" + in.getClass().getName() + "' input message not supported");
      }
      // =================================================================
      // 2 - OUTPUT STREAM
      OutputStream baos = null;
      // The output stream is opened before any PDF content exists, so a target file is created or
      // truncated even when a later step throws.
      if (out instanceof DomRecord) {
        if (debug) {
          System.err.println("Txt2PdfTransformer : pdf will be wrote into baos (DomRecord)");
        }
        // The record can only be filled with a complete PDF, so bytes are kept in memory and
        // parsed after the document is closed.
        baos = new ByteArrayOutputStream();
      } else {
        if (out instanceof BlobContainer) {
          ((BlobContainer) out).fromStorage();
          if (debug) {
            System.err.println("Txt2PdfTransformer : pdf will be written into file '" + ((BlobContainer) out).getAbsoluteFile() + "' (BlobContainer)");
          }
          File f = new File(((BlobContainer) out).getAbsoluteFile());
          // The result of mkdirs is not checked; if the directory cannot be made, FileOutputStream
          // throws and the outer catch wraps that.
          if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
          }
          baos = new FileOutputStream(f);
        } else if (out instanceof File) {
          if (debug) {
            System.err.println("Txt2PdfTransformer : pdf will be written into file '" + ((File) out).getAbsolutePath() + "' (File)");
          }
          File f = (File)out;
          if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
          }
          baos = new FileOutputStream(f);
         } else if (out instanceof String) {
          if (debug) {
            System.err.println("Txt2PdfTransformer : pdf will be written into file '" + out + "' (String)");
          }
          // A String output is taken as a file path, not as a place to return the PDF text.
          File f = new File((String)out);
          if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
          }
          baos = new FileOutputStream(f);
        } else if (out instanceof AttachmentBean) {
          if (debug) {
            System.err.println("Txt2PdfTransformer : pdf will be written into file '" + ((AttachmentBean) out).getFile().getAbsolutePath() + "' (AttachmentBean)");
          }
          File f = ((AttachmentBean)out).getFile();
          if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
          }
          baos = new FileOutputStream(f);
        } else {
          // A null out also reaches this branch, where out.getClass() throws NullPointerException
          // and the outer catch wraps it.
          throw new IllegalArgumentException("Txt2PdfTransformer : '" + out.getClass().getName() + "' output message not supported");
        }
      }
      // =================================================================
      // 3 - BUILD PDF FILE
      int nb = 1;
      // Define a default font
      Font font = null;
      // Control-record values go into copies of the fields, so they neither reach later calls nor
      // race with other ones.
      String author = this.author, subject = this.subject, title = this.title, header = this.header, footer = this.footer, fontFamily = this.fontFamily;
      boolean numberedFooter = this.numberedFooter;
      int fontSize = this.fontSize, fontType = this.fontType, spacing = this.spacing;
      // A fresh copy keeps control-record entries out of the shared map, so they do not pile up
      // across calls.
      HashMap<String, String> metadata = new HashMap<String, String>(this.metadata);
      // manage metadata
      if(ctrl!=null) {
        // Known keys replace the per-call copies; any other key with a non-null first value
        // becomes keyword metadata. fontSize, fontType and spacing go through Integer.parseInt, so
        // a non-numeric value ends the call with a wrapped NumberFormatException.
        Iterator<String> it = ctrl.keySet().iterator();
        while(it.hasNext()) {
          String key = it.next();
          String value = (String) ctrl.getFirstValue(key);
          if("author".equals(key)) {
            author = value;
          } else if("subject".equals(key)) {
            subject = value;
          } else if("title".equals(key)) {
            title = value;
          } else if("header".equals(key)) {
            header = value;
          } else if("footer".equals(key)) {
            footer = value;
          } else if("numberedFooter".equals(key)) {
            // Only the exact string "true" enables numbering; "TRUE" or "yes" turn it off.
            numberedFooter = "true".equals(value);
          } else if("fontFamily".equals(key)) {
            fontFamily = value;
          } else if("fontSize".equals(key)) {
            fontSize = Integer.parseInt(value);
          } else if("fontType".equals(key)) {
            fontType = Integer.parseInt(value);
          } else if("spacing".equals(key)) {
            spacing = Integer.parseInt(value);
          } else {
            if(value != null) {
              metadata.put(key, value);
            }
          }
        }
      }
      // Step 1
      document = new Document(PageSize.A4, spacing, spacing, spacing, spacing);
      // Step 2
      PdfWriter.getInstance(document, baos);
      // Manage metadata
      if(author!=null) {
        // A value left null, whether by configuration or by the control record, is simply not
        // written.
        document.addAuthor(author);
      }
      if(subject!=null) {
        document.addSubject(subject);
      }
      if(title!=null) {
        document.addTitle(title);
      }
      if(header!=null) {
        // A Phrase built from a bare string uses the default font, not the body font chosen below.
        Phrase ph = new Phrase(header);
        HeaderFooter head = new HeaderFooter(ph,false);
        head.setAlignment(Element.ALIGN_CENTER);
        document.setHeader(head);
      }
      if(footer!=null) {
        Phrase ph = new Phrase(footer);
        // With the numbered flag, iText adds the current page number after the footer text.
        HeaderFooter foot = new HeaderFooter(ph,numberedFooter);
        foot.setAlignment(Element.ALIGN_CENTER);
        document.setFooter(foot);
      }
      // Step 3 : opened after the header and footer are set, so they apply from the first page
      document.open();
      // manage other metadata
      if(metadata.size()>0) {
        // Pairs are joined as key=value with "##" between them; HashMap order is undefined, so
        // {dept=sales, ref=42} may give "dept=sales##ref=42" or "ref=42##dept=sales".
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = metadata.keySet().iterator();
        while(it.hasNext()) {
          String key = it.next();
          String value = metadata.get(key);
          if(sb.length()>0) {
            sb.append("##");
          }
          sb.append(key).append("=").append(value);
        }
        document.addKeywords(sb.toString());
      }
      // creation font
      try {
        // The font is resolved once per call and shared by every paragraph.
        font = FontFactory.getFont(fontFamily, fontSize, fontType);
      } catch (Exception e) {
        e.printStackTrace();
        font = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL);
      }
      // Step 4 : add text line by line
      String line;
      // Blank lines still become empty paragraphs, so vertical spacing of the text is kept; with
      // no endPattern the whole input is written.
      while (((line = reader.readLine()) != null) && (StringUtility.isEmpty(endPattern) || !(endPattern.equals(line.trim())))) {
        Paragraph p = new Paragraph(line, font);
        p.setAlignment(Paragraph.ALIGN_LEFT);
        document.add(p);
        nb++;
      }
      // Step 5
      document.close();
      reader.close();
      // =================================================================
      // 4 - WE FILL THE DOM OUTPUT
      if (out instanceof DomRecord) {
        // This runs after document.close, so the buffer holds the finished PDF, including its
        // trailer.
        byte[] buff = ((ByteArrayOutputStream) baos).toByteArray();
        if (debug) {
          System.err.println("Txt2PdfTransformer OUT (" + buff.length + " bytes / " + nb + " lines)");
        }
        ((DomRecord) out).parse(buff);
      }
      // The same out object is returned; for file outputs the PDF is already on disk at this
      // point.
      return (out);
    } catch(IllegalArgumentException e) {
      // Unsupported input or output types keep their own exception type, while every other failure
      // is wrapped in a RuntimeException.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Error in Txt2PdfTransformer", e);
    }
  }

  /**
   * this method uses server deployment definitions
   * @param td transformer definition
   */
  @Override
  public void configure(TransformerDefinition td) {
    // Only a ConfigProperty[] configuration is applied; anything else leaves the defaults. A
    // failure while applying it is printed, not thrown.
    Object obj = td.getConfiguration();
    if (obj instanceof ConfigProperty[]) {
      try {
        ConfigProperty.configure(this, (ConfigProperty[]) obj, true);
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  /**
   * not used
   * @param de
   */
  @Override
  public void setDataEngine(DataEngine de) {
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void setFontFamily(String fontFamily) {
    this.fontFamily = fontFamily;
  }

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Read on every call, so changing it affects later transforms of this instance.
   */
  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public int getFontType() {
    return fontType;
  }

  public void setFontType(int fontType) {
    this.fontType = fontType;
  }

  public int getSpacing() {
    return spacing;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public String getEndPattern() {
    return endPattern;
  }

  public void setEndPattern(String endPattern) {
    this.endPattern = endPattern;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getFooter() {
    return footer;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }

  public boolean isNumberedFooter() {
    return numberedFooter;
  }

  public void setNumberedFooter(boolean numberedFooter) {
    this.numberedFooter = numberedFooter;
  }

  /**
   * Writes into the shared map, so the pair is added to the keywords of every later call; an
   * existing key gets the new value.
   */
  public void addMetaData(String key, String value) {
    this.metadata.put(key,value);
  }
  /**
   * call : java zenvizo.transform.Txt2PdfTransformer -txt <txt_file_path> [-pdf <pdf_file_path>] [-content <content_to_transform>] [-fn <font.names>] [-ft <font.types>] [-fs <font.size>] [-spacing <page spacing>] [-header <header text>] [-footer <footer text> [-numfooter]] [-author <pdf.author>] [-subject <pdf.subject>] [-title <pdf title>] [-md <key=value>] [-end <end pattern>] [-d]
   * @param args as above
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    File pdf = null;
    File txt = null;
    String content = null;
    Txt2PdfTransformer trans = new Txt2PdfTransformer();
    // An option that needs a value is only taken when another argument follows it, and unknown
    // arguments are skipped without notice.
    for (int i = 0; i < args.length; i++) {
      if ("-pdf".equals(args[i]) && i < args.length - 1) {
        pdf = new File(args[++i]);
      } else if ("-txt".equals(args[i]) && i < args.length - 1) {
        txt = new File(args[++i]);
      } else if ("-content".equals(args[i]) && i < args.length - 1) {
        content = args[++i];
      } else if ("-fn".equals(args[i]) && i < args.length - 1) {
        trans.setFontFamily(args[++i]);
      } else if ("-ft".equals(args[i]) && i < args.length - 1) {
        // A non-numeric value throws NumberFormatException out of main.
        trans.setFontType(Integer.parseInt(args[++i]));
      } else if ("-fs".equals(args[i]) && i < args.length - 1) {
        trans.setFontSize(Integer.parseInt(args[++i]));
      } else if ("-spacing".equals(args[i]) && i < args.length - 1) {
        trans.setSpacing(Integer.parseInt(args[++i]));
      } else if ("-title".equals(args[i]) && i < args.length - 1) {
        trans.setTitle(args[++i]);
      } else if ("-author".equals(args[i]) && i < args.length - 1) {
        trans.setAuthor(args[++i]);
      } else if ("-subject".equals(args[i]) && i < args.length - 1) {
        trans.setSubject(args[++i]);
      } else if ("-header".equals(args[i]) && i < args.length - 1) {
        trans.setHeader(args[++i]);
      } else if ("-footer".equals(args[i]) && i < args.length - 1) {
        trans.setFooter(args[++i]);
      } else if ("-numfooter".equals(args[i])) {
        trans.setNumberedFooter(true);
      } else if ("-md".equals(args[i]) && i < args.length - 1) {
        // The text is split at the first '=': "a=b=c" gives key "a" and value "b=c", and "=x" is
        // dropped because the key would be empty.
        String s = args[++i];
        int sep = s.indexOf('=');
        if(sep>0) {
          trans.addMetaData(s.substring(0,sep),s.substring(sep+1));
        }
      } else if ("-end".equals(args[i]) && i < args.length - 1) {
          trans.setEndPattern(args[++i]);
      } else if ("-d".equals(args[i])) {
        trans.setDebug(true);
      }
    }
    // Without -txt or -content there is nothing to convert, so main returns silently.
    if (txt == null && content==null) {
      return;
    }
    // The PDF name comes from the text file's name: "notes.txt" gives "notes.pdf" in the same
    // directory, and ".profile", whose dot is at index 0, gives ".profile.pdf".
    if (pdf == null && txt!=null) {
      String n = txt.getName();
      int dot = n.lastIndexOf('.');
      if (dot > 0) {
        n = n.substring(0, dot);
      }
      n = n + ".pdf";
      if (txt.getParentFile() != null) {
        pdf = new File(txt.getParentFile(), n);
      } else {
        pdf = new File(n);
      }
    }
    // Only reached for -content without -pdf, since no name can be derived from inline text.
    if(pdf==null) {
      return;
    }
    // When both -txt and -content are given, the file is converted and the content is ignored.
    if(txt!=null) {
      trans.transform(txt, pdf);
      System.out.println("text file "+txt.getAbsolutePath()+" converted into "+pdf.getAbsolutePath());
    } else {
      trans.transform(content, pdf);
      System.out.println("content converted into "+pdf.getAbsolutePath());
    }
  }
}
