package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class RegularUtil {

    private RegularUtil() {
    }

    /**
     * Finds every match of the regular expression in the input, from left to right without overlap.
     *
     * @param regex the regular expression
     * @param input the text searched; null gives no matches
     * @return the whole text of each match, in order; empty when nothing matches
     */
    public static String[] extract(final String regex, final String input) {
        final List<String> matches = new ArrayList<String>();
        if (input != null) {
            // The expression is compiled only when input is not null, so an invalid expression
            // throws PatternSyntaxException only then.
            final Matcher matcher = Pattern.compile(regex).matcher(input);
            while (matcher.find()) {
                // The whole match, not the capture groups. An expression that can match empty text
                // gives empty strings: "a*" on "bb" gives three.
                matches.add(matcher.group());
            }
        }
        return matches.toArray(new String[matches.size()]);
    }
}
