/*
 * Serializable record of one session: user, domain, session id, creation time, local and remote IP
 * addresses, last request time and an expired flag. Both times start equal and use the JVM default
 * time zone captured at construction; refreshLastRequest restamps in that same zone, and expireNow
 * sets the flag with no way back. The remote-address getter and setter work on a static
 * ThreadLocal, so that value belongs to the calling thread, not to the instance.
 */
package com.core.cbx.security.session;

import com.core.cbx.common.type.DateTime;

import java.io.Serializable;
import java.util.TimeZone;

import org.springframework.util.Assert;

public class CntSessionInfo implements Serializable {
    /**
     * Static and thread-bound: a value set on one thread is visible only to that thread, is shared
     * by every instance on it, and is not serialized with the object.
     */
    private static final ThreadLocal<String> REMOTE_ADDR = new ThreadLocal<String>();
    private static final long serialVersionUID = 1L;
    /**
     * Captured once so later refreshes keep using the creation-time default zone even if the JVM
     * default changes.
     */
    private final TimeZone tz;
    private boolean expired = false;
    private final String user;
    private final String domainId;
    private final String sessionId;
    private final DateTime createOn;
    private final String remoteIpAddress;
    private final String ipAddress;
    private DateTime lastRequest;

    public CntSessionInfo(String user, String sessionId, String ipAddress, String remoteIpAddress, String domainId) {
        this(user, sessionId, DateTime.now(TimeZone.getDefault()), ipAddress, remoteIpAddress, domainId);
    }

    /**
     * Spring's Assert throws IllegalArgumentException for a null user or a blank session id; the
     * IP addresses and domain id may be null.
     */
    private CntSessionInfo(String user, String sessionId, DateTime createOn, String ipAddress, String remoteIpAddress, String domainId) {
        Assert.notNull(user, "User required");
        Assert.hasText(sessionId, "SessionId required");
        this.tz = TimeZone.getDefault();
        this.user = user;
        this.sessionId = sessionId;
        this.createOn = createOn;
        this.lastRequest = createOn;
        this.ipAddress = ipAddress;
        this.domainId = domainId;
        this.remoteIpAddress = remoteIpAddress;
    }

    /**
     * Once set, the flag is never cleared by this class.
     */
    protected void expireNow() {
        this.expired = true;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public String getUser() {
        return this.user;
    }

    public String getDomainId() { return this.domainId;}

    public String getSessionId() {
        return this.sessionId;
    }

    public DateTime getLastRequest() {
        return this.lastRequest;
    }

    public DateTime getCreateOn() {
        return this.createOn;
    }

    public String getIpAddress() { return this.ipAddress;}

    public String getRemoteIpAddress() { return  this.remoteIpAddress;}

    public void refreshLastRequest() {
        this.lastRequest = DateTime.now(tz);
    }

    /**
     * Returns whatever the current thread last set, or null if it set nothing, whichever instance
     * it is called on.
     */
    public String getRemoteAddr() {
        return REMOTE_ADDR.get();
    }

    public void setRemoteAddr(String remoteAddr) {
        REMOTE_ADDR.set(remoteAddr);
    }
}
