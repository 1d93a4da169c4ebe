package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The restrictions (a type and its value, in parallel arrays) that the process generator puts
 * on a parameter of a generated operation, read reflectively at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface ParameterRestriction
{
	public String[] type();
	public String[] value();
}
