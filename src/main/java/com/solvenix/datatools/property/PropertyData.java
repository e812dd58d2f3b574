/*
 * Holds a string-keyed tree of values (strings, lists and nested PropertyData dicts) that can be
 * parsed from text, queried, changed, written out as JSON-like text and signed. Loading clears the
 * map and then reads one of two forms: a brace-delimited dict that accepts '=' or ':' between key
 * and value and ',' or ';' between entries, or key=value lines. In both forms readValue,
 * readDictLikeJSON and readList recurse to build nested data. Scalars are kept as strings, so the
 * numeric and boolean getters parse on every read and the setters format before storing. Output
 * walks the map with keys in sorted order, which gives the stable text that getSignableData
 * produces for setSignature and verifySignature.
 */
package com.solvenix.datatools.property;

import com.solvenix.billing.util.SecurityTokenManager;
import com.solvenix.log.Syslog;
import com.solvenix.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is kinda like java.util.properties but
 * also allows for arrays of arrays, etc. This is like javascript
 * 
 */

public class PropertyData {

    /**
     * Stored for keys whose value is missing when parsing, so hasKey is true for them and
     * getBoolean returns its default.
     */
    private static final String EMPTY = "";
    static final char Newline = '\n';
    static final char Colon = ':';
    static final char Equal = '=';
    private static final char Tick = '\'';
    private static final char Quote = '"';
    private static final char SemiColon = ';';
    private static final char BraceOpen = '{';
    private static final char BraceClosed = '}';
    private static final char Comma = ',';
    private static final char ArrayStart = '[';
    private static final char ArrayStop = ']';

    /**
     * Values put here by this class are Strings, Lists or nested PropertyData, and the parse paths
     * never store null.
     */
    private Map<String, Object> map = new HashMap<String, Object>();
    private boolean isJSON;

    /**
     * add a class so we can check instance of
     */
    public static class PropertyDataList extends ArrayList<Object> {

        /**
         * Lets findDictWithKeyValues descend into parsed arrays: each element that is a dict is
         * searched in turn, while strings and nested lists inside the list are skipped.
         */
        private void findDictWithItem(String key, String value, List<PropertyData> ret, boolean subArrays) {
            for (Object obj : this) {
                if (obj instanceof PropertyData) {
                    PropertyData dict = (PropertyData) obj;
                    dict.findDictWithItem(key, value, ret, subArrays);
                }
            }
        }
    }

    public PropertyData() {

    }

    public void setJSON(boolean json) {
        isJSON = json;
    }

    /**
     * Load the properties from a file
     * 
     * @param f
     * @throws IOException
     */
    public PropertyData(File f) throws IOException {
        load(f);
    }

    /**
     * Load the properties from a file, logging any problem.
     * 
     * @param f
     * @param skipIfMissing if true, a missing file leaves this empty
     */
    public PropertyData(File f, boolean skipIfMissing) {
        // The file is checked for existence only when skipIfMissing is set. Otherwise an open
        // failure, like any parse error, is only logged, and the object may keep the entries read
        // before the error.
        if (skipIfMissing && !f.exists()) {
            return;
        }
        try {
            load(f);
        } catch (IOException e) {
            Syslog.e(e);
        }
    }

    public PropertyData(InputStream in) throws IOException {
        load(in);
    }

    public PropertyData(String txt) throws IOException {
        load(txt.toCharArray());
    }

    public PropertyData(byte[] txt) throws IOException {
        // The bytes are decoded as UTF-8 inside load(byte[]).
        load(txt);
    }

    public PropertyData(char[] txt) throws IOException {
        load(txt);
    }

    /**
     * Missing or empty values give defValue. Text that Long.parseLong rejects, such as "12.5", is
     * logged and also gives defValue. A list or dict value makes getString throw
     * ClassCastException, which is not caught here.
     */
    public long getLong(String key, long defValue) {
        String vs = getString(key);
        if (StringUtil.isEmpty(vs)) {
            return defValue;
        }

        try {
            return (Long.parseLong(vs));
        } catch (Exception e) {
            Syslog.e(e);
        }
        return defValue;
    }

    public String getString(String key) {
        // The cast is unchecked, so a key holding a list or nested dict throws ClassCastException;
        // a missing key returns null.
        return (String) map.get(key);
    }

