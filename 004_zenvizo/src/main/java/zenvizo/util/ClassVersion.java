package zenvizo.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Version history of a class: the dates of its changes and, at the same index, the reason of
 * each. Kept at run time so that ClassVersionBean and the version tools can read it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassVersion
{
    String[] date() default {};

    String[] reason() default {};
}
