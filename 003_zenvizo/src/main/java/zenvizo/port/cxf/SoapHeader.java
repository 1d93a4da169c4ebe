package zenvizo.port.cxf;

import java.util.StringTokenizer;

/**
 * Representation of a not recognized SOAP header extracted from the SOAP envelope.
 * <p>
 * Configuration syntax is <code>namespaceURI¥localPart¥prefix¥value</code>, <code>-</code> standing for a missing
 * part.
 */
public class SoapHeader {
  String namespaceURI;
  String localPart;
  String prefix;
  String value;

  /**
   * Default
   */
  public SoapHeader() {
  }

  /**
   * A Map Context Header
   *
   * @param namespaceURI the namespaceURI of the element
   * @param localPart the local name of the element
   * @param prefix the prefix of the element, can be <code>null</code>
   * @param value the element content parsed as a String
   */
  public SoapHeader(String namespaceURI, String localPart, String prefix, String value) {
    this.namespaceURI = namespaceURI;
    this.localPart = localPart;
    this.prefix = prefix;
    this.value = value;
  }

  /**
   * A Map Context Header
   *
   * @param all the namespaceURI, the local name, the prefix and the value separated by ¥
   */
  public SoapHeader(String all) {
    String splited[] = split(all);
    namespaceURI = splited[0];
    localPart = splited[1];
    prefix = splited[2];
    value = splited[3];
  }

  // setters and getters

  public void setNamespaceURI(String val) {
    namespaceURI = val;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public void setLocalPart(String val) {
    localPart = val;
  }

  public String getLocalPart() {
    return localPart;
  }

  public void setPrefix(String val) {
    prefix = val;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setValue(String val) {
    value = val;
  }

  public String getValue() {
    return value;
  }

  /**
   * The separator is the yen sign, U+00A5; no part may contain it.
   */
  static final String SEPARATOR = "\u00a5";

  /**
   * return {namespaceUri, localPart, prefix, value } by parsing configuration string
   *
   * @param val namespaceUri¥localPart¥prefix¥value
   */
  public static String[] split(String val) {
    // StringTokenizer skips empty tokens, so an absent part must be written as "-". Fewer than
    // four tokens throws NoSuchElementException, and tokens after the fourth are ignored.
    StringTokenizer st = new StringTokenizer(val, SEPARATOR);
    String parts[] = new String[4];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = st.nextToken();
      // ignore -
      if (parts[i].trim().length() == 0 || "-".equals(parts[i].trim())) {
        parts[i] = null;
      }
    }
    return parts;
  }

  /**
   * return configuration syntax
   *
   * @return namespaceUri¥localPart¥prefix¥value
   */
  public String toConfigValue() {
    StringBuilder sb = new StringBuilder();
    // A null part is written as "-", so split restores it as null. Example: prefix null gives
    // "n¥l¥-¥v".
    if (namespaceURI != null) {
      sb.append(namespaceURI);
    } else {
      sb.append('-');
    }
    sb.append(SEPARATOR);
    if (localPart != null) {
      sb.append(localPart);
    } else {
      sb.append('-');
    }
    sb.append(SEPARATOR);
    if (prefix != null) {
      sb.append(prefix);
    } else {
      sb.append('-');
    }
    sb.append(SEPARATOR);
    // The value gets no "-" substitution, unlike the other three parts.
    sb.append(value);
    return sb.toString();
  }

  /**
   * return [{namespaceUri}][prefix:]localPart=[value]
   *
   * @return [{namespaceUri}][prefix:]localPart=[value]
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (namespaceURI != null) {
      sb.append('{').append(namespaceURI).append('}');
    }
    if (prefix != null) {
      sb.append(prefix).append(':');
    }
    // localPart and value are printed even when null.
    sb.append(localPart).append("=[").append(value).append("]");
    return sb.toString();
  }

  /**
   * Returns a copy
   *
   * @return a copy
   */
  @Override
  public Object clone() {
    // Builds a new instance from the four fields rather than calling super.clone().
    return new SoapHeader(namespaceURI, localPart, prefix, value);
  }

}
