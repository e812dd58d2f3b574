/*
 * Runtime-retained marker for methods, constructors and types, readable through reflection; value
 * holds an optional note, empty by default.
 */
package com.solvenix.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that is meant for testing.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface ForTesting {
	String value() default "";
}
