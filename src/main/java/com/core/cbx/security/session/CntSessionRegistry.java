/*
 * Contract for tracking sessions by id, user and domain: register, refresh, expire, remove, and
 * look them up with expired ones optionally filtered out.
 */
package com.core.cbx.security.session;

import java.util.List;

public interface CntSessionRegistry {
  void refreshLastRequest(String sessionId);

  void removeCntSessionInfo(String sessionId);

  void expireCntSessionInfo(String sessionId);

  List<String> getAllUsers();

  List<CntSessionInfo> getAllCntSessions(String userId, boolean includeExpiredSessions);

  CntSessionInfo getCntSessionInfo(String sessionId);

  void registerNewSession(String sessionId, String userId, String ipAddress, String remoteIpAddress, String domainId);

  List<CntSessionInfo> getAllCntSessionsByDomainId(String domainId, boolean includeExpiredSessions);
}
