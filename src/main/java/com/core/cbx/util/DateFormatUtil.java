package com.core.cbx.util;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Date format utility class.
 * 
 */
public final class DateFormatUtil {


    /**
     * Java date pattern.
     */
    private static final int JDK_DATE_PATTERN = 0;

    /**
     * Oracle date pattern.
     */
    private static final int ORACLE_DATE_PATTERN = 1;

    /**
     * date4j date pattern.
     */
    private static final int DATE4J_DATE_PATTERN = 2;
    
    /**
     * date pattern cache name.
     */
    private static final String DATE_PATTERN_CACHE = "dataPatternCache";


    /**
     * Date format array by java, Oracle database and date4j.
     */
    //CHECKSTYLE:OFF
    private static String[][] datePatternArr = {
        // Java,Oracle,date4j
        { "yyyy", "YYYY", "YYYY" }, { "yyyy", "RRRR", "YYYY" }, { "yy", "YY", "YY" },{ "yy", "RR", "RR" }, {
                "MMMM", "MONTH", "MMMM" }, { "MMM", "MON", "MMM" }, { "MM", "MM", "MM" }, { "M", "MM", "M" }, {
                "dd", "DD", "DD" }, { "d", "DD", "D" }, { "EEE", "DAY", "WWWW" }, { "EEE", "FMDAY", "WWWW" }, {
                "E", "DY", "WWW" }, { "hh", "HH", "hh12" }, { "h", "HH", "h12" }, { "h", "HH12", "h12" }, {
                "HH", "HH24", "hh" }, { "H", "HH24", "h" }, { "a", "AM", "a" }, { "a", "PM", "a" }, {
                "mm", "MI", "mm" }, { "m", "MI", "m" }, { "ss", "SS", "ss" }, { "s", "SS", "s" }, {
                "SSS", "FF3", "fff" }, { "S", "FF3", "fff" }, { "Z", "TZR", "" }, { "z", "TZD", "" } };
    //CHECKSTYLE:ON
    /**
     * cnt logger.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(DateFormatUtil.class);

    /**
     * Private constructor.
     */
    private DateFormatUtil() {

    }
    /**
     * Transform Java date pattern to Oracle pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return Oracle date pattern
     */
    public static String convertJdkDatePattern2Oracle(String datePattern) {
        return DateFormatUtil.datePatternTransform(datePattern, DateFormatUtil.JDK_DATE_PATTERN, 
                DateFormatUtil.ORACLE_DATE_PATTERN);
    }

    /**
     * Transform Java date pattern to date4j pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return date4j pattern
     */
    public static String convertJdkDatePattern2Date4j(String datePattern) {
        return DateFormatUtil.datePatternTransform(datePattern, DateFormatUtil.JDK_DATE_PATTERN,
                DateFormatUtil.DATE4J_DATE_PATTERN);
    }

    /**
     * Transform Oracle date pattern to Java pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return Java pattern
     */
    public static String convertOracleDatePattern2Jdk(String datePattern) {
        // Oracle patterns are upper-cased first because the table's Oracle column is upper case.
        // Java and date4j patterns are case-sensitive and are passed through unchanged.
        return DateFormatUtil.datePatternTransform(StringUtils.upperCase(datePattern),
                DateFormatUtil.ORACLE_DATE_PATTERN, DateFormatUtil.JDK_DATE_PATTERN);
    }

    /**
     * Transform Oracle date pattern to date4j pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return date4j pattern
     */
    public static String convertOracleDatePattern2Date4j(String datePattern) {
        return DateFormatUtil.datePatternTransform(StringUtils.upperCase(datePattern),
                DateFormatUtil.ORACLE_DATE_PATTERN, DateFormatUtil.DATE4J_DATE_PATTERN);
    }

    /**
     * Transform date4j pattern to Java pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return Java pattern
     */
    public static String convertDate4jDatePattern2Jdk(String datePattern) {
        return DateFormatUtil.datePatternTransform(datePattern, 
                DateFormatUtil.DATE4J_DATE_PATTERN, DateFormatUtil.JDK_DATE_PATTERN);
    }

    /**
     * Transform date4j pattern to Oracle pattern.
     * 
     * @param datePattern
     *            datePattern
     * 
     * @return Oracle pattern
     */
    public static String convertDate4jDatePattern2Oracle(String datePattern) {
        return DateFormatUtil.datePatternTransform(datePattern, 
                DateFormatUtil.DATE4J_DATE_PATTERN, DateFormatUtil.ORACLE_DATE_PATTERN);
    }

