/*
 * Records audit logs for actions and saves them to the database in batches. audit builds a log
 * through AuditMessageBuilder, queues it in a shared synchronized list, links it to the current
 * chain entity within a transaction, and runs an optional handler class. A background thread,
 * started when the class loads, drains the queue through saveAuditMsgs and then sleeps for a
 * configured interval. The processing flag controls that thread's loop.
 */
package com.core.cbx.logging;

import com.core.cbx.action.ActionContext;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Audit message model is used to save audit message for business action and log to database.
 * */
public final class AuditModel {
    /**
     * Config key, read under domain "/", for the save interval in milliseconds, since the value is
     * passed to Thread.sleep.
     */
    public static final String DOMAIN_ATTR_SYS_AUDIT_SAVE_INTERVAL = "sys.audit.saveInterval";

    /**
     * Loop condition of the save thread; once it is false, the loop ends at its next check.
     */
    public static boolean processing = true;

    /**
     * Shared by audit callers and the save thread; its own lock also guards the copy and clear in
     * saveAuditMsgs.
     */
    private static final List<DynamicEntity> auditMsgsToSave = Collections.synchronizedList(new ArrayList<DynamicEntity>());

    /**
     * 30000 ms, i.e. 30 seconds, used when the configured value is missing or not a number.
     */
    private static final int DEFAULT_AUDIT_MSGS_SAVE_INTERVAL = 30000;
    private static final com.core.cbx.common.logging.CNTLogger LOGGER = LogFactory.getLogger(AuditModel.class);

    static {
        // Runs once when the class loads, so the first use of AuditModel starts the save thread.
        startRunThreadToSaveAuditMsgs();
    }

    private AuditModel() {
    }

    /**
     * Save audit log and chain log methods.
     * 
     * @param context
     *            Action context of this audit log.
     * @param actionResult
     *            result of the audited action
     * @throws DataException
     *             throw {@link DataException} to the upper layer code.
     */
    public static void audit(ActionContext context, String actionResult) throws DataException {
        String actionId = context.getClass().getName();

        // Configuration is looked up by full class name and may be null.
        DynamicEntity auditConfig = LogFactory.getAuditConfig(actionId);

        DynamicEntity auditLog = AuditMessageBuilder.buildAuditMessage(context, auditConfig);
        auditLog.put("actionResult", actionResult);

        // Only queued here; the log reaches the database later, on the save thread.
        auditMsgsToSave.add(auditLog);

        DynamicEntity currentChain = LogFactory.getCurrentChain();
        if (null != auditLog && null != currentChain) {
            UserTransaction userTransaction = TransactionManager.getUserTransaction();
            boolean newTx = false;
            try {
                // A transaction is started here only if none is active; with an active caller
                // transaction, the chain save joins it and commit or rollback stay with the
                // caller.
                if (userTransaction.getStatus() != Status.STATUS_ACTIVE) {
                    newTx = true;
                }
            } catch (SystemException se) {
                throw new DataException("030006", "Failed to get transaction status in audit process", se);
            }

            try {
                if (newTx) {
                    TransactionManager.begin(userTransaction);
                }

                // The chain stores the id of a log that has so far only been queued.
                currentChain.put("logId", auditLog.getId());
                LOGGER.debug("Audit in chain: " + currentChain.getId());
                DynamicEntityModel.saveEntity(currentChain);
                if (newTx) {
                    TransactionManager.commit(userTransaction);
                }
            } catch (DataException de) {
                // Only a transaction begun here is logged and rolled back; inside the caller's
                // transaction, the error is not rethrown.
                if (newTx) {
                    LOGGER.error(de.getId(), de.getMessage(), de);
                    TransactionManager.rollback(userTransaction);
                }
            }
        }

        LOGGER.info("Audit : " + actionId + ", Audit Result: " + actionResult + ". ");
        if (auditConfig != null) {
            String extraHandler = (String) auditConfig.get("extraHandler");
            // Handler failures are logged and do not fail the audit.
            if (StringUtils.isNotEmpty(extraHandler)) {
                try {
                    excuteHandler(auditLog, extraHandler);
                } catch (DataException e) {
                    LOGGER.error(e.getId(), "Cannot process the extra handler: " + extraHandler);
                }
            }

        }

    }

    /**
     * execute extra handler to process audit message.
     * 
     * @param auditLog
     *            the audit message entity.
     * @param extraHandler
     *            extra handler name.
     * @throws DataException
     *             throw {@link DataException} to the upper layer code.
     */
    public static void excuteHandler(DynamicEntity auditLog, String extraHandler) throws DataException {
        try {
            // Loads the class by name and creates a new instance with its no-argument constructor
            // on each call; the class must implement AuditMessageHandler, or the cast throws
            // ClassCastException, which none of the catches below handles.
            AuditMessageHandler auditMsgHandler = (AuditMessageHandler) Class.forName(extraHandler).newInstance();
            auditMsgHandler.processAuditMessage(auditLog);
        } catch (InstantiationException e) {
            // Each reflection failure maps to its own DataException id.
            throw new DataException("030003");
        } catch (IllegalAccessException e) {
            throw new DataException("030004");
        } catch (ClassNotFoundException e) {
            throw new DataException("030005");
        }

    }

    /**
     * Save the audit messages which were already cached.
     */
    public static void saveAuditMsgs() {
        LOGGER.info("Asyn save audit logs " + auditMsgsToSave.size());
        List<DynamicEntity> auditMsgs;
        // The size check skips the lock when the queue looks empty.
        if (CollectionUtils.isNotEmpty(auditMsgsToSave)) {
            auditMsgs = new ArrayList<DynamicEntity>();
            // Copying and clearing under the list's lock means logs added by audit meanwhile are
            // not lost; saving then runs outside the lock, so audit callers are not blocked.
            synchronized (auditMsgsToSave) {
                auditMsgs.addAll(auditMsgsToSave);
                auditMsgsToSave.clear();
            }

            for (DynamicEntity auditLog : auditMsgs) {
                // A failing log is logged and skipped, the rest are still saved, and the failed
                // one is not queued again.
                try {
                    DynamicEntityModel.saveEntity(auditLog);
                } catch (DataException de) {
                    LOGGER.error(de.getId(), de.getMessage(), de);
                } catch (RuntimeException re) {
                    // A database error, such as a value too long for its column, arrives unchecked.
                    LOGGER.error("ERROR", re.getMessage(), re);
                }
            }
        }
    }

    /**
     * Start background thread to save audit messages.
     */
    private static void startRunThreadToSaveAuditMsgs() {
        Thread processingThread = new Thread() {
            @Override
            public void run() {
                // Sets this thread's log context to the root domain before looping.
                com.core.cbx.common.logging.LogFactory.getInstance().putContextInfo("DOMAIN_ID_FOR_LOG_SPLIT", "/");

                while (AuditModel.processing) {
                    try {
                        AuditModel.saveAuditMsgs();

                        // The interval is read again on each pass, so a config change applies from
                        // the next sleep.
                        String saveInterval = SystemConfigManager.getInstance().getConfigValue(DOMAIN_ATTR_SYS_AUDIT_SAVE_INTERVAL, "/");

                        int interval = NumberUtils.toInt(saveInterval, DEFAULT_AUDIT_MSGS_SAVE_INTERVAL);

                        Thread.sleep(interval);
                    } catch (Exception e) {
                        // Log exception, but avoid background thread stops.
                        LOGGER.warn("WARN", "There is an Exception occured when processing save audit messages", e);

                    }
                }
            }
        };

        processingThread.start();
    }
}
