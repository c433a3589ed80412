package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * 用户登录操作定义
 */
public class Login extends BaseActionContext {

    private final String username;
    /**
     * Kept exactly as entered. Nothing here checks or transforms it.
     */
    private final String password;

    /**
     * @param username login name
     * @param password password as entered
     */
    public Login(String username, String password) {
        // The base context gets fixed "system" values and 1, not a document.
        super("system", "system", 1);
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Refers to the login name with the fixed type "user" and version "0", like Logout.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return new ReferenceInfo(username, "user", "0");
    }
}
