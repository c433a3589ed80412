/*
 * Matches listeners of event type 1 whose actionId equals the event's actionId.
 */
package com.core.cbx.event;

import com.core.cbx.data.entity.DynamicEntity;

public class ActionEventHandler extends AbstractEventHandler {

    @Override
    protected boolean matchedSpecifiedCondition(DynamicEntity triggerListener, DynamicEntity doc,
            DynamicEntity beforeValue, DynamicEntity afterValue, DynamicEntity eventEntity) {
        // equals is called on the listener's value, so the listener must have an actionId; a null
        // on the event side just fails the match.
        return triggerListener.get("actionId").equals(eventEntity.get("actionId"));
    }

    @Override
    protected boolean canHandlerEventType(int eventType) {
        return eventType == 1;
    }

}
