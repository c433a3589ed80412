/*
 * Cleans up when a servlet session ends. sessionDestroyed reads the security context stored in the
 * session, and when its principal is a CntUser it saves that user's recent-access history. If the
 * authentication details are also a LoginSession, it switches to a temporary system login and asks
 * DocLockManager, inside a transaction, to unlock all documents held by that user and login
 * session. It then removes the stored session info and logs the system user out. Failures while
 * unlocking or while persisting history are logged as warnings rather than thrown.
 */
package com.core.cbx.util;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.doc.RecentAccessManager;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.LoginSession;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.transaction.TransactionManager;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;

/**
 * Cbx session listener.<br>
 * Unlock the locked document when session is ending.
 * 
 * 
 */
public class CbxSessionListener implements HttpSessionListener {

    /**
     * Session attribute key used to look up the security context; sessionDestroyed stops early
     * when nothing is stored under it.
     */
    private static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";

    @Override
    public void sessionCreated(HttpSessionEvent sessionEvent) {

    }

    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        CNTLogger logger = LogFactory.getLogger(CbxSessionListener.class);

        // Stops early because every later step reads the session's attributes and id.
        if (sessionEvent.getSession() == null) {
            logger.info("Session is null");
            return;
        }

        SecurityContext sc = (SecurityContext) sessionEvent.getSession().getAttribute(
                SPRING_SECURITY_CONTEXT);
        String sessionId = sessionEvent.getSession().getId();
        logger.debug("Session Destroyed: " + sessionId);
        // Without a stored context there is no user to clean up for, so the method only logs and
        // returns.
        if (sc == null) {
            logger.info("SPRING_SECURITY_CONTEXT is NULL");
            return;
        }
        Authentication auth = sc.getAuthentication();
        // Only a CntUser principal gets cleanup, and a missing authentication falls to the final
        // debug log. Recent history is saved before the LoginSession check, so it is kept even
        // when there is no login session.
        if (auth != null && auth.getPrincipal() != null
                && auth.getPrincipal() instanceof CntUser) {
            CntUser user = (CntUser) auth.getPrincipal();
            persistUserRecent(user.getUsername());
            logger.debug("user: " + user.getId());
            if (auth.getDetails() instanceof LoginSession) {
                LoginSession loginSession = (LoginSession) auth.getDetails();
                logger.debug("loginSession: " + loginSession.getId());

                // Use system temp login
                AuthenticationUtil.systemTempLogin();

                // Runs the unlock under the temporary system login set just above.
                // runProcessInTransaction logs any error itself, so the session info removal and
                // logout below still run.
                runProcessInTransaction(new UnLockAllByUserSession(user.getId(), loginSession.getId()));

                // Session info is removed by the servlet session id, not by the login session id
                // used for unlocking.
                SessionUtil.removeCntSessionInfo(sessionId);

                // Use system temp logout
                AuthenticationUtil.systemTempLogout();
            } else {
                logger.debug("No login session");
            }
        } else {
            logger.debug("No CntUser in destroyed session.");
        }

    }

    /**
     * Begins and commits a transaction only when TransactionManager reports a new one, so an
     * existing transaction is joined rather than ended here. newTx and userTx start as false and
     * null, so the catch block can still call rollbackIfNew if fetching the transaction failed.
     */
    private void runProcessInTransaction(TransactionalProcess transactionProcess) {
        boolean newTx = false;
        UserTransaction userTx = null;
        try {
            userTx = TransactionManager.getUserTransaction();
            newTx = TransactionManager.isNewTransaction(userTx);
            TransactionManager.beginTranIfNew(newTx, userTx);
            transactionProcess.process();
            TransactionManager.commitTranIfNew(newTx, userTx);

        } catch (Exception e) {
            LogFactory.getLogger(CbxSessionListener.class).warn("warning",
                    "Exception encountered", e);
            // A failed rollback is logged as well, so no exception leaves this method.
            try {
                TransactionManager.rollbackIfNew(newTx, userTx);
            } catch (DataException rollbackException) {
                LogFactory.getLogger(CbxSessionListener.class).warn("warning",
                        "Exception encountered", e);
            }

        }
    }

    /**
     * Unit of work run by runProcessInTransaction; process may throw any exception, which the
     * caller logs before it rolls back.
     */
    private static interface TransactionalProcess {
        void process() throws Exception;
    }

    /**
     * Holds the user id and login session id that were captured when the session ended, for use
     * when releasing locks.
     */
    private static class UnLockAllByUserSession implements TransactionalProcess {
        private final String userId;
        private final String sessionId;

        public UnLockAllByUserSession(String userId, String sessionId) {
            this.userId = userId;
            this.sessionId = sessionId;
        }

        @Override
        public void process() throws Exception {
            DocLockManager.unlockAllByUser(userId, sessionId);
        }
    }
    
    /**
     * Saves recent-access history through RecentAccessManager. Blank usernames are skipped, and
     * any exception is logged as a warning so session teardown goes on.
     */
    private void persistUserRecent(String username) {
        try {
            if (StringUtils.isBlank(username)) {
                return; //do nothing
            }
            RecentAccessManager.getInstance().persistUserRecent(username);
        } catch (Exception e) {
        	CNTLogger logger = LogFactory.getLogger(CbxSessionListener.class);
             logger.warn("WARN",
                			"CbxSessionListener.persistUserRecent():Exception encountered in persisting user recent access histories",
                			e);
            }
        }
}
