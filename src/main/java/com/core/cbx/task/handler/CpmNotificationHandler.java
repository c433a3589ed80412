/*
 * Sends due notifications for CPM tasks in the domain given as args[1]. For each record the mapper
 * returns, it loads the CPM doc and notification. Records without profiles are skipped. Otherwise
 * it loads the task, related doc and item, and builds URL parameters. It locks the task, sends one
 * notification per profile, stamps notificationSentOn and saves, then unlocks. All records share
 * one user transaction that commits after the loop. A failure inside the per-record try is logged
 * and skipped, while any other failure rolls back the whole run and is rethrown as
 * RuntimeException. init must run first, since it sets domainId.
 */
package com.core.cbx.task.handler;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.cpm.mapper.CpmNotificationMapper;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.task.TaskConstants;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.UrlUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;

public class CpmNotificationHandler extends ScheduledHandlerImpl {

    private static final String CPM_TASK_ID = "cpmTaskId";

    private static final String CPM_DOC_ID = "cpmDocId";

    private static final String CPM_NOTIFICATION_ID = "cpmNotificationId";

    private static final String CPM_DOC = "cpmDoc";

    private static final String RELATED_DOC = "relatedDoc";

    private static final String RELATED_DOC_ITEM = "relatedDocItem";

    /**
     * Set by init from args[1]; args[0] is the scheduler name used by JobLaucher.
     */
    private String domainId;

    @Override
    protected void processJob() {
        // The time range is only logged; the query below takes only the domain.
        DateTime lastStartOn = (DateTime) context.get(TaskConstants.LAST_START_ON);
        DateTime curStartOn = (DateTime) context.get(TaskConstants.CURRENT_START_ON);
        logger.info("Sync user to jasper server in the time range: " + lastStartOn + " to " + curStartOn);

        Connection conn = null;
        // Taken once, so every task stamped in this run gets the same notificationSentOn.
        DateTime currentDate = DateTime.now();
        UserTransaction utx1 = null;
        try {
            utx1 = TransactionManager.getUserTransaction();
            TransactionManager.begin(utx1);
            conn = DaoFactory.getInstance().getConnection();

            // Each record map supplies the cpmTaskId, cpmDocId and cpmNotificationId keys that are
            // read below.
            List<Map<String, Object>> records = getCpmNotificationMapper(conn).findNotifyCpmTaskIds(domainId);
            for (Map<String, Object> record : records) {
                DynamicEntity cpmDoc = DynamicEntityModel.getEntityHeaderById("CpmDoc", (String) record.get(CPM_DOC_ID));
                DynamicEntity cpmNotification = DynamicEntityModel.getFullEntity("CpmNotification",
                    (String) record.get(CPM_NOTIFICATION_ID));
                Collection<DynamicEntity> profiles = cpmNotification.getEntityCollection("notificationProfiles");

                if (CollectionUtils.isEmpty(profiles)) {
                    continue;
                }

                DynamicEntity cpmTask = DynamicEntityModel.getFullEntity("CpmTask", (String) record
                    .get(CPM_TASK_ID));
                DynamicEntity relatedDoc = DynamicEntityModel.getEntityHeaderById(
                    EntityDefManager.getMainEntityNameInModule(cpmDoc.getString("module")), cpmDoc.getString("docId"));
                DynamicEntity relatedDocItem = DynamicEntityModel.getEntityHeaderById(
                    cpmDoc.getString("refEntityName"), cpmDoc.getString("refDocId"));
                Map<String, Object> params = UrlUtil.buildURLParams(cpmDoc);
                String docEntityName = cpmDoc.getString("refEntityName");
                String hashStr = UrlUtil.constructDocUrlHash(relatedDoc, docEntityName, domainId);
                params.put(CPM_DOC, cpmDoc);
                params.put(RELATED_DOC, relatedDoc);
                params.put(RELATED_DOC_ITEM, relatedDocItem);
                params.put("sysWebSiteHash", hashStr);
                // Tracks whether the lock was taken, so that the finally block unlocks only tasks
                // this run actually locked.
                boolean locked = false;
                try {
                    // Lock doc
                    locked = lockDoc(cpmTask);
                    if (!locked) {
                        logger.info("Cannot lock due notification task id: " + cpmTask.getId());
                        // continue still runs the finally block, but locked is false, so no unlock
                        // happens and the task stays unstamped.
                        continue;
                    }

                    for (DynamicEntity profile : profiles) {
                        NotificationModel.sendNotification(profile.getEntity("ref").getId(), cpmTask, params);
                    }

                    // Update notificationSentOn
                    cpmTask.put("notificationSentOn", currentDate);
                    // Saved in the shared transaction, so the stamp persists only if the final
                    // commit succeeds.
                    DynamicEntityModel.saveEntity(cpmTask);
                } catch (Exception ex) {
                    // Any Exception from sending or saving is logged, and the loop moves on to the
                    // next record.
                    logger.info("Cannot send due notification task id: " + cpmTask.getId(), ex);
                } finally {
                    // Unlock the document
                    if (locked) {
                        // unlockDoc can throw ActionException out of this finally block, which
                        // reaches the outer catch and rolls back the whole run.
                        unlockDoc(cpmTask);
                    }
                }
            }

            TransactionManager.commit(utx1);
        } catch (Exception e) {
            // utx1 is null only when getUserTransaction itself failed, so there is nothing to roll
            // back.
            if (utx1 != null) {
                try {
                    utx1.rollback();
                } catch (Exception e1) {
                    // A rollback failure is thrown in place of the original exception.
                    throw new RuntimeException("processJob()", e1);
                }
            }
            throw new RuntimeException("processJob()", e);
        } finally {
            DBUtility.close(conn);
        }
    }

    @Override
    public void init(DynamicEntity schedulerEntity, Map<String, Object> context) {
        super.init(schedulerEntity, context);
        // The arguments come from the context map that JobLaucher fills under TaskConstants.ARGS.
        String args[] = (String[]) context.get(TaskConstants.ARGS);
        if (args != null && args.length >= 2) {
            domainId = args[1];
            logger.info("Init CpmNotificationHandler for " + domainId);
        } else {
            // Without a domain, init fails, so processJob never runs.
            throw new RuntimeException("The domain ID is not provided");
        }
    }

    private static CpmNotificationMapper getCpmNotificationMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, CpmNotificationMapper.class);
    }

    /**
     * Lock the document
     * 
     * @param doc
     * @throws ActionException
     */
    private boolean lockDoc(DynamicEntity doc) throws ActionException {
        LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
        lockWorker.execute();
        // isResult reports whether the lock was obtained; false makes the caller skip the task.
        return lockWorker.isResult();
    }

    /**
     * Unlock a document
     * 
     * @param doc
     * @throws ActionException
     */
    private void unlockDoc(DynamicEntity doc) throws ActionException {
        UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
        unlockWorker.execute();
    }

}
