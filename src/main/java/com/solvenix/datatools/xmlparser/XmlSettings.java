/*
 * Runtime-visible type annotation carrying three options, useAll, nullValue and showEmpty, each
 * with a default, readable through reflection.
 */
package com.solvenix.datatools.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlSettings 
{
	boolean useAll() default false;
	
	String nullValue() default "";
	
	boolean showEmpty() default false;

	
}
