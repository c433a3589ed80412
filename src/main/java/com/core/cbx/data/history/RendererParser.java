/*
 * Turns a renderer parameter string into nested lists of tokens by scanning it with one regex and
 * splitting each bracketed token on commas.
 */
package com.core.cbx.data.history;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public final class RendererParser {

    private RendererParser() {
        super();
    }

    /**
     * Matches a word, a word in braces, or a bracketed run with no nested brackets; anything
     * between matches, such as commas or spaces, is skipped.
     */
    public static final String REG_PATERN = "\\w+|\\{\\w+\\}|\\[[^\\[\\]]+\\]";

    /**
     * Splits a renderer parameter string into tokens; a bracketed token becomes a list of its
     * comma-separated parts, any other token a single-element list.
     */
    public static List<List<String>> parseParam(String param) {
        List<List<String>> result = new ArrayList<List<String>>();

        Pattern p = Pattern.compile(REG_PATERN);
        Matcher m = p.matcher(param);
        while (m.find()) {
            List<String> innerList = new ArrayList<String>();
            String value = m.group();
            // Example: "a,{b},[c,d]" gives [[a], [{b}], [c, d]]; split keeps any spaces inside the
            // brackets and drops trailing empty parts.
            if (0 == StringUtils.indexOf(value, "[")) {
                String innerValue = StringUtils.substringBetween(value, "[", "]");
                String[] valueArray = innerValue.split(",");
                for (String s : valueArray) {
                    innerList.add(s);
                }
            } else {
                innerList.add(value);
            }
            result.add(innerList);
        }

        return result;
    }

}
