/*
 * Contract for one trigger step; processQueue checks canProcess, calls execute, then reads
 * isFinished.
 */
package com.core.cbx.trigger;

import com.core.cbx.trigger.exception.TriggerActionException;

public interface TriggerAction {

    public void execute() throws TriggerActionException;

    public boolean isFinished();

    public boolean canProcess();
}
