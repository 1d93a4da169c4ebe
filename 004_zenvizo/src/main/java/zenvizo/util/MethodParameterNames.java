package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The names of a method's parameters, separated by spaces or commas, as the generators and UIs show them (reflection does not keep them).
 * Kept at runtime so reflection can read it on methods. An array, so that both
 * the forms ("a") and ({"a"}) are accepted; a single element holds the whole text.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface MethodParameterNames
{
	String[] value();
}
