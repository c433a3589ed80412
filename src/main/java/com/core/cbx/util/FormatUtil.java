/*
 * Reads the date and datetime patterns configured for the user's working domain, falling back to
 * defaults when they are blank. It can also rewrite a pattern into an internal form by changing
 * the case of some letters.
 */
package com.core.cbx.util;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Utilities for formatting.
 *
 */
public final class FormatUtil {

    public static final String SYS_ATTR_DATE_FORMAT = "ui.format.date";

    public static final String SYS_ATTR_DATETIME_FORMAT = "ui.format.datetime";

    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

    public static final String DEFAULT_DATETIME_FORMAT = "MM/dd/yyyy HH:mm";

    private FormatUtil() {
        // Throwing here stops even reflective construction.
        throw new UnsupportedOperationException();
    }

    public static String getInternalDateFormat() {
        return convertToInternalFormat(getDateFormat());
    }

    public static String getInternalDateTimeFormat() {
        return convertToInternalFormat(getDateTimeFormat());
    }

    private static String convertToInternalFormat(String df) {
        // replaceEach substitutes in one pass, so replaced letters are not replaced again;
        // "MM/dd/yyyy HH:mm" becomes "MM/DD/YYYY hh:mm".
        return StringUtils.replaceEach(df, new String[]{"y", "d", "H"}, new String[]{"Y", "D", "h"});
    }

    /**
     * Get current date format(System Configuration).
     */
    public static String getDateFormat() {
        String format = SystemConfigManager.getInstance().getConfigValue(SYS_ATTR_DATE_FORMAT, AuthenticationUtil.getUserWorkingDomainId());
        // A null, empty or whitespace-only config value falls back to the default.
        return StringUtils.defaultIfBlank(format, DEFAULT_DATE_FORMAT);
    }

    /**
     * Get current datetime format(System Configuration).
     */
    public static String getDateTimeFormat() {
        String format = SystemConfigManager.getInstance().getConfigValue(SYS_ATTR_DATETIME_FORMAT, AuthenticationUtil.getUserWorkingDomainId());
        return StringUtils.defaultIfBlank(format, DEFAULT_DATETIME_FORMAT);
    }
}
