/*
 * Releases the document locks held by a user, narrowed to one session when a session id is given.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UnlockAllDocByUser;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.locking.service.DocLockManager;

import org.apache.commons.lang.StringUtils;

/**
 * Unlock all of documents by specified user
 */
public class UnlockAllDocByUserAction extends BaseAction<UnlockAllDocByUser> {

	@Override
	protected void process(UnlockAllDocByUser actionContext)
			throws ActionException {
		try {
			String userId = actionContext.getUserId();
			// With no user id there is nothing to unlock, so it returns without error.
			if (StringUtils.isEmpty(userId)) {
				return;
			}			
			String sessionId = actionContext.getSessionId();
			// Without a session id the user-wide unlock is used; otherwise the unlock is scoped by
			// the session id as well.
			if (StringUtils.isEmpty(sessionId)) {
				DocLockManager.unlockByUser(userId);
			}else{
				DocLockManager.unlockAllByUser(userId, sessionId);	
			}			
		} catch (SystemException e) {
			throw new ActionException("010005",
					"Failed to unlock the documents by the specified user.", e);
		}
	}

}
