package zenvizo.util;

public class XmlAccents implements FormatString
{
  
  /**
   * escape the xml special characters '&amp;', '&lt;' and '&gt;' of a string.
   * @param value the string to escape (may be null)
   * @return the escaped string
   */
  @Override
  public String format(String value)
  {
    if ( value == null ) return null;

    // '&' must be replaced first; otherwise the '&' of "&lt;" and "&gt;" would be escaped again
    // into "&amp;lt;".
    value=StringUtility.replace(value,"&","&amp;");
    value=StringUtility.replace(value,"<","&lt;");
    value=StringUtility.replace(value,">","&gt;");
    return value;
  }
}
