/*
 * Renders text into image files with AWT and saves them through ImageIO. The main method reads
 * command-line options into a DrawText instance and then calls draw, either once for the given
 * text or once for each number from 1 to 31. draw makes two passes over the text's lines. The
 * first pass measures the lines with FontMetrics to size the image, and the second paints each
 * line with a TextLayout. The output format comes from the file extension. renderWord instead
 * paints a single line into an image whose size the caller chooses.
 */
package zenvizo.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import zenvizo.util.FileContent;

public class DrawText{

  Color bg = new Color(255,228,181);
  Color fg = Color.black;
  int fontSize = 20;
  String fontName = "Courier";
  int fontType = Font.PLAIN;
  int[] fontTypeValues = {Font.PLAIN, Font.BOLD, Font.ITALIC};
  int width = 40;
  int height = 70;
  int offsetX = 4;
  int offsetY = 60;
    
  public static void main(String[] args) throws Exception{
    DrawText drawer = new DrawText();
    String fileBase = null;
    String text = null;
    if (args.length == 0){
      usage();
      return;
    }
           
    // Each option that takes a value checks i < args.length - 1, so a flag at the end with no
    // value matches no branch and is skipped. Unknown arguments are also ignored.
    for(int i = 0; i < args.length; i++){
      if ("-fn".equals(args[i]) && i < args.length - 1){
        drawer.fontName = args[++i];            
      }else
      if ("-bg".equals(args[i]) && i < args.length - 1){
        drawer.setBackground(args[++i]);
      }else
      if ("-fg".equals(args[i]) && i < args.length - 1){
        drawer.setColor(args[++i]);
      }else
      if ("-fz".equals(args[i]) && i < args.length - 1){
        drawer.fontSize = Integer.parseInt(args[++i]);            
      }else
      if ("-type".equals(args[i]) && i < args.length - 1){
        // The number is used directly as the Font style: 0 is plain, 1 is bold, 2 is italic and 3
        // is bold italic.
        drawer.fontType = Integer.parseInt(args[++i]);            
      }else
      if ("-width".equals(args[i]) && i < args.length - 1){
        drawer.width = Integer.parseInt(args[++i]);            
      }else
      if ("-height".equals(args[i]) && i < args.length - 1){
        drawer.height = Integer.parseInt(args[++i]);            
      }else
      if ("-x".equals(args[i]) && i < args.length - 1){
        drawer.offsetX = Integer.parseInt(args[++i]);            
      }else
      if ("-y".equals(args[i]) && i< args.length - 1){
        drawer.offsetY = Integer.parseInt(args[++i]);            
      }else
      if ("-name".equals(args[i]) && i< args.length - 1){
        fileBase = args[++i];            
      }else
      if ("-text".equals(args[i]) && i< args.length - 1){
        text = args[++i];
      }else
      if ("-file".equals(args[i]) && i< args.length - 1){
        // -text and -file write to the same variable, so whichever comes last on the command line
        // wins.
        text = FileContent.getContentAsString(args[++i]);
      }else
      if ("-?".equals(args[i])||"-help".equals(args[i])){
        usage();
        return;
      }
            
                      
    }
    if (text != null){
      String fname;
      if (fileBase != null){
        fname = fileBase;
        // ".jpg" is added only when the name lacks it, so "card" becomes "card.jpg" and "card.png"
        // becomes "card.png.jpg", which draw then saves as JPEG.
        if (!fname.endsWith(".jpg"))
          fname = fname + ".jpg";
      }else
        fname = "image.jpg";
        
      File output = new File(fname);
      drawer.draw(text,output);
      System.err.println("file " + output.getAbsolutePath() + " created");
        
    }else{
      if (fileBase == null)
        fileBase = "num_";
         
      // Without text, this writes 31 images, e.g. num_1.jpg to num_31.jpg, each showing its own
      // number.
      for(int i = 1; i < 32; i++){
        File output = new File(fileBase + i + ".jpg");
        drawer.draw("" + i,output);
        System.err.println("file " + output.getAbsolutePath() + " created");
                     
      }
           
    }
        
        
  }
    
  private static void usage(){
    System.err.println("usage: DrawText <-text text><-file input_file><-width x><-height y><-x offset><-y offset><-name file_name>");           
    System.err.println("       <-fg color><-bg color><-fz font_size><-type type (1=bold | 2=italic)>");           
  }    
    
  /**
   * Reads exactly six hex digits after an optional '#'; "#102030" gives r=16, g=32, b=48. Fewer
   * than six characters throw StringIndexOutOfBoundsException, and non-hex digits throw
   * NumberFormatException.
   */
  public void setBackground(String c){
    if (c.startsWith("#"))
      c = c.substring(1);

    int r = Integer.parseInt(c.substring(0,2),16);
    int g = Integer.parseInt(c.substring(2,4),16);
    int b = Integer.parseInt(c.substring(4,6),16);
    bg = new Color(r,g,b);
    System.err.println("bg=" + bg.toString());
  }    

