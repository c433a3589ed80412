/*
 * Removes the lock on one document regardless of which user holds it, wrapping a lock service
 * failure as action error 010004.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UnlockDocByAllUser;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.locking.service.DocLockManager;

/**
 * Unlock the specified document by any user.
 */
public class UnlockDocByAllUserAction extends BaseAction<UnlockDocByAllUser> implements Transactional {
	
	@Override
	protected void process(UnlockDocByAllUser actionContext)
			throws ActionException {
		try {
			String docId = actionContext.getDocId();
			DocLockManager.unlock(docId);
		} catch (SystemException e) {
			// The system exception is kept as the cause.
			throw new ActionException("010004",
					"Failed to unlock the document.", e);
		}
	}
}
