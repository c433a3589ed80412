/*
 * Scheduled handler whose processJob does no work.
 */
package com.core.cbx.task.handler;

public class CommandMessageTimeoutChecker extends ScheduledHandlerImpl {

    @Override
    protected void processJob() {
        // Nothing to process
    }
}
