/*
 * Builds an A4 PDF with the com.lowagie iText API and writes it to a given stream. main reads
 * command-line flags into one generator's image, mini flag and parameter list, then calls generate
 * on a file stream. generate reads those fields once: in mini mode it writes a single short chunk.
 * Otherwise it writes a centred bold title, a paragraph with the current date and time and the
 * local host address, a numbered list of parameters when there are any, and the image if one is
 * set. Configuration must therefore happen before generate is called.
 */
package zenvizo.util;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * It is a very simple example of use of the itext API.
 * It generates a pdf with a picture, some text etc ...
 */
public class PDFGenerator 
{
  Image image;
  boolean mini;
  ArrayList<String> params=new ArrayList<String>();

  public static void main(String[] args) throws Exception
  {
    String outFile="DOC_generated.pdf";
    PDFGenerator gen=new PDFGenerator();
    // Flags that take a value consume the next argument by pre-incrementing i, so "-p a -mini"
    // adds "a" and then sets mini. Such a flag given as the last argument is ignored, and unknown
    // arguments are skipped.
    for (int i=0;i<args.length;i++)
    {
      if ("-o".equals(args[i]))
      {
        if (i<args.length-1)
          outFile=args[++i];
      }
      else if ("-mini".equals(args[i]))
      {
        gen.setMini(true);
      }
      else if ("-p".equals(args[i]))
      {
        if (i<args.length-1)
          gen.addParam(args[++i]);
      }
      else if ("-image".equals(args[i]))
      {
        if (i<args.length-1)
          gen.setImage(args[++i]);
      }
    }
    // With no -o flag the PDF is written to DOC_generated.pdf in the working directory.
    gen.generate(new FileOutputStream(outFile));
  }
  
  public Image getImage() 
  {
    return image;
  }
  
  public void setImage(Image image) 
  {
    this.image=image;
  }
  
  public void setImage(String path) throws Exception
  {
    // The path goes through StringUtility.parseSystemProperty before loading, and load failures
    // propagate as exceptions.
    image=Image.getInstance(StringUtility.parseSystemProperty(path));
  }
  
  public boolean isMini() 
  {
    return mini;
  }
  
  public void setMini(boolean mini) 
  {
    this.mini=mini;
  }
  
  public ArrayList<String> getParams() 
  {
    return params;
  }
  
  public void setParams(ArrayList<String> params) 
  {
    // Replaces the list by reference, so a null list would make addParam and generate throw.
    this.params=params;
  }
  
  public void addParam(String param) 
  {
    params.add(param);
  }
  
  public void generate(OutputStream out) throws Exception
  {
    Document document=new Document(PageSize.A4);
    // The writer must be attached before open so that everything added afterwards is written to
    // out.
    PdfWriter.getInstance(document,out);
    document.open();
    Font font=FontFactory.getFont(FontFactory.HELVETICA,12,Font.NORMAL);
    if (mini)
    {
      document.add(new Chunk("Bonjour"));
    }
    else
    {
      Font bigBold=FontFactory.getFont(FontFactory.HELVETICA,16,Font.BOLD);
      Paragraph p=new Paragraph("Generation de PDF de test",bigBold);
      p.setAlignment(Paragraph.ALIGN_CENTER);
      p.setSpacingAfter(20f);
      document.add(p);
      SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      p=new Paragraph("",font);
      p.add(new Chunk("Ceci est un document de test généré automatiquement"));
      p.add(new Chunk("le "+sdf.format(new Date())));
      p.add(new Chunk(" sur la machine "+InetAddress.getLocalHost().getHostAddress()));
      if (params.size()>0)
      {
        p.add(new Chunk(" avec les paramètres :\n\n"));
        // Creates a numbered list with a 20-point symbol indent, and each parameter becomes one
        // item in the 12-point body font.
        List list=new List(true,20);
        for (int i=0;i<params.size();i++)
        {
          ListItem listItem=new ListItem();
          Phrase ph=new Phrase("",font);
          ph.add(new Chunk(params.get(i)));
          listItem.add(ph);
          list.add(listItem);
        }
        p.add(list);
      }
      p.setSpacingAfter(10f);
      document.add(p);
      if (image!=null)
      {
        document.add(image);
      }
    }
    // Closing finalizes the PDF, and without it the output is incomplete.
    document.close();
  }
}
