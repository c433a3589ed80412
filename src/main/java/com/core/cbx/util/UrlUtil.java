package com.core.cbx.util;

import com.core.cbx.common.util.ByteArrayHexUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class UrlUtil.
 */
public final class UrlUtil {
    public static final String EQUALS = "=";
    public static final String COLON = ":";
    public static final String POUND = "#";
    public static final String QUESTION_MARK = "?";
    public static final String AMPERSAND = "&";
    public static final String AT = "@";
    public static final String UTF_8 = "UTF-8";

    public static final String REFERER = "referer";

    public static final String DEFAULT_DOMAIN = "/";
    public static final String PATH_SEPARATOR = "/";
    public static final String DOMAIN_FIELD = "j_orgname";

    public static final String FREEMARKER_SYS_PROTOCOL = "sysProtocol";
    public static final String FREEMARKER_SYS_HOST = "sysHost";
    public static final String FREEMARKER_SYS_PORT = "sysPort";
    public static final String FREEMARKER_SYS_CONTEXT_PATH = "sysContextPath";
    public static final String FREEMARKER_WEB_SITE_HASH = "sysWebSiteHash";

    public static final String PTY_SYS_HOST = "system.host";
    public static final String PTY_SYS_PORT = "system.port";
    public static final String PTY_SYS_CONTEXT_PATH = "system.contextPath";
    public static final String PTY_SYS_OPEN_DOC_ACTION = "system.openDocAction";
    public static final String PTY_SYS_PROTOCOL = "system.protocol";

    private static final String KEY_ACT = "act" + EQUALS;
    private static final String KEY_MODULE_ID = "moduleId" + EQUALS;
    private static final String KEY_DOC_ID = "docId" + EQUALS;
    private static final String KEY_DOC_VERSION = "docVersion" + EQUALS;
    private static final String AND_SEPARATOR = AMPERSAND;
    public static final String PTY_PROTOCOL_SUFFIX = ":" + "//";

    public static final CNTLogger LOGGER = LogFactory.getLogger(UrlUtil.class);

    /**
     * private constructor in order to forbid the instance.
     */
    private UrlUtil() {

    }

    /**
     * To map. Form a formatted URI
     *
     * @param uri the uri
     * @return the map
     */
    public static Map<String, String> toParameterMap(final String uri) {
        // Parameters are parsed from the query part only: anything after the first '#' is cut off
        // first, then everything up to the first '?' is dropped.
        final Map<String, String> result = new HashMap<String, String>();
        String query = StringUtils.substringBefore(uri, POUND);
        query = StringUtils.substringAfter(query, QUESTION_MARK);

        // With no '?' or an empty query, an empty map is returned, never null.
        if (query == null || StringUtils.isEmpty(query)) {
            return result;
        }

        // StringUtils.split drops empty tokens, so "a=1&&b=2" yields two entries. A repeated key
        // keeps its last value, and a key without '=' maps to an empty string.
        String[] qs = StringUtils.split(query, AMPERSAND);
        for (String q : qs) {
            try {
                // Only the value is URL-decoded and the key is kept raw. For example, "?a=x%20y#f"
                // gives a -> "x y".
                result.put(StringUtils.substringBefore(q, EQUALS), URLDecoder.decode(StringUtils.substringAfter(q,
                        EQUALS), UTF_8));
            } catch (UnsupportedEncodingException e) {
                LOGGER.debug(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Gets the url part.
     *
     * @param url the url
     * @return the url part
     */
    public static String getUrlPart(final String url) {
        // When a '?' is present, everything before it is returned, even if a '#' comes earlier;
        // the fragment is cut only when there is no query.
        if (StringUtils.contains(url, QUESTION_MARK)) {
            return StringUtils.substringBefore(url, QUESTION_MARK);
        } else {
            return StringUtils.substringBefore(url, POUND);
        }
    }

    /**
     * To url string.
     *
     * @param params the params
     * @return the string
     */
    public static String toUrlString(final Map<String, String> params) {
        // An empty map gives null rather than "?". A null map throws a NullPointerException on
        // keySet().
        if (CollectionUtils.isEmpty(params.keySet())) {
            return null;
        }
        // The result starts with '?', so it is ready to append to a bare path. For example, {a="x
        // y"} gives "?a=x+y".
        String result = QUESTION_MARK;

        int i = 0;
        for (String param : params.keySet()) {
            // The '&' goes before every entry except the first. Entry order follows HashMap
            // iteration and is not stable.
            if (i > 0) {
                result += AMPERSAND;
            }
            try {
                // Only values are encoded, so a key holding '&' or '=' would corrupt the string. A
                // null value throws from URLEncoder.encode.
                result += (param + EQUALS + URLEncoder.encode(params.get(param), UTF_8));
            } catch (UnsupportedEncodingException e) {
                LOGGER.debug(e.getMessage());
            }
            i++;
        }
        return result;
    }

    /**
     * Gets the login domain id, the part of j_orgname after '@'.
     *
     * @param request the request
     * @return the login domain id
     */
    public static String getLoginDomainId(final HttpServletRequest request) {
        // Returns null when j_orgname is absent and an empty string when it has no '@'. For
        // example, "user@ABC" gives "ABC".
        return StringUtils.substringAfter(request.getParameter(DOMAIN_FIELD), AT);
    }

    /**
     * Gets the domain url path.
     *
     * @param domainId the domain id
     * @return the domain url path
     */
    public static String getDomainUrlPath(final String domainId) {
        // The default domain "/" maps to no path segment, so URLs stay at the context root. Any
        // other id becomes "/" plus the lower-cased id.
        if (DEFAULT_DOMAIN.equals(domainId)) {
            return StringUtils.EMPTY;
        }
        // A null domainId gives "/null", because lowerCase(null) is null and string concatenation
        // prints it as "null".
        return PATH_SEPARATOR + StringUtils.lowerCase(domainId);
    }

    /**
     * Construct the params map needed by freeMarker.
     *
     * @param doc the document
     * @return Map of params
     * @throws DataException data exception
     */
    public static Map<String, Object> buildURLParams(final DynamicEntity doc) throws DataException {
        // The keys are the FREEMARKER_* names that templates refer to. The config values are passed
        // through unchecked and may be null.
        Map<String, Object> paramsMap = new HashMap<String, Object>();

        // Construct the URL
        String sysHost = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_HOST);
        String sysPort = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_PORT);
        String sysContextPath = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_CONTEXT_PATH);
        String sysProtocol = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_PROTOCOL);
        // For a null doc this still calls AuthenticationUtil.getUser(), so an authenticated user
        // is required. It then yields an empty hash.
        String hashStr = constructDocUrlHash(doc);

        paramsMap.put(UrlUtil.FREEMARKER_SYS_PROTOCOL, sysProtocol);
        paramsMap.put(UrlUtil.FREEMARKER_SYS_HOST, sysHost);
        paramsMap.put(UrlUtil.FREEMARKER_SYS_PORT, sysPort);
        paramsMap.put(UrlUtil.FREEMARKER_SYS_CONTEXT_PATH, sysContextPath);
        paramsMap.put(UrlUtil.FREEMARKER_WEB_SITE_HASH, hashStr);

        // This dereferences doc, so buildURLParams throws for a null doc even though
        // constructDocUrlHash accepts one.
        LOGGER.debug("docEntityName=[" + doc.getEntityName() + "]");
        LOGGER.debug("docID=[" + doc.getId() + "]");
        LOGGER.debug("sysProtocol=[" + sysProtocol + "], sysHost=[" + sysHost + "], sysPort=[" + sysPort
                + "], sysContextPath=[" + sysContextPath + "]");
        LOGGER.debug("hashStr=[" + hashStr + "]");
        return paramsMap;
    }

