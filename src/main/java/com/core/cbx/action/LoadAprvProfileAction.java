/*
 * Loads the approval profiles recorded for one document, identified by its id and entity name,
 * newest first by createdOn with null creation times last.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadAprvProfile;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoadAprvProfileAction extends BaseAction<LoadAprvProfile>{
  
	@Override
	protected void process(LoadAprvProfile actionContext) throws ActionException {
		String docId = actionContext.getDocId();
		String docEntityName = actionContext.getDocEntityName();
		List<DynamicEntity> aprvEntList = null;
		// Both identifiers are required; if either is empty no query runs and "resultSet" is set
		// to null.
		if(StringUtils.isNotEmpty(docId) && StringUtils.isNotEmpty(docEntityName)){
			try {
			
					Criterion criterion = new Criterion("AprvProfile");
					criterion.addRestriction(Restriction.eq("docId", docId));
					criterion.addRestriction(Restriction.eq("docEntityName", docEntityName));
					criterion.addOrder(Order.descNullsLast("createdOn"));
					
					aprvEntList = DynamicEntityModel.findEntities(criterion, true);
			} catch (DataException e) {
				// Data errors become ActionException code 010046 naming both lookup keys.
				throw new ActionException("010046",
						"Fail to load approval profile with docId : "+docId+", docEntityName :"+docEntityName, e);
			}
		}
		actionContext.setResult("resultSet", aprvEntList);
		
	}


}
