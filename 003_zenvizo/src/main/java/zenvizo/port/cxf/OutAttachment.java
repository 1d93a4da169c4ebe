package zenvizo.port.cxf;

/**
 * Holds the file name of an attachment and the method it belongs to.
 */
 
public class OutAttachment {

  String method;
  String fileName;

   public OutAttachment () {}

  /**
   * The argument order is file name first, then method, which is the reverse of the field order.
   */
  public OutAttachment (String fileName, String method) {
    this.method = method;
    this.fileName = fileName;
  }

  public void setMethod (String val) {
    this.method = val;
  }

  public String getMethod() {
    return method;
  }

  public void setFileName (String val) {
    this.fileName =val;
  }

  public String getFileName() {
    return fileName;
  }    
  
}
