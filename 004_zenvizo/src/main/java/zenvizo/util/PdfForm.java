/*
 * Wraps one PdfReader and runs form and page operations on the PDF it holds. The reader comes from
 * the path constructor or from setReader, and every other method reads it, so one of these must
 * run first; the no-argument constructor leaves it null. save fills the AcroForm fields named in
 * the values map, locks each one and writes the result to a file or a byte array. check and
 * checkSorted read every field back into Properties. extractPages and rotate copy pages through
 * PdfCopy into a new file, and main picks one of these operations from its argument count.
 */
package zenvizo.util;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PdfForm
{
    /**
     * Source document for every operation; rotate edits its page dictionaries in place, so later
     * calls on the same instance see the turned pages.
     */
    private PdfReader reader;

    /**
     * Field name to value pairs read by save; setValues must run before any save call, because
     * save iterates these keys directly.
     */
    Map<String, String> values;

    public PdfForm()
            {
            }

    public PdfForm
            (
                    String input
            )
            throws IOException
            {
                // The path goes through StringUtility.parseSystemProperty before it is opened,
                // while the save(String) target is used as given.
                reader = new PdfReader( StringUtility.parseSystemProperty( input ) );
            }

    public void setReader
            (
                    byte[] intput
            )
            throws IOException
            {
                reader = new PdfReader( intput );
            }

    public void setValues
            (
                    Map<String, String> m
            )
            {
                values = m;
            }

    public void save
            (
                    String output
            )
            throws Exception
            {
                save( new FileOutputStream(  output ) );
            }

    public byte[] save
            ()
            throws Exception
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                save( baos );
                baos.flush();

                return baos.toByteArray();
            }

    private void save
            (
                    OutputStream output
            )
            throws Exception
            {
                // The stamper writes the changed copy to output only when it is closed, so nothing
                // reaches output before the close call below.
                PdfStamper stamper = new PdfStamper( reader, output );

                AcroFields form = stamper.getAcroFields();

                Iterator<String> it = values.keySet().iterator();

                while ( it.hasNext() )
                {
                    String key = it.next();

        // fill the field and make it read-only
                    form.setField( key, values.get( key ) );
                    // setfflags adds the read-only bit to the field's existing flags rather than
                    // replacing them; the result of setField is not checked, so a key with no
                    // matching field is passed over without notice.
                    form.setFieldProperty( key, "setfflags", PdfFormField.FF_READ_ONLY, null );
                }
                stamper.close();
            }

    public Properties check
            ()
            throws Exception
            {
                Properties p = new Properties();

                // The stamper exists only to obtain the AcroFields view; its output goes to an
                // in-memory buffer that is never read.
                PdfStamper stamper = new PdfStamper( reader, new ByteArrayOutputStream() );

                AcroFields form = stamper.getAcroFields();
                @SuppressWarnings("unchecked")
                HashMap map = form.getFields();
                Iterator it = map.keySet().iterator();

                while ( it.hasNext() )
                {
                    String key = (String) it.next();
                    // Keys come from the form's own field map, so each lookup names an existing
                    // field and copies its current value.
                    String value = form.getField( key );

                    p.put( key, value );
                }
                stamper.close();

                return p;
            }

    public Properties checkSorted
            ()
            throws Exception
            {
                // Same as check except for the SortedProperties container, which main uses when it
                // prints the fields.
                Properties p = new SortedProperties();

                PdfStamper stamper = new PdfStamper( reader, new ByteArrayOutputStream() );

                AcroFields form = stamper.getAcroFields();
                @SuppressWarnings("unchecked")
                HashMap map = form.getFields();
                Iterator it = map.keySet().iterator();

                while ( it.hasNext() )
                {
                    String key = (String) it.next();
                    String value = form.getField( key );

                    p.put( key, value );
                }
                stamper.close();

                return p;
            }

    public void extractPages
            (
                    String dest,
                    int start,
                    int end
            )
            throws Exception
            {
                extractPages( dest, start, end, null, null );
            }

    public void extractPages
            (
                    String dest,
                    int start,
                    int end,
                    String userPassword,
                    String ownerPassword
            )
            throws Exception
            {
                // Pages are numbered from 1, and the loop copies page start through page end
                // inclusive; a negative end means up to the last page, so with 10 pages start 3
                // and end 5 give pages 3 to 5, and start 3 and end -1 give pages 3 to 10.
                int n = reader.getNumberOfPages();

                Document document = new Document();

                FileOutputStream outputStream = new FileOutputStream( StringUtility.parseSystemProperty( dest ) );

                PdfCopy writer = new PdfCopy( document, outputStream );

                // Encryption is applied only when both passwords are non-empty, and it has to be
                // set before document.open; the output uses AES 128 and grants printing as its
                // only permission.
                if ( !StringUtility.isEmpty( userPassword ) && !StringUtility.isEmpty( ownerPassword ) )
                {
                    writer.setEncryption(userPassword.getBytes(), ownerPassword.getBytes(), PdfWriter.ALLOW_PRINTING,
                            PdfWriter.ENCRYPTION_AES_128);
                }

                document.open();

                for( int i = 1; i <= n; i++ )
                {
                    if ( i >= start )
                    {
                        document.newPage();

                        PdfImportedPage page = writer.getImportedPage( reader, i );
                        writer.addPage( page );
                        // The end test sits inside the start test, so an end below start is never
                        // matched: start 5 with end 2 copies page 5 through the last page.
                        if ( end >= 0 )
                        {
                            if ( i == end )
                            {
                                break;
                            }
                        }
                    }
                }
                outputStream.flush();

                document.close();

                outputStream.close();
            }

    /**
     * The how argument is not read; every page is turned a quarter clockwise.
     */
    public void rotate
            (
                    String dest,
                    String how
            )
            throws Exception
            {
                int n = reader.getNumberOfPages();

                Document document = new Document();

                FileOutputStream outputStream = new FileOutputStream( StringUtility.parseSystemProperty( dest ) );

                PdfCopy writer = new PdfCopy( document, outputStream );

                document.open();

                for( int i = 1; i <= n; i++ )
                {
                    // Each page's Rotate value is raised by 90 modulo 360, so 0 becomes 90 and 270
                    // becomes 0; the change is made on the reader's page dictionary before
                    // getImportedPage, so the imported copy carries it.
                    reader.getPageN( i ).put( PdfName.ROTATE, new PdfNumber( ( reader.getPageRotation( i ) + 90 ) % 360 ) );
                    document.newPage();

                    PdfImportedPage page = writer.getImportedPage( reader, i );
                    writer.addPage( page );
                }
                outputStream.flush();

                document.close();

                outputStream.close();
            }

    public static void main
            (
                    String[] args
            )
            throws Exception
            {
        // Dispatch depends only on the argument count. One argument prints the fields, and two
        // fill a fixed sample set of fields and save to args[1]. Three rotate every page into
        // args[1], with args[2] unused, and four or more extract pages args[2] to args[3] into
        // args[1].
        PdfForm pdf = new PdfForm(args[0]);

        if (args.length == 1)
        {
            System.out.println(StringUtility.printProperties(pdf.checkSorted()));
        }
        else if (args.length == 2)
        {
            Map<String, String> map = new HashMap<String, String>();

            map.put("Identifiant", "12345");
            map.put("Nom", "Dupond");
            map.put("Prenom", "Jean");
            map.put("INS", "1234567890123456");
            map.put("Date", "15/06/2017");

            pdf.setValues(map);

            pdf.save(args[1]);
        }
        else if (args.length == 3)
        {
            pdf.rotate(args[1], "");
        } else
        {
            String up = null;
            String op = null;

            // args[4] and args[5] are the user and owner passwords; with exactly five arguments
            // the owner password stays null.
            if (args.length > 4)
            {
                up = args[4];
            }
            if (args.length > 5)
            {
                op = args[5];
            }

            pdf.extractPages(args[1],
                    Integer.parseInt(args[2]),
                    Integer.parseInt(args[3]),
                    up,
                    op);
        }
    }
}
