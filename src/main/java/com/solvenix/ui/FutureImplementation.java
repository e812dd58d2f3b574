package com.solvenix.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * generally this is just used as documentation on planned reassignments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.FIELD})
public @interface FutureImplementation {
	// Optional note. Runtime retention keeps it visible through reflection.
	String value() default "";
}
