package com.solvenix.datatools.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Creates an association between an XML element and a java field<br>
 * Used with annotation #{@link XmlSettings} @{@link XmlElement#initialize(Object)} or @{@link XmlElement#addAttributes(Object)}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlElementMap {
    /**
     * Empty means the field name is used. The name is looked up as a "/"-separated child path.
     */
    String name() default "";

}
