/*
 * Marks the given inbox items as deleted for the current user. It runs the named update statement
 * with the user id and the list of inbox ids as parameters.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DelInbox;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implement the business logic of {@link DelInbox}.If this action is
 * executed will set inbox item as deleted.
 * 
 */
public class DelInboxAction extends BaseAction<DelInbox> {

    /**
     * Parameter keys and statement id used by the named update; the keys must match the names the
     * statement reads.
     */
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_DEL_INBOX_IDS = "delInboxIds";
    private static final String UPDATE_INBOX_DELETED_SQL_ID = "updateInboxDeleted";

    @Override
    protected void process(DelInbox actionContext) throws ActionException {
        String curUserId = AuthenticationUtil.getUser().getId();
        List<String> delInboxIdList = actionContext.getDelInboxIdList();
        // A null or empty id list skips the update entirely, so the action completes without
        // touching any data.
        if (CollectionUtils.isNotEmpty(delInboxIdList)) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(PARAM_USER_ID, curUserId);
            // the ids are bound one by one by the statement
            params.put(PARAM_DEL_INBOX_IDS, delInboxIdList);
            try {
                DynamicEntityModel.execUpdateQuery(UPDATE_INBOX_DELETED_SQL_ID, params);
            } catch (DataException e) {
                // Data errors are wrapped with code 010051 instead of going through the shared
                // handler.
                throw new ActionException("010051", e);
            }
        }

    }

}
