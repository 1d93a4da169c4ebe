/*
 * Copies one PDF and sets entries of its document information dictionary from a map, through
 * PdfStamper.setMoreInfo. The source path is opened in the constructor, setValues must come before
 * a save, and save writes either to a named file or to a returned byte array.
 */
package zenvizo.util;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PdfMetadata
{
    private PdfReader reader;

    HashMap<String, String> values;

    public PdfMetadata
            (
                    String intput
            )
            throws IOException
            {
                reader = new PdfReader( intput );
            }

    public void setValues
            (
                    HashMap<String, String> m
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
                // Closing the stamper is what writes the copy, with the new info entries, to
                // output.
                PdfStamper stamper = new PdfStamper( reader, output );

                stamper.setMoreInfo( values );

                stamper.close();
            }

    public static void main
            (
                    String[] args
            )
            throws Exception
            {


                // Writes two sample entries, Keywords and Comments, into a copy of args[0] saved
                // at args[1].
                PdfMetadata pdf = new PdfMetadata(args[0]);
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("Keywords", "__PATIENT_ID__==__P020357##__PATIENT_PN__==DUPDOND__");
                map.put("Comments", "et voilà le travail !!!");

                pdf.setValues(map);

                pdf.save(args[1]);

            }
}
