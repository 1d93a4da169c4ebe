package zenvizo.transform;

import java.util.Comparator;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringComparator;

/**
 * This class compares mappings by their source and destination names and xpaths.
 */
@ClassVersion(date = "20/10/2016", reason = "New class")
public class UIMappingComparator implements Comparator<Mapping> {

  // =================================================================
  //  1 - VARIABLES STATIC
  // =================================================================
  public static final UIMappingComparator instance = new UIMappingComparator();

  // =================================================================
  //  2 - PUBLIC API
  // =================================================================
  @Override
  public int compare(Mapping o1, Mapping o2) {
    // The instance delegates to the static method so it can be used wherever a Comparator is
    // required.
    return (doCompare(o1, o2));
  }

  // =================================================================
  //  3 - FUNCTIONNALS METHODS
  // =================================================================
  /**
   * compares two mappings, null mappings being sorted last
   *
   * @param o1 first mapping
   * @param o2 second mapping
   * @return the comparison result
   */
  public static final int doCompare(Mapping o1, Mapping o2) {
    // Nulls sort after every non-null mapping, and two nulls count as equal.
    if (o1 == null) {
      if (o2 == null) {
        return (0);
      }
      return (1);
    }
    if (o2 == null) {
      return (-1);
    }
    // The false flag is passed through to StringComparator; what it controls is defined there.
    return (StringComparator.compare(getIdentifier(o1), getIdentifier(o2), false));
  }

  /**
   * this method concatenates source names, source xpaths, destination names and destination xpaths
   *
   * @return the identifier of the mapping
   */
  static final String getIdentifier(Mapping mapping) {
    if (mapping == null) {
      return (null);
    }
    StringBuilder buff = new StringBuilder();
    if (mapping.getSrcName() != null) {
      for (int i = 0; i < mapping.getSrcName().length; i++) {
        buff.append(mapping.getSrcName()[i]);
      }
    }
    if (mapping.getSrcXpath() != null) {
      for (int i = 0; i < mapping.getSrcXpath().length; i++) {
        buff.append(mapping.getSrcXpath()[i]);
      }
    }
    if (mapping.getDstName() != null) {
      for (int i = 0; i < mapping.getDstName().length; i++) {
        buff.append(mapping.getDstName()[i]);
      }
    }
    if (mapping.getDstXpath() != null) {
      for (int i = 0; i < mapping.getDstXpath().length; i++) {
        buff.append(mapping.getDstXpath()[i]);
      }
    }
    return (buff.toString());
  }

}
