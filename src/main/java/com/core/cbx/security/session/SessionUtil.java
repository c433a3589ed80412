/*
 * Keeps a static facade over a CntSessionRegistry and adds login and logout hooks.
 * setCntSessionRegistry must run before any other method, because every session lookup,
 * registration and removal is handed straight to that registry. loginUpdate releases the document
 * locks held by the logged-in user. logoutUpdate starts a background thread that stores the user's
 * current working domain as defaultWorkingDomainId on the User entity. That save runs in a
 * transaction that is begun and ended here only if none is already active.
 */
package com.core.cbx.security.session;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.transaction.TransactionManager;

import java.util.List;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

public final class SessionUtil
{
	// Logger - for this class
	private static final CNTLogger LOGGER = LogFactory.getLogger(SessionUtil.class);

	/**
	 * Shared by all callers; it stays null until setCntSessionRegistry is called.
	 */
	private static CntSessionRegistry cntSessionRegistry;

	private SessionUtil()
	{
	}

	public static void setCntSessionRegistry(CntSessionRegistry cntSessionRegistry)
	{
		SessionUtil.cntSessionRegistry = cntSessionRegistry;
	}

	public static List<CntSessionInfo> getAllCntSessions(CntUser cntUser, boolean includeExpiredSessions)
	{
		return cntSessionRegistry.getAllCntSessions(cntUser.getId(), includeExpiredSessions);
	}

	public static List<CntSessionInfo> getAllCntSessions(String userId, boolean includeExpiredSessions) {
		return cntSessionRegistry.getAllCntSessions(userId, includeExpiredSessions);
	}

	public static List<String> getAllUsers()
	{
		return cntSessionRegistry.getAllUsers();
	}

	public static CntSessionInfo getCntSessionInfo(String sessionId)
	{
		return cntSessionRegistry.getCntSessionInfo(sessionId);
	}

	public static void refreshLastRequest(String sessionId)
	{
		cntSessionRegistry.refreshLastRequest(sessionId);
	}

	public static void registerNewSession(String sessionId, CntUser user, String ip, String remoteIpAddress)
	{
		
		// The user's id and home domain id are passed along with both addresses as given.
		cntSessionRegistry.registerNewSession(sessionId, user.getId(), ip, remoteIpAddress, user.getDomainId());
	}

	public static void removeCntSessionInfo(String sessionId)
	{
		cntSessionRegistry.removeCntSessionInfo(sessionId);
	}
	
	/**
	 * Returns null when no login session is bound to the current request, rather than querying the
	 * registry.
	 */
	public static CntSessionInfo getCurrentUserSessionInfo() {
		LoginSession session = AuthenticationUtil.getLoginSession();
		if(session != null) {
			return cntSessionRegistry.getCntSessionInfo(session.getId());
		}
		return null;
	}
	
	public static void logoutUpdate() {
		LOGGER.debug("Calling logoutUpdate()");
		CntUser user = AuthenticationUtil.getUser();
		if (user != null) {
			// The id and working domain are read now and handed to the thread as strings, because
			// the thread runs after this call returns. Any failure inside it is only logged and
			// never reaches the caller.
			Thread t = new Thread(new UserLogoutRunnable(user.getId(), user.getWorkingDomainId()));
			t.start();			
		} else {
			LOGGER.warn("WARN", "User is null, logout update logic will not be executed.");
		}
	}
	
	public static void loginUpdate() {
		CntUser user = AuthenticationUtil.getUser();
		if (user == null) {
			LOGGER.warn("WARN", "User is null, successful login logic will not be executed.");
			return;
		}
		try {
			// A failure here is logged and swallowed, so it never blocks the login itself.
			DocLockManager.unlockByUser(user.getId());
		}
		catch (Exception e) {
			LOGGER.error("ERROR", "Error in handling the successful login logic", e);
		}
	}

	/**
	 * Saves the working domain that was active at logout. On the next login, CntUserService reads
	 * defaultWorkingDomainId and passes it to setWorkingDomainId, so the user returns to that
	 * domain.
	 */
	private static class UserLogoutRunnable implements Runnable {
		private final String userId;
		private final String workingDomainId;
		public UserLogoutRunnable(String userId, String currentWorkingDomainId) {
			this.userId=userId;
			this.workingDomainId=currentWorkingDomainId;
		}

		@Override
		public void run() {
			LOGGER.debug(String.format("Update user [%1$s] default working domain [%2$s]", userId, workingDomainId));
			if(StringUtils.isEmpty(userId)){
				LOGGER.debug("userId is null");
				return;
			}
			// CntUser.getWorkingDomainId falls back to the home domain, so this is empty only when
			// that is empty too.
			if(StringUtils.isEmpty(workingDomainId)) {
				LOGGER.debug("currentWorkingDomainId is null");
				return;
			}
			try {
				 // Returns without saving when no User entity exists for this id.
				 DynamicEntity user = DynamicEntityModel.getFullEntity("User", userId);
				 if(user == null) {
					 LOGGER.info(String.format("Cannot find user %1$s", userId));
				     return;
				 }
				 user.putValue("defaultWorkingDomainId", workingDomainId);
				 saveEntityInTransaction(user);
			}catch(Exception e) {
				LOGGER.info(String.format("Error in updating defaultWorkingDomainId for user %1$s", userId), e);
			}
		}
	}
	/**
	 * Begins, commits or rolls back only when TransactionManager reports a new transaction, so an
	 * enclosing transaction is left to its owner. Save errors are logged and not rethrown. A
	 * rollback that also fails is logged separately, so the first error is not hidden.
	 */
	private static void saveEntityInTransaction(DynamicEntity entity) {
		UserTransaction utx1 = null;
		boolean newTx1 = false;
		try {
			 utx1 = TransactionManager.getUserTransaction();
			 newTx1 = TransactionManager.isNewTransaction(utx1);
			 TransactionManager.beginTranIfNew(newTx1, utx1);
			 DynamicEntityModel.saveEntity(entity);
			 TransactionManager.commitTranIfNew(newTx1, utx1);
		}catch(Exception e) {
			LOGGER.warn("WARN", "Exception ocurred saving", e);
			try {
				 TransactionManager.rollbackIfNew(newTx1, utx1);
			}catch(Exception rollbackException) {
				LOGGER.warn("WARN", "Exception ocurred when rolling back transaction", rollbackException);
			}
		}
		
	}

}
