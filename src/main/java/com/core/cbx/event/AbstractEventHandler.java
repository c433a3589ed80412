/*
 * Runs trigger actions for a stored event and archives the event. findMatchedTriggers parses the
 * event's doc and its before and after snapshots from XML, and loads listener ids for the event's
 * domain and event type. It keeps the listeners whose event type the subclass accepts, whose doc
 * condition matches the doc's creator and doc, and whose subclass-specific check passes. handle
 * then runs the actions of each matched trigger, building one TriggerActRecord per action with a
 * queue token based on its action type, and saves the event unless noArchive is set. Subclasses
 * supply canHandlerEventType and matchedSpecifiedCondition, and may override matchCriteria for the
 * all/any helpers.
 */
package com.core.cbx.event;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.condition.CntCondition;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.system.data.mapper.TriggerMapper;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.trigger.TriggerActionExecutor;
import com.core.cbx.trigger.exception.TriggerActionException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractEventHandler implements EventHandler {

    /**
     * Values of a listener's requireType: 1 means every criterion must match, 2 means at least one
     * must.
     */
    protected static final int REQUIRE_TYPE_ALL = 1;
    protected static final int REQUIRE_TYPE_ANY = 2;

    private static final String EVENT_INFO_MESSAGE = "findMatchedTriggers Event: %s";
    private static final String ACTION_INFO_MESSAGE = "action trigger (id): %s";

    private static final String PENDING = "pending";
    private static final String GLOBAL = "global";

    protected final CNTLogger logger = LogFactory.getLogger(getClass());

    /**
     * The event is stored after the actions of the first matched trigger (later saves find it
     * unchanged); with no matched trigger it is never saved here.
     */
    public void handle(DynamicEntity eventEntity) {
        // Returns distinct trigger ids; if a lookup fails partway, only the ids matched before the
        // failure come back.
        List<String> triggers = findMatchedTriggers(eventEntity);
        // read from its command, the event is a new row that nothing has changed yet
        eventEntity.setNewEnity();

        for (String triggerId : triggers) {
            try {
                // The doc is parsed again from its XML for each trigger, using the event's own
                // entity version; triggerActions treats a null noNotification as false.
                triggerActions(triggerId, getTriggerActRecordDocEntity(eventEntity),
                        (Boolean) eventEntity.get("noNotification"));
                // noArchive must be a Boolean when present; true skips only the save, after the
                // actions have already run.
                if (eventEntity.get("noArchive") != null && (boolean) eventEntity.get("noArchive")) {
                    // Do not archive this event
                    continue;
                }
                boolean newTx = false;
                UserTransaction utx = null;
                try {
                    utx = TransactionManager.getUserTransaction();
                    // Any status other than active makes this method open and own its own
                    // transaction.
                    if (utx.getStatus() != Status.STATUS_ACTIVE) {
                        newTx = true;
                    }
                    if (newTx) {
                        TransactionManager.begin(utx);
                    }
                    DynamicEntityModel.saveEntity(eventEntity);
                    // Commit here, and rollback in the catch, apply only to a transaction this
                    // method began; an already active transaction is left to its owner.
                    if (newTx) {
                        TransactionManager.commit(utx);
                    }
                } catch (Exception e) {
                    // A failed save is logged and the loop goes on, so the next matched trigger
                    // tries the save again.
                    logger.warn(new TriggerActionException("000004").getId(), "Unable to save event entity", e);
                    if (newTx && utx != null) {
                        try {
                            TransactionManager.rollback(utx);
                        } catch (DataException e1) {
                            logger.warn(e1.getId(), "Unable to save event entity", e1);
                        }
                    }
                }
            } catch (DataException e) {
                // Only a failure to parse the doc lands here; the remaining triggers are still
                // processed.
                logger.warn(e.getId(), "Unable to convet xml to entity", e);
            }
        }
    }

    /**
     * Returns null when the event carries no doc; otherwise parses the doc XML without validation
     * under the event's entity version.
     */
    protected DynamicEntity getTriggerActRecordDocEntity(final DynamicEntity eventEntity) throws DataException {
        if (eventEntity.get("doc") == null) {
            return null;
        }
        return DynamicEntityModel.toDynamicEntityWithoutValidation(eventEntity.getString("entityName"),
                eventEntity.getEntityVersion(), eventEntity.getString("doc"));
    }

    /**
     * @param eventEntity
     * @return the list of related trigger entity id
     */
    private List<String> findMatchedTriggers(DynamicEntity eventEntity) {
        Set<String> ids = new HashSet<String>();
        Connection conn = null;

        try {
            logger.debug(String.format(EVENT_INFO_MESSAGE, DynamicEntityModel.getEntityAsXml(eventEntity)));
            // Unlike getTriggerActRecordDocEntity, matching parses the snapshots with the latest
            // version of the entity definition, not the event's recorded version.
            Integer entityVersion = EntityDefManager.getLatestEntityVersion(eventEntity.getString("entityName"));
            DynamicEntity doc = getNullableEntity(eventEntity, "doc", entityVersion);

            conn = DaoFactory.getInstance().getConnection();
            TriggerMapper mapper = DaoFactory.getMapper(conn, TriggerMapper.class);
            List<String> listenerIds = mapper.getTriggerListenerIdByActiveDocStatus(eventEntity.getString("domainId"),
                    eventEntity.getLong("eventType"));
            if (CollectionUtils.isEmpty(listenerIds)) {
                // With no listener for this domain and event type the search ends early; the
                // finally block still closes the connection.
                return new ArrayList<String>();
            }

            DynamicEntity beforeValue = getNullableEntity(eventEntity, "valueBefore", entityVersion);
            DynamicEntity afterValue = getNullableEntity(eventEntity, "valueAfter", entityVersion);
            DynamicEntity user = null;
            if (doc != null) {
                // The doc creator's User is loaded once and reused for every listener's condition;
                // without a doc it stays null.
                user = loadUserEntityByUserName(doc.getString("createUser"));
            }
            for (String listenerId : listenerIds) {
                DynamicEntity listener = DynamicEntityModel.getFullEntity("TriggerListener", listenerId);
                // Listeners whose own eventType this subclass does not accept are skipped before
                // any condition is evaluated.
                if (!canHandlerEventType(listener.getLong("eventType").intValue())) {
                    continue;
                }

                boolean matchCondition = true;
                Condition condition = constructConditionFromEntity((DynamicEntity) listener.get("docCondition"));
                // A missing doc condition, or a missing doc, counts as a match, which leaves the
                // decision to the subclass check.
                if (condition != null && doc != null) {
                    matchCondition = condition.isMatched(user, doc);
                }

                if (matchCondition && matchedSpecifiedCondition(listener, doc, beforeValue, afterValue, eventEntity)) {
                    // The listener's parentId is the trigger id, and the Set makes a trigger
                    // shared by several matching listeners run only once.
                    ids.add(listener.getString("parentId"));
                    logger.debug(String.format(ACTION_INFO_MESSAGE, listener.get("parentId")));
                }
            }
        } catch (DataException e) {
            // After a failure, the ids matched before the error are still returned.
            logger.warn(e.getId(), "Unable to find match listener", e);
        } finally {
            DBUtility.close(conn);
        }

        return new ArrayList<String>(ids);
    }

    protected abstract boolean matchedSpecifiedCondition(DynamicEntity triggerListener, DynamicEntity doc,
            DynamicEntity beforeValue, DynamicEntity afterValue, DynamicEntity eventEntity);

    private void triggerActions(String triggerId, DynamicEntity doc, Boolean noNotification) {
        // A missing flag means no action is skipped.
        if (noNotification == null) {
            noNotification = false;
        }

        try {
            DynamicEntity trigger = DynamicEntityModel.findUniqueEntityBy("Trigger", "id", triggerId, true);
            List<DynamicEntity> triggerActions = (List<DynamicEntity>) trigger.get("actions");
            for (DynamicEntity triggerAction : triggerActions) {
                // skip action type 2 when notifications are suppressed
                if (((Long) triggerAction.get("actionType")).longValue() == 2L && noNotification) {
                    continue;
                }
                DynamicEntity triggerActRecord = constructTriggerActRecord(doc, triggerAction);
                TriggerActionExecutor.execute(triggerActRecord);
            }
        } catch (DataException e) {
            logger.warn(e.getId(), "Unable to find match trigger", e);
        }
    }

    /**
     * Copies every action field except system and parent fields into a new TriggerActRecord and
     * turns reference fields into plain values. It then adds the status, the queue token and, when
     * a doc is present, the doc's module, id, entity name and XML. Returns null if a DataException
     * occurs.
     */
    private DynamicEntity constructTriggerActRecord(final DynamicEntity doc, final DynamicEntity triggerAction) {
        try {
            DynamicEntity triggerActRecord = DynamicEntityModel.createDynamicEntity("TriggerActRecord");

            for (String key : triggerAction.keySet()) {
                if ("id".equals(key) || "createdOn".equals(key) || "createUser".equals(key) || "updatedOn".equals(key)
                        || "updateUser".equals(key) || "parentId".equals(key)) {
                    // ignore system field and parent field
                    continue;
                }

                if ("cpmTemplateId".equals(key)) {
                    // Template references are copied as their ids, and the field is left out
                    // entirely when the reference is empty.
                    DynamicEntity entity = triggerAction.getEntity("cpmTemplateId");
                    if (entity != null) {
                        triggerActRecord.put("cpmTemplateId", entity.getId());
                    }
                } else if ("cpmTaskTemplateId".equals(key)) {
                    DynamicEntity entity = triggerAction.getEntity("cpmTaskTemplateId");
                    if (entity != null) {
                        triggerActRecord.put("cpmTaskTemplateId", entity.getId());
                    }
                } else if ("notificationId".equals(key)) {
                    // A notification reference becomes its id; when no entity is found, the
                    // field's string value is copied instead.
                    DynamicEntity entity = triggerAction.getEntity("notificationId");
                    if (entity != null) {
                        triggerActRecord.put("notificationId", entity.getId());
                    } else {
                        triggerActRecord.put("notificationId", triggerAction.getString("notificationId"));
                    }
                } else if ("rejectReasonId".equals(key)) {
                    DynamicEntity entity = triggerAction.getEntity("rejectReasonId");
                    if (entity != null) {
                        // The reject reason is stored by its code, not by its id.
                        triggerActRecord.put("rejectReasonId", entity.getString("code"));
                    } else {
                        triggerActRecord.put("rejectReasonId", triggerAction.getString("rejectReasonId"));
                    }
                } else {
                    triggerActRecord.put(key, triggerAction.get(key));
                }
            }

            // These are set after the copy loop, so any status or queueToken copied from the
            // action is always overwritten.
            triggerActRecord.put("status", PENDING);
            triggerActRecord.put("queueToken", constructQueueToken(doc, triggerAction));

            if (doc != null) {
                triggerActRecord.put("docModule", EntityDefManager.getModuleCodeByEntityName(doc.getEntityName()));
                triggerActRecord.put("docId", doc.getId());
                triggerActRecord.put("docEntityName", doc.getEntityName());
                triggerActRecord.put("doc", DynamicEntityModel.getEntityAsXml(doc));
            }
            return triggerActRecord;
        } catch (DataException e) {
            logger.warn(e.getId(), "Unable to find match trigger", e);
        }

        return null;
    }

    /**
     * Builds the queue token according to the action type:
     * 1: entityName_entityId_actionType_[cpmTemplateId]_[cpmTaskTemplateId]
     * 2: global_actionType when there is no doc, otherwise entityName_entityId_actionType
     * 3: entityName_entityId_customClass
     * other: entityName_entityId
     */
    private String constructQueueToken(DynamicEntity doc, DynamicEntity triggerAction) {
        // Example: actionType 1, a doc with entity name Item and id A1, a cpmTemplateId entity
        // with id T9 and no task template, gives the token Item_A1_1_T9. Every type except 2 reads
        // the doc's name and id, so those types need a non-null doc, and actionType itself must be
        // a non-null Long.
        Long actionType = (Long) triggerAction.get("actionType");
        if (actionType.longValue() == 1L) {
            String token = doc.getEntityName() + "_" + doc.getId() + "_" + actionType;
            DynamicEntity cpmTemplate = triggerAction.getEntity("cpmTemplateId");
            if (cpmTemplate != null) {
                token += "_" + cpmTemplate.getId();
            }
            DynamicEntity cpmTaskTemplate = triggerAction.getEntity("cpmTaskTemplateId");
            if (cpmTaskTemplate != null) {
                token += "_" + cpmTaskTemplate.getId();
            }

            return token;
        } else if (actionType.longValue() == 2L) {
            if (doc == null) {
                // With type 2 and no doc, the token is global_2.
                return GLOBAL + "_" + actionType;
            } else {
                return doc.getEntityName() + "_" + doc.getId() + "_" + actionType;
            }
        } else if (actionType.longValue() == 3L) {
            return doc.getEntityName() + "_" + doc.getId() + "_" + triggerAction.get("customClass");
        }
        return doc.getEntityName() + "_" + doc.getId();
    }


    protected abstract boolean canHandlerEventType(int eventType);

    /**
     * Builds a CntCondition from the fields of the listener's docCondition; returns null when none
     * is set, which findMatchedTriggers treats as a match.
     */
    private static Condition constructConditionFromEntity(DynamicEntity conditionEnt) {
        if (conditionEnt == null) {
            return null;
        }

        CntCondition condition = new CntCondition();
        condition.setDomainId(conditionEnt.getString("domainId"));
        condition.setId(conditionEnt.getId());
        condition.setExpression(conditionEnt.getString("expression"));
        condition.setName(conditionEnt.getString("name"));

        return condition;
    }

    /**
     * Returns null both for blank XML and for XML that fails to parse, so callers cannot tell the
     * two apart; the parse failure is only logged.
     */
    protected DynamicEntity getNullableEntity(DynamicEntity eventEntity, String propName, int entityVersion) {
        String xml = eventEntity.getString(propName);
        if (StringUtils.isBlank(xml)) {
            logger.debug(String.format("EventEntity[%1$s] is blank ", propName));
            return null;
        }

        try {
            DynamicEntity result = DynamicEntityModel.toDynamicEntityWithoutValidation(
                    eventEntity.getString("entityName"), entityVersion, xml);
            return result;
        } catch (DataException e) {
            logger.warn("WARN", "Cannot convert back to entity", e);
        }
        return null;
    }

    protected Long getRequireType(DynamicEntity triggerListener) {
        Object requireTypeObj = triggerListener.get("requireType");
        // requireType may be a reference entity, whose code is used, or a plain number; a missing
        // value gives 0, which matches neither REQUIRE_TYPE_ALL nor REQUIRE_TYPE_ANY.
        if (requireTypeObj instanceof DynamicEntity) {
            return ((DynamicEntity) requireTypeObj).getLong("code", 0L);
        }
        return triggerListener.getLong("requireType", 0L);
    }

    protected boolean matchAllSpecifiedCondition(final Collection<DynamicEntity> listenerCriterias,
            DynamicEntity beforeValue, DynamicEntity afterValue) {
        // An empty collection returns true here, but false in matchAnySpecifiedCondition.
        for (DynamicEntity listenerCriteria : listenerCriterias) {
            if (!matchCriteria(listenerCriteria, beforeValue, afterValue)) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchAnySpecifiedCondition(final Collection<DynamicEntity> listenerCriterias,
            DynamicEntity beforeValue, DynamicEntity afterValue) {
        for (DynamicEntity listenerCriteria : listenerCriterias) {
            // Stops at the first criterion that matches.
            if (matchCriteria(listenerCriteria, beforeValue, afterValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default never matches, so subclasses that use the all/any helpers must override it. With
     * the default, matchAll fails on any non-empty collection and matchAny always fails.
     */
    protected boolean matchCriteria(DynamicEntity listenerCriteria, DynamicEntity valueBefore, DynamicEntity valueAfter) {
        return false;
    }

    private static DynamicEntity loadUserEntityByUserName(String userName) throws DataException {
        DynamicEntity userEntity = null;
        // Splits on the last '@': u1@d1 gives loginId u1 and domainId d1. Without an '@', the
        // domainId is empty and the loginId is the whole name.
        String domainId = StringUtils.substringAfterLast(userName, "@");
        String loginId = StringUtils.substringBeforeLast(userName, "@");
        Criterion criterion = new Criterion("User");
        criterion.addRestriction(Restriction.eq("loginId", loginId));
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        userEntity = DynamicEntityModel.findUniqueBy(criterion, false);
        return userEntity;
    }
}
