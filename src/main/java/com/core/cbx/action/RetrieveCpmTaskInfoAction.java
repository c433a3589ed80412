/*
 * Loads the latest CpmTask rows ordered by sequence. With a list of CpmDoc ids it returns a map of
 * tasks grouped by parent id; otherwise it returns a flat list for one CpmDoc and reference
 * document.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RetrieveCpmTaskInfo;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetrieveCpmTaskInfoAction extends BaseAction<RetrieveCpmTaskInfo> {

    @Override
    protected void process(RetrieveCpmTaskInfo actionContext) throws ActionException {
        try {
            Criterion critTask = new Criterion("CpmTask");
            // Batch mode is chosen whenever the id list is non-null, even if it is empty; its
            // tasks are ordered by refDocId first and then by sequence.
            if (actionContext.getCpmDocIds() != null) {
                critTask.addRestriction(Restriction.in("parentId", actionContext.getCpmDocIds()));
                critTask.addOrder(Order.asc("refDocId"));
            } else {
                // Single mode must match both the parent CpmDoc and the reference document.
                critTask.addRestriction(Restriction.eq("parentId", actionContext.getCpmDocId()));
                critTask.addRestriction(Restriction.eq("refDocId", actionContext.getRefDocId()));
            }
            // Applies in both modes, so only latest task versions are returned.
            critTask.addRestriction(Restriction.eq("isLatest", true));
            critTask.addOrder(Order.asc("sequence"));

            List<DynamicEntity> cpmTasks = DynamicEntityModel.findEntities(critTask, false);
            
            Map<String, List<DynamicEntity>> result = new HashMap<>();
            if (actionContext.getCpmDocIds() != null) {
                // Grouping keeps the query order inside each list, and parents with no tasks get
                // no key; for example, tasks A(p1), B(p2), C(p1) give {p1:[A,C], p2:[B]}.
                for(DynamicEntity task : cpmTasks){
                    if(!result.containsKey(task.getString("parentId"))){
                        result.put(task.getString("parentId"), new ArrayList<>());
                    }
                    result.get(task.getString("parentId")).add(task);
                }
                actionContext.setResult("result", result);
            } else {
                actionContext.setResult("result", cpmTasks);
            }
        } catch (Exception e) {
            // Any failure, including one from the query, is reported under code 013005.
            throw new ActionException("013005", "Can't retrieve CPM Task in RetrieveCpmTaskInfoAction ", e);
        }
    }
}
