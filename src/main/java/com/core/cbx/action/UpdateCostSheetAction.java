/*
 * Applies a cost sheet to its owning document through the cost sheet update worker. Returns code 3
 * and changes nothing when the cost sheet belongs to another document, otherwise code 0 with the
 * cost sheet.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UpdateCostSheet;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.CostSheetUpdateWorkerAction;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Update cost sheet document to document
 */
public class UpdateCostSheetAction extends BaseAction<UpdateCostSheet> implements Transactional {

	@Override
	protected void process(UpdateCostSheet actionContext) throws ActionException {
		DynamicEntity costSheet = actionContext.getCostSheet();
		DynamicEntity doc = actionContext.getDoc();
		// E.g. doc id A with cost sheet docId B gives code 3; a missing docId also fails unless
		// the doc id is null too.
		if(!StringUtils.equals(doc.getId(), costSheet.getString("docId"))){
			actionContext.setResult("RETURN_CODE", "3");		    
            return;
		}
		
		CostSheetUpdateWorkerAction costSheetUpdateWorkerAction = new CostSheetUpdateWorkerAction(doc, costSheet);
		costSheetUpdateWorkerAction.execute();
		
		actionContext.setResult("RETURN_CODE", "0");
		actionContext.setResult("docEntity", costSheet);
	}
	
}