  /**
   * Parses the same way as setBackground(String) but sets the text colour and logs nothing.
   */
  public void setColor(String c){
    if (c.startsWith("#"))
      c = c.substring(1);

    int r = Integer.parseInt(c.substring(0,2),16);
    int g = Integer.parseInt(c.substring(2,4),16);
    int b = Integer.parseInt(c.substring(4,6),16);
    fg = new Color(r,g,b);
  }    
  public void setBackground(Color c){
    bg = c;
  }
  public void setColor(Color c){
    fg = c;
  }
  public void setFontSize(int fontSize){
    this.fontSize = fontSize;
  }
  public void setWidth(int sz){
    width = sz;
  }
  public void setHeight(int sz){
    height = sz;
  }
    
  public void setFontName(String fontName){
    this.fontName = fontName;
  }
  public void setFontType(int type){
    fontType = type;
  }
  /**
   * Only ORs style bits in and never clears them. Matching is a case-sensitive substring test, so
   * "bold-italic" sets both bits.
   */
  public void setFontType(String type){
    if (type.indexOf("bold")!= -1)
      fontType |= Font.BOLD;
    if (type.indexOf("italic")!= -1)
      fontType |= Font.ITALIC;
  }
  public void setOffsetX(int offsetX){
    this.offsetX = offsetX;
  }
  public void setOffsetY(int offsetY){
    this.offsetY = offsetY;
  }

  public void draw(String text, File output) throws IOException{

    int maxW = 0;
    // The height starts at one line and each line adds another, so n lines give (n + 1) line
    // heights. With a line height of 23 and 3 lines, maxH is 92.
    int maxH = 0;
    Font defaultFont = new Font(fontName,fontType,fontSize);
    JLabel label = new JLabel();
    // The JLabel serves only as a Component that can hand out FontMetrics for the chosen font.
    FontMetrics fm = label.getFontMetrics(defaultFont);
    maxH = fm.getHeight();
    System.err.println("height=" + fm.getHeight());
    BufferedReader in = new BufferedReader(new StringReader(text));
    String line;
        
    while ( (line = in.readLine()) != null){
      // An empty line becomes a single space because TextLayout rejects an empty string; the blank
      // line still takes up a row.
      if (line.length() == 0)
        line = " ";
            
      int w = fm.stringWidth(line);
      System.err.println("[" + line + "] : l=" + line.length() + " w=" + w);
      maxH += fm.getHeight();            
      if (w > maxW)
        maxW = w;
    }
    in.close();    
    System.err.println("w=" + maxW + " h=" + maxH);

    // The image is offsetX wider than the widest line and offsetY taller than maxH, with no margin
    // on the right.
    BufferedImage bi = new BufferedImage(offsetX + maxW, offsetY + maxH, BufferedImage.TYPE_INT_RGB);
    
    Graphics2D graphics = bi.createGraphics();
    graphics.setBackground(bg);
    graphics.setColor(bg);
    graphics.fillRect(0,0, bi.getWidth(), bi.getHeight());
        
    graphics.setColor(fg);        
    in = new BufferedReader(new StringReader(text));
    // The baseline restarts at one line height, so line k (counting from 0) sits at y = offsetY +
    // (k + 1) * lineHeight.
    maxH = fm.getHeight();
    while ( (line = in.readLine()) != null){
      if (line.length() == 0)
        line = " ";
       
      System.err.println("-> [" + line + "] at " + maxH);
      // The layout uses its own antialiased FontRenderContext rather than the label's metrics used
      // for sizing, so painted widths can differ slightly from the measured ones.
      TextLayout textTl = new TextLayout(line, new Font(fontName,fontType,fontSize), new FontRenderContext(null,true,false));
      textTl.draw(graphics,offsetX,offsetY + maxH);
      maxH += fm.getHeight();                        
            
    }
    in.close();
        

        
    // save the original image

    String type = "jpg";
    // The format is the text after the last dot of the file name. If no ImageIO writer suffix
    // matches it exactly, "jpg" is used, but the file name stays as given.
    int dot = output.getName().lastIndexOf('.');
    if (dot != -1)
      type = output.getName().substring(dot + 1);

    String[] suffix = ImageIO.getWriterFileSuffixes();
    boolean found = false;
    for(int i = 0; suffix!= null && i < suffix.length; i++){
      if (suffix[i].equals(type)){
        found = true;
        break;
      }
    }
    if (!found)
      type = "jpg";

    ImageIO.write(bi, type, output);
    
  }    

  /**
   * Paints a single line with its baseline at (offsetX, offsetY) into a width by height image;
   * text that runs past the edges is cut off.
   */
  public  BufferedImage renderWord(String captcha, int width, int height){

    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = bi.createGraphics();
    graphics.setBackground(bg);
    graphics.setColor(bg);
    graphics.fillRect(0,0, bi.getWidth(), bi.getHeight());
        
    graphics.setColor(fg);        
    TextLayout textTl = new TextLayout(captcha, new Font(fontName,fontType,fontSize), new FontRenderContext(null,true,false));
    textTl.draw(graphics,offsetX,offsetY);
    width = bi.getWidth();
    height = bi.getHeight();
        
    return bi;
  }

    
}
