/*
 * Clears the system-wide ACL cache held by AclHelper whenever the action runs, without reading any
 * input from the action context.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ClearSystemACLCache;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.acl.AclHelper;

/**
 * @see ClearSystemACLCache
 */
public class ClearSystemACLCacheAction extends BaseAction<ClearSystemACLCache> {

    @Override
    protected void process(ClearSystemACLCache actionContext) throws ActionException {
        try {
            AclHelper.clearSystemACLCache();
        } catch (DataException e) {
            // Data errors from the cache clear are converted by the shared handler into the
            // ActionException thrown here.
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }
}
