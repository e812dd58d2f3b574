/*
 * Holds one XML element as an in-memory tree node: a tag name, a map of attribute strings and an
 * ordered list of child entities such as elements, text and CDATA. Slash-separated paths are split
 * once and resolved one segment per recursion level, both to find children and to create them,
 * while the typed getters parse the stored attribute strings on each call. Reading text through
 * getChildString marks nodes as touched, which showUntouched, removeTouched and the skipTouched
 * print option later read. The tree renders itself through XMLDataFormatter, writes UTF-8 bytes to
 * streams or files, and copies annotated fields of plain objects to and from attributes and child
 * elements by reflection.
 */
package com.solvenix.datatools.xmlparser;

import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.log.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a xml element (tag)<br>
 * eg.<br>
 * &lt;img src="hello.png"/>
 */
public class XmlElement extends XmlEntity {

    /**
     * Path lookups compare each segment to this name with equals, so matching is exact and
     * case-sensitive.
     */
    protected final String        tagName;
    /**
     * A HashMap gives no fixed key order, so printed attribute order follows hash order unless the
     * formatter sorts keys; setting a key again replaces its earlier value.
     */
    private Map<String, String> attributes = new HashMap<String, String>();
    /**
     * Insertion order here is the order in which children are printed and searched; getXmlEntities
     * and getXmlNodes hand out this list itself, not a copy.
     */
    private LinkedList<XmlEntity> children   = new LinkedList<XmlEntity>();

    public XmlElement(String tagName) {
        this.tagName = tagName;
    }

    public XmlElement(String tagName, int pos) {
        this.tagName = tagName;
        this.pos = pos;
    }
    
    /**
     * The values are read as key/value pairs; an odd count throws IllegalStateException and a pair
     * whose value is null adds nothing.
     */
    public XmlElement(String tagName, String... keyValues) {
        this.tagName = tagName;
        addAttributes(keyValues);
    }

    public String getElementName() {
        return tagName;
    }

    /**
     * The last path segment always becomes a new element, so addChildString("a/b", "x") reuses an
     * existing a but appends a second b if one already exists; null text creates no element at
     * all.
     */
    public void addChildString(String elementName, String text) {
        if (text != null) {
            addChildXMLElement(elementName).addDataString(text);
        }
    }

    public void addDataString(String text) {
        if (text != null) children.add(new XmlText(text, 0));
    }

    /**
     * Setting parent lets getDocument climb from this child to the enclosing XmlDocument.
     */
    public void addChildElement(XmlEntity entity) {
        entity.parent = this;
        children.add(entity);
    }
   
    public void add(XmlEntity entity) {
        addChildElement(entity);
    }

    /**
     * The entities are appended in list order and their parent field is left as it was, unlike
     * addChildElement.
     */
    public void addChildren(List<XmlEntity> elements) {
        children.addAll(elements);
    }

