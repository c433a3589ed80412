/*
 * Confirms a document by setting its editing status to confirmed and giving it version 1 when it
 * has none or has 0; a null document raises ActionException 010035.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * 
 * 
 * ConfirmDocWorkerAction
 *
 */
public class ConfirmDocWorkerAction implements WorkerAction {

	private final DynamicEntity doc;
	
	
	public ConfirmDocWorkerAction(DynamicEntity doc){
		this.doc = doc;
	}
	
	public void execute() throws ActionException {
		if(doc==null){
			throw new ActionException("010035","Doc is null");
		}
		doc.putValue("editingStatus", "confirmed");
		// A version already above zero, such as 4, stays unchanged.
		if(doc.getVersion() == null || doc.getVersion().longValue() == 0){
			doc.setVersion(1L);
		}
	}

	public DynamicEntity getDoc() {
		return doc;
	}
}
