package zenvizo.process.bi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the getter of the identifier of a BI pojo: "generated" (a new row at each save) or
 * "assigned" (the row is looked up by this value before a save).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IdMark {
	String value();
}
