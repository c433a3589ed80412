/*
 * Base for trigger actions: keeps the trigger action record given at construction and a finished
 * flag that subclasses set, and lets every action process unless overridden.
 */
package com.core.cbx.trigger;

import com.core.cbx.data.entity.DynamicEntity;

public abstract class AbstractTriggerAction implements TriggerAction
{
	private boolean finished = false;
	
	private final DynamicEntity triggerActRecord;
	
	public AbstractTriggerAction(DynamicEntity triggerActRecord)
	{
		this.triggerActRecord = triggerActRecord;
	}
	
	protected void setFinished()
	{
		this.finished = true;
	}
	
	public boolean isFinished()
	{
		return this.finished;
	}

	@Override
	public boolean canProcess()
	{
		return true;
	}

	public DynamicEntity getTriggerActRecord()
	{
		return this.triggerActRecord;
	}
	
}
