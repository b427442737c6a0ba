package com.ibm.jvm.packed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives a packed array field its fixed length, so that the array is nested in its container.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Length {
	// The element count of the array nested in the annotated field.
	int value();
}
