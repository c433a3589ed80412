package com.core.cbx.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills ${...} placeholders of a message template from a map, such as an entity or a parameter map.
 * <p>
 * A placeholder holds a dotted path of names: ${refNo} reads key "refNo" and ${firstAddress.zipcode}
 * reads key "zipcode" of the map held under "firstAddress". A path that reaches null, or passes
 * through a value that is not a map, gives an empty string. Placeholders that are not such a path
 * (for example ${orderDate:yyyyMMdd}) are left as they are.
 */
public class MessageTranslator {

    /**
     * Group 1 is the dotted path: each name starts with a letter or underscore, followed by word
     * characters. Any other character inside the braces fails the match, so ${orderDate:yyyyMMdd}
     * stays in the text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][\\w]*(?:\\.[A-Za-z_][\\w]*)*)\\}");

    /**
     * @param template the template; null gives null
     * @param values the values the placeholders read; null fills every path placeholder with ""
     * @return the filled text
     */
    public String translate(final String template, final Map<String, ?> values) {
        if (template == null) {
            return null;
        }
        final Matcher matcher = PLACEHOLDER.matcher(template);
        final StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            final Object value = resolve(values, matcher.group(1).split("\\."));
            // quoteReplacement keeps "$" and "\" in a value literal. Without it, a value like "$5"
            // would be read as a group reference and throw.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private Object resolve(final Map<String, ?> values, final String[] path) {
        // Starting from the map itself lets the first name pass the same Map check. For example,
        // ${a.b} with a = "x" stops at "x" and gives "".
        Object current = values;
        for (final String name : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(name);
        }
        return current;
    }
}
