/*
 * Stand-in for the JDK 8 internal annotation sun.reflect.CallerSensitive, which JDK 17 lacks.
 * It is compiled and run patched into module jdk.unsupported (--patch-module).
 */
package sun.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose result depends on the class that called it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface CallerSensitive {
}
