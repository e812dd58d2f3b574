/*
 * Static string helpers for emptiness and equality tests, whitespace cleanup, Base64 line
 * wrapping, random strings and text search. The class holds no state. findOccurrences scans the
 * text and calls test at each candidate position. test picks an exact or case-folded comparison
 * and uses failsWordCheck and isWordPart for whole-word matches. splitWordsLettersOrDigits feeds
 * containsAllWordsInOrderIgnoreCase.
 */
package com.solvenix.util;

import android.util.Base64;

import com.solvenix.log.Syslog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class StringUtil {

    private StringUtil() {

    }

    /**
     * Whitespace-only strings count as empty, so "  " and null both return true.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Drops every whitespace character, including those inside the string; null gives "".
     */
    public static String removeSpaces(String str) {   //consider trim
        StringBuilder sb = new StringBuilder();
        if (str != null) {
            for (char c : str.toCharArray()) {
                if (!Character.isWhitespace(c)) {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Collapses each run of whitespace into one space and drops trailing whitespace. A leading run
     * still becomes one space, so " a  b " gives " a b".
     */
    public static String normalizeSpaces(String str) {   //consider trim
        StringBuilder sb = new StringBuilder();    //TODO filter spaces leading ONLY
        if (str != null) {
            boolean flag = false;
            for (char c : str.toCharArray()) {
                if (Character.isWhitespace(c)) {
                    flag = true;
                } else {
                    if (flag) {
                        sb.append(' ');
                    }
                    sb.append(c);
                    flag = false;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Both sides are lowercased with Locale.US so the result does not depend on the device locale;
     * a null on either side gives false.
     */
    public static boolean stringContainsIgnoreCase(String target, String str) {
        if (target == null) {
            return false;
        }
        if (str == null) {
            return false;
        }
        return target.toLowerCase(Locale.US).contains(str.toLowerCase(Locale.US)  );
    }
    public static boolean stringStartWithIgnoreCase(String target, String str) {
        if (target == null) {
            return false;
        }
        if (str == null) {
            return false;
        }
        return target.toLowerCase(Locale.US).startsWith(str.toLowerCase(Locale.US));
    }

    /**
     * Two nulls are not equal here; a null on either side gives false.
     */
    public static boolean stringEquals(String a, String b) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return false;
        }
        return a.equals(b);
    }
    public static boolean isEquals(String a, String b) {
        return stringEquals(a, b);
    }
    /**
     * When both values are blank (null, empty or whitespace-only) they count as unmodified, so
     * null against "" returns false. Otherwise any difference counts, including null against "x".
     */
    public static boolean isModified(String modified, String original) {
        if (isEmpty(modified) && isEmpty(original)) {
            return false;
        }
        return (!stringEquals(modified, original));
    }
    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null) {
            return  false;
        }
        if (b == null) {
            return false;
        }
        return a.equalsIgnoreCase(b);
    }
    public static String stringValueOrEmpty(Object obj) {
       if (obj == null) {
           return "";
       } else {
           return obj.toString();
       }
    }
    public static String stringValueOrNull(Object obj) {
       if (obj == null) {
           return null;
       } else {
           return obj.toString();
       }
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits. A blank string gives false, and any
     * space, as in " 12", fails the check.
     */
    public static boolean isAllDigits(String str) {
        if( isEmpty(str)) {
            return false;
        }
        char[] ch = str.toCharArray();
        for(char c: ch) {
            if(!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    //TODO use patterns
    public static int compare(String s1, String s2) {   //ignore case TODO
        // Orders null before any non-null string and compares the rest case-sensitively with
        // compareTo.
        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        } else {
            return s1.compareTo(s2);
        }
    }
    public static String base64Image(byte[] data) {
        return base64Image(64, data);   //TODO 60? 64?
    }
    /**
     * Encodes without wrapping, then inserts a newline after every lineBreak characters, including
     * after the last one when the length is an exact multiple. Eight characters with lineBreak 4
     * give "abcd" and "efgh", each followed by a newline. A lineBreak of zero or less leaves one
     * unbroken line.
     */
    public static String base64Image(int lineBreak, byte[]  data) {     //TODO 60,77, 64?
        String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        char[] chars = encoded.toCharArray();
        StringBuilder sb = new StringBuilder();

        int index = 0;
        for(char c: chars) {
            sb.append(c);
            if (lineBreak > 0) {
                if (++index >= lineBreak) {
                    sb.append("\n");
                    index = 0;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Removes only '\n'; carriage returns stay.
     */
    public static String removeNewLine(String str) {
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        for(char c: chars) {
            if(c != '\n') {
                sb.append(c);
            }
        }

        return sb.toString();
    }
    /**
     * Each newline becomes "<br>" followed by the newline itself, so the text keeps its line
     * structure.
     */
    public static String convertNewlineToHtmlBreak(String str) {
        char[] chars = str.toCharArray();
        StringBuilder sb = new StringBuilder();
        for(char c: chars) {
            if(c == '\n') {
                sb.append("<br>\n");
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * consecutiveSpace starts true, so leading whitespace is dropped. Each later run of whitespace
     * becomes one space, and a trailing run leaves one space. Without allowSymbols, a symbol is
     * dropped without ending a whitespace run, so "  a, b  " gives "a b ".
     */
    public static String filterDigitLetterOrSpace(String str, boolean allowSymbols) {
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        boolean consecutiveSpace = true;
        for(char c: chars) {
            if(Character.isLetterOrDigit(c)) {
                sb.append(c);
                consecutiveSpace = false;
            } else if (allowSymbols && !Character.isWhitespace(c) ) {
                sb.append(c);
                consecutiveSpace = false;
            } else if (Character.isWhitespace(c) && !consecutiveSpace) {
                sb.append(' ');
                consecutiveSpace = true;
            }
        }

        return sb.toString();
    }

    /**
     * firstTime stays false until the first item is written, so the separator goes only between
     * items. StringBuilder writes a null item as "null".
     */
    public static String concatString(Collection<String> items, String sep) {

        StringBuilder sb = new StringBuilder();
        boolean firstTime = false;
        for(String item : items) {
            if (firstTime) {
                sb.append(sep);
            }
            sb.append(item);
            firstTime = true;
        }

        return sb.toString();
    }
    /**
     * Joins only the first count words; count must not exceed words.length.
     */
    public static String concatWords(String[] words, int count, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    /**
     * Return a pseudorandom int in the given range.
     *
     * @param low   low value in the range.
     * @param high  high value in the range.
     * @return the pseudorandom value.
     */
    public static int random(int low, int high) {
        // For low < high, (high - low) * Math.random() stays below high - low, so the cast yields
        // low up to high - 1. For example, random(0, 10) never returns 10, and the clamps below do
        // not widen that range.
        int random = low + (int)((high - low ) * Math.random());   //TODO precision - Math.random returns [0, 1)
        if (random < low) {
            return low;
        } else if (random > high) {
            return high;
        } else {
            return random;
        }
    }
    public static String randomLetterString(int chars) {

        return randomFromString("ABCDEFGHIJKLMNOPQRSTUVWXYZ", chars);
    }
    public static String randomDigitString(int chars) {
        return randomFromString("0123456789", chars);
    }
    /**
     * Picks each character with random(0, len), whose exclusive upper end keeps charAt in range;
     * str must be non-empty when chars is positive.
     */
    public static String randomFromString(String str, int chars) {
        StringBuilder sb = new StringBuilder();
        int len = str.length();
        for (int i = 0; i < chars; i++ ) {
            sb.append(str.charAt(StringUtil.random( 0, len)));
        }
        return sb.toString();
    }

    /**
     * A match span: start is the first matched index and stop is one past the last, as built in
     * findOccurrences.
     */
    public static class SearchMarkUp {
        public final int start;
        public final int stop;

        SearchMarkUp(int start, int stop) {
            this.start = start;
            this.stop = stop;
        }
    }

    public static List<SearchMarkUp> findOccurrences(String text, String find,
                                                     boolean matchCase,
                                                     boolean wholeWordsOnly) {
        List<SearchMarkUp> result = new ArrayList<SearchMarkUp>();
        char[] desiredChars = find.toCharArray();
        // An empty search string yields an empty list.
        if (desiredChars.length > 0) {
            char[] stgChars = text.toCharArray();
            // This is one past the last index where the whole search text still fits. When the
            // text is shorter than the search text, it is at most zero and the loop does not run.
            int maxStartIndex = stgChars.length - desiredChars.length + 1;
            int index = 0;
            while (index < maxStartIndex) {
                // With matchCase, a first-character mismatch skips the full comparison in test.
                if (matchCase && desiredChars[0] != stgChars[index]) {
                    index++;
                    continue;
                }
                if ( test(stgChars, index, desiredChars, matchCase, wholeWordsOnly)) {
                    SearchMarkUp markUp = new SearchMarkUp(index, index + desiredChars.length);
                    // Jumps past the match, so matches never overlap: finding "aa" in "aaaa" gives
                    // spans 0-2 and 2-4.
                    index = index + desiredChars.length;
                    result.add(markUp);
                } else {
                    index++;
                }
            }
        }
        return result;
    }

    private static boolean test(char[] stgChars, int index,
            char[] desiredChars,
            boolean matchCase,
            boolean wholeWordsOnly ) {

        // The four branches cover each combination of case matching and whole-word checking. The
        // case-insensitive branches compare Character.toLowerCase of each char.
        if (matchCase && wholeWordsOnly) {
            if (failsWordCheck(stgChars, index, desiredChars)) return false;
            for (int i = 0; i < desiredChars.length; i++) {
                if (stgChars[index + i] != desiredChars[i]) {
                    return false;
                }
            }
        } else if (matchCase) {
            for (int i = 0; i < desiredChars.length; i++) {
                if (stgChars[index + i] != desiredChars[i]) {
                    return false;
                }
            }
        } else if  (wholeWordsOnly) {
            if (failsWordCheck(stgChars, index, desiredChars)) return false;
            for (int i = 0; i < desiredChars.length; i++) {
                if (Character.toLowerCase(stgChars[index + i]) !=
                        Character.toLowerCase(desiredChars[i])  ) {
                    return false;
                }
            }

        } else {
            for (int i = 0; i < desiredChars.length; i++) {
                if (Character.toLowerCase(stgChars[index + i]) !=
                        Character.toLowerCase(desiredChars[i])  ) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Rejects a match only at an edge where the search text itself starts or ends with a word
     * character and the neighbouring text character is one too. For example, "-x" in "a-x" passes,
     * because '-' is not a word part.
     */
    private static boolean failsWordCheck(char[] stgChars, int index,
                                          char[] desiredChars) {
        // is a match, but make sure this PORTION of stg is not mid-word
        if (index > 0 && isWordPart(desiredChars[0]) &&
                isWordPart(stgChars[index - 1])) {
            // find preceded by a word char
            return true;
        } else if ((index + desiredChars.length < stgChars.length) &&
                isWordPart(desiredChars[desiredChars.length - 1]) &&
                isWordPart(stgChars[index+
                        desiredChars.length ])) {
            // find followed by a word char
            return true;
        }
        return false;
    }

    /**
     * Letters, digits and underscore count as word characters.
     */
    private static boolean isWordPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /**
     * Each word is searched from the end of the previous match, so words must appear in order
     * without overlapping; an empty array returns true.
     */
    public static boolean containsAllWordsInOrder(String str, String[] words) {
        int pos = 0;
        for (String word : words) {
            int newPos = str.indexOf(word, pos);
            if (newPos < 0) {
                return false;
            }
            pos = newPos + word.length();
        }
        return true;
    }
    /**
     * Lowercases both strings with the default locale, splits str2 into letter and digit runs,
     * then checks their order. "Route 66" against "route66" is true, because "route" and "66"
     * appear in sequence.
     */
    public static boolean containsAllWordsInOrderIgnoreCase(String str, String str2) {
        str = str.toLowerCase();
        str2 = str2.toLowerCase();
        String[] temp = StringUtil.splitWordsLettersOrDigits(str2);
        return containsAllWordsInOrder(str, temp);
    }

    /**
     * Order is ignored, and a word may match anywhere, even inside another word.
     */
    public static boolean containsAllWords(String str, String[] words) {
        for (String word : words) {
            if (!str.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on runs of whitespace, so no empty words appear; a blank or null string gives an
     * empty array.
     */
    public static String[] splitWords(String str) {
        if (isEmpty(str)) {
            return new String[0];
        }

        List<String> result = new ArrayList<String>();
        StringBuilder sb = null;
        char[] ch = str.toCharArray();
        for(char c: ch) {
            if(Character.isWhitespace(c)) {
                if (sb != null) {     //have word
                    result.add(sb.toString());
                    sb = null;
                }
            } else {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c);

            }
        }
        if (sb != null) {      //close out last string
            result.add(sb.toString());   //last word
        }
        return result.toArray(new String[0]);
    }



    /**
     * Letters and digits form words and every other character separates them. A switch between
     * digit and non-digit also starts a new word, so "abc12de" gives abc, 12 and de.
     */
    public static String[] splitWordsLettersOrDigits(String str) {
        if (isEmpty(str)) {
            return new String[0];
        }
        char lastChar = 0;    //intialize to null char
        List<String> result = new ArrayList<String>();
        StringBuilder sb = null;
        char[] ch = str.toCharArray();
        for(char c: ch) {
            if( ! Character.isLetterOrDigit(c)) {
                if (sb != null) {     //have word
                    result.add(sb.toString());
                    sb = null;
                }
            } else {                    //is letter or digit
                if (lastChar != 0) {        //not initialize char
                    if (Character.isDigit(lastChar) != Character.isDigit(c)) {
                        if (sb != null) {
                            result.add(sb.toString());
                            sb = null;     //start new word
                        }
                    }
                }

                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(c);
                lastChar = c;
            }
        }
        if (sb != null) {      //close out last string
            result.add(sb.toString());   //last word
        }
        return result.toArray(new String[0]);
    }

    /**
     * Writes the numbers separated by commas with no spaces, the format getIntArrayFromString
     * reads back.
     */
    public static String getStringFromIntArray(int[] array) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = false;
        for(int n: array) {
            if(firstTime) {
                sb.append(",");
            }
            sb.append(n);
            firstTime = true;
        }
        return sb.toString();
    }

    //todo consider return null here
    public static int[] getIntArrayFromString(String str, int[] defaultArray) {
        // Null or empty input returns defaultArray itself. Elements are trimmed before parsing,
        // and if any one fails, as in "1,,2" or "1,x", the whole defaultArray is returned rather
        // than a partial result.
        if (str == null || str.isEmpty()) {
            return defaultArray;
        }
        // String.split drops trailing empty strings, so "1,2," parses as [1, 2].
        String[] array = str.split(",");
        int[] result = new int[array.length];
        int i = 0;
        try {
            for(String n : array) {
                result[i++] = Integer.parseInt(n.trim());
            }
        } catch (Exception e) {
            Syslog.e(e);
            return defaultArray;
        }
        return result;
    }

    /**
     * Uppercases the first character and lowercases all others, so "mAIN st" gives "Main st"; an
     * empty string stays empty.
     */
    public static  String capitalizeFirstLetter(String data) {
        if(data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        char[] ch = data.toCharArray();
        for(int i = 0; i < ch.length; i++) {
            if (i == 0) {
                sb.append(Character.toUpperCase(ch[i]));
            } else {
                sb.append(Character.toLowerCase(ch[i]));
            }
        }
        return sb.toString();
    }
    //TODO put in string format util???
    public static int asPercentage(double numerator, double itemCount) {
        // Truncates toward zero, so 1 of 3 gives 33. A zero itemCount gives 0 instead of dividing.
        if (itemCount == 0) {
            return 0;
        }
        return (int) (numerator * 100 / itemCount );
    }

}