    /**
     * Construct the document URL hash.
     *
     * @param doc the document
     * @return hashed url
     * @throws DataException data exception
     */
    public static String constructDocUrlHash(final DynamicEntity doc) throws DataException {

        if (doc != null) {
            // The domain comes from the current user, so the open-document action is resolved per
            // domain.
            return constructDocUrlHash(doc, doc.getEntityName(), AuthenticationUtil.getUser().getDomainId());
        } else {
            return constructDocUrlHash(null, null, AuthenticationUtil.getUser().getDomainId());
        }
    }

    /**
     * Construct the document URL hash.
     *
     * @param doc            the doc
     * @param docEntityName  the doc entity name
     * @param domainId       the domain id
     * @return the string hashed url
     * @throws DataException the data exception
     */
    public static String constructDocUrlHash(final DynamicEntity doc, final String docEntityName,
                                             final String domainId) throws DataException {

        // A null doc gives an empty string, not null, so callers can embed the result directly.
        if (doc == null) {
            return StringUtils.EMPTY;
        }

        // Get module code of the current document
        String module = EntityDefManager.getModuleCodeByEntityName(docEntityName);

        // The action is looked up by domain, so different domains can produce different hashes for
        // the same document.
        String openDocAction = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_OPEN_DOC_ACTION,
                domainId);

        StringBuilder sb = new StringBuilder();
        String docUrlHahs = null;
        // Builds "act=<action>&moduleId=<module>&docId=<id>&docVersion=<version>". None of these
        // values are URL-encoded.
        sb.append(KEY_ACT).append(openDocAction).append(AND_SEPARATOR);
        sb.append(KEY_MODULE_ID).append(module).append(AND_SEPARATOR);
        sb.append(KEY_DOC_ID).append(doc.getId()).append(AND_SEPARATOR);
        sb.append(KEY_DOC_VERSION).append(doc.getEntityVersion());

        LOGGER.debug("The document URL hash = [" + sb.toString() + "]");

        try {
            // The "hash" is a reversible hex encoding of the UTF-8 bytes and not a digest. Each
            // input byte becomes two hex characters, so "act=" produces 8 characters.
            docUrlHahs = ByteArrayHexUtil.byte2hex(sb.toString().getBytes(UTF_8));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("ERROR", "Cannot get the bytes: " + sb, e);
            // The fallback returns the plain, unencoded query string.
            docUrlHahs = sb.toString();
        }

        return docUrlHahs;
    }

    /**
     * get Server Url system.protocol + system.host + system.port + system.contextPath.
     *
     * @return server url
     */
    public static String getServerUrl() {
        String port = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_PORT);
        String serverUrl = SystemConfigManager.getInstance().getConfigValue(PTY_SYS_PROTOCOL) + PTY_PROTOCOL_SUFFIX
                + SystemConfigManager.getInstance().getConfigValue(PTY_SYS_HOST);
        // The ":port" part is added only when a port is configured, so the scheme's default port
        // applies otherwise.
        if (StringUtils.isNotEmpty(port)) {
            serverUrl = serverUrl + UrlUtil.COLON + port;
        }
        serverUrl = serverUrl + UrlUtil.PATH_SEPARATOR
                + SystemConfigManager.getInstance().getConfigValue(PTY_SYS_CONTEXT_PATH);
        return serverUrl;
    }
}
