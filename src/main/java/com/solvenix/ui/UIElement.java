package com.solvenix.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a view field to the view with the given resource id, like @ViewById.
 * The optional name replaces the field name as the key in UIElementUtil.getCheckboxes.
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface UIElement {
    /**
     * kind of like @ViewById in Android
     *
     * @return the view's resource id
     */
    int value();

    // A non-empty name replaces the field name. Two fields with the same name share one map entry.
    String name() default "";
}
