/*
 * Saves a read mark for one document, given by entity name and id, through DocReadMarkManager. A
 * denied data access is turned into ActionDenyException, and any other DataException into
 * ActionException 010001. The constructor that takes an entity rejects null with 000002.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.doc.service.DocReadMarkManager;

/**
 * 
 * 记录文档已阅读标记.
 * 
 * DocReadMarkWorkerAction
 * 
 * 
 */
public class DocReadMarkWorkerAction implements WorkerAction {

	private final String entityName;
	private final String docId;
	
	/**
	 * No checks are done here; the name and id go to the manager exactly as given.
	 */
	public DocReadMarkWorkerAction(String entityName, String docId) {
		this.entityName=entityName;
		this.docId=docId;
	}
	
	/**
	 * Reads name and id once, so later changes to the entity are not seen by execute.
	 */
	public DocReadMarkWorkerAction(DynamicEntity doc) throws ActionException {
		if (doc == null) {
			throw new ActionException("000002","Failed to load the document");
		}
		this.entityName=doc.getEntityName();
		this.docId=doc.getId();
	}

	public void execute() throws ActionException {
		try {
			DocReadMarkManager.saveDocReadMark(entityName, docId);
		} catch (DataDenyException e) {
			throw new ActionDenyException("Data deny exception in LoadDocWorkerAction. ",e);
		}catch (DataException e) {
			throw new ActionException("010001","Failed to load the document",e);
		}
	}
		
}
