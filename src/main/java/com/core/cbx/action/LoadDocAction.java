/*
 * Loads a document by module id, entity version and id through LoadDocWorkerAction, marks it read
 * through DocReadMarkWorkerAction, and returns it as "docEntity".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.DocReadMarkWorkerAction;
import com.core.cbx.action.workerAction.LoadDocWorkerAction;
import com.core.cbx.data.entity.DynamicEntity;

public class LoadDocAction extends BaseAction<LoadDoc> {

	@Override
	public void process(LoadDoc actionContext) throws ActionException {

		LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(actionContext.getModuleId(),
				actionContext.getEntiyVersion(), actionContext.getId());
		loadDocWorkerAction.execute();

		DynamicEntity entity = loadDocWorkerAction.getEntity();
		
		// Works on the entity the load worker returned, so it must run after that worker has
		// executed.
		DocReadMarkWorkerAction docReadMarkWorkerAction = new DocReadMarkWorkerAction(entity);
		docReadMarkWorkerAction.execute();

		actionContext.setResult("docEntity", entity);
	}
	
	/**
	 * Empty override skips pre-authorization, while post-authorization keeps the inherited check.
	 */
	@Override
	protected void preAuthorize(LoadDoc actionContext) throws ActionException {
	}
	
	@Override
	protected void postAuthorize(LoadDoc actionContext) throws ActionException {
		super.postAuthorize(actionContext);
	}

}
