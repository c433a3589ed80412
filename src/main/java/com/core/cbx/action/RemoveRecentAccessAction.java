/*
 * Removes one entry, chosen by index, from the current user's recent-access list, persists the
 * list and returns the removed entry. Both authorization hooks are overridden to do nothing.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RemoveRecentAccess;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.doc.Recent;
import com.core.cbx.doc.RecentAccessManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.List;

public class RemoveRecentAccessAction extends BaseAction<RemoveRecentAccess> {

    @Override
    protected void preAuthorize(RemoveRecentAccess actionContext) throws ActionException {
    }

    @Override
    protected void postAuthorize(RemoveRecentAccess actionContext) throws ActionException {
    }

    @Override
    protected void process(RemoveRecentAccess actionContext) throws ActionException {
        Recent removed = null;
        try {
            String userName = AuthenticationUtil.getUser().getUsername();
            List<Recent> recents = RecentAccessManager.getInstance().getRecentAccessList(userName);
            // Removes only when the index is below the list size; for example, with three entries
            // and index 3 nothing is removed and the result is null.
            if (recents.size() > actionContext.getIndex()) {
                removed = recents.remove(actionContext.getIndex());
            }
            // The list is persisted even when nothing was removed.
            RecentAccessManager.getInstance().persistRecentAccessList(userName, recents);
            actionContext.setResult("result", removed);
        } catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }
}
