/*
 * Carries the inputs for refreshing a CPM template against a document. The document goes to the
 * base context. The entity list and three flags stay here for a handler to read through the
 * getters, and the setters can change them after construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public class RefreshCpmTemplate extends BaseSystemActionContext {
	private boolean keepExistingTasks;
	private boolean applyPastEvents;
	private boolean generateNotification;

	private List<DynamicEntity> applyEntities;

	/**
	 * Stores the list reference as given, without copying, so later changes the caller makes to
	 * that list show through getApplyEntities.
	 */
	public RefreshCpmTemplate(DynamicEntity doc, List<DynamicEntity> applyEntities, boolean keepExistingTasks, boolean applyPastEvents, boolean generateNotification) {
		super(doc);
		this.applyEntities = applyEntities;
		this.keepExistingTasks = keepExistingTasks;
		this.applyPastEvents = applyPastEvents;
		this.generateNotification = generateNotification;
	}

	/**
	 * Uses these defaults: keep existing tasks true, apply past events false, generate
	 * notification false.
	 */
	public RefreshCpmTemplate(DynamicEntity doc, List<DynamicEntity> applyEntities) {
		this(doc, applyEntities, true, false, false);
	}

	public boolean isKeepExistingTasks() {
		return keepExistingTasks;
	}

	public boolean isApplyPastEvents() {
		return applyPastEvents;
	}

	public boolean isGenerateNotification() {
		return generateNotification;
	}

	public void setKeepExistingTasks(boolean keepExistingTasks) {
		this.keepExistingTasks = keepExistingTasks;
	}

	public void setApplyPastEvents(boolean applyPastEvents) {
		this.applyPastEvents = applyPastEvents;
	}

	public void setGenerateNotification(boolean generateNotification) {
		this.generateNotification = generateNotification;
	}

	public List<DynamicEntity> getApplyEntities() {
		return applyEntities;
	}

	public void setApplyEntities(List<DynamicEntity> applyEntities) {
		this.applyEntities = applyEntities;
	}
}
