/*
 * Hands cost-sheet loading for the given document to LoadCostSheetWorkerAction and stores the
 * worker's cost sheet back on the context.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadCostSheet;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LoadCostSheetWorkerAction;
import com.core.cbx.data.entity.DynamicEntity;

public class LoadCostSheetAction extends BaseAction<LoadCostSheet> {
	
	@Override
	protected void process(LoadCostSheet actionContext) throws ActionException {

		DynamicEntity doc = actionContext.getDoc();

		LoadCostSheetWorkerAction loadCostSheetWorkerAction = new LoadCostSheetWorkerAction(doc);
		// execute must run before getCostSheet is read.
		loadCostSheetWorkerAction.execute();

		actionContext.setCostSheet(loadCostSheetWorkerAction.getCostSheet());
		
	}

}
