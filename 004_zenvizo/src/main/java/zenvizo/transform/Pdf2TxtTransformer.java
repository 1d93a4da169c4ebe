/*
 * Extracts the text of a PDF page by page with the com.lowagie PdfReader and PdfTextExtractor, and
 * writes it to a file or into a DomRecord. transform opens a reader from the input, chooses a
 * destination writer from the output's type, then walks either the configured page list or every
 * page. For each page it writes the page text, a blank line and a separator line. The three
 * configuration fields are set through the bean setters, by configure or by main, and are read
 * again on every call. For a DomRecord output the text is buffered in memory and its bytes are
 * passed to the record's parse method once the writer is closed.
 */
package zenvizo.transform;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import zenvizo.jms.AttachmentBean;
import zenvizo.process.BlobContainer;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomRecord;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.StringUtility;

/**
 * Convert a pdf file to a txt file.
 *
 * Input Object MUST be: BlobContainer, File, String (means a file), AttachmentBean or byte[]
 * Output Object MUST be: BlobContainer, File, String (means a file), AttachmentBean or DomRecord
 *
 * Configuration properties: <br/> 
 * pageSeparator String: a separator between txt extracted from each page, %p is replaced by the page number <br/> 
 * pages String: ex: "2,4,6-8" means that only these pages are transformed, pages starting at 1. <br/>
 * debug boolean: traces on System.err
 *
 */
public class Pdf2TxtTransformer implements Transformer{

    /**
     * Written after every page, with each "%p" replaced by the page number; null counts as empty,
     * which leaves just an empty line after the blank one.
     */
    String pageSeparator;
    /**
     * Comma-separated page numbers and "from-to" ranges, numbered from 1; null or empty means
     * every page.
     */
    String pages;
    boolean debug;
    
    @Override
    public Object transform(Object input, Object output) {
        // A null input returns null and leaves the output untouched.
        if(input==null) {
            if(debug)
                System.err.println("Pdf2TxtTransformer : input object is null - nothing to do ;-)");
            return null;
        }
        // An Object array input is reduced to its first element, so callers may pass a parameter
        // array.
        if(input.getClass().isArray()) {
            Object [] values=(Object [])input;
            input=values[0];
        }
        if(debug)
            System.err.println("Pdf2TxtTransformer : input object is "+input.getClass().getName() + " - output object is "+(output==null ? "null" : output.getClass().getName()));
        PdfReader reader=null;
        try {
            // fromStorage is called on the container before its absolute file path is read.
            if(input instanceof BlobContainer) {
                ((BlobContainer)input).fromStorage();
                if(debug)
                    System.err.println("Pdf2TxtTransformer : pdf read from file '"+((BlobContainer)input).getAbsoluteFile()+"' (BlobContainer)");
                // An unreadable file becomes a RuntimeException, which the outer catch wraps once
                // more as "Error in Pdf2TxtTransformer".
                try { reader=new PdfReader(((BlobContainer)input).getAbsoluteFile());}catch(IOException e) {throw new RuntimeException("can't read file "+((BlobContainer)input).getAbsoluteFile(),e);}
            }
            else if(input instanceof byte[]) {
                reader=new PdfReader((byte [])input);
            }
            else if(input instanceof File) {
                if(debug)
                    System.err.println("Pdf2TxtTransformer : pdf read from file '"+((File)input).getAbsolutePath()+"' (File)");
                try {reader=new PdfReader(((File)input).getAbsolutePath());} catch(IOException e) {throw new RuntimeException(e);}
            }
            else if (input instanceof String) {
                if(debug)
                    System.err.println("Pdf2TxtTransformer : pdf read from file '"+input+"' (String)");
                reader = new PdfReader((String)input);
            }
            else if (input instanceof AttachmentBean) {
                if(debug)
                    System.err.println("Pdf2TxtTransformer : pdf read from file '"+((AttachmentBean)input).getFile().getAbsolutePath()+"' (AttachmentBean)");
                reader = new PdfReader(((AttachmentBean)input).getFile().getAbsolutePath());
            }
            else
                throw new IllegalArgumentException("Pdf2TxtTransformer : '"+input.getClass().getName()+"' input message not supported");
            
            // A single extractor built on the reader serves every page read below.
            PdfTextExtractor extractor=new PdfTextExtractor(reader);

            ByteArrayOutputStream baos=null;
            PrintWriter out=null;
            // A DomRecord is filled only after all pages are written, so the text is collected in
            // memory first.
            if(output instanceof DomRecord) {
                if(debug)
                    System.err.println("Pdf2TxtTransformer : txt will be wrote into baos (DomRecord)");
                baos=new ByteArrayOutputStream();
                out=new PrintWriter(baos);
            }
            else {
                FileOutputStream fos=null;
                if(output instanceof BlobContainer) {
                    ((BlobContainer)output).fromStorage();
                    if(debug)
                        System.err.println("Pdf2TxtTransformer : txt will be written into file '"+((BlobContainer)output).getAbsoluteFile()+"' (BlobContainer)");
                    fos = new FileOutputStream(new File(((BlobContainer)output).getAbsoluteFile()));
                }
                else if(output instanceof File) {
                    if(debug)
                        System.err.println("Pdf2TxtTransformer : txt will be written into file '"+((File)output).getAbsolutePath()+"' (File)");
                    fos = new FileOutputStream((File)output);
                }
                else if(output instanceof String) {
                    if(debug)
                        System.err.println("Pdf2TxtTransformer : txt will be written into file '"+output+"' (String)");
                    fos = new FileOutputStream(new File((String)output));
                }
                else if(output instanceof AttachmentBean) {
                    if(debug)
                        System.err.println("Pdf2TxtTransformer : txt will be written into file '"+((AttachmentBean)output).getFile().getAbsolutePath()+"' (AttachmentBean)");
                    fos = new FileOutputStream(((AttachmentBean)output).getFile());
                }
                else
                    throw new IllegalArgumentException("Pdf2TxtTransformer : '"+output.getClass().getName()+"' output message not supported");
                // A PrintWriter over a raw stream encodes characters with the platform default
                // charset.
                out=new PrintWriter(fos);
            }
            
            String ps=pageSeparator==null ? "" : pageSeparator;
            if(debug)
                System.err.println("Pdf2TxtTransformer : page separator = ["+ps+"]");
            // Example, pages "2,4,6-8" on a 7-page document: pages 2 and 4 are written, then 6 and
            // 7, because the range stops at the page count. Pages follow the listed order, and
            // repeated entries are written again. A non-numeric entry throws
            // NumberFormatException, an IllegalArgumentException, so it leaves through the catch
            // below unwrapped.
            if(!StringUtility.isEmpty(pages)) {
                String tab [] = StringUtility.toArray(pages,",",true);
                int x;
                for(int i=0;i<tab.length;i++) {
                    if(tab[i].indexOf('-')==-1) {
                        x=Integer.parseInt(tab[i]);
                        String pageSep=StringUtility.replace(ps,"%p",""+x);
                        // A single page beyond the last page is skipped without error.
                        if(x<=reader.getNumberOfPages()) {
                            out.println(extractor.getTextFromPage(x));
                            out.println();
                            out.println(pageSep);
                        }
                    }
                    else {
                        int sep=tab[i].indexOf('-');
                        int from=Integer.parseInt(tab[i].substring(0,sep));
                        int to=Integer.parseInt(tab[i].substring(sep+1));
                        // A range is clipped to the page count, and a reversed range such as "5-3"
                        // writes nothing because the loop starts above its end.
                        for(int  j=from;j<=reader.getNumberOfPages() && j<=to;j++) {
                            String pageSep=StringUtility.replace(ps,"%p",""+j);
                            out.println(extractor.getTextFromPage(j));
                            out.println();
                            out.println(pageSep);
                        }
                    }
                }
            }
            else {
            // Without a page list, every page from 1 to the page count is written.
            for(int  i=1;i<=reader.getNumberOfPages();i++) {
                String pageSep=StringUtility.replace(ps,"%p",""+i);
                out.println(extractor.getTextFromPage(i));
                out.println();
                out.println(pageSep);
            }
            }
            // Closing after the flush ends the file output, and for a DomRecord it guarantees that
            // baos holds the complete text before it is parsed.
            out.flush();
            out.close();
            // The same output object is returned in every case; only a DomRecord is changed here,
            // by parsing the collected bytes.
            if(output instanceof DomRecord) {
                byte [] txt=baos.toByteArray();
                if(debug)
                    System.err.println("Pdf2TxtTransformer OUT ("+txt.length+" bytes)");
                ((DomRecord)output).parse(txt);
            }
            return output;
        }
        catch(IllegalArgumentException e) {
            throw e;
        }
        catch(Exception e) {
            throw new RuntimeException("Error in Pdf2TxtTransformer",e);
        }
    }

