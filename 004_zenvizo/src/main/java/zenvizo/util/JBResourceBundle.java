package zenvizo.util;

import java.io.File;
import java.util.Locale;

public class JBResourceBundle
extends PropertiesBundle
{
   private Locale mainLocale;
   
   /**
    *
    * @param dir the directory where are stored properties files.
    * @param name The name of the resource bundle (used for searching properties files).
    * @param locale the main locale; if null, the default locale of the bundle, else the JVM default locale.
    */
   public JBResourceBundle(File dir, String name, Locale locale)
   {
      super(dir,name);
      mainLocale=locale;
      // Locale fallback order is: the argument, then the bundle's default locale, then the JVM
      // default.
      if (mainLocale==null)
         mainLocale=getDefaultLocale();
      if (mainLocale==null)
         mainLocale= Locale.getDefault();
   }
   
   /**
    *
    * @param key the key to search
    * @return the value for the main locale, or else the default value
    * corresponding to this key.
    */
   public String getString(String key)
   {
      String value=getProperty(mainLocale,key);
      // If the main locale has no value, the bundle's default properties are used, and the result
      // may still be null.
      if (value==null)
         value=getDefaultProperty(key);
      return value;
   }
   
   /**
    * The class loader argument is ignored.
    */
   public static JBResourceBundle getBundle(String name, Locale locale, ClassLoader cl)
   {
      return getBundle(name,locale);
   }
   
   public static JBResourceBundle getBundle(String name, Locale locale)
   {
      try
      {
         // If zenvizo.base is not set, new File(null) throws, and the method returns null.
         File dir= new File(System.getProperty("zenvizo.base"));
         dir= new File(dir,"conf");
         return getBundle(dir,name,locale);
      }
      catch(Exception e)
      {
         return null;
      }
   }

   public static JBResourceBundle getBundle(File dir, String name, Locale locale)
   {
      return new JBResourceBundle(dir,name,locale);
   }
}
