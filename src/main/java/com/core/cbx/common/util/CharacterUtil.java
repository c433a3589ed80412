package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * String and character helpers.
 */
public final class CharacterUtil {

    private static final char ESCAPE = '\\';

    /** Written by {@link #escapeSearchOperand} for a single quote, which cannot appear inside a quoted operand. */
    private static final String ESCAPED_QUOTE = "\\u0027";

    private static final String[][] XML_PAIRS = {{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"},
        {"'", "&apos;"}};

    private CharacterUtil() {
    }

    /**
     * Replaces single characters in one left-to-right pass, so a replacement is never replaced again.
     *
     * @param forward true replaces each pair's first element (one character) by its second; false
     *            replaces each second element by its first (undoing a forward call)
     * @param str the text; null gives null
     * @param pairs {from, to} pairs, tried in order at each position
     * @return the replaced text
     */
    public static String replaceCharPairs(final boolean forward, final String str, final String[][] pairs) {
        return replacePairs(forward, str, pairs);
    }

    /**
     * As {@link #replaceCharPairs}, with pairs whose elements are whole strings; at each position the
     * first pair (in array order) that matches wins.
     */
    public static String replaceStringPairs(final boolean forward, final String str, final String[][] pairs) {
        return replacePairs(forward, str, pairs);
    }

    /**
     * Escapes the five XML markup characters (&amp; &lt; &gt; &quot; &apos;), for element text and
     * attribute values.
     *
     * @param str the text; null gives null
     * @return the escaped text
     */
    public static String encodeXML(final String str) {
        return replacePairs(true, str, XML_PAIRS);
    }

    /**
     * Escapes an operand value for a search criterion string: a backslash becomes two backslashes and a
     * single quote becomes a backslash followed by "u0027", so the value holds no quote.
     *
     * @param str the value; null gives null
     * @return the escaped value
     */
    public static String escapeSearchOperand(final String str) {
        if (str == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if (c == ESCAPE) {
                sb.append(ESCAPE).append(ESCAPE);
            } else if (c == '\'') {
                sb.append(ESCAPED_QUOTE);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Undoes {@link #escapeSearchOperand}. A backslash followed by anything else is kept as it is.
     *
     * @param str the escaped value; null gives null
     * @return the original value
     */
    public static String unescapeSearchOperand(final String str) {
        if (str == null || str.indexOf(ESCAPE) < 0) {
            return str;
        }
        final StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            if (str.startsWith(ESCAPED_QUOTE, i)) {
                sb.append('\'');
                i += ESCAPED_QUOTE.length();
            } else if (str.charAt(i) == ESCAPE && i + 1 < str.length() && str.charAt(i + 1) == ESCAPE) {
                sb.append(ESCAPE);
                i += 2;
            } else {
                sb.append(str.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Joins the strings with the separator; null elements are written as empty strings.
     *
     * @param array the strings; null gives null
     * @param separator the separator
     * @return the joined text, such as "a,b,c"
     */
    public static String getStringArrayAsString(final String[] array, final String separator) {
        if (array == null) {
            return null;
        }
        return StringUtils.join(array, separator);
    }

    /**
     * Splits the text on the separator. Null or empty text gives an empty list; empty entries (from
     * adjacent separators) are dropped, and entries are not trimmed.
     *
     * @param str the text, such as "a,b,,c"
     * @param separator the separator, such as ","
     * @return a new modifiable list, such as [a, b, c]
     */
    public static List<String> splitToArrayList(final String str, final String separator) {
        final List<String> result = new ArrayList<String>();
        if (StringUtils.isEmpty(str)) {
            return result;
        }
        for (final String item : StringUtils.splitByWholeSeparator(str, separator)) {
            result.add(item);
        }
        return result;
    }

    /**
     * Puts an underscore before each upper-case letter that follows another character and lower-cases
     * the words: "fileContent" gives "file_content".
     *
     * @param str the camel-case text; null gives null
     * @return the underscore-separated text
     */
    public static String separateWordsByCapitalLetterWithUnderscore(final String str) {
        if (str == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            final char c = str.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * Joins underscore-separated words into camel case: "entity_link" gives "entityLink". The first
     * word is lower-cased; each later word gets an upper-case first letter and the rest lower-cased.
     * Empty words are dropped.
     *
     * @param str the underscore-separated text; null gives null
     * @return the camel-case text
     */
    public static String joinUnderscoreSeparatedWordsByCapitalLetter(final String str) {
        if (str == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(str.length());
        for (final String word : StringUtils.split(str, '_')) {
            if (sb.length() == 0) {
                sb.append(word.toLowerCase());
            } else {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    private static String replacePairs(final boolean forward, final String str, final String[][] pairs) {
        if (str == null) {
            return null;
        }
        final int from = forward ? 0 : 1;
        final int to = forward ? 1 : 0;
        final StringBuilder sb = new StringBuilder(str.length() + 16);
        int i = 0;
        while (i < str.length()) {
            boolean replaced = false;
            for (final String[] pair : pairs) {
                if (!pair[from].isEmpty() && str.startsWith(pair[from], i)) {
                    sb.append(pair[to]);
                    i += pair[from].length();
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                sb.append(str.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }
}
