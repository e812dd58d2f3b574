/*
 * Runtime-retained annotation for fields, with optional name and format strings that both default
 * to empty.
 */
package com.solvenix.datatools.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlAttributeMap
{
    String name() default "";

    String format() default "";
}
