/*
 * Declares a method annotation carrying two string arrays, kept at runtime so reflection can read
 * them.
 */
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PropertyRestriction
{
	public String[] type();
	public String[] value();
}
