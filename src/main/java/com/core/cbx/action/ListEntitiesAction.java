/*
 * Runs an entity search and stores the list under "resultSet". A non-blank query id selects a
 * named query with the context's parameters. Otherwise a Criterion is built from the entity name,
 * plus the version when one is given, and restricted by the context's restriction. Data errors go
 * through the shared ActionExceptionHandler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListEntities;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ListEntitiesAction extends BaseAction<ListEntities> implements Transactional  {

	@Override
	protected void process(ListEntities actionContext) throws ActionException {
		
		try {
			
			List<DynamicEntity> result;
			// isBlank treats null, empty and whitespace-only ids alike, so an id of " " takes the
			// criterion path.
			if(!StringUtils.isBlank(actionContext.getQueryId())){
				result = DynamicEntityModel.findByQuery(actionContext.getQueryId(), actionContext.getQueryParams());
			} else {
				
				Criterion criterion;
				
				if (actionContext.getEntityVersion() != null) {
					criterion = new Criterion(actionContext.getEntityName(),actionContext.getEntityVersion());
				} else {
					criterion = new Criterion(actionContext.getEntityName());
				}
				
				// No null check here, so the criterion path needs the context to carry a
				// restriction.
				ActionRestriction restriction = actionContext.getRestriction();
				criterion.addRestriction(restriction.getRestriction());
				
				result = DynamicEntityModel.findEntities(criterion, true);
				
			}
			
			actionContext.setResult("resultSet", result);
			
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
		
	}
}
