/*
 * Collects the MIME header values of one mail attachment, fed one header line at a time through
 * parseHeader, plus an optional file on disk. getName and getSize derive a display name and a
 * numeric size from those values, and toString summarizes both together with the state of the
 * file.
 */
package zenvizo.util;

public class MailAttachment
{
  String contentType;
  String contentTypeName;
  String contentDescription;
  String contentDisposition;
  String contentDispositionFilename;
  String contentDispositionSize;
  String contentTransferEncoding;
  java.io.File file;

  public MailAttachment()
  {
  }

  public String getName()
  {
    // The Content-Disposition filename wins over the Content-Type name; if neither is set, the
    // result is null.
    if(!StringUtility.isEmpty(contentDispositionFilename)) return contentDispositionFilename;
    return contentTypeName;
  }
  
  public long getSize()
  {
    // Stays 0 when the size parameter is missing or is not a whole number, since parseLong throws
    // and the exception is swallowed.
    long size=0;
    try {
      size=Long.parseLong(contentDispositionSize);
    }catch(Exception e){}
    return size;
  }

  public java.io.File getFile()
  {
    return file;
  }

  public void setFile(java.io.File value)
  {
    file=value;
  }

  public String getContentType()
  {
    return contentType;
  }

  public void setContentType(String value)
  {
    contentType=value;
  }

  public String getContentTypeName()
  {
    return contentTypeName;
  }

  public void setContentTypeName(String value)
  {
    contentTypeName=value;
  }

  public String getContentDescription()
  {
    return contentDescription;
  }

  public void setContentDescription(String value)
  {
    contentDescription=value;
  }

  public String getContentDisposition()
  {
    return contentDisposition;
  }

  public void setContentDisposition(String value)
  {
    contentDisposition=value;
  }

  public String getContentDispositionFilename()
  {
    return contentDispositionFilename;
  }

  public void setContentDispositionFilename(String value)
  {
    contentDispositionFilename=value;
  }

  public String getContentDispositionSize()
  {
    return contentDispositionSize;
  }

  public void setContentDispositionSize(String value)
  {
    contentDispositionSize=value;
  }

  public String getContentTransferEncoding()
  {
    return contentTransferEncoding;
  }

  public void setContentTransferEncoding(String value)
  {
    contentTransferEncoding=value;
  }

  public void parseHeader(String line)
  {
    if(line==null) return;
    // Header names match in any letter case; each substring offset equals the prefix length: 13
    // for "content-type:", then 20, 26 and 20 for the other three.
    if(line.toLowerCase().startsWith("content-type:")) {
      // For example, Content-Type: application/pdf;name="a.pdf" sets contentType to
      // application/pdf and contentTypeName to a.pdf. Only the name parameter is kept, and any
      // later part without '=' overwrites contentType.
      String[] tab=StringUtility.toArray(line.substring(13).trim(),";",true);
      for(int i=0;i<tab.length;i++)
      {
        int eq=tab[i].indexOf('=');
        if(eq==-1)
          contentType=tab[i];
        else {
          String label=tab[i].substring(0,eq);
          String value=unquote(tab[i].substring(eq+1));
          if(label.equalsIgnoreCase("name")) contentTypeName=value;
        }
      }
    } else if(line.toLowerCase().startsWith("content-description:"))
      contentDescription=line.substring(20).trim();
    else if(line.toLowerCase().startsWith("content-transfer-encoding:"))
      contentTransferEncoding=line.substring(26).trim();
    else if(line.toLowerCase().startsWith("content-disposition:"))
    {
      String[] tab=StringUtility.toArray(line.substring(20).trim(),";",true);
      for(int i=0;i<tab.length;i++)
      {
        // Parts without '=' are taken as the disposition type, such as attachment; only the
        // filename and size parameters are kept, with labels matched in any case.
        int eq=tab[i].indexOf('=');
        if(eq==-1)
          contentDisposition=tab[i];
        else {
          String label=tab[i].substring(0,eq);
          String value=unquote(tab[i].substring(eq+1));
          if(label.equalsIgnoreCase("filename")) contentDispositionFilename=value;
          else if(label.equalsIgnoreCase("size")) contentDispositionSize=value;
        }
      }
    }
  }

  /**
   * Strips at most one leading and one trailing double quote, each independently, so an unbalanced
   * quote is still removed.
   */
  private String unquote(String value)
  {
    if(value==null) return value;
    if(value.startsWith("\"")) value=value.substring(1);
    if(value.endsWith("\"")) value=value.substring(0,value.length()-1);
    return value;
  }
  
  public String toString()
  {
    StringBuilder sb=new StringBuilder("name=");
    sb.append(getName());
    // The size appears only when it is positive, so a missing or unparseable size is left out.
    if(getSize()>0) sb.append(" size=").append(getSize());
    if(!StringUtility.isEmpty(contentType)) sb.append(" content-type=").append(contentType);
    if(!StringUtility.isEmpty(contentTransferEncoding)) sb.append(" content-transfer-encoding=").append(contentTransferEncoding);

    if(file!=null) {
      sb.append(" - file=").append(file);
      sb.append(" exists=").append(file.exists());
      // The length is read only when the file exists.
      if(file.exists()) sb.append(" length=").append(file.length());
    }
    return sb.toString();
  }
}