    /**
     * A null value returns early, so any attribute already stored under the key is kept; other
     * objects go through String.valueOf, e.g. true becomes "true" and 1.5f becomes "1.5".
     */
    private void addAttributeObject(String key, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof String) {
            attributes.put(key, (String) v);
        } else {
            attributes.put(key, String.valueOf(v));
        }
    }

    public void addAttribute(String key, String v) {
        addAttributeObject(key, v);
    }

    /**
     * The primitive overloads box their value before delegating, so it is never null and is always
     * stored.
     */
    public void addAttribute(String key, short v) {
        addAttributeObject(key, v);
    }

    public void addAttribute(String key, int v) {
        addAttributeObject(key, v);
    }

    public void addAttribute(String key, long v) {
        addAttributeObject(key, v);
    }

    public void addAttribute(String key, boolean v) {
        addAttributeObject(key, v);
    }
    
    public void addAttribute(String key, double v) {
        addAttributeObject(key, v); 
    }
    
    public void addAttribute(String key, float v) {
        addAttributeObject(key, v);
    }
    

    public String getAttribute(String key) {
        return getAttributeString(key, null);
    }
    
    /**
     * Same lookup as getAttributeInt; Java picks this overload over the boolean one by the type of
     * the default.
     */
    public int getAttribute(String key, int defvalue) {
        return getAttributeInt(key, defvalue);
    }

    /**
     * Only a missing key yields the default; a present value that is empty or not a number makes
     * Integer.parseInt throw NumberFormatException, as do the long, double and float getters
     * below.
     */
    public int getAttributeInt(String key, int defvalue) {
        String val = getAttribute(key); 
        if (val != null) {
            return Integer.parseInt(val);
        }
        return defvalue;
    }

    public long getAttributeLong(String key, long defvalue) {
        String val = getAttribute(key);
        if (val != null) {
            return Long.parseLong(val);
        }
        return defvalue;
    }
    
    public double getAttributeDouble(String key, double defaultval) {
        String val = getAttribute(key);
        if (val != null) {
            return Double.parseDouble(val);
        }
        return defaultval;
    }
    
    public float getAttributeFloat(String key, float defaultval) {
        String val = getAttribute(key);
        if (val != null) {
            return Float.parseFloat(val);
        }
        return defaultval;
    }
 
    /**
     * Unlike the numeric getters, an empty value also falls back to the default here before the
     * text reaches parseMemorySize.
     */
    public long getAttributeMemorySize(String key, long defvalue) {
        String val = getAttribute(key); 
        if ((val != null) && (val.length() > 0)) {
            return parseMemorySize(val);
        }
       return defvalue;  
    }

    /**
     * An empty value counts as absent; any other text, together with its key, is handed to
     * convert2Boolean.
     */
    public boolean getAttribute(String key, boolean defvalue) {
        String val = getAttribute(key); 
        if ((val != null) && (val.length() > 0)) {
            return convert2Boolean(key, val);
        }
        return defvalue;
    }

    /**
     * The default is used only when the key has no entry, so a stored empty string comes back as
     * is.
     */
    public String getAttributeString(String key, String defvalue) {
        String s = attributes.get(key);
        if (s == null) {
            s = defvalue;
        }
        return s;
    }

    /**
     * The child is found first and the attribute read on it; getChildAttribute("server/port",
     * "value", 80) gives 80 both when no server/port element exists and when it lacks the
     * attribute.
     */
    public int getChildAttribute(String path, String key, int defvalue) {
        XmlElement c = getChildElement(path);
        if (c != null) {
            return c.getAttribute(key, defvalue);
        }
        return defvalue;
    }
    public boolean getChildAttribute(String path, String key, boolean defvalue) {
        XmlElement c = getChildElement(path);
        if (c != null) {
            return c.getAttribute(key, defvalue);
        }
        return defvalue;
    }

    public String getChildAttribute(String path, String key, String defvalue) {
        XmlElement c = getChildElement(path);
        if (c != null) {
            return c.getAttributeString(key, defvalue);
        }
        return defvalue;
    }

    public String getChildString(String path) {
        return getChildString(path, null);
    }

    /**
     * Returns the first text child of the first element found for the path, or the default when
     * that element is missing or holds no text.
     */
    public String getChildString(String path, String defvalue) {
        XmlElement c = getChildElement(path);
        if (c == null) {
            return defvalue;
        }
        String t = c.getChildString();
        if (t != null) {
            return t;
        }
        return defvalue;
    }

    /**
     * Marks this element touched even when it has no text, and marks only the first XmlText child
     * it returns; later text children and CDATA are ignored.
     */
    public String getChildString() {
        touched = true;
        for (XmlEntity child : children) {
            if (child instanceof XmlText) {
                child.touched = true;
                return ((XmlText) child).data;
            }
        }
        return null;
    }

    /**
     * String.split drops trailing empty strings, so "a/b/" resolves like "a/b", while a leading
     * slash yields an empty first segment that only an element with an empty tag name would match.
     */
    public XmlElement getChildElement(String path) {
        return getChildElement(0, path.split("/"));
    }
    
    /**
     * Walks up the parent links and returns null when the chain ends before reaching an
     * XmlDocument.
     */
    private XmlDocument getDocument() {
        if (this instanceof XmlDocument) {
            return (XmlDocument) this;
        }
        if (parent != null) {
            return parent.getDocument();
        }
        return null;
    }

    /**
     * Search is depth-first in child order: when a matching intermediate element holds no match
     * for the rest of the path, later siblings with the same tag are still tried, so for a path
     * a/c with children a containing b and a containing c, the second a supplies c.
     */
    private XmlElement getChildElement(int index, String[] path) {
        boolean found = false;
        for (XmlEntity child : children) {
            if (child instanceof XmlElement) {
                XmlElement e = (XmlElement) child;
                if (e.tagName.equals(path[index])) {
                    if (index < path.length - 1) {
                        found = true;
                        XmlElement cc = e.getChildElement(index + 1, path);
                        if (cc != null) {
                            return cc;
                        }
                    } else {
                        return e;
                    }
                }
            }
        }
        if (!found) {
            XmlDocument doc = getDocument();
            if (doc != null && doc.debugXPath) {
            }
        }

        return null;
    }

    /**
     * Joins the segments with slashes and brackets the one at index; for index 1 and path [a, b,
     * c] the result is "a/[b]/c".
     */
    protected String traceXPath(int index, String[] path) {
        StringBuilder st = new StringBuilder();

        for (int i = 0; i < path.length; i++) {
            if (i > 0) {
                st.append("/");
            }
            if (i == index) {
                            st.append("["+path[i]+"]");
            }else {
                st.append(path[i]);
            }

        }
        return st.toString();
    }

    /**
     * Unlike getChildElement, every match in every branch is collected in document order; an empty
     * list means nothing matched.
     */
    public List<XmlElement> getChildren(String path) {
        String[] p = path.split("/");
        LinkedList<XmlElement> result = new LinkedList<XmlElement>();
        getChildren(result, 0, p);
        return result;

    }

    /**
     * Each level filters direct children on path[index] and recurses only into matching elements,
     * so result accumulates across all branches.
     */
    private void getChildren(List<XmlElement> result, int index, String[] path) {
        for (XmlEntity child : children) {
            if (child instanceof XmlElement) {
                XmlElement e = (XmlElement) child;
                if (e.tagName.equals(path[index])) {
                    if (index < path.length - 1) {
                        e.getChildren(result, index + 1, path);
                    } else {
                        result.add(e);
                    }
                }
            }
        }
    }

    /**
     * Intermediate segments reuse the first existing element with that tag, while the final
     * segment always appends a new element; on an element holding a containing b, "a/b" returns a
     * fresh second b under the same a.
     */
    public XmlElement addChildXMLElement(String path) {
        return addChildXMLElement(0, path.split("/"));
    }

    private XmlElement addChildXMLElement(int index, String[] path) {
        for (XmlEntity child : children) {
            if (child instanceof XmlElement) {
                XmlElement e = (XmlElement) child;
                if (e.tagName.equals(path[index])) {
                    if (index < path.length - 1) {
                        // Returning here means only the first matching element is followed, even
                        // if it is not the last one with that tag.
                        return e.addChildXMLElement(index + 1, path);
                    }
                }
            }
        }
        // No existing element matched, so the segment is created and appended; for a missing
        // intermediate segment, creation continues down the rest of the path.
        if (index < path.length - 1) {
            XmlElement e = new XmlElement(path[index]);
            children.add(e);
            return e.addChildXMLElement(index + 1, path);
        } else {
            XmlElement e = new XmlElement(path[index]);
            children.add(e);
            return e;
        }
    }

    /*
     * return list of child with path like if we have for example
     * <script>
     *   <node name="foo">
     *   <node name="bar">
     * <script/>
     * if called by getElements("node") return list of two XMElement
     */
    public List<XmlElement> getElements(String path) {
        // Returns all matches for the path, as the example above describes, through getChildren.
        return getChildren(path);
    }

    /**
     * @return Return the list of direct child of this element
     */
    public List<XmlEntity> getXmlEntities() {
        // Changes made to the returned list change this element's children directly.
        return children;
    }

    /**
     * @return Return the list of direct child of this element
     */
    public List<XmlEntity> getXmlNodes() {
        return children;
    }
    
    /**
     * @return Return the list of element child of this element
     */
    public List<XmlElement> getXmlElements() {
        return getElements();
    }

    /**
     * @return Return the list of element child of this element
     */
    public List<XmlElement> getElements() {
        // A new list is built on every call, so changing it does not affect the children of this
        // element.
        ArrayList<XmlElement> elements = new ArrayList<XmlElement>();
        for (XmlEntity entity: children) {
            if (entity instanceof XmlElement) {
                elements.add((XmlElement) entity);
            }
        }
        return elements;
    }

    @Override
    public String toString() {
        return xmlPrettyString(true);
    }

    public String xmlPrettyString() {
        return xmlPrettyString(true);
    }

    public String xmlPrettyString(boolean spaceElements) {
        return xmlPrettyString(spaceElements, -1, 4, false);
    }
    
    /**
     * A fresh formatter is built for each call with the given spacing, width and attribute
     * threshold, so printing one tree does not affect printing another.
     */
    public String xmlPrettyString(boolean spaceElements, int width, int oneLineAttributeMin, boolean skipTouched) {
        XmlEntity.XMLDataFormatter w = new XmlEntity.XMLDataFormatter(spaceElements, width, oneLineAttributeMin);
        w.skipTouched = skipTouched;
        xmlPrettyString(w);
        return w.toString();
    }

    @Override
    protected void xmlPrettyString(XmlEntity.XMLDataFormatter w) {
        if (this instanceof XmlDocument) {
            boolean first = false;
            for (XmlEntity child : children) {
                if (w.spaceBtwElements && first) w.newLine();
                child.xmlPrettyString(w);
                first = true;
            }
        } else {
            // With skipTouched on, a touched element prints as a single self-closing placeholder
            // and its attributes and children are left out.
            if (w.skipTouched && touched) {
                w.append("<"+tagName+" touched/>");
                w.newLine();
                return;
            }
            w.append("<"+tagName);
            
            if (!attributes.isEmpty()) {
                // Attributes are printed one nesting level deeper; a new line comes before each
                // attribute when oneLinePerAttribute is set, or else when the formatter's current
                // length is over 80.
                w.nested++;
                String[] keys = attributes.keySet().toArray(new String[attributes.size()]);
                if (w.sortAttributes) {
                    Arrays.sort(keys);
                }
                for (String key : keys) {
                    if (w.oneLinePerAttribute) {
                        w.newLine();
                    } else if (w.getLength() > 80) {
                        w.newLine();
                    }
                    w.append(key, attributes.get(key));
                }
                w.nested--;
            }
            // No children gives a self-closing tag, and a single text child is printed on one
            // line, e.g. an element name holding text x prints as <name>x</name>.
            if (children.isEmpty()) {
                w.append("/>");
                w.newLine();
            } else if ((children.size() == 1) && (children.get(0) instanceof XmlText)) {
              w.append(">" + ((XmlText) children.get(0)).data + "</" + tagName + ">");
              w.newLine();
            } else {
                // Any other content opens the tag, prints each child one level deeper with an
                // optional blank line before it, then closes the tag on its own line.
                w.append(">");
                w.newLine();
                w.nested++;
                for (XmlEntity xmlEntity : children) {
                    if (w.spaceBtwElements) w.newLine();
                    xmlEntity.xmlPrettyString(w);
                }
                w.nested--;
                w.append("</" + tagName + ">");
                w.newLine();
            }
        }
    }

    /**
     * The element at the end of the path is always new (see addChildXMLElement), and only it
     * receives the attributes.
     */
    public XmlElement addChildXMLWithAttributes(String path, String... keyValue) {
        XmlElement element = addChildXMLElement(path);
        element.addAttributes(keyValue);
        return element;
    }

    /**
     * The length check runs before anything is added, so an odd count leaves the element
     * unchanged; addAttributes("a", "1", "b", null) stores only a="1".
     */
    public void addAttributes(String... keyValue) {
        if ((keyValue.length % 2) != 0) {
            throw new IllegalStateException("the number of keys/value pairs in attributes must be even");
        }
        for (int i = 0; i < keyValue.length; i += 2) {
            String key = keyValue[i];
            String value = keyValue[i + 1];
            if (value != null) {
                addAttribute(key, value);
            }
        }
    }

    /**
     * Concatenates every direct CDATA child in order, without marking anything touched; an empty
     * string means there is none.
     */
    public String getCData() {
        StringBuilder b = new StringBuilder();
        for (XmlEntity child : children) {
            if (child instanceof XmlCData) {
                b.append(((XmlCData) child).data);
            }
        }
        return b.toString();
    }
   
    /**
     * Matches are counted across all branches, so zero matches or two matches in separate parents
     * both throw IllegalStateException.
     */
    public XmlElement getSingleElement(String path) {
        List<XmlElement> list = getChildren(path);
        if (list.size() != 1) {
            throw new IllegalStateException(
                    "expected one definition of "+path+" in XML document got " + list.size()+" defs");
        }
        return list.get(0);

    }
    
    /**
     * Lists the paths of text nodes, relative to this element, that were never read through
     * getChildString; elements themselves are never reported.
     */
    public ArrayList<String> showUntouched() {
        ArrayList<String> result = new ArrayList<String>();
        showUntouched(this, result);
        return result;
    }
 
    /**
     * root stays the starting element through the recursion, so every path is computed relative to
     * it.
     */
    private ArrayList<String> showUntouched(XmlEntity root, ArrayList<String> result) {
      for (XmlEntity e2 : children) {
        if (e2 instanceof XmlText) {
            if (!e2.touched) {
                result.add(e2.getPath(root));
            }
        } else if (e2 instanceof XmlElement) {
            ((XmlElement) e2).showUntouched(root, result);
        }
      }
      return result;
    }

    /**
     * Touched children are dropped whole, untouched elements are pruned recursively and then
     * dropped if left without children; that also removes an untouched element that was empty to
     * begin with.
     */
    public void removeTouched() {
        for (Iterator<XmlEntity> it = children.iterator(); it.hasNext();) {
            XmlEntity xmlEntity = it.next();
            if (xmlEntity.touched) {
                // Removing through the iterator lets the list shrink while it is being walked,
                // which a plain for-each loop would not allow.
                it.remove();
            } else if (xmlEntity instanceof XmlElement) {
                XmlElement e  = (XmlElement)xmlEntity;
                e.removeTouched();
                if (e.children.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
    
    public void writeToFileNoException(String path) {
        writeToFileNoException(new File(path));
    }
    
    /**
     * Every exception, including a failure to open the file, is passed to Syslog.e and not
     * rethrown, so the caller cannot tell whether the file was written.
     */
    public void writeToFileNoException(File file) {
        try {
            OutputStream fos;
            fos = new BufferedFileOutputStream(file, false);
            try {
                writeToFile(fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * The stream is closed in finally even when writing fails, and the IOException still reaches
     * the caller.
     */
    public void writeToFile(File file) throws  IOException {
        OutputStream fos = new BufferedFileOutputStream(file, false);
        try {
            writeToFile(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * The whole tree is first rendered to a String by toString and then written in one call as
     * UTF-8 bytes; the stream is neither flushed nor closed here.
     */
    public void writeToFile(OutputStream out)  throws  IOException {
        out.write(this.toString().getBytes("UTF8"));
    }
    
    /**
     * Patterns are tried in this order and the first that parses wins; parse(String) may stop
     * before the end of the text, so the full date-time pattern must come before the date-only one
     * or the time part would be dropped; the first pattern is also the output format.
     */
    private static final String[] isoDateStrings = new String[] { 
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd','HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd"
    };
    
    /**
     * Returns milliseconds since the epoch, read in the JVM default time zone because none is set
     * on the formatter.
     */
    public long getAttributeIsoDate(String field, long defvalue){
        return convertToIsoDate(field,getAttribute(field), defvalue);
    }

    /**
     * A null string returns the default at once; if none of the patterns parses, the default is
     * also returned.
     */
    private long convertToIsoDate(String field, String datestr, long defvalue) {
        if (datestr == null) {
            return defvalue;
        }
        
        for (String format: isoDateStrings) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                Date d = sdf.parse(datestr);
                return d.getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return defvalue;
    }

    /**
     * Only fields declared on the object's own class are visited, not inherited ones; fields with
     * XmlAttributeMap are read from attributes and fields with XmlElementMap from child elements.
     */
    public void initialize(Object pojo) {
        for (Field field: pojo.getClass().getDeclaredFields()) {
            XmlAttributeMap annotation = field.getAnnotation(XmlAttributeMap.class);
            if (annotation != null) {
                // The earlier accessibility is saved so the finally block can restore it.
                boolean accessible = field.isAccessible();
                try {
                    field.setAccessible(true);
                    String name = field.getName();
                    if (!annotation.name().isEmpty()) {
                        name = annotation.name();
                    }

                    // The attribute name is used as a key on this element only, not as a path; a
                    // missing attribute leaves the field unchanged.
                    String attribute =  getAttribute(name);
                    Class<?> fieldClass = field.getType();
                    if (attribute != null) {
                        if (fieldClass == String.class) {
                            field.set(pojo, attribute);
                        } else if (fieldClass == Integer.class || fieldClass ==  int.class) {
                            // Text that is not a number throws here, and the catch below turns it
                            // into an IllegalStateException naming the field.
                            field.set(pojo, Integer.parseInt(attribute));
                        } else if (fieldClass == Long.class || fieldClass ==  long.class) {
                            String format = annotation.format();
                            // A format starting with "iso" or containing "date" or "Date" parses as
                            // a date; text that fits no pattern stores 0.
                            if (format.startsWith("iso") || format.contains("date") || format.contains("Date")) {
                                field.set(pojo, convertToIsoDate(name, attribute, 0));
                            } else {
                                field.set(pojo, Long.parseLong(attribute));
                            }
                            
                        } else if (fieldClass == Boolean.class || fieldClass ==  boolean.class) {
                            field.set(pojo, convert2Boolean(name, attribute));
                                 
                        } else if (fieldClass == Double.class || fieldClass ==  double.class) {
                            field.set(pojo, Double.parseDouble(attribute));
                        } else if (fieldClass == Float.class || fieldClass ==  float.class) {
                            field.set(pojo, Float.parseFloat(attribute));
                        } else {
                            // This exception is caught by the block below and wrapped again with
                            // the field in its message.
                            throw new IllegalStateException(field+": cannot convert field type from xml, must be native/autobox type - got " + fieldClass);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(field+" " +e);
                } finally {
                    if (!accessible) field.setAccessible(false);
                }
                continue;
            }
            
            XmlElementMap elementAnnotation = field.getAnnotation(XmlElementMap.class);
            if (elementAnnotation != null) {
               String name = field.getName();
               if (!elementAnnotation.name().isEmpty()) {
                   name = elementAnnotation.name();
               }
               boolean accessible = field.isAccessible();
               field.setAccessible(true);
               try {
                   // Unlike attributes, the element name is resolved as a slash path below this
                   // element.
                   XmlElement elt = getChildElement(name);
                   if (elt != null) {
                       Class<?> type = field.getType();
                       // When no public constructor takes an XmlElement, the no-argument
                       // constructor is used and the new object is initialized from the element.
                       Constructor<?> elementConstructor = null;
                       try {
                           // getConstructor finds public constructors only.
                           elementConstructor = type.getConstructor(XmlElement.class);
                       } catch (NoSuchMethodException e) {
                           // use the no-argument constructor below
                       }
                       if (elementConstructor != null) {
                           field.set(pojo, elementConstructor.newInstance(elt));
                       } else {
                           // When no public no-argument constructor exists either, getConstructor
                           // throws and the catch below prints the error, leaving the field
                           // unchanged.
                           Constructor<?> emtyConstructor = type.getConstructor();
                           if (emtyConstructor != null) {
                               Object newObject = emtyConstructor.newInstance();
                               // The new object is filled from the child element with the same
                               // rules, so nested mappings are read recursively.
                               elt.initialize(newObject);
                               field.set(pojo, newObject);
                           } else {
                               throw new IllegalStateException("type doesnt implement contructor(XmlElement s)");
                           }
                       }
                   }
               } catch (Exception e) {
                   // Errors here are printed and not rethrown, so one bad element field does not
                   // stop the remaining fields.
                   e.printStackTrace();
               }
               field.setAccessible(accessible);
            }
        }
    }
    
    /**
     * Sorting by name makes the order of fields, and so the order of appended child elements,
     * fixed by field name instead of by reflection order.
     */
    private void sortFields(Field[] fields) {
        Arrays.sort(fields, new Comparator<Field>() {

            @Override
            public int compare(Field o1, Field o2) {
                return o1.getName().compareTo(o2.getName()); 
            }
            
        });
    }

    /**
     * Writes annotated fields of the object as attributes and child elements; a class-level
     * XmlSettings picks the text written for null String fields, with a non-empty nullValue taking
     * precedence over showEmpty's empty string.
     */
    public void addAttributes(Object pojo) {
        Field[] fields = pojo.getClass().getDeclaredFields();
        XmlSettings xmlSettings = pojo.getClass().getAnnotation(XmlSettings.class);
        String nullString = null;
        if (xmlSettings != null) {
            if (!xmlSettings.nullValue().isEmpty()) {
                nullString = xmlSettings.nullValue().isEmpty()? null : xmlSettings.nullValue();
            } else if (xmlSettings.showEmpty()) {
                nullString = "";
            }
        }
        sortFields(fields);
        for (Field field: fields) {
            XmlAttributeMap annotation = field.getAnnotation(XmlAttributeMap.class);
            if (annotation != null) {
                boolean accessible = field.isAccessible();
                try {
                    field.setAccessible(true);
                    String name = field.getName();
                    if (!annotation.name().isEmpty()) {
                        name = annotation.name();
                    }
                    Class<?> fieldClass = field.getType();
                    // Null String fields are skipped unless nullString was set from XmlSettings.
                    if (fieldClass == String.class) {
                        Object o = field.get(pojo);
                        if (o != null) {
                            addAttribute(name, String.valueOf(o));
                        } else   if (nullString != null) {
                            addAttribute(name, nullString);
                        }
                    } else     if (fieldClass == Long.class || 
                            fieldClass == Integer.class || 
                            fieldClass == Short.class || 
                            fieldClass == Boolean.class) {
                            // Null boxed values are always skipped; XmlSettings has no effect on
                            // them.
                            Object o = field.get(pojo);
                            if (o != null) {
                                addAttribute(name, String.valueOf(o));
                            }
                    } else if (fieldClass == long.class) {
                        String format = annotation.format();
                        // Only a format starting with iso or containing Date selects date output,
                        // e.g. format isoDate writes the value as text in the first pattern.
                        if (format.startsWith("iso") || format.contains("Date")) {
                            addAttribute(name,convertToIsoDate(field.getLong(pojo)));
                        } else {
                            addAttribute(name, String.valueOf(field.get(pojo)));
                        }
                    }  else if (fieldClass == short.class || 
                            fieldClass == boolean.class || 
                            fieldClass == int.class) {
                        // Primitive values are always written, including zero and false.
                        addAttribute(name, String.valueOf(field.get(pojo)));
                    }  else if (fieldClass == Double.class || fieldClass == Float.class) {
                        Object o = field.get(pojo);
                        if (o != null) {
                            addDoubleAttribute(annotation.format(), name, o);
                        }
                    }  else if (fieldClass == double.class || fieldClass == float.class) {
                        // Floats are boxed and then printed through the same formatting path as
                        // doubles.
                        addDoubleAttribute(annotation.format(), name, field.get(pojo));
                    } else {
                        // Any other type, such as byte, char or a date object, throws; the catch
                        // below wraps it once more.
                        throw new IllegalStateException(field+": cannot convert field type from pojo to xml must be native/autobox type - got " + fieldClass);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    if (!accessible) field.setAccessible(false);
                }
                continue;
            }
            XmlElementMap elementAnnotation = field.getAnnotation(XmlElementMap.class);
            if (elementAnnotation != null) {
                String name = field.getName();
                if (!elementAnnotation.name().isEmpty()) {
                    name = elementAnnotation.name();
                }
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                try {
                    // A null sub-object adds nothing; otherwise a public toXml(String) method
                    // builds the element, and any failure to find or call it, or to cast its
                    // result, falls back to a new element filled recursively from the sub-object's
                    // own annotated fields.
                    Object subObject = field.get(pojo);
                    if (subObject != null) {
                        try {
                            Method toXmlMethod = subObject.getClass().getMethod("toXml", String.class);
                            XmlElement element= (XmlElement) toXmlMethod.invoke(subObject, name);
                            // add sets this element as the parent of the appended child.
                            add(element);
                        } catch (Exception e) {
                           XmlElement subElement = new XmlElement(name);
                           subElement.addAttributes(subObject);
                           add(subElement);
                        }
                    }
                } catch (Exception e) { 
                    e.printStackTrace();
                }
                field.setAccessible(accessible);
            }
        }
    }

    /**
     * Uses the first pattern and the JVM default time zone, matching the first format tried when
     * parsing.
     */
    private String convertToIsoDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat(isoDateStrings[0], Locale.US);
        return sdf.format(date);
    }

    /**
     * With no format the value goes through String.valueOf; otherwise Locale.US keeps a dot as the
     * decimal mark, so format "%.2f" with 3.14159 writes "3.14", and a format that does not fit
     * the value throws.
     */
    private void addDoubleAttribute(String format, String name, Object o) {
        if (format.isEmpty()) {
            addAttribute(name, String.valueOf(o));
        } else {
            addAttribute(name, String.format(Locale.US, format, o));
        }
    }
}
