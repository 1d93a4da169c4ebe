package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which a method's result is shown or bound by the generators and UIs.
 * Kept at runtime so reflection can read it on methods. An array, so that both
 * the forms ("a") and ({"a"}) are accepted; a single element holds the whole text.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface MethodReturnName
{
	String[] value();
}
