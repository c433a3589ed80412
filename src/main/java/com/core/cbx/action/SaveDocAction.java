/*
 * Saves the given document through the save worker, then marks it as read, and returns the
 * document under docEntity.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Save the specified document into database.
 */
public class SaveDocAction<T extends SaveDoc> extends BaseAction<T> implements Transactional,
		CheckDocLockByOthers {

	/**
	 * Overridden with an empty body, so no post-authorization check is done for this save.
	 */
	@Override
	protected void postAuthorize(T actionContext) throws ActionException {
		//No action here
	}

	@Override
	protected void process(T actionContext) throws ActionException {
		DynamicEntity doc = actionContext.getDoc();
		
		SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(doc);
		saveDocWorkerAction.execute();
		
		// Runs after the save so the read mark applies to the saved document.
		DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(doc);
		docReadMarkWorkerAction.execute();
		
		actionContext.setResult("docEntity", doc);
	}
	
}
