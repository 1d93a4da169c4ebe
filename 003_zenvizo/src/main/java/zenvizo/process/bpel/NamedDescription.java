/*
 * Base for named process elements: a name, a plain description and an optional LocalStringBundle
 * of localized descriptions, plus transient links to the parent element used to walk up the tree.
 * Localized lookups read the bundle first and fall back to the plain description.
 * setDescriptionBundle seeds the bundle's default-locale entry from the plain text. The ancestor
 * walks find the root process, whether any ancestor is a Flow, and the nearest enclosing
 * Activity's sequence number; their setters are empty, so these values are always computed from
 * the current chain.
 */
package zenvizo.process.bpel;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

@ClassVersion
(
  date=
  {
    "13/09/2021"
  },
  reason =
  {
    "add @JsonBackReference annotations"
  }
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NamedDescription implements Serializable
{
  String name;
  String description;
  LocalStringBundle descBundle;
  // transient keeps the parent and process links out of Java serialization, and @JsonBackReference
  // keeps Jackson from writing them out.
  @JsonBackReference("parent")
  public transient NamedDescription parent;
  @JsonBackReference("process")
  public transient Process process;
  public transient int parentActivity;
  public transient boolean inFlow;

  /**
   * Set Name attribute
   */
  public void setName(String val)
  {
    name = val;
  }

  public String getName() { return name; }

  /**
   * Set Description attribute
   */
  public void setDescription(String val)
  {
    // Only the plain text changes; if the bundle already holds a value, getDescription keeps
    // returning that value.
    description = val;
  }

  public String getDescription() { return getDescription(null); }

  /**
   * Define localized information
   */
  public void setDescription(String locale, String val)
  {
    // Creates the bundle on first use; a null locale stores the value under the default locale.
    if (descBundle==null) descBundle = new LocalStringBundle();
    descBundle.setString(locale, val);
  }

  /**
   * Retrieve localized information
   */
  public String getDescription(String locale)
  {
    // The bundle comes first, with its best-match and first-entry fallback, then the plain
    // description; e.g. with plain "B" and a bundle entry "A" on any locale, "A" is returned.
    String d;
    if (descBundle!=null)
    {
      d = descBundle.getString(locale);
      if (d!=null) return d;
    }
    return description;
  }

  /**
   * Get description bundle, creating it if needed
   */
  public LocalStringBundle getDescriptionBundle()
  {
    // Never returns null; the first call creates an empty bundle and stores it through
    // setDescriptionBundle.
    if (descBundle==null) setDescriptionBundle(new LocalStringBundle());
    return descBundle;
  }

  public void setDescriptionBundle(LocalStringBundle bundle)
  {
    descBundle = bundle;
    // Copies the plain description into the bundle under the default locale only when that exact
    // locale has no entry yet, so an existing localized value is kept.
    if ((descBundle != null) && (description != null) && (descBundle.getStringForLocale(null)==null))
    {
      descBundle.setString(null, description);
    }
  }

  /**
   * Copie les informations de description a partir d'un autre elt.
   */
  public void setDescriptionFrom(NamedDescription nd)
  {
    if (nd==null) return;
    if (nd.getDescriptionBundle()!=null) setDescriptionBundle((LocalStringBundle)nd.getDescriptionBundle().clone());
    else setDescriptionBundle(null);
    // The plain description is copied after the bundle, so setDescription leaves the bundle alone.
    if (nd.getDescription()!=null) setDescription(nd.getDescription());
  }

  /**
   * Set parent attribute
   */
  public void setParent(NamedDescription parentDesc)
  {
    parent = parentDesc;
  }

  public NamedDescription getParent() { return parent; }

  /**
   * return processus parent
   */
  public Process getProcess()
  {
    // Climbs to the topmost ancestor and casts it, so the root of the chain must be a Process; an
    // element without a parent, the root itself included, yields null.
    if (parent==null) return null;
    NamedDescription cur = parent;
    NamedDescription last = cur;
    while ((cur=cur.getParent())!=null) last = cur;
    return (Process)last;
  }

  /**
   * get inFlow flag
   */
  public boolean isInFlow()
  {
    if (parent == null) return false;
    // The search starts at the direct parent, so a direct Flow parent is detected.
    NamedDescription cur = parent;
    while ((cur != null) && !(cur instanceof Flow)) cur = cur.getParent();
    return (cur != null);
  }

  /**
   * Set inFlow flag
   */
  public void setInFlow(boolean inFlow)
  {

  }

  public int getParentActivitySequence()
  {
    // Nearest Activity ancestor's sequence number; -1 when there is no parent, when the direct
    // parent is the Process, or when no Activity is found up the chain.
    if ((parent==null) || (parent instanceof Process)) return -1;
    else if (parent instanceof Activity) return ((Activity)parent).getSequenceNumber();
    else
    {
      NamedDescription cur = parent;
      while ((cur=cur.getParent())!=null)
      {
        if (cur instanceof Activity) return ((Activity)cur).getSequenceNumber();
      }
      return -1;
    }
  }

  public void setParentActivitySequence(int sequence) { }

  /**
   * affiche la description du nommé
   */
  public void printDesc()
  {
    // Writes to standard error; getDescriptionBundle creates an empty bundle on this element when
    // it had none.
    System.err.println("Description pour :<"+getName()+">");
    System.err.println("description:");
    System.err.println("\t<"+description+">");
    System.err.println("bundle:");
    if (getDescriptionBundle()!=null)
    {
      System.err.println(getDescriptionBundle().toString());
    }
    else System.err.println("\t<null>");
  }
}
