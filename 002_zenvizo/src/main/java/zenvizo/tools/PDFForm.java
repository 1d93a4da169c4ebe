/*
 * Opens the PDF named by the first argument and reaches its AcroForm fields through a stamper that
 * writes only to an in-memory buffer. It prints each field name and the V entry of its
 * dictionaries to standard error. A field with one dictionary prints a single value; a field with
 * several prints each one as value[i].
 */
package zenvizo.tools;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class PDFForm
{
  public static void main(String[] args)
    throws Exception
  {
    PdfReader reader = new PdfReader(args[0]);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PdfStamper stamper = new PdfStamper(reader,baos);
    AcroFields form = stamper.getAcroFields();
    Iterator it = form.getFields().keySet().iterator();
    while (it.hasNext())
    {
      Object key = it.next();
      Object value = form.getFields().get(key);
      AcroFields.Item item = (AcroFields.Item)value;
      System.err.print("FIELD=["+key+"] ");
      // The single-dictionary case finishes on the same line as FIELD=. Otherwise each
      // dictionary's V gets its own indexed line.
      if (item.values.size() == 1)
      {
        System.err.println("value="+((PdfDictionary)item.values.get(0)).get(PdfName.V));
        continue;
      }
      for (int i=0;i<item.values.size();i++)
      {
        System.err.print("value["+i+"]=");
        PdfDictionary dic = (PdfDictionary)item.values.get(i);
       System.err.println(dic.get(PdfName.V)+" ");
      }
    }
  }
}
