/*
 * Base class for command handlers that runs a fixed lifecycle of init, start, any number of
 * process calls, and destroy. init checks the listener and handler entities, saves a
 * CommandListenerHandler record with status up and starts a HeartbeatThread on that same record.
 * process makes sure a backend user is logged in, then runs preProcess, validate, processMessage
 * and postProcess in order. postProcess and destroy stamp times on the shared record and persist
 * it through TaskModel.
 */
package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.thread.HeartbeatThread;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.task.TaskModel;

import java.util.Map;

/**
 * Abstract base class for {@code CommandHandler} implementation.
 * The extended handlers should implement the method {@code processMessage()} to process the actual messages.
 */
public abstract class CommandHandlerImp implements CommandHandler{

    /**
     * Status values written to the CommandListenerHandler record: up in init, down in destroy.
     */
    protected static final int STATUS_DOWN = 0;
    protected static final int STATUS_UP = 1;

    protected static final CNTLogger LOGGER = LogFactory.getLogger(CommandHandlerImp.class);

    protected DynamicEntity listenerEntity;
    protected DynamicEntity handlerEntity;
    protected DynamicEntity listenerHandlerEntity;
    /**
     * Only cleared by start and destroy; process works on its parameter, not on this field.
     */
    protected Command command;

    @Override
    public void init(final DynamicEntity listenerEntity, DynamicEntity handlerEntity) throws SystemException {
        if (listenerEntity == null) {
            LOGGER.error("01070030", "Command listener entity can not be blank.");
            throw new DataException("01070030", "Command listener entity can not be blank.");
        }
        if (handlerEntity == null) {
            LOGGER.error("01070020", "Command handler entity can not be blank.");
            throw new DataException("01070020", "Command handler entity can not be blank.");
        }

        if (!"CommandListener".equals(listenerEntity.getEntityName())) {
            LOGGER.error("01070021", "Not a valid command listener entity.");
            throw new DataException("01070021", "Not a valid command listener entity.");
        }

        if (!"CommandHandler".equals(handlerEntity.getEntityName())) {
            LOGGER.error("01070022", "Not a valid command handler entity.");
            throw new DataException("01070022", "Not a valid command handler entity.");
        }

        this.listenerEntity = listenerEntity;
        this.handlerEntity = handlerEntity;

        // Create CommandListenerHandler
        DynamicEntity commandListenerHandler = DynamicEntityModel.createDynamicEntity("CommandListenerHandler");
        commandListenerHandler.put("listenerId", listenerEntity.get("id"));
        commandListenerHandler.put("handlerId", handlerEntity.get("id"));
        commandListenerHandler.put("status", STATUS_UP);
        DynamicEntityModel.saveEntity(commandListenerHandler);

        // The heartbeat thread and the postProcess and destroy methods all work on this one entity
        // object.
        listenerHandlerEntity = commandListenerHandler;

        // Monitor the status of handler.
        HeartbeatThread thread = new HeartbeatThread(listenerHandlerEntity);
        thread.start();
    }

    @Override
    public void start() throws DataException {
        command = null;
    }

    @Override
    public void process(Command command, Map<String, Object> context) throws SystemException {
        // Make sure this thread login in backend user session.
        if (AuthenticationUtil.getUser() == null) {
            try {
                TaskModel.backendLogin();
            } catch (SystemException e) {
                throw new DataException(null, "process()", e);
            }
        }

        preProcess(command, context);

        // The default validate always passes; subclasses override it to reject a command before
        // processMessage runs.
        if (!validate(command, context)) {
            LOGGER.error("01070023", "Validate error.");
            throw new DataException("01070023", "Validate error.");
        }

        processMessage(command, context);

        // Runs only if processMessage returned normally, so a thrown exception leaves
        // lastExecutedOn unchanged.
        postProcess(command, context);
    }

    protected void preProcess(Command command, Map<String, Object> context) throws SystemException {

    }

    protected boolean validate(Command command, Map<String, Object> context) throws SystemException {
        return true;
    }

    protected abstract void processMessage(Command command, Map<String, Object> context) throws SystemException ;

    protected void postProcess(Command command, Map<String, Object> context) throws SystemException {
        // Skipped when init was never called or destroy already ran, because the record is null
        // then.
        if (listenerHandlerEntity != null) {
            listenerHandlerEntity.put("lastExecutedOn", DateTime.now());
            TaskModel.updateListenerHandler(listenerHandlerEntity);
        }
    }

    @Override
    public void destroy() throws SystemException {
        // Marks the record down and stamps lastStoppedOn, then clears all references, so a second
        // destroy and any later postProcess do nothing.
        if (listenerHandlerEntity != null) {
            listenerHandlerEntity.put("lastStoppedOn", DateTime.now());
            listenerHandlerEntity.put("status", STATUS_DOWN);
            TaskModel.updateListenerHandler(listenerHandlerEntity);
        }

        listenerEntity = null;
        handlerEntity = null;
        listenerHandlerEntity = null;
        command = null;
    }

    @Override
    public void handlerError() throws SystemException {

    }
}
