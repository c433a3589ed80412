package com.core.cbx.util;

import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * The Class HttpSessionUtil contains useful methods to get some attributes
 * from HttpSession.
 */
public class HttpSessionUtil {
    /** The Constant DEFAULT_LOCALE. */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /**
     * Session attribute name shared by getLocale and setLocale; both must use this key.
     */
    private static final String ATTR_LOCALE = "locale";//$NON-NLS-1$

    private HttpSessionUtil() {
    }

    /**
     * The holder class is initialised on first use of getInstance, giving a lazy singleton with no
     * locking.
     */
    static class SingletonHolder {
        static HttpSessionUtil instance = new HttpSessionUtil();
    }

    /**
     * Gets the single instance of HttpSessionUtil.
     *
     * @return single instance of HttpSessionUtil
     */
    public static HttpSessionUtil getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Gets current locale from session, or default locale if null.
     *
     * @param session
     *            the session
     * @return the locale
     */
    public Locale getLocale(HttpSession session) {
        // The session must not be null; a value of another type under this key throws
        // ClassCastException.
        Locale locale = (Locale) session.getAttribute(ATTR_LOCALE);
        locale = locale == null ? DEFAULT_LOCALE : locale;
        return locale;
    }

    /**
     * Sets the locale to session.
     *
     * @param session the session
     * @param locale the locale
     */
    public void setLocale(HttpSession session, Locale locale) {
        // Setting null removes the attribute, so getLocale then returns DEFAULT_LOCALE.
        session.setAttribute(ATTR_LOCALE, locale);
    }
}
