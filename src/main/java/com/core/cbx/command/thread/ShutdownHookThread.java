/*
 * Logs that the program is shutting down, performs a backend login, then stops the listener
 * manager, logging any exception.
 */
package com.core.cbx.command.thread;

import com.core.cbx.command.ListenerManager;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.task.TaskModel;

public class ShutdownHookThread extends Thread {

    private static final CNTLogger LOGGER = LogFactory
            .getLogger(ShutdownHookThread.class);
    
    @Override
    public void run(){
        try {
            
            LOGGER.info("Program is shutting down");
            // If this throws, stop() below is skipped and the exception is only logged.
            TaskModel.backendLogin();
            ListenerManager.getInstance().stop();
        }catch(Exception e) {
            LOGGER.error("Exception", "Exception in shutting down", e);
        }
    }
}
