/*
 * Recalculates one cost sheet against its document with a new CostCalculator on every execute, and
 * wraps a DataException as ActionException 010060. The getters return the two inputs as they were
 * passed in.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.costing.CostCalculator;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class CostSheetUpdateWorkerAction implements WorkerAction {

	private final DynamicEntity doc;

	private final DynamicEntity costSheet;

	public CostSheetUpdateWorkerAction(DynamicEntity doc,
			DynamicEntity costSheet) {
		this.doc = doc;
		this.costSheet = costSheet;
	}

	public void execute() throws ActionException {
		try {
			CostCalculator costCalculator = new CostCalculator();
			costCalculator.calculate(doc, costSheet);
		} catch (DataException e) {
			throw new ActionException("010060",e);
		}
	}

	public DynamicEntity getDoc() {
		return doc;
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}
}
