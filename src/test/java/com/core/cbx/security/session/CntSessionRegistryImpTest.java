/*
 * Registers two sessions in domain "/", expires one, and checks that asking for the domain's
 * sessions with false returns only the live one.
 */
package com.core.cbx.security.session;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The in-memory session registry the Spring security context configures.
 */
public class CntSessionRegistryImpTest {

    @Test
    public void theSessionsOfADomainLeaveOutTheExpiredOnesWhenAskedTo() {
        CntSessionRegistryImp registry = new CntSessionRegistryImp();
        registry.registerNewSession("live-session", "userA", "127.0.0.1", "127.0.0.1", "/");
        registry.registerNewSession("expired-session", "userB", "127.0.0.1", "127.0.0.1", "/");
        registry.expireCntSessionInfo("expired-session");

        // false asks for the list without the expired sessions.
        List<CntSessionInfo> sessions = registry.getAllCntSessionsByDomainId("/", false);
        assertEquals(1, sessions.size());
        assertEquals("live-session", sessions.get(0).getSessionId());
    }
}
