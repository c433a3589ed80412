/*
 * Scheduled job that runs every trigger action queue under the executor name "ScheduledTrigger".
 */
package com.core.cbx.command.handler;

import com.core.cbx.task.handler.ScheduledHandlerImpl;
import com.core.cbx.trigger.TriggerActionExecutor;

public class ScheduledTriggerActionClearanceHandler extends ScheduledHandlerImpl{

	private static final String TRIGGER_ACTION_NAME = "ScheduledTrigger";
	
	@Override
	public void processJob() {
		
		// The name is set through a static setter before executeAllQueues, so the run uses this
		// job's name.
		TriggerActionExecutor.setName(TRIGGER_ACTION_NAME);
		TriggerActionExecutor.executeAllQueues();
	
	}

}