    /**
     * Transform date pattern.
     * 
     * @param originalStr
     *            original date pattern
     * @param fromDateType
     *            from date type
     * @param toDateType
     *            to date type
     * 
     * @return format pattern
     */
    private static String datePatternTransform(String originalStr, int fromDateType, 
            int toDateType) {
        // A null or empty pattern is returned as is and is never cached.
        if (StringUtils.isEmpty(originalStr)) {
            return originalStr;
        }
        // Cached per source pattern and direction. A blank cached value counts as a miss and is
        // recomputed.
        String result = DateFormatUtil.getDatePatternCache(originalStr, fromDateType, toDateType);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        Map<String, String> datePatternMap = DateFormatUtil.constructDatePatternMap(
                fromDateType, toDateType);
        String format = originalStr;
        StringBuffer sb = new StringBuffer();
        // The longest key length is the width of the first map entry, because the map is ordered
        // longest first. The loop breaks straight after reading it.
        int keySize = 5;
        for (String key : datePatternMap.keySet()) {
            keySize = key.length();
            break;
        }
        // A greedy scan: at each position it tries the longest substring first and shrinks it
        // until a key matches. For example, Java "yyyy-MM" gives Oracle "YYYY-MM": "yyyy" is taken
        // whole instead of as two "yy".
        for (int i = 0; i < format.length(); i++) {
            int number = i + keySize;
            number = number > format.length() ? format.length() : number;
            String key = null;
            for (; number >= i; number--) {
                key = format.substring(i, number);
                if (StringUtils.isNotBlank(key) && datePatternMap.containsKey(key)) {
                    sb.append(datePatternMap.get(key));
                    // Jumps past the matched token; the loop's i++ then moves to the next
                    // character.
                    i = number - 1;
                    break;
                }
                // When even one character matches nothing, it is copied through literally, so
                // separators such as "-" and "/" are kept.
                if (number == i + 1) {
                    sb.append(key);
                }
            }
        }
        // Trimmed because tokens with empty targets, such as time zones toward date4j, can leave
        // trailing spaces.
        result = sb.toString().trim();
        DateFormatUtil.setDatePatternToCache(originalStr, fromDateType, toDateType, result);
        return result;
    }

    /**
     * Construct date pattern map.
     * 
     * @param fromDateType
     *            from date type
     * @param toDateType
     *            to date type
     * 
     * @return date pattern map
     */
    private static Map<String, String> constructDatePatternMap(int fromDateType,
            int toDateType) {
        Map<String, String> patternMap = new HashMap<String, String>();
        List<String> keyList = new ArrayList<String>();
        // A LinkedHashMap keeps keys longest first, which the greedy match depends on.
        Map<String, String> result = new LinkedHashMap<String, String>();

        for (int i = 0; i < DateFormatUtil.datePatternArr.length; i++) {
            keyList.add(DateFormatUtil.datePatternArr[i][fromDateType]);
            // The first occurrence of a duplicate source token decides its mapping, so row order
            // in the table matters. For example, Oracle "HH" maps to Java "hh", not "h".
            if (!patternMap.containsKey(DateFormatUtil.datePatternArr[i][fromDateType])) {
                patternMap.put(DateFormatUtil.datePatternArr[i][fromDateType],
                        DateFormatUtil.datePatternArr[i][toDateType]);
            }
        }
        // longest keys first
        Collections.sort(keyList, new Comparator<String>() {
            // Sorts by length only, descending. The sort is stable, so keys of equal length keep
            // their table order.
            @Override
            public int compare(String s1, String s2) {
                return s2.length() - s1.length();
            }

        });

        for (String key : keyList) {
            result.put(key, patternMap.get(key));
        }

        return result;
    }
    
    
    /**
     * Get date pattern cache.
     * 
     * @param datePattern
     *            original date pattern
     * @param fromDateType
     *            from date type
     * @param toDateType
     *            to date type
     * 
     * @return cache data
     */
    private static String getDatePatternCache(String datePattern, int fromDateType, 
            int toDateType) {
        // Cache failures are logged and treated as a miss, so the conversion still runs without
        // the cache.
        try {
            GenericCacheManager gc = GenericCacheManager.getInstance();
            String key = gc.generateCacheKey(datePattern, fromDateType, toDateType);
            return (String) gc.get(DateFormatUtil.DATE_PATTERN_CACHE, key);
        } catch (DataException e) {
        	DateFormatUtil.LOGGER.warn("warn", 
                    "Exception happened in DateFormatUtil.getDatePatternCache().", e);
        }
        return null;
    }
    
    /**
     * Set date pattern to cache.
     * 
     * @param datePattern
     *            original date pattern
     * @param fromDateType
     *            from date type
     * @param toDateType
     *            to date type
     * @param value
     *            date pattern.
     * 
     */
    private static void setDatePatternToCache(String datePattern, int fromDateType,
            int toDateType, String value) {
        try {
            GenericCacheManager gc = GenericCacheManager.getInstance();
            String key = gc.generateCacheKey(datePattern, fromDateType, toDateType);
            gc.put(DateFormatUtil.DATE_PATTERN_CACHE, key, value);
        } catch (DataException e) {
        	DateFormatUtil.LOGGER.warn("warn",
                "Exception happened in DateFormatUtil.setDatePatternToCache().", e);
        }
    }
}
