/*
 * Session registry stored in the shared generic cache, under four cache types: session info keyed
 * by session id, each user's set of session ids keyed by user, one set of all session ids and one
 * set of all users, the last two under key "ALL". Every change reads a whole set, edits it and
 * writes it back; register and remove are synchronized on this instance so their read-edit-write
 * steps do not interleave with each other here. Refresh and expire write the changed info back to
 * the cache. Cache errors are logged and then treated as a missing entry. Spring's
 * SessionDestroyedEvent triggers removal.
 */
package com.core.cbx.security.session;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.util.Assert;

public class CntSessionRegistryCacheImp implements CntSessionRegistry, ApplicationListener<SessionDestroyedEvent> {

    private static final String KEY_ALL = "ALL"; // this key is used to store list of all elements

    protected final CNTLogger logger;

    public CntSessionRegistryCacheImp() {
        super();
        // The logger uses Spring's SessionRegistryImpl category, so its output appears under that
        // class's name.
        this.logger = LogFactory.getLogger(SessionRegistryImpl.class);
    }

    public List<String> getAllUsers() {
        // A copy of the cached users set; empty when nothing is cached.
        return new ArrayList<>(getPrincipalsFromCache());
    }

    public List<CntSessionInfo> getAllCntSessions(String userId, boolean includeExpiredSessions) {

        List<CntSessionInfo> list = new ArrayList<>();
        //
        // important condition
        //
        if (StringUtils.isBlank(userId)) {
            // A blank user id yields an empty list without any cache lookup.
            return list;
        }
        //
        // get sessionIds of user from cache
        //
        Set<String> sessionIds = getSessionsUsedByPrincipalFromCache(userId);
        for (String sessionId : sessionIds) {
            CntSessionInfo cntSessionInfo = getCntSessionInfo(sessionId);
            // Ids still listed for the user but with no info entry in the cache are skipped.
            if (cntSessionInfo == null) {
                continue;
            }
            if (!includeExpiredSessions && cntSessionInfo.isExpired()) {
                continue;
            }
            list.add(cntSessionInfo);
        }
        return list;
    }

    /**
     * Scans every session id and matches on domain; as in the per-user lookup, expired sessions
     * are returned only when the flag asks for them.
     */
    public List<CntSessionInfo> getAllCntSessionsByDomainId(String domainId, boolean includeExpiredSessions) {
        List<CntSessionInfo> list = new ArrayList<>();
        //
        // important condition
        //
        if (StringUtils.isBlank(domainId)) {
            return list;
        }
        //
        // get CntSessionInfo of this domainId
        // - get sessionIds of all
        // - check domainId at class CntSessionInfo
        //
        Set<String> sessionIds = getSessionIdsFromCache();
        for (String sessionId : sessionIds) {
            //
            // get info with sessionId
            //
            CntSessionInfo sessionInfo = getCntSessionInfo(sessionId);
            if (sessionInfo == null) {
                continue;
            }
            if (StringUtils.equals(sessionInfo.getDomainId(), domainId)
                    && (includeExpiredSessions || !sessionInfo.isExpired())) {
                list.add(sessionInfo);
            }
        }
        return list;
    }

    public CntSessionInfo getCntSessionInfo(String sessionId) {
        // A blank id makes Spring's Assert throw IllegalArgumentException.
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        return getCntSessionFromCache(sessionId);
    }

    /**
     * Spring publishes this event when a session is destroyed; removal returns early for ids that
     * were never registered.
     */
    public void onApplicationEvent(SessionDestroyedEvent event) {
        String sessionId = event.getId();
        removeCntSessionInfo(sessionId);
    }

    public void refreshLastRequest(String sessionId) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");