    public boolean hasKey(String key) {
        return (map.containsKey(key));
    }

    /**
     * Same default-and-log pattern as getLong, using Integer.parseInt, so "3000000000" overflows
     * int and returns defValue.
     */
    public int getInt(String key, int defValue) {
        String vs = getString(key);
        if (StringUtil.isEmpty(vs)) {
            return defValue;
        }

        try {
            return (Integer.parseInt(vs));
        } catch (Exception e) {
            Syslog.e(e);
        }
        return defValue;
    }

    /**
     * Same pattern with Double.parseDouble, which also accepts forms such as "1e3" (1000.0).
     */
    public double getDouble(String key, double defValue) {
        String vs = getString(key);
        if (StringUtil.isEmpty(vs)) {
            return defValue;
        }

        try {
            return (Double.parseDouble(vs));
        } catch (Exception e) {
            Syslog.e(e);
        }
        return defValue;
    }

    public float getFloat(String key, float defValue) {
        String vs = getString(key);
        if (StringUtil.isEmpty(vs)) {
            return defValue;
        }

        try {
            return (Float.parseFloat(vs));
        } catch (Exception e) {
            Syslog.e(e);
        }
        return defValue;
    }

    public void setBoolean(String key, boolean haveVmsProblem) {
        // Stores "true" or "false", and getBoolean reads both back.
        setProperty(key, String.valueOf(haveVmsProblem));
    }

