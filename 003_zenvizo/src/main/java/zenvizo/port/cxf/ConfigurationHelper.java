package zenvizo.port.cxf;

import zenvizo.server.deploy.runtime.NamedDescription;
import zenvizo.util.MethodInvisible;

public class ConfigurationHelper
extends NamedDescription {

  public ConfigurationHelper() {}

  /**
   * get list of valid values (strings) for a given property.
   */
  @MethodInvisible("true")
  public String[] getAuthorizedValues (String property) {
    // Looks for a public field named after the property with "Val" appended, e.g. "soapVersion"
    // becomes "soapVersionVal"; a missing field or one that is not a String[] gives null.
    Object vals = null;
    try {
      java.lang.reflect.Field fld = getClass().getField(property + "Val");
      vals = fld.get(this);
    }
    catch (NoSuchFieldException|IllegalAccessException e) {}
    if (vals == null)
      return null;
    if (!(vals instanceof String[]))
      return null;
    return (String[])vals;
  }

  /**
   * Decrypts the password.
   * A leading WL prefix is cut off before the password is returned
   */
  @MethodInvisible("true")
  public static String toPlainText (String val) {
    if (val == null)
      return null;
    String pwd = zenvizo.util.Cipher.decrypt("WL", val);
    // The leading two-character "WL" prefix is stripped from the decrypted value.
    if (pwd.startsWith("WL")) {
      pwd = pwd.substring(2);
    }
    return pwd;
  }

}
