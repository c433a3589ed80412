/*
 * Base for scheduled jobs. The scheduler calls init with the scheduler entity and the run context,
 * then process runs preProcess, the subclass's processJob and postProcess in that order.
 * postProcess marks the entity inactive and complete and stamps its end time, while handlerError
 * marks it failed. Both do nothing when no entity is set, and an exception from processJob skips
 * postProcess.
 */
package com.core.cbx.task.handler;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.Map;

public abstract class ScheduledHandlerImpl {
	private static final String FAILED = "failed";
	private static final String INACTIVE = "inactive";
	private static final String COMPLETE = "complete";

	protected DynamicEntity schedulerEntity;
	protected Map<String, Object> context;

	protected final CNTLogger logger = LogFactory.getLogger(getClass());

	public void init(DynamicEntity schedulerEntity, Map<String, Object> context) {
		setSchedulerEntity(schedulerEntity);
		this.context = context;
	}

	public void process() {
		preProcess();
		processJob();
		postProcess();
	}

	public void handlerError() {
		if (schedulerEntity != null) {
			schedulerEntity.putValue("lastRunStatus", FAILED);
		}
	}

	/**
	 * Hook for releasing resources held by the handler; does nothing by default.
	 */
	public void destory() {
	}

	protected void preProcess() {
	}

	/**
	 * Subclasses read run parameters such as args and start times from context, so init must run
	 * first.
	 */
	protected abstract void processJob();

	protected void postProcess() {
		if (schedulerEntity != null) {
			schedulerEntity.putValue("status", INACTIVE);
			schedulerEntity.putValue("lastRunStatus", COMPLETE);
			schedulerEntity.putValue("lastEndOn", DateTime.now());
		}
	}

	public void setSchedulerEntity(DynamicEntity schedulerEntity) {
		this.schedulerEntity = schedulerEntity;
	}

}
