/*
 * Finds the CostSheet entities whose docId equals the document's id, sorted by createdOn from
 * newest to oldest, and keeps the first one as the result. getCostSheet returns null before
 * execute or when no sheet matches.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.List;

/**
 * 加载Cost sheet
 */
public class LoadCostSheetWorkerAction implements WorkerAction {

	private final DynamicEntity doc;
	private DynamicEntity costSheet;

	public LoadCostSheetWorkerAction(DynamicEntity doc) {
		this.doc = doc;
	}

	public void execute() throws ActionException {
		try {
			Criterion criterion = new Criterion("CostSheet");
			criterion.addRestriction(Restriction.eq("docId", doc.getId()));
			criterion.addOrder(Order.desc("createdOn"));
			List<DynamicEntity> l = DynamicEntityModel.findEntities(criterion,
					true);// 排序后取第一个即最新的costsheet
			// An empty result leaves the field as it was, so a repeated execute that finds nothing
			// keeps the sheet found earlier.
			if (l.size() > 0) {
				costSheet = l.get(0);
			}
		} catch (DataException e) {
			throw new ActionException("010059",e);
		}
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}
}
