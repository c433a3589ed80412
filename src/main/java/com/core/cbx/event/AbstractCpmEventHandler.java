/*
 * Turns a stored event into CPM task trigger actions. handle looks up the CPM document ids linked
 * to the event's source module and document, and asks the mapper for listeners on those documents
 * and the event type. It keeps the listeners whose stored condition and the subclass's own check
 * both match, then runs every action of each matched trigger. Each database lookup opens and
 * closes its own connection, and each step logs and swallows its data errors, so a failure yields
 * fewer or no actions rather than an exception. Subclasses supply only matchedSpecifiedCondition.
 */
package com.core.cbx.event;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.system.data.mapper.EventMapper;
import com.core.cbx.trigger.TriggerActionExecutor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public abstract class AbstractCpmEventHandler implements EventHandler {

    protected static final String PENDING = "pending";
    protected static final String CONDITION_ID = "conditionId";
    protected static final String TRIGGER_LISTENER_ID = "triggerListenerId";
    protected static final String CPM_TASK_ID = "cpmTaskId";
    protected static final String TRIGGER_ID = "triggerId";

    protected CNTLogger logger = LogFactory.getLogger(getClass());

    @Override
    public final void handle(DynamicEntity eventEntity) {
        // Both ids are cast to String, so the event must carry sourceId and docId as strings or
        // null.
        List<String> cpmDocIds = findRelatedCpmDocIds((String) eventEntity.get("sourceId"),
                (String) eventEntity.get("docId"));

        List<String[]> triggers = findMatchedCpmTaskTriggers(cpmDocIds, eventEntity);
        for (String[] trigger : triggers) {
            // Notifications are suppressed only when noNotification is exactly Boolean.TRUE; null
            // or any other value lets every action run.
            triggerCpmTaskActions(trigger[0], trigger[1], Boolean.TRUE.equals(eventEntity.get("noNotification")));
        }
    }

    /**
     * Any failure, including getting the connection, is logged and yields the empty list created
     * up front; otherwise the mapper's list is returned as it is.
     */
    protected List<String> findRelatedCpmDocIds(String moduleId, String docId) {
        Connection conn = null;
        List<String> cpmDocIds = new ArrayList<String>();

        try {
            conn = DaoFactory.getInstance().getConnection();
            cpmDocIds = getMapper(conn).getCpmDocsId(moduleId, docId);
        } catch (Exception e) {
            logger.error("ERROR", "Cannot find related CPM docIds. moduleId=" + moduleId + ", docId=" + docId, e);
        } finally {
            DBUtility.close(conn);
        }

        return cpmDocIds;
    }

    private List<String[]> findMatchedCpmTaskTriggers(List<String> cpmDocIds, DynamicEntity eventEntity) {
        Connection conn = null;
        List<Map<String, Object>> listeners = new ArrayList<Map<String, Object>>();
        try {
            conn = DaoFactory.getInstance().getConnection();
            // The listener query finishes, and its connection is closed in the finally block
            // below, before any condition is evaluated, so the matching loop does not hold this
            // connection.
            listeners = getMapper(conn).getAvailableListeners(cpmDocIds, (String) eventEntity.get("sourceId"),
                    (Integer) eventEntity.get("eventType"));
        } catch (Exception e) {
            logger.error("ERROR", "Cannot find matched CPM Task Triggers.", e);
        } finally {
            DBUtility.close(conn);
        }

        try {
            ConditionService conditionService = ConditionService.getInstance();
            Set<String[]> result = new HashSet<String[]>();
            for (Map<String, Object> listener : listeners) {
                // The event creator's User is looked up again for each listener, although it does
                // not depend on the listener.
                DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "userId",
                        eventEntity.get("createUser"), true);
                DynamicEntity triggerListener = DynamicEntityModel.findUniqueEntityBy("TriggerListener", "id",
                        listener.get("triggerListenerId"), true);
                Condition condition = conditionService.loadConditionById((String) listener.get("conditionId"));
                // A listener whose condition cannot be loaded is skipped, and the subclass check
                // runs only after the stored condition has matched.
                if (condition != null && condition.isMatched(user, eventEntity)
                        && matchedSpecifiedCondition(triggerListener, eventEntity)) {
                    // handle reads each pair as cpmTaskId at index 0 and triggerId at index 1.
                    String[] item = new String[2];
                    item[0] = (String) listener.get("cpmTaskId");
                    item[1] = (String) listener.get("triggerId");
                    result.add(item);
                }
            }
            // The pairs are collected in a HashSet, so the returned list does not keep listener
            // order.
            return new ArrayList<String[]>(result);
        } catch (DataException e) {
            logger.error("ERROR", "Cannot find matched CPM Task Triggers.", e);
            // A DataException anywhere in the loop drops the pairs already matched and returns an
            // empty list.
            return new ArrayList<String[]>();
        }
    }

    protected abstract boolean matchedSpecifiedCondition(DynamicEntity triggerListener, DynamicEntity eventEntity);

    private void triggerCpmTaskActions(String cpmTaskId, String triggerId, boolean noNotification) {
        try {
            DynamicEntity trigger = DynamicEntityModel.findUniqueEntityBy("Trigger", "id", triggerId, true);

            for (DynamicEntity triggerAction : (List<DynamicEntity>) trigger.get("actions")) {
                // skip action type 2 when notifications are suppressed
                if (noNotification && Long.valueOf(2L).equals(triggerAction.get("actionType"))) {
                    continue;
                }
                // Every action of this trigger gets a record whose queueToken is the same
                // cpmTaskId.
                DynamicEntity triggerActRecord = constructTriggerActRecord(cpmTaskId, triggerAction);
                TriggerActionExecutor.execute(triggerActRecord);
            }
        } catch (DataException e) {
            logger.error("ERROR", "Cannot trigger CPM Task Actoin(s). cpmTaskId=" + cpmTaskId + ", triggerId="
                    + triggerId + "noNotification=" + noNotification, e);
        }
    }

    /**
     * Builds a pending TriggerActRecord from the action's fields, with the CPM task id as
     * queueToken. If creating the entity fails, the error is logged and null is returned to the
     * caller.
     */
    private DynamicEntity constructTriggerActRecord(String cpmTaskId, DynamicEntity triggerAction) {
        DynamicEntity entity = null;

        try {
            entity = DynamicEntityModel.createDynamicEntity("TriggerActRecord");

            entity.put("domainId", triggerAction.get("domainId"));
            entity.put("queueToken", cpmTaskId);
            entity.put("actionType", triggerAction.get("actionType"));
            entity.put("status", AbstractCpmEventHandler.PENDING);
            entity.put("updateStatus", triggerAction.get("updateStatus"));
            entity.put("rejectReasonId", triggerAction.get("rejectReasonId"));
            entity.put("rejectDescription", triggerAction.get("rejectDescription"));
            entity.put("deferDays", triggerAction.get("deferDays"));
            entity.put("notificationId", triggerAction.get("notificationId"));
            entity.put("customClass", triggerAction.get("customClass"));
            entity.put("customPayload", triggerAction.get("customPayload"));
        } catch (DataException e) {
            logger.error("ERROR", "Cannot construct TriggerActRecords. cpmTaskId=" + cpmTaskId + ", cpmTaskId="
                    + cpmTaskId, e);
        }

        return entity;
    }

    /**
     * Shared helper that binds EventMapper to the caller's connection; closing that connection
     * stays with the caller.
     */
    protected static EventMapper getMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, EventMapper.class);
    }

}
