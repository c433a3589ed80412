package com.core.cbx.security.session;

import java.io.Serializable;

/**
 * Authentication details of one login, identifying the session the user's locks and session
 * records belong to.
 */
public class LoginSession implements Serializable {

    /**
     * Keep this value across compatible changes, or sessions serialized before the change fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * True when the id is the HTTP session id of a web login, false when it was generated for a
     * login made in code.
     */
    private final boolean httpSession;

    /**
     * @param id the session id
     * @param httpSession whether the id is an HTTP session id
     */
    public LoginSession(String id, boolean httpSession) {
        // Both values are stored as given; nothing checks that the id really is an HTTP session
        // id.
        this.id = id;
        this.httpSession = httpSession;
    }

    public String getId() {
        return id;
    }

    public boolean isHttpSession() {
        return httpSession;
    }
}
