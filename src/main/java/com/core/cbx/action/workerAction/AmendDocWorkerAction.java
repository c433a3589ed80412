/*
 * Amends a document on behalf of the current user. It first checks that this user holds the
 * document's lock, and a new document passes without a lookup. It then sets the editing status to
 * draft and raises the version by one. A lock held by someone else ends in ActionDenyException
 * before anything is changed, and a DataException from the lock lookup is wrapped as
 * ActionException 010003.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

/**
 * 
 * AmendDocWorkerAction
 * 
 * 
 *
 */
public class AmendDocWorkerAction implements WorkerAction {
	private final CNTLogger logger = LogFactory
			.getLogger(AmendDocWorkerAction.class);
	private final DynamicEntity doc;

	public AmendDocWorkerAction(DynamicEntity doc) {
		this.doc = doc;
	}

	public void execute() throws ActionException {
		try {
			if (!isDocLockedByCurrentUser()) {
				throw new ActionDenyException("Document is locked by another user.");
			}
			setDocSystemStatus(doc);
			upgradeVersion(doc);
		} catch (DataException e) {
			throw new ActionException("010003","Exception occurred, failed to Amend the document.",e);
		}
	}

	private void upgradeVersion(DynamicEntity doc) {
		// A missing version reads as 0, so a document without one gets version 1; version 3
		// becomes 4.
		Long version = doc.getLong("version", 0L);
		doc.put("version", version+1);
	}

	protected void setDocSystemStatus(DynamicEntity doc) {
		doc.putValue("editingStatus", "draft");
	}

	private boolean isDocLockedByCurrentUser() throws DataException, ActionException {
		// A new entity has no stored lock, so the lock lookup is skipped and the amend goes ahead.
		if(doc.isNewEntity()){
			logger.debug("Document is a new document and set to be locked by user.");
			return true;
		}
		boolean locked = DocLockManager.isLockedByUser(doc.getId(), AuthenticationUtil.getUser().getId());
		logger.debug("Document is locked by curren user: "+locked);
		return locked;
	}
}
