/*
 * Runs a database-backed queue of TriggerActRecord rows for one queue token. appendQueue stamps
 * and saves a record. processQueue first takes a TriggerActionQueueLock row through lockQueue. It
 * then reads the token's records oldest first, builds a TriggerAction from each record's
 * actionType and executes it, deleting finished records and stamping or marking the others. Once
 * the lock is held, unlockQueue runs in a finally block, so the lock row is removed whether the
 * pass succeeds or fails. Every database step joins an active transaction when there is one;
 * otherwise it begins, commits and on error rolls back its own.
 */
package com.core.cbx.trigger;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.transaction.TransactionManager;

import java.lang.reflect.Constructor;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class DbQueueProcessor extends AbstractQueueProcessor {
    private static CNTLogger logger = LogFactory.getLogger(DbQueueProcessor.class);
    private static final String FAIL = "fail";
    private static final String TIMEOUT = "timeout";
    /**
     * Config key looked up per record domainId to get the limit that elapsed time since
     * firstExecuteOn is compared against.
     */
    private static final String SYSTEM_TRIGGER_TIMEOUT = "triggerAction.timeout";

    public DbQueueProcessor(String queueToken) {
        super(queueToken);
    }

    @Override
    public void appendQueue(DynamicEntity triggerActRecord) {
        // createdOn is the field processQueue orders by, so the stamp set here fixes the record's
        // place in the queue.
        DateTime currentDate = DateTime.now();
        // Save TriggerActRecord into the database queue
        triggerActRecord.put("createdOn", currentDate);
        boolean newTx = false;
        UserTransaction userTx = null;
        try {
            userTx = TransactionManager.getUserTransaction();
        } catch (DataException e) {
            logger.error("ERROR", "Fail to append the queue", e);
        }
        try {
            userTx = TransactionManager.getUserTransaction();
            // Only when no transaction is active does this method begin and commit its own;
            // otherwise the save joins the caller's transaction, which commits or rolls it back.
            if (userTx.getStatus() != Status.STATUS_ACTIVE) {
                newTx = true;
            }
            if (newTx == true) {
                TransactionManager.begin(userTx);
            }
            DynamicEntityModel.saveEntity(triggerActRecord);
            if (newTx == true) {
                TransactionManager.commit(userTx);
            }
        } catch (Exception e) {
            logger.error("ERROR", "Fail to append the queue", e);
            // Rollback applies only to a transaction begun here; in either case the exception is
            // logged and not rethrown, so the caller gets no error from a failed append.
            if (newTx == true && userTx != null) {
                try {
                    TransactionManager.rollback(userTx);
                } catch (DataException e1) {
                    logger.warn(e1.getId(), "Unable to save event entity", e);
                }
            }
        }
    }

    @Override
    protected void processQueue() {
        // Returns without processing when the lock row belongs to another name or cannot be read
        // or saved; unlockQueue is then not reached, so that row stays in place.
        if (!this.lockQueue()) {
            return;
        }

        boolean newTx = false;
        UserTransaction userTx = null;
        try {
            userTx = TransactionManager.getUserTransaction();
            try {
                if (userTx.getStatus() != Status.STATUS_ACTIVE) {
                    newTx = true;
                }
            } catch (SystemException se) {
                // The wrapped error lands in the outer catch, where newTx is still false, so it is
                // logged and nothing is rolled back.
                throw new DataException("050001", "Failed to get transaction status in saving doc readmark", se);
            }
            if (newTx) {
                TransactionManager.begin(userTx);
            }

            // Process the queued records oldest first; stop at the first record that is not finished
            Criterion criterion = new Criterion("TriggerActRecord");
            criterion.addRestriction(Restriction.eq("queueToken", this.getQueueToken()));
            criterion.addOrder(Order.asc("createdOn"));
            List<DynamicEntity> triggerActRecords = DynamicEntityModel.findEntities(criterion, true);
            for (DynamicEntity triggerActRecord : triggerActRecords) {
                DateTime executeDate = DateTime.now();
                try {
                    // When the processor is stopped no action runs, and the break below ends the
                    // pass with the record untouched.
                    if (!this.isStopped()) {
                        TriggerAction action = null;
                        Long actType = (Long) triggerActRecord.get("actionType");
                        // A missing actionType becomes 0, which matches no case: null → 0 →
                        // default → action null, so nothing executes and the pass ends at this
                        // record.
                        if (actType == null) {
                            actType = 0L;
                        }
                        int actTypeInt = actType.intValue();
                        switch (actTypeInt) {
                            case 1:
                                action = new CpmUpdateStatusTriggerAction(triggerActRecord);
                                break;
                            case 2:
                                action = new CpmNotifyTriggerAction(triggerActRecord);
                                break;
                            case 3:
                                // Type 3 loads the class named in customClass, which needs a
                                // public constructor taking a DynamicEntity and must implement
                                // TriggerAction; a missing class, missing constructor or wrong
                                // type throws, and the catch below saves the record as fail.
                                Class clazz = Class.forName((String) triggerActRecord.get("customClass"));
                                Constructor ctor = clazz.getConstructor(DynamicEntity.class);
                                action = (TriggerAction) ctor.newInstance(triggerActRecord);
                                break;
                            default:
                                action = null;
                                break;
                        }
                        // A null action or canProcess returning false leaves the record unchanged,
                        // and the break then stops the pass there.
                        if (action != null && action.canProcess()) {
                            action.execute();
                            if (action.isFinished()) {
                                // Deleting and continuing is the only path that moves the loop on
                                // to the next record.
                                DynamicEntityModel.deleteEntity(triggerActRecord);
                                continue;
                            } else {
                                // firstExecuteOn is written once, on the first unfinished attempt,
                                // so it anchors the timeout check; lastExecuteOn moves on every
                                // attempt.
                                if (triggerActRecord.get("firstExecuteOn") == null) {
                                    triggerActRecord.put("firstExecuteOn", executeDate);
                                }
                                triggerActRecord.put("lastExecuteOn", executeDate);
                                // A record already marked fail has its new execute dates saved.
                                // Any other record is saved here only when it crosses the timeout
                                // and becomes timeout.
                                if (FAIL.equals(triggerActRecord.get("status"))) {
                                    DynamicEntityModel.saveEntity(triggerActRecord);
                                } else {
                                    // A config value that is not a number makes parseInt throw,
                                    // and the catch below then saves the record as fail.
                                    if (executeDate.numSecondsFrom((DateTime) triggerActRecord.get("firstExecuteOn"))
                                            > Integer.parseInt(SystemConfigManager.getInstance().getConfigValue(
                                            SYSTEM_TRIGGER_TIMEOUT, (String) triggerActRecord.get("domainId"))) * 1000) {
                                        triggerActRecord.put("status", TIMEOUT);
                                        DynamicEntityModel.saveEntity(triggerActRecord);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                    // The record is saved as fail. When the transaction was begun here, the error
                    // is logged and the pass stops so the commit keeps that save and earlier
                    // deletes; otherwise it is rethrown to the caller's transaction.
                    triggerActRecord.put("status", FAIL);
                    if (triggerActRecord.get("firstExecuteOn") == null) {
                        triggerActRecord.put("firstExecuteOn", executeDate);
                    }
                    triggerActRecord.put("lastExecuteOn", executeDate);
                    DynamicEntityModel.saveEntity(triggerActRecord);
                    if (!newTx) {
                        throw e;
                    }
                    logger.info("07000005", e);
                }
                // Reached for every record except a deleted one, including ones just saved as fail
                // or timeout, so an unfinished record holds back all newer ones until a later
                // pass.
                break;
            }
            if (newTx) {
                TransactionManager.commit(userTx);
            }
        } catch (Exception e) {
            // Rolling back here also undoes deletes made earlier in this pass. When the caller
            // owns the transaction, an error, including one rethrown from the record catch, is
            // only logged here and not passed on.
            if (newTx == true && userTx != null) {
                try {
                    TransactionManager.rollback(userTx);
                } catch (DataException e1) {
                    logger.info("07000005", e);
                }
            }
            logger.info("07000005", e);
        } finally {
            // Runs on success and on every error after the lock was taken, so a failed pass still
            // frees the queue.
            this.unlockQueue();
        }
    }

    /*
     * Create a lock for processing a queue. The lock is to ensure that only one thread will processing
     * a queue at a time.
     */
    private boolean lockQueue() {
        boolean newTx = false;
        UserTransaction userTx = null;
        try {
            Criterion criterion = new Criterion("TriggerActionQueueLock");
            criterion.addRestriction(Restriction.eq("queueToken", this.getQueueToken()));
            // The lookup is by queue token only, so a row held under any name is found, and a new
            // row is created only when none exists.
            DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, false);
            if (entity == null) {
                entity = DynamicEntityModel.createDynamicEntity("TriggerActionQueueLock");
                entity.put("lockedBy", this.getName());
                entity.put("queueToken", this.getQueueToken());

                // Save the lock
                userTx = TransactionManager.getUserTransaction();
                try {
                    if (userTx.getStatus() != Status.STATUS_ACTIVE) {
                        newTx = true;
                    }
                } catch (SystemException se) {
                    throw new DataException("050001", se);
                }
                if (newTx) {
                    TransactionManager.begin(userTx);
                }
                DynamicEntityModel.saveEntity(entity);
                if (newTx) {
                    TransactionManager.commit(userTx);
                }
                // Creating and saving the row is what counts as acquiring the lock.
                return true;
            } else {
                // Double check whether the queue is "locked" by the current thread
                if (this.getName().equals(entity.get("lockedBy"))) {
                    return true;
                }
            }
            // A row held under a different name means the queue is busy, so the caller skips this
            // pass.
            return false;
        } catch (Exception e) {
            logger.info("07000005", e);
            if (newTx == true && userTx != null) {
                try {
                    TransactionManager.rollback(userTx);
                } catch (DataException e1) {
                    logger.info("07000005", e);
                }
            }
            // Any failure, including one while saving the new row, reports the lock as not
            // acquired.
            return false;
        }
    }

    private void unlockQueue() {
        boolean newTx = false;
        UserTransaction userTx = null;
        try {
            Criterion criterion = new Criterion("TriggerActionQueueLock");
            criterion.addRestriction(Restriction.eq("queueToken", this.getQueueToken()));
            // Matching lockedBy as well means only a row saved under this processor's name is
            // deleted; a row held by another name is left alone.
            criterion.addRestriction(Restriction.eq("lockedBy", this.getName()));
            DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, false);
            if (entity != null) {
                // Remove the lock
                userTx = TransactionManager.getUserTransaction();
                try {
                    if (userTx.getStatus() != Status.STATUS_ACTIVE) {
                        newTx = true;
                    }
                } catch (SystemException se) {
                    throw new DataException("050001", se);
                }
                if (newTx) {
                    TransactionManager.begin(userTx);
                }
                DynamicEntityModel.deleteEntity(entity);
                if (newTx) {
                    TransactionManager.commit(userTx);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed unlock leaves the row in place, and
            // lockQueue then accepts it only for the same name.
            logger.info("07000005", e);
            if (newTx == true && userTx != null) {
                try {
                    TransactionManager.rollback(userTx);
                } catch (DataException e1) {
                    logger.info("07000005", e);
                }
            }
        }
    }
}
