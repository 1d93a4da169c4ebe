/*
 * Writes lines to a file through an autoflushing buffered writer and, once the size tallied by the
 * println overrides reaches maxSize, moves the file to a .bak sibling and starts an empty one. The
 * size check runs only in println(), which PrintWriter's println(String) also calls after printing
 * the text.
 */
package zenvizo.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class RotatePrintWriter extends PrintWriter{
  public static final int defaultMaxSize = 5000000;
  
  private int maxSize = defaultMaxSize ; 
  private int size;
  /**
   * Length of the line separator counted per line; the constructor replaces this default with the
   * platform value, e.g. 1 for "\n".
   */
  private int nlSize = 2 ; // nl size ( 2 for nt windows)
  
  private File file ;

  public RotatePrintWriter(String file) throws FileNotFoundException{
    this(new File(StringUtility.parseSystemProperty(file))) ;
  }
  
  public RotatePrintWriter(File file) throws FileNotFoundException{
    this(file,defaultMaxSize);
  }

  public RotatePrintWriter(File file, int maxSize) throws FileNotFoundException {
    super(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))), true);
    this.file = file;
    this.maxSize = maxSize;
    try{
      String lineSeparator = System.getProperty("line.separator");
      nlSize = lineSeparator.length();
    }catch(Throwable t){
    }
  }

  @Override
  public void println(String x) {
    super.println(x);
    if (x != null) {
      size += x.length();
    } else {
      // A null string prints as "null", which is four characters.
      size += 4;
    }
  }

  @Override
  public void println() {
    super.println();
    size += nlSize ;
    checkRotate();
  }
  
  private void checkRotate(){
    if( size >= maxSize) {
      try {
        out.flush();
        out.close();
        File back = new File(file.getParent(), file.getName() + ".bak");
        back.delete();
        boolean renamed = file.renameTo(back);
        // If the rename failed, the existing file is reopened in append mode so its content is
        // kept; otherwise a new empty file is created.
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, !renamed)));
        size = 0;
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
}
