package com.core.cbx.command.handler;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Map;

/**
 * Interface of command handler.
 * A command handler is a system component that is used to handle the command messages according to different business logics and policies.
 * It listens on a command type and handles the command messages in order to make some changes to the system.
 */
public interface CommandHandler {

    /**
     * Initialize the handler instance.
     * @param listenerEntity    The entity instance of "CommandListener".
     * @param handlerEntity     The entity instance of "CommandHandler".
     * @throws SystemException
     */
    void init(DynamicEntity listenerEntity, DynamicEntity handlerEntity) throws SystemException;

    /**
     * Start handling the commands.
     * @throws DataException
     */
    void start() throws DataException;

    /**
     * Process a command message.
     * @param command   The command message.
     * @param context   The system context.
     * @throws SystemException
     */
    void process(Command command, Map<String, Object> context) throws SystemException;

    /**
     * Stop the handler.
     * @throws SystemException
     */
    void destroy() throws SystemException;

    /**
     * Report handler processing error.
     * @throws SystemException
     */
    void handlerError() throws SystemException;
}
