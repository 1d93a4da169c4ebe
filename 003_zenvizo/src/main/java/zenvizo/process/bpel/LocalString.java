/*
 * Holds one text value tagged with a locale string such as "fr_FR". The locale is split on
 * underscores into language, country and variant, so that LocalStringBundle can score how closely
 * a requested locale matches it. The constructor records the starting locale and value, and
 * isModified compares the current ones against them. The transient fields are caches and are not
 * serialized. A null locale is replaced by the JVM default locale, and deft records whether the
 * locale equals that default.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Representation d'une chaine de texte localisee.
 * <p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalString implements Serializable
{
  private static final long serialVersionUID = 1510482491378428926L;
  boolean deft;
  String locale;
  String language;
  String country;
  /**
   * Number of underscore-separated tokens in locale, e.g. 3 for "fr_FR_EURO"; getLocaleMatch
   * compares no more tokens than this.
   */
  int parts = 0;
  String variant;
  String string;
  // cache variables
  public transient String initialLocale;
  public transient String initialValue;
  public transient Locale relatedLocale;
  public transient boolean modified;

  public LocalString()
  {
    this(null, null);
  }

  LocalString(String loc, String val)
  {
    setLocale(loc);
    setString(val);
    initialLocale = loc;
    initialValue = val;
  }

  /**
   * Compares the current locale and string with the values captured by the constructor, treating
   * null and non-null as different; setModified has no effect on the result.
   */
  public boolean isModified()
  {
    if (initialLocale == null) { if (getLocale() != null) return true; }
    else
    {
      if (getLocale() == null) return true;
      if (!initialLocale.equals(getLocale())) return true;
    }
    if (initialValue == null) { if (getString() != null) return true; }
    else
    {
      if (getString() == null) return true;
      if (!initialValue.equals(getString())) return true;
    }
    return false;
  }

  public void setModified(boolean val) { }

  /**
   * Set Locale attribute
   * Default is current processor locale
   */
  public void setLocale(String val)
  {
    locale = val;
    if (locale == null) locale = Locale.getDefault().toString();
    if (locale.equals(Locale.getDefault().toString())) deft = true;
    else deft = false;
    // Tokens beyond the third all go into variant, each overwriting the previous one, while parts
    // keeps counting.
    StringTokenizer st = new StringTokenizer(locale, "_");
    parts = 0;
    while (st.hasMoreTokens())
    {
      if (parts==0) language = st.nextToken();
      else if (parts==1) country = st.nextToken();
      else variant = st.nextToken();
      parts++;
    }
    // Clears the cached Locale so getRelatedLocale rebuilds it from the new tokens.
    relatedLocale = null;
  }

  public String getLocale() { return locale; }

  /**
   * Set String attribute
   */
  public void setString(String val)
  {
    string = val;
  }

  public String getString() { return string; }

  /**
   * Check if given locale is matching this localstring
   * >= 0 : OK
   * +1 for each matching locale part after the language
   */
  int getLocaleMatch(String loc)
  {
    // With no locale given, an entry on the default locale returns its token count directly;
    // otherwise the default locale string is scored instead.
    if (loc == null) // test with default
    {
      if (deft) return parts;
      else return getLocaleMatch(Locale.getDefault().toString());
    }
    if (locale==null) setLocale(null);
    // Scoring starts at -1 and gains one for each leading token that matches: for an entry
    // "fr_FR", the query "fr_FR" gives 1, "fr_CA" gives 0 and "en_US" gives -1. A query shorter
    // than the entry, such as "fr", stops after its last token and scores 0.
    int count = -1;
    StringTokenizer st = new StringTokenizer(loc, "_");
    for (int i=0; (i<parts) && st.hasMoreTokens(); i++)
    {
      String tok = st.nextToken();
      if (i==0)
      {
        if (!tok.equals(language)) return count;
        count++;
      }
      else if (i==1)
      {
        if (!tok.equals(country)) return count;
        count++;
      }
      else
      {
        if (!tok.equals(variant)) return count;
        count++;
      }
    }
    return count;
  }

  /**
   * API Compatibility only
   */
  public void setLocaleMatch(int val) { }

  /**
   * Return related locale match
   */
  public Locale getRelatedLocale()
  {
    // Built lazily from the parsed tokens and reused until setLocale clears it.
    if (relatedLocale == null)
    {
      if ((country != null) && (variant != null)) relatedLocale = new Locale(language, country, variant);
      else if (country != null) relatedLocale = new Locale(language, country);
      else relatedLocale = new Locale(language);
    }
    return relatedLocale;
  }

  /**
   * API Compatibility only
   */
  public void setRelatedLocale(Locale val) { }

  /**
   * Display a string representation of the LocalString.
   */
  public String toString()
  {
    return "[" + getString() + "] (" + getLocale() + ")" + (deft?" (default)":"");
  }

  public Object clone()
  {
    return new LocalString(getLocale(), getString());
  }

  /**
   * Equal when the locales match and the strings match, with two null strings counting as equal;
   * any exception during the comparison yields false.
   */
  public boolean equals(Object obj)
  {
    if (super.equals(obj)) return true;
    if (obj==null) return false;
    if (!(obj instanceof LocalString)) return false;
    LocalString ls = (LocalString)obj;
    try
    {
      if (!getLocale().equals(ls.getLocale())) return false;
      if (getString()==null) return ls.getString()==null;
      return getString().equals(ls.getString());
    }
    catch (Exception e) { return false; }
  }
}
