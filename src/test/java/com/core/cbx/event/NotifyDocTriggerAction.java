/*
 * Rebuilds the saved document from a trigger action record and sends the record's notification
 * profile about it. The record carries the entity name and the document as a string; the document
 * is rebuilt against the latest version of that entity's definition without validation. Any
 * failure becomes a TriggerActionException, and only a completed send reaches setFinished.
 */
package com.core.cbx.event;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.trigger.AbstractTriggerAction;
import com.core.cbx.trigger.exception.TriggerActionException;

/**
 * A custom trigger action (action type 3) of EventTriggerTest: sends the notification profile of
 * the record (notificationId) about the record's document.
 */
public class NotifyDocTriggerAction extends AbstractTriggerAction {

    public NotifyDocTriggerAction(DynamicEntity triggerActRecord) {
        super(triggerActRecord);
    }

    @Override
    public void execute() throws TriggerActionException {
        DynamicEntity record = getTriggerActRecord();
        try {
            String entityName = record.getString("docEntityName");
            DynamicEntity doc = DynamicEntityModel.toDynamicEntityWithoutValidation(entityName,
                    EntityDefManager.getLatestEntityVersion(entityName), record.getString("doc"));
            NotificationModel.sendNotification(record.getString("notificationId"), doc, null);
        } catch (Exception e) {
            throw new TriggerActionException("000001", "Fail to notify", e);
        }
        setFinished();
    }
}
