/*
 * Builds the current user's recent-access list with one document moved to the end and puts the
 * list in the result map under the key result. It drops older entries for the same doc ID, trims
 * the oldest entries from the front, then appends the new one. Both authorization hooks are empty,
 * so the ACL checks that BaseAction.execute runs around process do not happen here.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.AddRecentAccess;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.doc.Recent;
import com.core.cbx.doc.RecentAccessManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AddRecentAccessAction extends BaseAction<AddRecentAccess> implements Transactional {
    private static final String DEFAULT_RECENT_SIZE = "10";

    private static final int CAPACITY = 3;

    @Override
    protected void process(AddRecentAccess actionContext) throws ActionException {
        Recent newRecent = new Recent(actionContext.getModuleId(), actionContext.getDocId(),
                actionContext.getDocVersion(), actionContext.getRefNo(), actionContext.getDesc());

        try {
            String userName = AuthenticationUtil.getUser().getUsername();
            // A blank config value falls back to 10. A non-numeric value throws
            // NumberFormatException, which the DataException catch does not handle.
            int recentSize = Integer.parseInt(StringUtils.defaultIfBlank(
                    SystemConfigManager.getInstance().getConfigValue(
                            "ui.size.recent", "0"), DEFAULT_RECENT_SIZE));
            List<Recent> recents = RecentAccessManager.getInstance().getRecentAccessList(userName);

            // Matches are collected first and removed after the loop, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<Recent> removes = new ArrayList<Recent>();
            for (Recent rct : recents) {
                if (StringUtils.equals(rct.getDocId(), newRecent.getDocId())) {
                    removes.add(rct);
                }
            }

            recents.removeAll(removes);

            // The list is capped at three times the configured size, counting the entry about to
            // be added. For example, with size 10 and 30 entries, one is removed, leaving 29, and
            // the append brings it back to 30. With size 0 the limit is always reached, so the
            // isEmpty check is what stops the loop once the list is empty.
            while (!recents.isEmpty() && recents.size() >= recentSize * CAPACITY) {
                recents.remove(0);
            }

            recents.add(newRecent);

            actionContext.setResult("result", recents);
        } catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }

    }

    @Override
    protected void postAuthorize(AddRecentAccess actionContext) throws ActionException {

    }

    @Override
    protected void preAuthorize(AddRecentAccess actionContext) throws ActionException {

    }
}
