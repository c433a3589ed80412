/*
 * Produces a document ready for a new edit. It either takes a given entity or creates a default
 * one for an entity name, optionally with a section, parent and main entity. It then strips the
 * status, audit and version fields and marks the document as new and locked. A DataException from
 * creation becomes ActionException 010009.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

/**
 * 
 * 全局性新建文档的ACTION， 
 * 
 * NewDocWorker
 * 
 * 
 */
public class NewDocWorkerAction implements WorkerAction {

	private final CNTLogger logger = LogFactory.getLogger(NewDocWorkerAction.class);
	private String entityName;

	private DynamicEntity doc;
	
	private String sectionId;
	private DynamicEntity parentEntity;
	private DynamicEntity mainEntity;

	/**
	 * The given entity is reset in place rather than copied, and the entity name stays null.
	 */
	public NewDocWorkerAction(DynamicEntity doc) {
		this.doc = doc;
	}

	public NewDocWorkerAction(String entityName) {
		this.entityName = entityName;
	}

	public NewDocWorkerAction(String entityName, String sectionId,
			DynamicEntity parentEntity, DynamicEntity mainEntity) {
		this.entityName = entityName;
		this.sectionId = sectionId;
		this.parentEntity = parentEntity;
		this.mainEntity = mainEntity;
	}

	public void execute() throws ActionException {
		logger.debug("NewDocWorker Begin.");
		try {
			// Creation happens only while doc is null, so a second execute resets the same
			// document again instead of creating another one.
			if (null == doc) {
				doc = DynamicEntityModel.createDefaultEntity(this.entityName,
						this.parentEntity, this.mainEntity,
						this.sectionId);
			}
			setDocSystemStatus(doc);
		} catch (DataException e) {
			throw new ActionException("010009","Failed to create the document", e);
		}
		logger.debug("NewDocWorker End.");
	}

	private void setDocSystemStatus(DynamicEntity doc) {
		// Removing these fields means nothing from a source document's state, authorship or
		// version carries over to the new one.
		doc.remove("docStatus");

		doc.remove("editingStatus");
		doc.remove("status");
		doc.remove("updateUser");
		doc.remove("updatedOn");
		doc.remove("createdOn");
		doc.remove("createUser");
		doc.remove("version");
		doc.putValue("internalStatus", "$new");
		// Marked as locked from the start, which matches LockDocWorkerAction treating new
		// documents as locked.
		doc.putValue("lockingStatus","$locked");

	}

	/**
	 * @return the doc
	 */
	public DynamicEntity getDoc() {
		return doc;
	}

	/**
	 * @return the sectionId
	 */
	public String getSectionId() {
		return sectionId;
	}

	/**
	 * @param sectionId
	 *            the sectionId to set
	 */
	public void setSectionId(String sectionId) {
		// The setters take effect only on an execute that still has to create the document.
		this.sectionId = sectionId;
	}

	/**
	 * @return the parentEntity
	 */
	public DynamicEntity getParentEntity() {
		return parentEntity;
	}

	/**
	 * @param parentEntity
	 *            the parentEntity to set
	 */
	public void setParentEntity(DynamicEntity parentEntity) {
		this.parentEntity = parentEntity;
	}

	/**
	 * @return the mainEntity
	 */
	public DynamicEntity getMainEntity() {
		return mainEntity;
	}

	/**
	 * @param mainEntity
	 *            the mainEntity to set
	 */
	public void setMainEntity(DynamicEntity mainEntity) {
		this.mainEntity = mainEntity;
	}

}
