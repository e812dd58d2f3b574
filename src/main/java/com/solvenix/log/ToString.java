/*
 * Builds a readable text dump of an object graph by reflection. toString() resets the character
 * buffer and the seen-object map, then toStringObject dispatches on the value's type: strings,
 * dates, characters, enums and java/javax values print inline, lists and arrays print their
 * elements, and other objects print their fields through toStringClassBody, which recurses back
 * into toStringObject. Each list, array and reflected object gets an id on first sight, and later
 * occurrences print "referTo [id=N]", which stops cycles from recursing forever. Indentation is
 * tracked in level and written by append after each newline. The fluent show* methods take effect
 * on the next toString().
 */
package com.solvenix.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("rawtypes")
public class ToString
{
    private static final char       Newline        = '\n';
    private static final char[]     Tab            = "  ".toCharArray();
    private static final String     SEP            = ", ";
    private static final String     Quote          = "\"";
    /**
     * Used for Date values, with a 24-hour clock and milliseconds.
     */
    private final SimpleDateFormat df              = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US);

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface Format
    {
        String format() default "";
    }

    /**
     * Marks a long field as milliseconds so it prints both raw and as a date; an empty format
     * falls back to "yyyy-MM-dd HH:mm:ss", while the default pattern uses the 12-hour "hh".
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.FIELD })
    public @interface DateElement
    {
        String format() default "yyyy-MM-dd hh:mm:ss.SSS";
    }

    /**
     * With the defaults only public fields are listed, plus package-private ones, which no flag
     * filters.
     */
    private boolean                  showInheritedFields = false;
    /**
     * Maps each displayed object to its id, the map size when it was added, so ids run 0, 1, 2 in
     * order of first sight; keys match by equals and hashCode, so distinct but equal objects share
     * one id.
     */
    private final HashMap<Object, Integer> elements            = new HashMap<Object, Integer>();
    private boolean                  showStatic          = false;
    private boolean                  showPrivate         = false;
    private boolean                  showPublic          = true;
    private boolean                  showProtected       = false;
    private String                   accessMethod       = null;
    private Object                   ref;
    /**
     * Set after a newline is written, so indentation is owed before the next char.
     */
    private boolean                  hasNL             = false;
    private int level;
    private char[] data = new char[0];
    private int size;


    public ToString(Object obj)
    {
        ref = obj;
    }

    @Override
    public String toString()
    {
        return toString(ref);
    }

    public ToString showAllFields()
    {
        showInheritedFields = true;
        showProtected = true;
        showPublic = true;
        showPrivate = true;
        return this;
    }

    public ToString showInheritedFields()
    {
        showInheritedFields = true;
        return this;
    }

    public ToString showProtectedFields()
    {
        showProtected = true;
        showPublic = true;
        return this;
    }

    /**
     * Clears only the private flag; the protected flag keeps whatever value it had.
     */
    public ToString showPublicOnly()
    {
        showPrivate = false;
        return this;
    }

    public ToString showStatic()
    {
        showStatic = true;
        return this;
    }

    /**
     * When set, public or package-private no-argument instance methods whose name starts with this
     * prefix, e.g. "get", are called and their results listed.
     */
    public ToString accessMethodStartingWith(String start)
    {
        accessMethod = start;
        return this;
    }

    public ToString showPrivateFields()
    {
        showPrivate = true;
        return this;
    }

    /**
     * When full, grows to 1024 chars past the current size, copying what is held.
     */
    private void addChar(char c)
    {
        if (size >= this.data.length) {
            char[] tmp = new char[size + 1024];
            System.arraycopy(this.data, 0, tmp, 0, size);
            this.data = tmp;
        }
        this.data[size++] = c;
    }

    private void append(char c)
    {
        // Indentation is written lazily, two spaces per level before the first char after a
        // newline, so at level 2 "x" becomes "    x"; a trailing newline gets no indent, and a
        // level change before the next char still applies.
        if (hasNL) {
            hasNL = false;
            for (int i = 0; i < level; i++) {
                for (char tab : Tab) {
                    addChar(tab);
                }
            }
        }
        addChar(c);
        if (c == '\n') {
            hasNL = true;
        }
    }

    private void append(String s)
    {
        for (char c : s.toCharArray()) {
            append(c);
        }
    }

    /**
     * Boxed numbers arrive here, e.g. Integer.valueOf(5) prints "5".
     */
    private void append(Object v)
    {
        append(v.toString());
    }

    private String toString(Object obj)
    {
        // A fresh buffer and empty id map per call, so ids restart at 0 and each output stands
        // alone.
        data = new char[1024];
        size = 0;
        elements.clear();
        toStringObject(obj, false);
        return new String(data, 0, size);
    }
    
    private int rememberObject(Object obj)
    {
        int id = elements.size();
        elements.put(obj, id);
        return id;
    }

    private int hasDisplayedObject(Object obj)
    {
        Integer id = elements.get(obj);
        return (id == null) ? -1 : id;
    }

    private void toStringObject(Object obj, boolean prettyString)
    {
        if (obj == null) {
            append("null");
            return;
        }
        Class<?> clazz = obj.getClass();
        if (clazz.isArray()) {
            doArray(obj, clazz.getComponentType());
        }
        else {
            if (clazz == String.class) {
                append(Quote + obj + Quote);
                return;
            }
            if (Date.class.isAssignableFrom(clazz)) {
                append("Date " + Quote + df.format((Date)obj) + Quote);
                return;
            }
            if (clazz == Byte.class) {
                // Bytes are masked to their unsigned value, so (byte) -1 prints 255.
                append((Byte.valueOf((Byte)obj) & 0xff));
                return;
            }
            if (clazz == Character.class) {
                Character c = (Character)obj;
                // Chars outside printable ASCII print as "0x" followed by the decimal value of the
                // low byte, so '\n' gives "0x10".
                if ((c < ' ') || (c > '~')) {
                    append("0x" + (c & 0xff));
                }
                else {
                    append((char)c);
                }
                return;
            }
            // Strings, dates, bytes and characters are handled above, so this takes other
            // java/javax types such as Integer through toString.
            if (isJNC(clazz)) {
                append(obj.toString());
                return;
            }
            if (clazz.isPrimitive()) {
                append(obj.toString());
                return;
            }
            // For nested enums only the part after the first '$' is kept: constant RED of
            // "com.app.Trip$Kind" gives "Kind.RED"; a top-level enum keeps its full name.
            if (clazz.isEnum()) {
                String name = clazz.getName();
                int pos = name.indexOf("$");
                if (pos >= 0) {
                    name = name.substring(pos + 1);
                }
                append(name + "." + obj);
                return;
            }
            // From here the value gets an id, so a list or object met again, including one that
            // contains itself, prints as a reference.
            int id = hasDisplayedObject(obj);
            if (id >= 0) {
                append("referTo [id=" + id + "]");
            }
            else {
                id = rememberObject(obj);
                append("[id=" + id + "]");
                // Lists print their elements by index rather than their fields, e.g.
                // "[id=0](java.util.ArrayList) [1, 2]".
                if (obj instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<Object> l = (List<Object>) obj;
                    append("(" + obj.getClass().getName() + ") [");
                    level++;
                    for (int j = 0; j < l.size(); j++) {
                        if (j > 0) {
                            append(SEP);
                        }
                        toStringObject(l.get(j), false);
                    }
                    level--;
                    append("]");
                }
                else {
                    toStringClassBody(obj, clazz);
                }
            }
        }
    }

    /**
     * Prints "(SimpleName) {", then the superclass body nested inside it when inherited fields are
     * on, then each listed field as "name = value;" on its own line, then any matching method
     * results, then "}". The same obj goes up the hierarchy, so each level reads only the fields
     * its class declares.
     */
    private void toStringClassBody(Object obj, Class clazz)
    {
        append("(" + getName(clazz) + ") {");
        level++;
        if (showInheritedFields) {
            Class parent = clazz.getSuperclass();
            if ((parent != null) && (parent != Object.class)) {
                append(Newline);
                toStringClassBody(obj, parent);
            }
        }
        append(Newline);

        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            String name = f.getName();
            int modifiers = f.getModifiers();

            // Transient fields are always left out; private, protected and public fields each need
            // their flag.
            if (Modifier.isTransient(modifiers)) {
                continue;
            }
            if (Modifier.isPrivate(modifiers)) {
                if ( ! showPrivate) {
                    continue;
                }
            }
            if (Modifier.isProtected(modifiers)) {
                if ( ! showProtected) {
                    continue;
                }
            }
            if (Modifier.isPublic(modifiers)) {
                if ( ! showPublic) {
                    continue;
                }
            }

            // The final/static test below drops, e.g., final String and final Integer fields,
            // keeps final int, final arrays and final java.util types, and drops statics unless
            // showStatic is set, final statics even then.
            Class fieldClass = f.getType();
            boolean wasAccessible = f.isAccessible();

            // final fields are shown unless static, strings or plain java types; others unless static (when not wanted)
            if ( Modifier.isFinal(modifiers)
               ? ! Modifier.isStatic(modifiers)
               && (fieldClass != String.class) && ( ! isJNC(fieldClass) || fieldClass.isArray())
               : !Modifier.isStatic(modifiers) || showStatic) {
                if (Modifier.isPrivate(modifiers)) {
                    append("private ");
                }
                else if (Modifier.isPublic(modifiers)) {
                    append("public ");
                }
                else if (Modifier.isProtected(modifiers)) {
                    append("protected ");
                }
                if (Modifier.isStatic(modifiers)) {
                    append("static ");
                }
                append(name + " = ");
                try {
                    // Lets private and protected fields be read; the previous flag is restored
                    // after the value is appended.
                    f.setAccessible(true);
                    if (fieldClass.isArray()) {
                        Class componentClass = fieldClass.getComponentType();
                        doArray(f.get(obj), componentClass);
                    }
                    else if (fieldClass == int.class) {
                        append(Integer.valueOf(f.getInt(obj)));
                    }
                    else if (fieldClass == long.class) {
                        // A DateElement long prints the raw millisecond value followed by the
                        // quoted formatted date.
                        DateElement annotation = f.getAnnotation(DateElement.class);
                        if (annotation == null) {
                            append(Long.valueOf(f.getLong(obj)));
                        }
                        else {
                            String fmt = annotation.format();
                            long val = f.getLong(obj);
                            if (fmt.length() > 0) {
                                SimpleDateFormat df = new SimpleDateFormat(fmt, java.util.Locale.US);
                                append(val + " " + Quote + df.format(val) + Quote);
                            }
                            else {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                                append(val + " " + Quote + df.format(val) + Quote);
                            }
                        }
                    }
                    else if (fieldClass == short.class) {
                        append(Short.valueOf(f.getShort(obj)));
                    }
                    else if (fieldClass == boolean.class) {
                        append(Boolean.valueOf(f.getBoolean(obj)));
                    }
                    else if (fieldClass == byte.class) {
                        append(Byte.valueOf(f.getByte(obj)));
                    }
                    else if (fieldClass == double.class) {
                        append(Double.valueOf(f.getDouble(obj)));
                    }
                    else if (fieldClass == float.class) {
                        append(Float.valueOf(f.getFloat(obj)));
                    }
                    else if (fieldClass == char.class) {
                        append(f.getChar(obj));
                    }
                    else {
                        toStringObject(f.get(obj), false);
                    }
                }
                catch (Exception e) {
                    // A field that cannot be read may leave its value empty; the trace goes to
                    // stderr and the ";" still follows.
                    e.printStackTrace();
                }
                f.setAccessible(wasAccessible);
                append(";");
                append(Newline);
            }
        }

        if (accessMethod != null) {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                int modifiers = m.getModifiers();
                String name = m.getName();
                // Only public or package-private instance methods with no parameters and a
                // non-void result qualify; the void test compares the return type's name.
                if (Modifier.isPrivate(modifiers)
                   || Modifier.isProtected(modifiers)
                   || Modifier.isStatic(modifiers)
                   || ( ! name.startsWith(accessMethod))
                   || m.getReturnType().getName().equalsIgnoreCase("void")
                   || (m.getParameterTypes().length > 0)) {
                    continue;
                }
                append(Newline);
                append("public " + name + "() = ");
                try {
                    // Results go through toStringObject, so returned objects share ids with
                    // fields; an exception from the call is printed in place of the value.
                    toStringObject(m.invoke(obj), false);
                }
                catch (Exception e) {
                    append(e.toString());
                }
            }
        }
        level--;
        append("}");
    }

    private void doArray(Object obj, Class type)
    {
        if (obj == null) {
            append("null");
            return;
        }
        // Arrays get ids like objects and are recorded before their elements, so an Object[]
        // holding itself prints "referTo" inside; empty arrays take an id too.
        int id = hasDisplayedObject(obj);
        if (id >= 0) {
            append("referTo [id=" + id + "]");
            return;
        }
        int len = Array.getLength(obj);
        id = rememberObject(obj);
        // Empty arrays print on one line, e.g. "[id=4] []".
        if (len == 0) {
            append("[id=" + id + "] []");
        }
        else {
            append("[id=" + id + "] [");
            int i = 0;
            // Primitive elements are read through java.lang.reflect.Array and joined inline, e.g.
            // int[]{1, 2} as "[id=0] [1, 2]".
            if (type == int.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Integer.valueOf(Array.getInt(obj, i)));
                }
            }
            else if (type == long.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Long.valueOf(Array.getLong(obj, i)));
                }
            }
            else if (type == short.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Short.valueOf(Array.getShort(obj, i)));
                }
            }
            else if (type == boolean.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Boolean.valueOf(Array.getBoolean(obj, i)));
                }
            }
            else if (type == byte.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Byte.valueOf(Array.getByte(obj, i)));
                }
            }
            else if (type == double.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Double.valueOf(Array.getDouble(obj, i)));
                }
            }
            else if (type == float.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Float.valueOf(Array.getFloat(obj, i)));
                }
            }
            else if (type == char.class) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    append(Array.getChar(obj, i));
                }
            }
            else if (isJNC(type)) {
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    toStringObject(Array.get(obj, i), true);
                }
            }
            else {
                // Other element types put each element on its own line one level deeper, with the
                // closing "]" on a fresh line at the outer indent.
                level++;
                for (; i < len; i++) {
                    if (i > 0) {
                        append(SEP);
                    }
                    Object elem = Array.get(obj, i);
                    append(Newline);
                    toStringObject(elem, true);
                }
                level--;
                append(Newline);
            }
            append("]");
        }
    }

    /**
     * Drops only the package, so a nested class keeps its "Outer$Inner" form.
     */
    private String getName(Class<?> clazz)
    {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /**
     * True for class names under java. or javax. except java.util., e.g. java.lang.Integer yes,
     * java.util.ArrayList no, and primitives such as int, whose names have no package, no.
     */
    private boolean isJNC(Class<?> clazz)
    {
        if (clazz.getName().startsWith("java.util.")) {
            return false;
        }
        return (clazz.getName().startsWith("java.") || clazz.getName().startsWith("javax."));
    }
}
