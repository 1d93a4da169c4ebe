package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * used to specify that a property must not be persisted in XML
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XmlTransient 
{
  /**
   * Has no default, so it must be given at every use. Retained at runtime so it can be read by
   * reflection.
   */
  String value();
}
