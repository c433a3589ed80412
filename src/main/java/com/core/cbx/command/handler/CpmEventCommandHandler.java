/*
 * Turns a command's first payload into an "Event" entity using the latest version of that entity
 * definition, without validation. It then picks an EventHandler by the entity's eventType and
 * passes the entity to it. Commands with no payloads are ignored, and any exception is logged and
 * not rethrown.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.event.EventHandler;
import com.core.cbx.event.EventHandlerFactory;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class CpmEventCommandHandler extends CommandHandlerImp {

    private final CNTLogger logger = LogFactory.getLogger(CpmEventCommandHandler.class);

    @SuppressWarnings("Since15")
    @Override
    protected void processMessage(Command command, Map<String, Object> context) throws DataException {
        if (CollectionUtils.isEmpty(command.getPayloads())) {
            return;
        }
        try {
            // Only the first payload is used; any further payloads are ignored.
            String payload = command.getPayloads().get(0);

            int entityVersion = EntityDefManager.getLatestEntityVersion("Event");
            DynamicEntity eventEntity = DynamicEntityModel.toDynamicEntityWithoutValidation("Event", entityVersion, payload);

            // The eventType value is cast to Long, so any other stored type raises a
            // ClassCastException, which the catch below logs.
            EventHandler handler = EventHandlerFactory.getEventHandler((Long) eventEntity.get("eventType"));
            handler.handle(eventEntity);
        } catch (Exception e) {
            // Because the exception is swallowed, process still goes on to postProcess and records
            // the command as executed.
            logger.error("error", "Fail to process the message", e);
        }


    }


}