    @Override
    public void configure(TransformerDefinition def) {
        Object conf=def.getConfiguration();
        // Only a ConfigProperty array is applied. Its failures are printed to stderr and not
        // rethrown, and any other configuration object is ignored.
        if(conf instanceof ConfigProperty []) {
            try {
                ConfigProperty.configure(this,(ConfigProperty [])conf,true);
            }
            catch(Exception e) {e.printStackTrace();}
        }
    }

    @Override
    public void setDataEngine(DataEngine de) {
    }

    // Configurable
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getPageSeparator() {
        return pageSeparator;
    }

    public void setPageSeparator(String pageSeparator) {
        this.pageSeparator = pageSeparator;
    }

    public String getPages() {
        return pages;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    // TEST
    public static void main(String args []) throws Exception {
        // Options: -pdf file, -txt file, -p pages, -ps separator and -d for debug. An option that
        // needs a value is ignored when it comes last.
        File pdf=null, txt=null;
        Pdf2TxtTransformer trans=new Pdf2TxtTransformer();
        for(int i=0;i<args.length;i++) {
            if("-pdf".equals(args[i]) && i<args.length-1)
                pdf=new File(args[++i]);
            else if("-txt".equals(args[i]) && i<args.length-1)
                txt=new File(args[++i]);
            else if("-p".equals(args[i]) && i<args.length-1) {
                trans.setPages(args[++i]);
            }
            else if("-ps".equals(args[i]) && i<args.length-1) {
                trans.setPageSeparator(args[++i]);
            }
            else if("-d".equals(args[i]))
                trans.setDebug(true);
        }
        // Without -pdf the method returns and nothing is converted.
        if(pdf==null)
            return;
        // The default text file sits beside the PDF with its last extension replaced: "report.pdf"
        // gives "report.txt" and "a.b.pdf" gives "a.b.txt". ".pdf" gives ".pdf.txt", because a dot
        // at index 0 is kept.
        if(txt==null) {
            String n=pdf.getName();
            int dot=n.lastIndexOf('.');
            if(dot>0)
                n=n.substring(0,dot);
            n=n+".txt";
            if(pdf.getParentFile()!=null)
                txt=new File(pdf.getParentFile(),n);
            else
                txt=new File(n);
        }
        trans.transform(pdf,txt);
        System.out.println("pdf file "+pdf.getAbsolutePath()+" converted into "+txt.getAbsolutePath());
    }

}
