package com.core.cbx.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for HTTP requests.
 */
public final class HttpUtil {

    private static final String UNKNOWN = "unknown";

    /**
     * Headers set by proxies and load balancers to carry the original client address, in the order
     * they are checked.
     */
    private static final String[] IP_HEADERS = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP",
        "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    private HttpUtil() {
    }

    /**
     * Returns the client address: the first address found in the proxy headers, otherwise the
     * remote address of the request. A header holding a list ("client, proxy1, proxy2") gives its
     * first entry.
     */
    public static String getClientIpAddr(final HttpServletRequest request) {
        // The header order decides which one wins when several are set; a blank value or "unknown"
        // moves on to the next header.
        for (final String header : IP_HEADERS) {
            final String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !UNKNOWN.equalsIgnoreCase(ip)) {
                // E.g. "a, b, c" gives "a".
                return StringUtils.trim(StringUtils.substringBefore(ip, ","));
            }
        }
        // Used only when no header gives a value; behind a proxy this is the proxy's address.
        return request.getRemoteAddr();
    }
}
