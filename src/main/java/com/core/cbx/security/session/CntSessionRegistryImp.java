/*
 * In-memory session registry built on two synchronized maps: session id to session info, and user
 * id to the set of that user's session ids. Registration adds to both maps; removal deletes from
 * both and drops the user once their set is empty, and Spring's SessionDestroyedEvent triggers
 * removal. Refresh and expire change the shared info object in place, so the map needs no
 * write-back. Lookup by user walks a snapshot of the user entries, and lookup by domain scans
 * every session under the map lock.
 */
package com.core.cbx.security.session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.core.session.SessionDestroyedEvent;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.util.Assert;

public class CntSessionRegistryImp implements CntSessionRegistry, ApplicationListener<SessionDestroyedEvent> {
  /**
   * Logs under the category of Spring's SessionRegistryImpl.
   */
  protected final Log logger = LogFactory.getLog(SessionRegistryImpl.class);
  /**
   * Each per-user set is itself a synchronized set, and the code also locks it explicitly while
   * iterating or while removing and checking its size.
   */
  private final Map<String, Set<String>> principals = Collections.synchronizedMap(new HashMap<String, Set<String>>());
  private final Map<String, CntSessionInfo> sessionIds = Collections.synchronizedMap(new HashMap<String, CntSessionInfo>());

  public CntSessionRegistryImp() {
    super();
  }

  public List<String> getAllUsers() {
    // The result is a fixed-size list backed by an array; adding to it throws
    // UnsupportedOperationException.
    return Arrays.asList(this.principals.keySet().toArray(new String[this.principals.keySet().size()]));
  }

  public List<CntSessionInfo> getAllCntSessions(String userId, boolean includeExpiredSessions) {
    List<CntSessionInfo> list = new ArrayList<CntSessionInfo>();
    // Only a null user id short-circuits here; an empty or blank id is still looked up.
    if (userId == null) {
      return list;
    }
    List<Map.Entry<String, Set<String>>> entries;
    // The entries are copied under the map's lock so the loop below does not iterate the live view
    // while other threads change it.
    synchronized (this.principals) {
      entries = new ArrayList<Map.Entry<String, Set<String>>>(this.principals.entrySet());
    }
    for (Map.Entry<String, Set<String>> entry : entries) {
      String principle = entry.getKey();
      if (!StringUtils.equals(userId, principle)) {
        continue;
      }

      Set<String> sessionsUsedByPrincipal = entry.getValue();
      // Iterating a synchronized set requires holding its lock by hand, otherwise a concurrent add
      // or remove can break the iteration.
      synchronized (sessionsUsedByPrincipal) {
        for (String sessionId : sessionsUsedByPrincipal) {
          CntSessionInfo cntSessionInfo = this.getCntSessionInfo(sessionId);
          if (cntSessionInfo == null)
            continue;
          if (includeExpiredSessions || !cntSessionInfo.isExpired()) {
            list.add(cntSessionInfo);
          }
        }
      }
    }
    return list;
  }

  public List<CntSessionInfo> getAllCntSessionsByDomainId(String domainid, boolean includeExpiredSessions) {
    List<CntSessionInfo> list = new ArrayList<CntSessionInfo>();

    // The map lock is held while iterating the view, so a session registered or removed at the
    // same time cannot break it; expired sessions are included only when asked for.
    synchronized (sessionIds) {
      for (CntSessionInfo sessionInfo : sessionIds.values()) {
        if (StringUtils.equals(sessionInfo.getDomainId(), domainid)
            && (includeExpiredSessions || !sessionInfo.isExpired())) {
          list.add(sessionInfo);
        }
      }
    }

    return list;
  }

  public CntSessionInfo getCntSessionInfo(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");
    // Null for an id that is not registered.
    return this.sessionIds.get(sessionId);
  }

  public void onApplicationEvent(SessionDestroyedEvent event) {
    String sessionId = event.getId();
    this.removeCntSessionInfo(sessionId);
  }

  public void refreshLastRequest(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");
    CntSessionInfo info = this.getCntSessionInfo(sessionId);
    if (info != null) {
      // The map holds this same object, so changing it in place is enough.
      info.refreshLastRequest();
    }

  }

  public synchronized void registerNewSession(String sessionId, String userId, String ipAddress, String remoteIpAddress, String domainId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");
    Assert.notNull(userId, "Principal required as per interface contract");
    if (this.logger.isDebugEnabled()) {
      this.logger.debug("Registering session " + sessionId + ", for principal " + userId);
    }

    // A re-registered id is removed first so it leaves its old user's set.
    if (this.getCntSessionInfo(sessionId) != null) {
      this.removeCntSessionInfo(sessionId);
    }

    this.sessionIds.put(sessionId, new CntSessionInfo(userId, sessionId, ipAddress, remoteIpAddress, domainId));
    Set<String> sessionsUsedByPrincipal = this.principals.get(userId);
    if (sessionsUsedByPrincipal == null) {
      sessionsUsedByPrincipal = Collections.synchronizedSet(new HashSet<String>(4));
      this.principals.put(userId, sessionsUsedByPrincipal);
    }

    synchronized (sessionsUsedByPrincipal) {
      sessionsUsedByPrincipal.add(sessionId);
      // Removal is not synchronized on the registry, so between fetching this set and locking it a
      // removal may empty it and drop the user's entry; putting it back keeps the new session
      // reachable by user.
      if (this.principals.get(userId) != sessionsUsedByPrincipal) {
        this.principals.put(userId, sessionsUsedByPrincipal);
      }
    }
    if (this.logger.isTraceEnabled()) {
      this.logger.trace("Sessions used by '" + userId + "' : " + sessionsUsedByPrincipal);
    }

  }

  /**
   * Not synchronized on the registry; it relies on the maps' own locks and on the per-user set
   * lock, which registration also takes.
   */
  public void removeCntSessionInfo(String sessionId) {
    Assert.hasText(sessionId, "SessionId required as per interface contract");
    CntSessionInfo info = this.getCntSessionInfo(sessionId);
    if (info != null) {
      if (this.logger.isTraceEnabled()) {
        this.logger.debug("Removing session " + sessionId + " from set of registered sessions");
      }

      this.sessionIds.remove(sessionId);
      Set<String> sessionsUsedByUser = this.principals.get(info.getUser());
      if (sessionsUsedByUser == null) {
        // The info is already gone at this point; only the per-user bookkeeping is skipped.
        return;
      }

      if (this.logger.isDebugEnabled()) {
        this.logger.debug("Removing session " + sessionId + " from principal's set of registered sessions");
      }

      synchronized (sessionsUsedByUser) {
        // Removing the id and checking the size happen under the set's lock, so a registration
        // cannot add to the set between the check and the user's removal.
        sessionsUsedByUser.remove(sessionId);
        if (sessionsUsedByUser.size() == 0) {
          if (this.logger.isDebugEnabled()) {
            this.logger.debug("Removing principal " + info.getUser() + " from registry");
          }

          this.principals.remove(info.getUser());
        }
      }

      if (this.logger.isTraceEnabled()) {
        this.logger.trace("Sessions used by '" + info.getUser() + "' : " + sessionsUsedByUser);
      }

    }
  }

  /**
   * Changes the shared info in place; an unknown id is ignored, and a blank id throws from the
   * lookup.
   */
  public void expireCntSessionInfo(String sessionId) {
    CntSessionInfo cntSessionInfo = getCntSessionInfo(sessionId);
    if (cntSessionInfo != null) {
      cntSessionInfo.expireNow();
    }
  }
}
