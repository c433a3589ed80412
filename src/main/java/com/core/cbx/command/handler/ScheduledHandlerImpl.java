/*
 * Base for scheduled jobs: subclasses must supply processJob, while init, handleError and destroy
 * do nothing by default.
 */
package com.core.cbx.command.handler;

public abstract class ScheduledHandlerImpl{

	public void init(){};

	public abstract void processJob();

	public void handleError(){};
	
	public void destroy() {};
}
