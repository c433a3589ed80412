/*
 * Logs the current user out after saving their recent-access list. Any failure while saving that
 * list, including a null user, is only logged as a warning, so logout still goes ahead. The
 * session update runs before AuthenticationUtil.logout, and "success" is returned unless one of
 * those two calls throws.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.Logout;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.doc.RecentAccessManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.SessionUtil;

public class LogoutAction extends BaseAction<Logout> {

    @Override
    protected void postAuthorize(Logout actionContext) throws ActionException {

    }

    @Override
    protected void preAuthorize(Logout actionContext) throws ActionException {

    }

    @Override
    protected void process(Logout actionContext) throws ActionException {
        try {
            RecentAccessManager.getInstance().persistUserRecent(AuthenticationUtil.getUser().getUsername());
        } catch (Exception e) {
            logger.warn("WARN", "Cannot persit user recent list");
        }
        SessionUtil.logoutUpdate();
        AuthenticationUtil.logout();
        actionContext.setResult("result", "success");
    }

}
