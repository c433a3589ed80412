package com.core.cbx.action.workerAction;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;

/**
 * Base class for worker actions that run before an import.
 */
public abstract class AbstractPreImportWorkerAction implements WorkerAction {

	/** msg message */
	protected MessageLogger msgLogger;
	/** entity */
	private DynamicEntity entity;

	/**
	 * Getter method for property <tt>entity</tt>.
	 * 
	 * @return property value of entity
	 */
	public DynamicEntity getEntity() {
		// Returns null until setEntity has been called; this base class never assigns the field
		// itself.
		return entity;
	}

	/**
	 * Setter method for property <tt>entity</tt>.
	 * 
	 * 
	 * @param entity
	 *            value to be assigned to property entity
	 */
	public void setEntity(DynamicEntity entity) {
		this.entity = entity;
	}

	/**
	 * Setter method for property <tt>msgLogger</tt>.
	 * 
	 * @param msgLogger
	 *            value to be assigned to property msgLogger
	 */
	public void setMsgLogger(MessageLogger msgLogger) {
		// The field is protected so that subclasses can log through it directly; it stays null
		// unless this setter is called first.
		this.msgLogger = msgLogger;
	}

}
