package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class name of the elements of a collection or Object array that a method returns or
 * takes, which erasure hides: XMLJava, the transformers and the generators load it by this name.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface JavaElementTypeMeta
{
	String value();
}
