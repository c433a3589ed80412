/*
 * Tries to lock a document for the current user and session. It records whether that worked and,
 * when it did not, the lock entity that holds the document. A new document or a blank id counts as
 * locked without touching the lock store. User and session are captured when the action is built,
 * not when it runs. The lock call runs in a transaction of its own only when none is active, and a
 * failure there is rolled back and reported as ActionException 010002.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.LoginSession;
import com.core.cbx.transaction.TransactionManager;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * LockDocWorkerAction
 *
 */
public class LockDocWorkerAction implements WorkerAction {

	private static final CNTLogger LOGGER = LogFactory.getLogger(LockDocWorkerAction.class);
	private final String docId;
	private final String moduleCode;
	private final String userId;
	private String sessionId;
	private boolean isNewDoc=false;
	
	private boolean result;
	private DynamicEntity docLock; // 文档的锁定者

	/**
	 * 具体锁定因子：用户，内容，类型
	 * @param docId
	 * @param moduleCode
	 */
	public LockDocWorkerAction(String docId, String moduleCode) {
		this.docId = docId;
		this.moduleCode = moduleCode;
		// The user and session are taken here, so a later execute on another thread still locks
		// for the constructing user; without a login session the session id stays null.
		this.userId = AuthenticationUtil.getUser().getId();
		LoginSession loginSession = AuthenticationUtil.getLoginSession();
		if(loginSession != null){
			this.sessionId= loginSession.getId();
		}
	}
	
	public LockDocWorkerAction(DynamicEntity doc) {
		// The module comes from the latest entity definition and is null if that lookup fails; a
		// new entity skips locking altogether.
		this(doc.getId(), getEntityModule(doc));
		this.isNewDoc=doc.isNewEntity();
	}

	@Deprecated
	public LockDocWorkerAction(String docId, String moduleCode, String userId, String sessionId) {
		this(docId, moduleCode);
	}

	public void execute() throws ActionException {
		// Sets the result to true without creating any lock record.
		if(isNewDoc || StringUtils.isBlank(docId)){
			LOGGER.debug("Document is a new Document, assume locked");
			result = true;
			return;
		}
		UserTransaction utx1 = null;
		boolean newTx1 = false;
		try {
			utx1 = TransactionManager.getUserTransaction();
			// start an own transaction only when none is active
			newTx1 =  utx1 != null && utx1.getStatus() != Status.STATUS_ACTIVE;
			
			beginTran(newTx1, utx1);
			result = DocLockManager.lock(docId, moduleCode, userId, sessionId);
			if(!result){
				// The holder is read only after a failed lock; after a success docLock keeps
				// whatever value it had before, null on a first run.
				docLock = DocLockManager.getDocLock(docId);
			}
			commitTran(newTx1, utx1);
		} catch (Exception e) {
			// This also runs when begin itself failed; a failing rollback throws its own 010002,
			// which replaces the first error.
			rollback(newTx1, utx1);
			throw new ActionException("010002", "Failed to lock the document.", e);
		}
	}

	private void beginTran(boolean newTx1, UserTransaction utx1) throws DataException {
		if(newTx1){
			TransactionManager.begin(utx1);
		}
	}
	
	private void commitTran(boolean newTx1, UserTransaction utx1) throws DataException {
		if(newTx1){
			TransactionManager.commit(utx1);
		}
	}

	private void rollback(boolean newTx1, UserTransaction utx1) throws ActionException {
		if(newTx1){
			try {
				TransactionManager.rollback(utx1);
			} catch (Exception e) {
				throw new ActionException("010002", "Failed to lock the document.", e);
			}
		}
	}
	
	/**
	 * Failures are only logged, so construction never fails here and the lock is requested with a
	 * null module.
	 */
	private static String getEntityModule(DynamicEntity entity){
		try {
			return EntityDefManager.getLatestEntityDefinition(entity.getEntityName()).getModule();
		} catch (Exception e) {
			LOGGER.warn("warn", "Cannot find module of the entity", e);
			return null;
		}
	}
	
	/**
	 * 
	 * isResult
	 * 
	 * @return result
	 */
	public boolean isResult() {
		return result;
	}

	
	/**
	 * 
	 * getDocLock
	 * 
	 * @return docLock
	 */
	public DynamicEntity getDocLock() {
		return docLock;
	}

}
