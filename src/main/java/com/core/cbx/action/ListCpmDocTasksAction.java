/*
 * Loads the latest CPM task entities whose parent is the latest CPM document row for the context's
 * document, sorted by ascending sequence. It groups them into a map keyed by each task's refDocId
 * and stores the map under "result". A DataException becomes an ActionException that carries the
 * document id.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListCpmDocTasks;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListCpmDocTasksAction extends BaseAction<ListCpmDocTasks> {
	
	public static final String CPM_DOC = "cpmDoc";
	public static final String CPM_TASK = "cpmTask";
	/**
	 * The bound DOC_ID parameter plus IS_LATEST=1 keeps only tasks whose parent is the current
	 * document row, not an older one.
	 */
	private static final String EXISTS_DOC_SQL = " PARENT_ID IN (SELECT ID FROM CNT_CPM_DOC  WHERE DOC_ID=? AND IS_LATEST=1) ";
	@Override
	protected void process(ListCpmDocTasks actionContext) throws ActionException {
		try {
			String docId = actionContext.getDoc().getId();
	
			Criterion c = new Criterion("CpmTask");
			
			c.addRestriction(Restriction.sqlRestriction(EXISTS_DOC_SQL, new String[] {docId}));
	
			c.addRestriction(Restriction.eq("isLatest", true));
			
			c.addOrder(Order.asc("sequence"));
			
			List<DynamicEntity> cpmTasks = DynamicEntityModel.findEntities(c,false);
	
			Map<String, List<DynamicEntity>> cpmResult = new HashMap<String, List<DynamicEntity>>();
			
			// Tasks are appended in query order, so each group keeps ascending sequence order; if
			// refDocId comes back null, those tasks share HashMap's null key.
			for(DynamicEntity cpmTask : cpmTasks){
				if(cpmResult.get(cpmTask.getString("refDocId")) == null){
					cpmResult.put(cpmTask.getString("refDocId"), new ArrayList<DynamicEntity>());
				}
				cpmResult.get(cpmTask.getString("refDocId")).add(cpmTask);
			}
			
			actionContext.setResult("result", cpmResult);
		} catch (DataException e) {
			throw new ActionException("010028",
					"Fail to list CPM tasks with document ID : "
							+ actionContext.getDoc().getId(), e);
		}
	}
	
}
