/*
 * Joins the pages of several PDFs, in the order they were added, into one output file. Sources
 * arrive as byte arrays, Base64 text or files. Each add method and process call init on first use,
 * which creates the reader list and the list of file streams to close later. process draws each
 * source page as a template on a new page of the same size, then closes the file streams and
 * empties both lists, so the instance can collect a new set.
 */
package zenvizo.util;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfMerge
{
    Document document;

    /**
     * Readers in insertion order, which becomes the page order of the merged output.
     */
    List<PdfReader> readers;
    /**
     * Holds only streams opened by addPdfFile; process closes them after writing.
     */
    List<InputStream> inputStreams;
    
    boolean initialized;
    
    /**
     * Calling init again after adds replaces both lists and drops everything added so far.
     */
    public void init
            ()
            {
                document = new Document();

                readers = new ArrayList<PdfReader>();
                inputStreams = new ArrayList<InputStream>();

                initialized = true;
            }

    public void addPdfContent 
            (
                    byte[] pdfContent
            )
            throws Exception
            {
                if ( !initialized )
                {
                    init();
                }

                readers.add( new PdfReader( pdfContent ) );
            }

    public void addPdfContent
            (
                    String pdfBase64
            )
            throws Exception
            {
                if ( !initialized )
                {
                    init();
                }

                // The text is turned into bytes by Base64Coder.decodeBlock before the reader
                // parses it.
                readers.add( new PdfReader( Base64Coder.decodeBlock( pdfBase64 ) ) );
            }

    public void addPdfFile
            (
                    File pdfFile
            )
            throws Exception
            {
                if ( !initialized )
                {
                    init();
                }

                InputStream is = new FileInputStream( pdfFile );

                readers.add( new PdfReader( is ) );

                inputStreams.add( is );
            }

    public File process
            (
                    String outputFile
            )
            throws Exception
            {
                if ( !initialized )
                {
                    init();
                }
                
                File outputPdf = new File( StringUtility.parseSystemProperty( outputFile ) );

                FileOutputStream outputStream = new FileOutputStream( outputPdf );

                // A new Document is created for each process call, since a closed document
                // cannot be reopened.
                document = new Document();
                PdfWriter writer = PdfWriter.getInstance( document, outputStream );

                document.open();

                PdfContentByte pageContentByte = writer.getDirectContent();
                PdfImportedPage pdfImportedPage;
                int currentPdfReaderPage = 1;
                Iterator<PdfReader> iteratorPDFReader = readers.iterator();

                while ( iteratorPDFReader.hasNext() )
                {
                    PdfReader pdfReader = iteratorPDFReader.next();

                    // The page counter runs from 1 to the current reader's page count and is reset
                    // after each reader, so a 3-page source followed by a 2-page one gives output
                    // pages 1 to 3 and then 4 to 5.
                    while( currentPdfReaderPage <= pdfReader.getNumberOfPages() )
                    {
                        // The size has to be set before newPage, because the new page takes
                        // whatever size is current at that moment.
                        document.setPageSize( pdfReader.getPageSize( currentPdfReaderPage ) );
                        document.newPage();
                        pdfImportedPage = writer.getImportedPage( pdfReader, currentPdfReaderPage );

                        // The page is drawn at the origin on a page sized to match the source page.
                        pageContentByte.addTemplate( pdfImportedPage, 0, 0 );
                    
                        currentPdfReaderPage ++;
                    }
                    currentPdfReaderPage = 1;
                }

                outputStream.flush();

                document.close();

                outputStream.close();

                // fermeture et nettoyage des input streams
                for( int i = 0; i < inputStreams.size(); i ++ )
                {
                    try
                    {
                        // A failing close is ignored so that the remaining streams are still
                        // closed.
                        inputStreams.get( i ).close();
                    }
                    catch( Exception e )
                    {
                    }
                }

            // nettoyage des listes
                inputStreams.clear();
                readers.clear();

                return outputPdf;
            }

    public static void main
            (
                    String[] args
            )
            throws Exception
            {
                // Merges the files named on the command line, in argument order, into
                // MergeFile.pdf.
                PdfMerge test = new PdfMerge();

                for( int i = 0; i < args.length; i ++ )
                {
                    test.addPdfFile( new File( args[i] ) );
                }

                test.process( "MergeFile.pdf" );
            }
}
