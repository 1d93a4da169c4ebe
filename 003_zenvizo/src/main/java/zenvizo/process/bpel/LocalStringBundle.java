/*
 * Keeps an array of LocalString entries for one named text and looks up a value by locale. A
 * lookup is either exact or takes the best partial match scored by LocalString.getLocaleMatch,
 * falling back to the first entry. Every change that replaces the array goes through
 * setLocalString, which raises the modified flag, and isModified also asks each entry. A missing
 * locale means the JVM default locale throughout. clone copies each entry and clears the flag, and
 * getNotNullBundle returns a bundle holding at least a default-locale value.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import zenvizo.util.StringUtility;

/**
 * Collection de chaines locales.
 * <p>
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LocalStringBundle implements Serializable
{
  private static final long serialVersionUID = 8202931854525954027L;
  String name;
  LocalString[] localString;
  // cache variables
  public transient boolean empty;
  public transient boolean modified;

  /**
   * Set Name attribute
   */
  public void setName(String val)
  {
    name = val;
  }

  public String getName() { return name; }

  /**
   * Check modification
   */
  public boolean isModified()
  {
    if (modified) return true;
    if (getLocalString() == null) return false;
    for (LocalString loc : getLocalString()) if (loc.isModified()) return true;
    return false;
  }

  /**
   * API Compatibility only
   */
  public void setModified(boolean val) { }

  /**
   * Set LocalString attribute
   */
  public void setLocalString(LocalString[] val)
  {
    // Only a different array reference counts as a change, so passing the same array back does not
    // raise modified.
    if (localString != val)
    {
      localString = val;
      modified = true;
    }
  }

  public LocalString[] getLocalString() { return localString; }

  /**
   * Get related local string
   */
  public LocalString getLocalString(String loc)
  {
    // Exact locale comparison only; a null locale looks up the default locale, and the first
    // matching entry wins.
    if (localString == null) return null;
    String locale = loc;
    if (locale == null) locale = Locale.getDefault().toString();
    for (int i=0; i<localString.length; i++)
    {
      if (locale.equals(localString[i].getLocale())) return localString[i];
    }
    return null;
  }

  /**
   * Append a local string to the bundle.
   */
  public LocalString addLocalString(String lockey, String string, boolean suffix)
  {
    // With suffix set, the locale is taken from after the first underscore of the key, e.g.
    // "label_fr_FR" gives "fr_FR", and a key without an underscore gives the default locale. A
    // null key throws inside the try, leaving loc null, which the LocalString constructor turns
    // into the default locale.
    String loc = lockey;
    if (suffix)
    {
      try
      {
        int sep = lockey.indexOf('_');
        if (sep==-1) loc = Locale.getDefault().toString();
        else loc = lockey.substring(sep+1);
      } catch (Exception e) { }
    }
    // The array grows by one on each call and the new entry goes last; no check is made for an
    // existing entry on the same locale.
    int sz = 0;
    if (localString!=null) sz = localString.length;
    sz++;
    LocalString[] upd = new LocalString[sz];
    if (sz > 1) System.arraycopy(localString, 0, upd, 0, sz-1);
    upd[sz-1] = new LocalString(loc, string);
    setLocalString(upd);
    return upd[sz-1];
  }

  /**
   * Remove specified LocalString.
   */
  public LocalString removeLocalString(String locale)
  {
    // Every entry whose locale equals the argument is dropped and the last one seen is returned;
    // the array is only replaced when something matched.
    if ((localString==null) || (locale==null)) return null;
    ArrayList<LocalString> lst = new ArrayList<LocalString>();
    LocalString found = null;
    for (int i=0; i<localString.length; i++)
    {
      if (!locale.equals(localString[i].getLocale())) lst.add(localString[i]);
      else found = localString[i];
    }
    if (found!=null)
    {
      setLocalString(lst.toArray(new LocalString[0]));
      return found;
    }
    else return null;
  }

  /**
   * Set a specific String for a given locale. If the locale is not
   * in the localstring bundle, it is added.
   */
  public LocalString setString(String locale, String string)
  {
    if (locale==null) locale = Locale.getDefault().toString();
    LocalString ls = null;
    // The first entry with exactly this locale is updated in place, which does not replace the
    // array; otherwise a new entry is appended.
    if (localString!=null) for (int i=0; (i<localString.length) && (ls==null); i++)
    {
      if (localString[i].getLocale().equals(locale)) ls = localString[i];
    }
    if (ls!=null) ls.setString(string);
    else ls = addLocalString(locale, string, false);
    return ls;
  }

  /**
   * Return the string for a locale, falling back to the first entry.
   */
  public String getString(String locale)
  {
    if ((localString==null) || (localString.length==0)) return null;
    // A null or empty locale means the default locale; when no entry scores as a match, the first
    // entry's string is returned.
    if ((locale==null) || locale.equals("")) locale = Locale.getDefault().toString();
    String str = getRealString(locale);
    return str==null ? localString[0].getString() : str;
  }

  public String getRealString(String locale)
  {
    if ((localString==null) || (localString.length==0)) return null;
    // An exact locale match stops the scan at once; otherwise the highest score wins, ties keep
    // the earlier entry, and a score of -1 never beats the starting max. Example: entries "fr" and
    // "fr_CA" queried with "fr_FR" both score 0, so "fr" is chosen.
    int max = -1;
    int idx = -1;
    for (int i=0; i<localString.length; i++)
    {
      if (localString[i].getLocale().equals(locale))
      {
        idx = i;
        break;
      }
      int res = localString[i].getLocaleMatch(locale);
      if (res>max)
      {
        max = res;
        idx = i;
      }
    }
    return idx>=0 ? localString[idx].getString() : null;
  }

  /**
   * Unlike getRealString there is no partial matching and no fallback: the result is null unless
   * some entry has exactly this locale.
   */
  public String getStringForLocale(String locale)
  {
    if (localString==null) return null;
    if (locale==null) locale = Locale.getDefault().toString();
    for (int i=0; i<localString.length; i++)
    {
      if (localString[i].getLocale().equals(locale)) return localString[i].getString();
    }
    return null;
  }

  /**
   * Get empty flag
   * True if no strings in list, or all strings are empty.
   */
  public boolean isEmpty()
  {
    // Entries that are null or hold a null or zero-length string do not count, so a bundle of
    // blank strings is empty.
    if ((localString==null) || (localString.length==0)) return true;
    for (int i=0; i<localString.length; i++)
    {
      if ((localString[i]!=null) && (localString[i].getString()!=null) && (localString[i].getString().length()>0)) return false;
    }
    return true;
  }

  /**
   * compatibility only
   */
  public void setEmpty(boolean val) { }

  /**
   * Afficher une chaine de caracteres localisee
   */
  public String toString()
  {
    if (localString!=null)
    {
      StringBuilder buff = new StringBuilder();
      for (int i=0; i<localString.length; i++)
      {
        if (localString[i]!=null)
        {
          buff.append(localString[i].toString());
          if (i<(localString.length-1)) buff.append(System.getProperty("line.separator"));
        }
      }
      return buff.toString();
    }
    else return "[]";
  }

  public Object clone()
  {
    LocalStringBundle bundle = new LocalStringBundle();
    if (getLocalString()!=null)
    {
      LocalString[] ls = new LocalString[getLocalString().length];
      for (int i=0; i<ls.length; i++) ls[i] = (LocalString)getLocalString()[i].clone();
      bundle.setLocalString(ls);
    }
    // setLocalString raised modified on the copy, so it is cleared here and a fresh clone reports
    // no change of its own.
    bundle.modified = false;
    bundle.name = name;
    return bundle;
  }

  public boolean equals(Object obj)
  {
    if (super.equals(obj)) return true;
    if (obj==null) return false;
    if (!(obj instanceof LocalStringBundle)) return false;
    LocalStringBundle lsb = (LocalStringBundle)obj;
    // Two empty bundles are equal regardless of their names or entry counts.
    if (isEmpty() && lsb.isEmpty()) return true;
    if (localString==null) return lsb.localString==null;
    if (lsb.localString==null) return false;
    if (localString.length != lsb.localString.length) return false;
    // Each non-null entry must have an equal entry somewhere in the other array, in any order, and
    // the lengths must agree; names are compared last.
    for (int i=0; i<localString.length; i++)
    {
      boolean found = false;
      if (localString[i]!=null)
      {
        for (int j=0; (j<lsb.localString.length) && !found; j++)
        {
          if (localString[i].equals(lsb.localString[j])) found = true;
        }
        if (!found) return false;
      }
    }
    if (!StringUtility.equals(name,lsb.name)) return false;
    return true;
  }

  /**
   * Return a non null Local String Bundle with a default value.
   */
  public static LocalStringBundle getNotNullBundle(LocalStringBundle lsb, String def)
  {
    return  getNotNullBundle(lsb, def, true);
  }
  
  /**
   * With doClone the caller's bundle is left untouched and a copy is filled; without it the given
   * bundle itself receives the default entry. A null def stores an empty string.
   */
  public static LocalStringBundle getNotNullBundle(LocalStringBundle lsb, String def, boolean doClone)
  {
    LocalStringBundle bundle = null;
    if (lsb!=null)
    {
      if(doClone)
        bundle = (LocalStringBundle)lsb.clone();
      else
        bundle = lsb;
    }
    if (bundle==null) bundle = new LocalStringBundle();
    if (bundle.isEmpty()) bundle.setString(Locale.getDefault().toString(), def!=null?def:"");
    return bundle;
  }
}