    /**
     * Return a boolean value. Values that will return true are: "true", "yes", "y" and "1".
     * 
     * @param key
     * @param defValue
     * @return
     */
    public boolean getBoolean(String key, boolean defValue) {
        // "y", "true", "1", "n", "false" and "0" match ignoring case, but "yes" and "no" must be
        // lowercase, so "Yes" falls through to the exception. An unrecognised value throws
        // IllegalStateException; defValue is used only for a missing or empty value.
        String vs = getString(key);
        // "true" or "yes" and "no"
        if (vs == null || vs.isEmpty()) {
            return defValue;
        }
        if (vs.equalsIgnoreCase("y") || vs.equals("yes") || vs.equalsIgnoreCase("true")|| vs.equalsIgnoreCase("1")) {
            return true;
        }
        if (vs.equalsIgnoreCase("n") || vs.equals("no") || vs.equalsIgnoreCase("false") || vs.equalsIgnoreCase("0")) {
            return false;
        }

        // its not a "true" thing either. So the question of boolean just won't fly.
        throw new IllegalStateException("invalid value for boolean to " + key + " got " + vs);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Write out the data as text
     * 
     * @param pretty
     * @return
     */

    public String toString(boolean pretty) {
        PropertyDataOutput sb = new PropertyDataOutput(pretty);
        outputObject(sb, map, null);
        return (sb.toString());
    }

    public String toJSON(boolean pretty) {
        // Unlike toString(pretty), the output object is built with true and prettiness is set
        // separately. writeToFile always goes through this method.
        PropertyDataOutput sb = new PropertyDataOutput(true);
        sb.setPretty(pretty);
        outputObject(sb, map, null);
        return (sb.toString());
    }

    /**
     * Output JSON text
     * 
     * @return
     */
    public String toJSON() {
        return (toJSON(false));
    }

    /**
     * get the signable data. This is everything except the signature field.
     * 
     * @param key
     * @return
     */
    public String getSignableData(String key) {
        // Signable mode without pretty printing gives the same text for the same content, and key
        // order comes from the sort in outputObject. Only the top-level entry named key is left
        // out; nested dicts are written in full.
        PropertyDataOutput sb = new PropertyDataOutput(false);
        sb.setPretty(false);
        sb.setSignable(true);
        outputObject(sb, map, key);
        return (sb.toString());
    }

    private void outputObject(PropertyDataOutput sb, Map<String, Object> map2, String ignoreKey) {
        // An empty map is written as "{}", with no push, pop or newlines.
        if (map2.isEmpty()) {
            sb.append("{}");
            return;
        }

        ArrayList<String> list = new ArrayList<>();
        list.addAll(map2.keySet());
        // Sorting with String.compareTo makes the output independent of HashMap order. For
        // example, keys b, a, B come out as B, a, b, because uppercase letters sort first.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String t0, String t1) {
                return (t0.compareTo(t1));
            }
        });
        sb.append(BraceOpen);
        // This push is balanced by the pop after the loop. Nested objects and lists pair push and
        // pop the same way.
        sb.push();
        sb.append(PropertyData.Newline);

        // A comma goes before each written entry except the first, so skipped null or ignored keys
        // never leave a stray comma.
        boolean needComma = false;
        for (String k : list) {
            Object o = map2.get(k);
            if (o == null) {
                continue;   // not holding null values
            }

            // The signature entry is excluded so the signature is not computed over itself.
            if (ignoreKey != null && ignoreKey.equals(k)) {
                continue;
            }

            if (needComma) {
                sb.append(Comma);
                sb.append(Newline);
            }

            sb.appendKey(k);

            needComma = true;
            // Map strings are always escaped, even in signable mode, whereas outputList leaves
            // list strings raw when signing.
            if (o instanceof String) {
                sb.append("\"" + PropertyDataFileStringReader.escapedQuoted(Quote, (String) o) + "\"");
            } else if (o instanceof List<?>) {
                outputList(sb, (List<?>) o);
            } else if (o instanceof PropertyData) {
                outputObject(sb, ((PropertyData) o).map, null);
            } else {
                // Any other object is written as its String.valueOf text, quoted and escaped like
                // a string.
                sb.append("\"" + PropertyDataFileStringReader.escapedQuoted(Quote, String.valueOf(o)) + "\"");
            }
        }

        sb.pop();
        sb.append(Newline);
        sb.append(BraceClosed);
    }

    private void outputList(PropertyDataOutput sb, List<?> o) {
        // An empty list is written as "[]" with no newline.
        if (o.isEmpty()) {
            sb.append("[]");
            return;
        }
        boolean needComma = false;
        sb.append(ArrayStart);
        sb.push();
        for (Object item : o) {
            if (needComma) {
                sb.append(Comma);
            }
            needComma = true;
            // Each element starts on its own line, after the comma that ends the previous one.
            sb.append(PropertyData.Newline);
            if (item instanceof String) {
                // The signed text keeps list strings unescaped, as the service signs them.
                sb.append("\"" + (sb.isSignable() ? item : PropertyDataFileStringReader.escapedQuoted(Quote, (String) item)) + "\"");
            } else if (item instanceof List<?>) {
                outputList(sb, (List<?>) item);
            } else if (item instanceof PropertyData) {
                outputObject(sb, ((PropertyData) item).map, null);
            } else {
                // Other elements, including null, are written bare through String.valueOf, so a
                // null element prints as null without quotes.
                sb.append(String.valueOf(item));
            }
        }
        sb.pop();
        sb.append(PropertyData.Newline);
        sb.append(ArrayStop);
    }

    public void load(File file) throws IOException {
        // The stream is closed in the finally block even when parsing fails.
        BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
        try {
            load(fin);
        } finally {
            fin.close();
        }
    }

    public void load(InputStream in) throws IOException {
        PropertyDataFileStringReader fsr = new PropertyDataFileStringReader(in);
        load(fsr);
    }

    public void load(char txt[]) throws IOException {
        PropertyDataFileStringReader fsr = new PropertyDataFileStringReader(txt);
        load(fsr);
    }

    public void load(byte[] txt) throws IOException {
        // The String constructor replaces malformed UTF-8 sequences instead of rejecting them.
        String reconstituted = new String(txt, "UTF8");
        PropertyDataFileStringReader fsr = new PropertyDataFileStringReader(reconstituted.toCharArray());
        load(fsr);
    }

    protected void load(PropertyDataFileStringReader fsr) throws IOException {
        // Clearing first means loading into an existing object replaces its contents instead of
        // merging with them.
        clear();
        fsr.advWhite();

        // is this json -- easy start?
        try {
            // A leading '{' after whitespace selects dict syntax for the whole input. Nothing
            // after the matching '}' is read.
            if (fsr.compareAdv(BraceOpen)) {
                isJSON = true;
                readDictLikeJSON(fsr);
                return;
            }

            while (true) {
                // this is the normal file.
                fsr.advWhite();
                if (!fsr.hasData()) {
                    return;
                }

                // Property-file keys must start with a letter or digit; any other first character
                // is a token error.
                if (fsr.isLetterOrDigit()) {
                    // readDataAsPropertyFile returns true only after a token error, which stops
                    // the loop.
                    if (readDataAsPropertyFile(fsr)) {
                        return;
                    }
                    continue;
                }

                fsr.tokenError("expected name of a key");
            }
        } catch (PropertyDataException e) {
            throw new IOException(e);
        }
    }

    private boolean readDataAsPropertyFile(PropertyDataFileStringReader fsr) {
        // Reads one key=value entry per line. For example, "name=\n" stores "" under name and logs
        // a warning.
        String validKey = fsr.readKey();
        fsr.advWhiteSameLine();

        if (fsr.compareAdvSameLine(Equal)) {
            // parse text

            // is this (or something) null?
            if (fsr.test(Newline)) {
                Syslog.w("key: [" + validKey + "] value being read as property in json is null");
                map.put(validKey, EMPTY);
            } else if (!fsr.hasData()) {
                Syslog.w("key: [" + validKey + "] has no data associated with it");
                map.put(validKey, EMPTY);
            } else {
                // A value starting with '[' or '{' is parsed with the dict grammar and may span
                // lines. A null result, which follows a token error, is stored as an empty string
                // so the key still exists.
                if (fsr.test(ArrayStart) || fsr.test(BraceOpen)) {
                    Object object = readValue(fsr);
                    if (object == null) {
                        Syslog.w("value being read as property in json is null");
                        object = EMPTY;
                    }
                    map.put(validKey, object);
                } else if (fsr.test(Quote)) {

                    String value = fsr.parseString(Quote);
                    map.put(validKey, value);
                } else if (fsr.test(Tick)) {
                    String value = fsr.parseString(Tick);
                    map.put(validKey, value);
                } else {
                    // An unquoted value is read by readValueNoAdvLine, and advEOL below then moves
                    // past the end of the line.
                    String value = fsr.readValueNoAdvLine();
                    map.put(validKey, value);
                }
            }
            // Consumes the rest of the line so the next pass starts at a new key.
            fsr.advEOL();
            return (false);
        }

        // A key with no '=' on its line is an error, and returning true ends load.
        fsr.tokenError("expected = after key [" + validKey + "]");
        return (true);
    }

    /**
     * Reads the entries of a dict (our JSON style) after its opening brace, up to and including the closing brace.
     * Values are read by picking BraceOpen (dict), ArrayStart (array), a quote, or a plain word.
     * 
     * @param jsr
     */
    private void readDictLikeJSON(PropertyDataFileStringReader jsr) {

        // empty dict
        if (jsr.compareAdv(BraceClosed)) {
            // The caller has already consumed '{', so an immediately following '}' is the empty
            // dict "{}".
            return;
        }

        for (; jsr.hasData();) {
            jsr.advWhite();
            // This check runs at the top of each pass, so a trailing separator before the brace,
            // as in {a:1,}, is accepted.
            if (jsr.compareAdv(BraceClosed)) {
                return;
            }

            String key;

            // go - something
            // double quote
            if (jsr.test(Quote)) {
                key = jsr.readKeyWithDelimiter(Quote);
            } else if (jsr.test(Tick)) {
                key = jsr.readKeyWithDelimiter(Tick);
            } else if (jsr.isLetter()) {
                // Bare keys must start with a letter here, whereas property-file keys may also
                // start with a digit.
                key = jsr.readKey();
            } else {
                jsr.tokenError("expected name of a key");
                return;
            }

            jsr.advWhite();

            // allows both = and : to be used
            if (!jsr.compareAdv(Equal) && !jsr.compareAdv(Colon)) {
                jsr.tokenError("expected '=' or ':' after key [" + key + "]");
            } else {
                // Either '=' or ':' leads here, so {a=1} and {a:1} parse the same.
                Object value = readValue(jsr);

                // A repeated key replaces the earlier value. A null value, which readValue returns
                // only after a token error, removes the key.
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }

            // next step is either a comma (expected for json) or semicolon

            if (!(jsr.compareAdv(Comma) || jsr.compareAdv(SemiColon))) {
                // Without ',' or ';' the only valid continuation is the closing brace, so {a:1
                // b:2} fails here at b.
                if (jsr.compareAdv(BraceClosed)) {
                    return;
                }
                jsr.tokenError("expected ';' ',' or '}' after value for " + key);
                return;
            }
        }
        // Reached only when the input runs out before the closing '}'.
        jsr.eol("dictionary");
    }

    private Object readValue(PropertyDataFileStringReader jsr) {
        if (jsr.compareAdv(BraceOpen)) {
            // Each nested dict is its own PropertyData, parsed by the same method with the reader
            // shared, so the outer parse resumes after the inner '}'.
            PropertyData nestedDict = new PropertyData();
            nestedDict.readDictLikeJSON(jsr);
            return (nestedDict);
        } else if (jsr.compareAdv(ArrayStart)) {
            return (readList(jsr));
        }

        // strings are optional size quotation marks
        if (jsr.test(Quote)) {
            // Quoted and bare values both come back as String, so the stored type does not show
            // which form was used.
            return (jsr.parseStringAdv(Quote));
        }
        if (jsr.test(Tick)) {
            return (jsr.parseStringAdv(Tick));
        }

        // but gotta also support word/value variables
        if (jsr.isLetterOrDigit() || jsr.test('-') || jsr.test('.') || jsr.test('_') || jsr.test('$') || jsr.test('@')) {
            int line = jsr.getLineNo();
            int col = jsr.getColumnNo();
            String var = jsr.readCSValue();
            // Skips whitespace after a bare word, so the caller's separator check sees ',', ';',
            // '}' or ']' next.
            jsr.advWhite();
            return (var);
        }
        // After the token error null is returned: readDictLikeJSON removes the key for it, and
        // readList stores it as a null element.
        jsr.tokenError("unable to parse data - expected '{' '[' or string in Quotes");
        return (null);
    }

    private PropertyDataList readList(PropertyDataFileStringReader jsr) {
        PropertyDataList list = new PropertyDataList();

        // empty list
        if (jsr.compareAdv(ArrayStop)) {
            return (list);
        }

        for (; jsr.hasData();) {
            // expected start of node

            Object value = readValue(jsr);
            // Elements may mix types. For example, [1,{a:2},[3]] gives a String, a PropertyData
            // and a nested PropertyDataList.
            list.add(value);

            // next step is either a comma or the end of the list
            if (jsr.compareAdv(Comma)) {
                // A trailing comma is not accepted as it is in dicts: with [1,] the ']' is passed
                // to readValue, which reports a token error.
                continue;
            }

            if (jsr.compareAdv(ArrayStop)) {
                break;
            }

            jsr.tokenError("expected Comma or ArrayClose");
        }
        // If the input ends before ']', the loop exits and the partial list is returned without an
        // error here.
        return (list);
    }

    public void writeToFile(File f) throws IOException {
        writeToFile(f, false, true);
    }

    public void writeToFile(File f, boolean pretty, boolean showSuccessMessage) throws IOException {

        // Missing parent directories are created. A failure is only logged, and the
        // FileOutputStream below then fails with its own exception.
        File d = f.getParentFile();
        if ((d != null) && !d.exists()) {
            boolean succ = d.mkdirs();
            if (!succ) {
                Syslog.e("cannot make parent file " + d);
            }
        }
        BufferedOutputStream pw = new BufferedOutputStream(new FileOutputStream(f));
        byte[] data;
        try {
            // The output is always JSON-style text with sorted keys, encoded as UTF-8, whichever
            // syntax the data was loaded from.
            String out = toJSON(pretty);
            data = out.getBytes("UTF8");
            pw.write(data);
        } finally {
            pw.close();
        }

        if (showSuccessMessage) {
            Syslog.d("write success: " + data.length + " bytes " + f);
        }
    }

    /**
     * Closes the given stream after writing, so the caller cannot write more to it.
     */
    public void writeToFile(OutputStream out, boolean pretty, boolean showSuccessMessage) throws IOException {
        String txt = toJSON(pretty);
        byte[] data = txt.getBytes("UTF8");
        out.write(data);
        out.close();
    }

    /**
     * Just write out the properties. If there's any problem, it gets logged.
     * 
     * @param f
     */
    public void writeToFileNoException(File f) {
        // Any Exception, including runtime ones, is swallowed; the log names the file but not the
        // cause.
        try {
            writeToFile(f);
        } catch (Exception e) {
            Syslog.e("cannot write to cache " + f);
        }
    }

    public void writeToFileNoException(File f, boolean pretty, boolean showSuccessMessage) {
        try {
            writeToFile(f, pretty, showSuccessMessage);
        } catch (Exception e) {
            Syslog.e("cannot write to cache " + f);
        }
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    public Object setProperty(String key, String value) {
        // A null value removes the key. The return is the previous value or null, as with Map.put.
        if (value == null) {
            return (map.remove(key));
        }
        return (map.put(key, value));

    }

    public Object setString(String key, String value) {
        if (value == null) {
            return (map.remove(key));
        }
        return (map.put(key, value));

    }

    /**
     * Stores String.valueOf of the sequence, so later changes to a StringBuilder that was passed
     * in are not seen.
     */
    public Object setProperty(String key, CharSequence value) {
        if (value == null) {
            return (map.remove(key));
        }
        return (map.put(key, String.valueOf(value)));
    }

    public Object setProperty(String key, float value) {
        return (map.put(key, String.valueOf(value)));
    }

    public Object setProperty(String key, double value) {
        return (map.put(key, String.valueOf(value)));
    }

    public Object setProperty(String key, String format, double value) {
        // Locale.US forces '.' as the decimal separator. For example, "%.2f" with 3.14159 stores
        // "3.14" whatever the default locale is.
        return (map.put(key, String.format(Locale.US, format, value)));
    }

    public Object setDouble(String key, String format, double value) {
        return (map.put(key, String.format(Locale.US, format, value)));
    }

    public Object setProperty(String key, int value) {
        return (map.put(key, String.valueOf(value)));
    }

    /**
     * Same as setProperty(String, int) but without returning the previous value.
     */
    public void setInt(String key, int value) {
        map.put(key, String.valueOf(value));
    }

    public Object setProperty(String key, long value) {
        return (map.put(key, String.valueOf(value)));
    }

    public Object setLong(String key, long value) {
        return (map.put(key, String.valueOf(value)));
    }

    public Object setStringList(String key, List<String> demandedStates) {
        // The list is stored by reference, so later changes to it show up in getters and in
        // output.
        return (map.put(key, demandedStates));
    }

    public List<String> getStringList(String key) {
        // The cast is unchecked and elements are not checked. A parsed list may hold PropertyData
        // or nested lists, which fail only when an element is used as a String.
        return ((List<String>) map.get(key));
    }

    public Object getProperty(String key) {
        return (map.get(key));
    }

    public List<?> getList(String key) {
        return ((List<?>) getProperty(key));
    }

    public List<PropertyData> getPropertyDataList(String key) {
        return ((List<PropertyData>) map.get(key));
    }

    public void clear() {
        map.clear();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Default key under which setSignature stores the signature and verifySignature reads it.
     */
    public static final String SIGNATURE = "signature";

    /**
     * compute signature and set it on the signature value field of this dict
     * 
     * @param signatureValue
     */
    public void setSignature(String signatureValue) {
        // build a signable string

        String signableData = getSignableData(signatureValue);
        // The old signature value is excluded from signableData, so re-signing after edits covers
        // only the current data.
        String computed = SecurityTokenManager.createToken(0L, signableData);
        setProperty(signatureValue, computed);
    }

    public String computeSignature(String sigKey) {
        String signableData = getSignableData(sigKey);
        return (SecurityTokenManager.createToken(0L, signableData));
    }

    /**
     * verify the data at this key matches what is signed at that key
     * 
     * @param sigKey
     * @return true if match
     */
    public boolean verifySignature(String sigKey) {
        String signature = getString(sigKey);
        // If the key is missing, signature is null and equals returns false, so unsigned data
        // fails verification.
        String computed = SecurityTokenManager.createToken(0L, getSignableData(sigKey));
        return (computed.equals(signature));
    }

    public boolean verifySignature() {
        return (verifySignature(SIGNATURE));
    }

    public void verifySignatureThrow() throws InvalidSignatureException {
        // Turns a failed check into the checked InvalidSignatureException.
        if (!verifySignature(SIGNATURE)) {
            throw new InvalidSignatureException("Invalid signature");
        }

    }

    public void setSignature() {
        setSignature(SIGNATURE);
    }

    private static final String MESSAGE = "message";

    public String getMessage() {
        return (getString(MESSAGE));
    }

    public String getSignature() {
        return getString(SIGNATURE);
    }

    /**
     * Copy a value from another {@link PropertyData} by key name.
     * This will do nothing if the source does not have a valid key.
     * @param poll
     * @param key
     */
    public void copyKey(PropertyData poll, String key) {
        // Only string values are copied; a list or dict under key makes getString throw
        // ClassCastException.
        if (poll.getString(key) != null) {
            setProperty(key, poll.getString(key));
        } else {
            Syslog.e("copyKey value is null " + key);
        }
    }

    public void putAll(PropertyData kill) {
        // This is a shallow copy: nested PropertyData and lists are shared with kill, and kill's
        // entries overwrite existing keys.
        map.putAll(kill.map);
    }

    private static final String STATUS = "status";

    public String getStatus() {
        return (getString(STATUS));
    }

    public PropertyData getPropertyData(String key) {
        // The cast is unchecked: a missing key gives null, and a string value throws
        // ClassCastException.
        return ((PropertyData) getProperty(key));
    }

    public List<PropertyData> findDictWithKeyValues(final String findKey, final String value, boolean subArrays) {
        List<PropertyData> ret = new ArrayList<PropertyData>();
        findDictWithItem(findKey, value, ret, subArrays);
        return (ret);
    }

    /**
     * The search follows HashMap key order. A match needs the exact key and a String value equal
     * to value, and value must be non-null because equals is called on it.
     */
    private void findDictWithItem(final String findKey, final String value, List<PropertyData> ret, boolean subArrays) {
        for (String k : map.keySet()) {
            Object obj = map.get(k);
            if (findKey.equals(k) && value.equals(obj)) {
                ret.add(this);
                // Once this dict is added the loop stops, so keys in it not yet visited, including
                // nested dicts, are not searched.
                break;
            }
            if (subArrays) {
                // Only PropertyDataList lists, as built by readList, are searched; lists stored
                // through setStringList or setPropertyDataList are searched only if they are
                // PropertyDataList instances.
                if (obj instanceof PropertyDataList) {
                    PropertyDataList list = (PropertyDataList) obj;
                    list.findDictWithItem(findKey, value, ret, subArrays);
                } else if (obj instanceof PropertyData) {
                    PropertyData dict = (PropertyData) obj;
                    dict.findDictWithItem(findKey, value, ret, subArrays);
                }
            }
        }
    }

    public void removeKey(String key) {
        map.remove(key);
    }

    public void setMessage(String string) {
        setString(MESSAGE, string);
    }

    public int size() {
        return map.size();
    }

    public void setCurrency(String key, double balance) {
        // Two decimals, so 12.5 is stored as "12.50".
        setDouble(key, "%.2f", balance);
    }

    public void setMileageRate(String key, double mileageRate) {
        // Three decimals, so 0.5 is stored as "0.500".
        setDouble(key, "%.3f", mileageRate);
    }
    
    public void setDoubleP6(String key, double mileageRate) {
        // Six decimals, formatted with Locale.US through setDouble.
        setDouble(key, "%.6f", mileageRate);
    }

    public void setStoredOdometer(String eudKey, double storedOdometer) {
        setDouble(eudKey, "%.3f", storedOdometer);
    }

    public void setDoubleP1(String eudKey, double endingOdometer) {
        // One decimal, so 1234.56 becomes "1234.6".
        setDouble(eudKey, "%.1f", endingOdometer);
    }

    public void setDoublePMiles(String eudKey, double milesBetweenEuid) {
        setDouble(eudKey, "%.1f", milesBetweenEuid);
    }

    /**
     * Allow an empty list and the type will be slightly more obvious
     * @param key
     * @param nestedDicts
     */
    public void setPropertyDataList(String key, List<PropertyData> nestedDicts) {
        // Stored by reference; an empty list is still written as "[]" and not dropped.
        map.put(key, nestedDicts);
    }
}