        CntSessionInfo info = getCntSessionInfo(sessionId);
        if (info != null) {
            info.refreshLastRequest();
            // The refreshed info is written back so the cache holds the new time even if it hands
            // out copies.
            putCntSessionInfoToCache(info);
        }

    }

    /**
     * An id that is already registered is removed first so it leaves its old user's set before
     * being added again. The info entry is stored first, then the id is added to the all-ids set,
     * then to the user's set, then the user is added to the users set.
     */
    public synchronized void registerNewSession(String sessionId, String userId, String ipAddress, String remoteIpAddress, String domainId) {
        Assert.hasText(sessionId, "SessionId required as per interface contract");
        Assert.notNull(userId, "Principal required as per interface contract");

        if (logger.isDebugEnable()) {
            logger.debug("Registering session " + sessionId + ", for principal " + userId);
        }

        if (getCntSessionInfo(sessionId) != null) {
            removeCntSessionInfo(sessionId);
        }

        //
        // put CntSessionInfo to cache
        //
        CntSessionInfo info = new CntSessionInfo(userId, sessionId, ipAddress, remoteIpAddress, domainId);
        putCntSessionInfoToCache(info);
        //
        // put sessionId to set sessionIds
        //
        Set<String> sessionIds = getSessionIdsFromCache();
        sessionIds.add(sessionId);
        putSessionIdsToCache(sessionIds);
        //
        // get sessionIds used by userId
        //
        Set<String> sessionsUsedByPrincipal = getSessionsUsedByPrincipalFromCache(userId);
        sessionsUsedByPrincipal.add(sessionId);
        putSessionsUsedByPrincipalToCache(userId, sessionsUsedByPrincipal);
        //
        // get principals from cache, add new one
        //
        Set<String> users = getPrincipalsFromCache();
        if (users == null) {
            users = new HashSet<>();
        }
        users.add(userId);
        putPrincipalsToCache(users);

        if (logger.isDebugEnable()) {
            logger.debug("Sessions used by '" + userId + "' : " + sessionsUsedByPrincipal);
        }
    }

    /**
     * Not synchronized; an unknown id is ignored, and a blank id throws from the lookup.
     */
    public void expireCntSessionInfo(String sessionId) {

        CntSessionInfo info = getCntSessionInfo(sessionId);
        if (info != null) {
            info.expireNow();
            putCntSessionInfoToCache(info);
        }

    }

    /**
     * Unknown ids return at once. Otherwise the info entry is dropped, the id leaves the all-ids
     * set and its user's set, and the user leaves the users set once that set is empty.
     */
    public synchronized void removeCntSessionInfo(String sessionId) {

        Assert.hasText(sessionId, "SessionId required as per interface contract");

        CntSessionInfo info = getCntSessionInfo(sessionId);

        if (info == null) {
            return;
        }

        if (logger.isDebugEnable()) {
            logger.debug("Removing session " + sessionId + " from set of registered sessions");
        }
        // remove CntSessionInfo from session registry
        removeFromCache("sessionRegistryBySessionId", sessionId);
        // get sessionIds after remove current sessionId out of sessionIds
        Set<String> sessionIds = getSessionIdsFromCache();
        sessionIds.remove(sessionId);
        putSessionIdsToCache(sessionIds);

        Set<String> sessionsUsedByPrincipal = getSessionsUsedByPrincipalFromCache(info.getUser());

        if (logger.isDebugEnable()) {
            logger.debug("Removing session " + sessionId + " from principal's set of registered sessions");
        }


        sessionsUsedByPrincipal.remove(sessionId);
        // The emptied set is still written back under the user's key.
        putSessionsUsedByPrincipalToCache(info.getUser(), sessionsUsedByPrincipal);

        if (sessionsUsedByPrincipal.size() == 0) {
            // No need to keep object in principals Map anymore
            if (logger.isDebugEnable()) {
                logger.debug("Removing principal " + info.getUser() + " from registry");
            }
            // get principals after remove current principal out of principals
            Set<String> principals = getPrincipalsFromCache();
            principals.remove(info.getUser());
            putPrincipalsToCache(principals);
        }

        if (logger.isDebugEnable()) {
            logger.debug("Sessions used by '" + info.getUser() + "' : " + sessionsUsedByPrincipal);
        }
    }

    // get principals from cache
    @SuppressWarnings("unchecked")
    private Set<String> getPrincipalsFromCache() {
        // KEY_ALL is always the key1 for storing principals
        Set<String> users = (Set<String>) getFromCache("sessionRegistryPrincipals", KEY_ALL);
        // The new set is not stored here; it reaches the cache only when a caller puts it.
        if (users == null) {
            // return a new set, we can put it to cache when have a new comming user
            return new HashSet<>();
        }
        return users;
    }

    private void putPrincipalsToCache(Set<String> principals) {
        putToCache(principals, "sessionRegistryPrincipals", KEY_ALL);
    }

    @SuppressWarnings("unchecked")
    private Set<String> getSessionsUsedByPrincipalFromCache(String user) {
        Set<String> userSessionIds = (Set<String>) getFromCache("sessionRegistryByPrincipal", user);
        if (userSessionIds == null) {
            // A new synchronized set of initial capacity 4, stored only when the caller puts it
            // back.
            return Collections.synchronizedSet(new HashSet<>(4));
        }
        return userSessionIds;
    }

    private void putSessionsUsedByPrincipalToCache(String principal, Set<String> sessionsUsedByPrincipal) {
        putToCache(sessionsUsedByPrincipal, "sessionRegistryByPrincipal", principal);
    }

    // get sessionIds in cache
    @SuppressWarnings("unchecked")
    private Set<String> getSessionIdsFromCache() {
        // KEY_ALL is always the key1 for sessionIds
        Set<String> allSessionIds = (Set<String>) getFromCache("sessionRegistrySessionIds", KEY_ALL);
        if (allSessionIds == null) {
            // As with users, the new set is stored only when a caller puts it.
            return new HashSet<>();
        }
        return allSessionIds;
    }

    private void putSessionIdsToCache(Set<String> sessionIds) {
        // sessionIds is always at key1 "ALL", same as principals
        putToCache(sessionIds, "sessionRegistrySessionIds", KEY_ALL);
    }

    /**
     * get CntSessionInfo from cache
     *
     * @param sessionId
     * @return CntSessionInfo
     */
    private CntSessionInfo getCntSessionFromCache(String sessionId) {
        return (CntSessionInfo) getFromCache("sessionRegistryBySessionId", sessionId);
    }

    private void putCntSessionInfoToCache(CntSessionInfo info) {
        // Keyed by the info's own session id, so later lookups by that id find it.
        putToCache(info, "sessionRegistryBySessionId", info.getSessionId());
    }

    // generate the cache key from type and key1, then read the cached object
    private Object getFromCache(String type, String key1) {
        try {
            // The full key comes from generateCacheKey with the type and key1, then the entry is
            // read under the type; a DataException is logged and null returned, so callers treat
            // it as a missing entry.
            String key = GenericCacheManager.getInstance().generateCacheKey(type, key1);
            return GenericCacheManager.getInstance().get(type, key);
        } catch (DataException e) {
            logger.error("ERROR", "Cannot get the object from the session registry cache", e);
            return null;
        }
    }

    private void putToCache(Object value, String type, String key1) {
        // A DataException is logged and swallowed, so the caller carries on as though the value
        // had been stored.
        try {
            String key = GenericCacheManager.getInstance().generateCacheKey(type, key1);
            GenericCacheManager.getInstance().put(type, key, value);
        } catch (DataException e) {
            logger.error("ERROR", "Cannot put the object to the session registry cache", e);
        }
    }

    private void removeFromCache(String type, String key1) {
        // Failures are logged and swallowed, as with put.
        try {
            String key = GenericCacheManager.getInstance().generateCacheKey(type, key1);
            GenericCacheManager.getInstance().remove(type, key);
        } catch (DataException e) {
            logger.error("ERROR", "Cannot remove the object from the session registry cache", e);
        }
    }
}
