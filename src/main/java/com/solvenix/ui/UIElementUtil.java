/*
 * Uses reflection on an object's own declared fields to wire up views. mapUIElements fills
 * @UIElement View fields from a root view by resource id; getCheckboxes reads CheckBox fields that
 * already hold a view back into a map keyed by field or annotation name. getResIdFieldName and
 * getResId translate between an int id and a public static int field name of an R-style class.
 * Inherited fields are never visited, because only getDeclaredFields is used. Misconfigured fields
 * are logged through Syslog, except in getCheckboxes, which rethrows reflection errors.
 */
package com.solvenix.ui;

import android.view.View;
import android.widget.CheckBox;

import com.solvenix.log.Syslog;
import com.solvenix.milesfortax.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class UIElementUtil {
    /**
     * map the analogue of @ViewById from Android Annotations
     *
     * @param objectToMap object whose @UIElement fields are set
     * @param rootView view the ids are looked up in
     */
    public static void mapUIElements(Object objectToMap, View rootView) {
        // Both arguments are required; a null fails fast with IllegalStateException before any
        // field is touched.
        if (rootView == null) {
            throw new IllegalStateException("rootView is null - pls null check before this call");
        }
        if (objectToMap == null) {
            throw new IllegalStateException("passed object - pls null check before this call");
        }
        final Field[] declaredFields = objectToMap.getClass().getDeclaredFields();
        for (Field classField : declaredFields) {
            final UIElement getListener = classField.getAnnotation(UIElement.class);
            // Only View-typed fields are mapped. A View field without @UIElement must carry
            // @UIRoot or @UIEIgnored or be transient; otherwise an error is logged and the field
            // is left untouched.
            if (View.class.isAssignableFrom(classField.getType())) {
                if (getListener == null) {
                    final UIRoot rootAnnotation = classField.getAnnotation(UIRoot.class);
                    if ((rootAnnotation != null)
                            || Modifier.isTransient(classField.getModifiers())
                            || classField.getAnnotation(UIEIgnored.class) != null) {
                        // root views, transient and ignored fields are not mapped
                        continue;
                    } else {
                        Syslog.e(classField + " is not annotated with @UIEIgnored, @UIElement, @UIRoot, or transient in xml template controller");
                    }
                } else {
                    // restore the field's accessibility afterwards
                    final boolean accessible = classField.isAccessible();
                    try {
                        classField.setAccessible(true);
                        // findViewById searches the root as well as its descendants, so it can
                        // return the root itself when the root's id matches.
                        final View viewField = rootView.findViewById(getListener.value());
                        if (viewField == null) {
                            Syslog.e("view assigned to " + classField + " is not defined in template xml");
                        } else if (viewField == rootView) {
                            // the root view itself is not assigned
                        } else {
                            // Field.set throws IllegalArgumentException if the found view is not
                            // assignable to the field type, for example a TextView found for a
                            // CheckBox field; the catch below logs it with the field name.
                            classField.set(objectToMap, viewField);
                        }
                    } catch (Exception e) {
                        Syslog.e(new IllegalStateException("field name " + classField, e));
                    }
                    // Accessibility is restored only when it was off, and this runs after the try,
                    // so it also runs after a caught exception.
                    if (!accessible) {
                        classField.setAccessible(false);
                    }
                }
            } else {
                // A @UIElement on a non-View field is logged and skipped.
                if (getListener != null) {
                    Syslog.e(classField + " annotation " + UIElement.class + " should  only be on applicable fields");
                    continue;
                }
            }
        }
    }

    public static Map<String, CheckBox> getCheckboxes(Object controller) {
        Map<String, CheckBox> ret = new HashMap<>();
        final Field[] declaredFields = controller.getClass().getDeclaredFields();
        for (Field classField : declaredFields) {
            final UIElement getListener = classField.getAnnotation(UIElement.class);
            if (CheckBox.class.isAssignableFrom(classField.getType())) {
                if (getListener == null) {
                    Syslog.e(classField + " checkbox was not annotated in UI while calling addClickListenersToCheckBoxes");
                } else {
                    final boolean accessible = classField.isAccessible();
                    try {
                        String resName = classField.getName(); // we can override this with name in @UIElement
                        if(!getListener.name().isEmpty()){
                            resName = getListener.name();
                        }
                        classField.setAccessible(true);
                        final Object viewField = classField.get(controller);
                        if(viewField instanceof CheckBox){
                            ret.put(resName, (CheckBox)viewField);
                        }
                    } catch (Exception e) {
                        // Unlike mapUIElements, a reflection error here is rethrown, and the
                        // field's accessible flag is then not restored.
                        throw new IllegalStateException(e);
                    }
                    if (!accessible) {
                        classField.setAccessible(false);
                    }
                }

            }
        }
        return ret;
    }

    /**
     * Looks the id up in the app's R.id class.
     */
    public static String getResIdFieldName(int resId) {
        final Class<?> aClass = R.id.class;
        return getResIdFieldName(aClass, resId);
    }

    /**
     * Scans the public fields of aClass for one whose int value equals resId and returns its name;
     * NO_ID skips the scan. Returns "NOT_FOUND" when nothing matches or a field cannot be read. If
     * two fields share the value, whichever getFields lists first wins, and that order is
     * unspecified.
     */
    public static String getResIdFieldName(Class<?> aClass, int resId) {
        if (resId != View.NO_ID) {
            for (Field field : aClass.getFields()) {
                boolean isAccessible = field.isAccessible();
                field.setAccessible(true);
                try {
                    // The null receiver works because the fields read are static.
                    final int anInt = field.getInt(null);
                    if (anInt == resId) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return "NOT_FOUND";
                } finally {
                    field.setAccessible(isAccessible);
                }
            }
        }
        return "NOT_FOUND";
    }

    /**
     * Reverse lookup: returns the int value of the public field named resName. Returns -1 when no
     * field has that name, or when its value cannot be read, because the break after a failed read
     * ends the search.
     */
    public static int getResId( Class<?> cl, String resName) {
        Field[] clfiels=cl.getFields();
        for(Field field : clfiels) {
            if (!field.getName().equals(resName)) {
                continue;
            }
            boolean isAccessible = field.isAccessible();
            field.setAccessible(true);
            try {
                return field.getInt(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
                field.setAccessible(isAccessible);
            }
            break;
        }
        return -1;
    }
}
