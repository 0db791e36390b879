/*
 * A marker for types, kept at run time so reflection can find it, and listed in generated docs.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Persisted {

}
