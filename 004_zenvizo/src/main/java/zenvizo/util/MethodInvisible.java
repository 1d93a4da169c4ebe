package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that the generated UIs, descriptors and clients leave out (value "true").
 * Kept at runtime so reflection can read it on methods. An array, so that both
 * the forms ("a") and ({"a"}) are accepted; a single element holds the whole text.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface MethodInvisible
{
	String[] value();
}
