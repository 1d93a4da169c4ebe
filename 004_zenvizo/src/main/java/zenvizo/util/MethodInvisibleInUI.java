/*
 * Annotation for methods, retained at runtime so reflection can read it, carrying one required
 * string value.
 */
package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface MethodInvisibleInUI
{
	String value();
}
