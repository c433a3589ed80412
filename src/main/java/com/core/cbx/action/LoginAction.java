/*
 * Signs a user in with the supplied username and password, updates the session, and reports
 * "success". Both authorization hooks are empty, so no check runs around login. Any exception,
 * runtime ones included, becomes ActionException 000003. If login throws, the session update is
 * skipped.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.SessionUtil;

public class LoginAction extends BaseAction<Login> {

    private static final String SUCCESS = "success";

    @Override
    protected void postAuthorize(Login actionContext) throws ActionException {
        // do nothing
    }

    @Override
    protected void preAuthorize(Login actionContext) throws ActionException {
        // do nothing
    }

    @Override
    protected void process(Login actionContext) throws ActionException {
        try {
            // login
            AuthenticationUtil.login(actionContext.getUsername(),
                    actionContext.getPassword());
            // update session information...
            SessionUtil.loginUpdate();
            actionContext.setResult("result", SUCCESS);
        } catch (Exception e) {
            throw new ActionException("000003", e);
        }
    }
}
