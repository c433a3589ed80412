package com.core.cbx.command;

import com.core.cbx.command.handler.CommandHandler;
import com.core.cbx.command.handler.RouterHandler;
import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.command.thread.HeartbeatThread;
import com.core.cbx.command.thread.ShutdownHookThread;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.jms.JmsModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Runs one command listener process: it joins the command handlers of a "CommandListener" to the
 * queues of their command types and keeps them listening until the process is stopped.
 * <p/>
 * A "CommandHandler" entity names its handler class ("className") and the command type it
 * handles ("commandType"), which is also the name of the queue it listens on. A "CommandRouter"
 * entity is handled by {@link RouterHandler} on the {@link RouterHandler#QUEUE_ALIAS} queue.
 */
public final class ListenerManager {

    private static final CNTLogger LOGGER = LogFactory.getLogger(ListenerManager.class);

    private static final String ENTITY_COMMAND_LISTENER = "CommandListener";
    private static final String ENTITY_COMMAND_HANDLER = "CommandHandler";
    private static final String ENTITY_COMMAND_ROUTER = "CommandRouter";

    private static final String FIELD_NAME = "name";
    private static final String FIELD_CLASS_NAME = "className";
    private static final String FIELD_COMMAND_TYPE = "commandType";

    /**
     * Created eagerly, so there is one manager per class loader.
     */
    private static final ListenerManager INSTANCE = new ListenerManager();

    /** The "CommandListener" entity of this process. */
    private DynamicEntity listenerEntity;

    /** One message listener per handler, in the order the handlers were given. */
    private final List<CommandMessageListener> messageListeners = new ArrayList<CommandMessageListener>();

    /** The handlers of messageListeners, at the same positions. */
    private final List<CommandHandler> handlers = new ArrayList<CommandHandler>();

    /**
     * Prevents a second shutdown hook when start is called again.
     */
    private boolean shutdownHookAdded = false;

    private ListenerManager() {
    }

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the listener and its handlers and initializes each handler. No transaction is held
     * around the handlers: each saves its state before its heartbeat starts, and the heartbeat
     * must find it.
     *
     * @param listenerName name of the "CommandListener" entity
     * @param handlerNames names of the handlers to run; null or empty runs every "CommandHandler"
     * @throws SystemException if the listener, a handler or a handler class is not found, or a
     *             handler fails to initialize
     */
    public synchronized void init(String listenerName, List<String> handlerNames) throws SystemException {
        LOGGER.info("Initializing command listener: " + listenerName + ", handlers: " + handlerNames);

        listenerEntity = findByName(ENTITY_COMMAND_LISTENER, listenerName);
        if (listenerEntity == null) {
            LOGGER.error("01070031", "Command listener not found: " + listenerName);
            throw new DataException("01070031", "Command listener not found: " + listenerName);
        }

        // init does not clear earlier handlers, so calling it again appends to both lists.
        for (DynamicEntity handlerEntity : findHandlerEntities(handlerNames)) {
            CommandHandler handler = createHandler(handlerEntity);
            // If a handler fails to initialize, the handlers before it stay in the lists, already
            // initialized.
            handler.init(listenerEntity, handlerEntity);
            String commandType = getCommandType(handlerEntity);

            // Both lists are appended together so their positions match. stop pairs them by index.
            handlers.add(handler);
            messageListeners.add(new CommandMessageListener(handler, commandType));
            LOGGER.info("Command handler " + handlerEntity.getString(FIELD_NAME) + " is joined to queue "
                    + commandType);
        }
    }

    /**
     * Starts listening on the queue of every handler, the heartbeat of the listener, and a
     * shutdown hook that stops the listener when the process ends.
     *
     * @throws DataException if a queue cannot be listened on, or init was not called
     */
    public synchronized void start() throws DataException {
        // init must have found a listener first.
        if (listenerEntity == null) {
            throw new DataException("01070030", "Command listener entity can not be blank.");
        }

        if (!shutdownHookAdded) {
            Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
            shutdownHookAdded = true;
        }

        // If one queue fails, the queues before it are already listening and the heartbeat is not
        // started.
        for (CommandMessageListener messageListener : messageListeners) {
            CommandQueueModel.startCommandMessageListener(messageListener);
            LOGGER.info("Started listening on queue " + messageListener.getCommandType());
        }

        new HeartbeatThread(listenerEntity).start();
    }

    /**
     * Blocks the calling thread until it is interrupted; the process is ended by killing it.
     */
    public void sleepForever() {
        while (true) {
            try {
                // Long.MAX_VALUE milliseconds is effectively forever. The loop sleeps again if the
                // sleep ever returns.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                LOGGER.warn("WARN", "Command listener thread is interrupted.", e);
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Stops listening on every queue and destroys the handlers. Each handler is stopped even if
     * another fails; calling stop again does nothing.
     *
     * @throws DataException if a handler fails to stop
     */
    public synchronized void stop() throws DataException {
        SystemException error = null;

        for (int i = 0; i < messageListeners.size(); i++) {
            String commandType = messageListeners.get(i).getCommandType();
            // Listening on the queue stops before its handler is destroyed.
            JmsModel.stopMessageListener(commandType);
            try {
                handlers.get(i).destroy();
            } catch (SystemException e) {
                LOGGER.error(e.getId(), "Error in stopping command handler on queue " + commandType, e);
                if (error == null) {
                    // Only the first failure becomes the cause. Later ones are only logged.
                    error = e;
                }
            }
            LOGGER.info("Stopped listening on queue " + commandType);
        }
        // Cleared even when a handler failed, so a second stop does nothing and init can rebuild
        // the lists.
        messageListeners.clear();
        handlers.clear();

        if (error != null) {
            throw new DataException("01070032", "Error in stopping command handlers.", error);
        }
    }

    /**
     * Handlers given by name are looked up as "CommandHandler" and then as "CommandRouter".
     */
    private static List<DynamicEntity> findHandlerEntities(List<String> handlerNames) throws DataException {
        // With no names given, only "CommandHandler" entities run. Routers are included only by
        // name.
        if (CollectionUtils.isEmpty(handlerNames)) {
            return DynamicEntityModel.findEntities(new Criterion(ENTITY_COMMAND_HANDLER), true);
        }

        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        for (String handlerName : handlerNames) {
            // A handler takes precedence over a router of the same name.
            DynamicEntity handlerEntity = findByName(ENTITY_COMMAND_HANDLER, handlerName);
            if (handlerEntity == null) {
                handlerEntity = findByName(ENTITY_COMMAND_ROUTER, handlerName);
            }
            if (handlerEntity == null) {
                LOGGER.error("01070020", "Command handler not found: " + handlerName);
                throw new DataException("01070020", "Command handler not found: " + handlerName);
            }
            result.add(handlerEntity);
        }
        return result;
    }

    private static DynamicEntity findByName(String entityName, String name) throws DataException {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq(FIELD_NAME, name));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    private static CommandHandler createHandler(DynamicEntity handlerEntity) throws DataException {
        if (ENTITY_COMMAND_ROUTER.equals(handlerEntity.getEntityName())) {
            return new RouterHandler();
        }

        String className = handlerEntity.getString(FIELD_CLASS_NAME);
        try {
            // Any failure, including a class that is not a CommandHandler, becomes DataException
            // 01070033.
            return (CommandHandler) ClassUtils.getClass(className).newInstance();
        } catch (Exception e) {
            LOGGER.error("01070033", "Fail to create command handler: " + className, e);
            throw new DataException("01070033", "Fail to create command handler: " + className, e);
        }
    }

    private static String getCommandType(DynamicEntity handlerEntity) {
        if (ENTITY_COMMAND_ROUTER.equals(handlerEntity.getEntityName())) {
            // Every router listens on the same alias queue, whatever its own fields say.
            return RouterHandler.QUEUE_ALIAS;
        }
        return handlerEntity.getString(FIELD_COMMAND_TYPE);
    }
}
