/*
 * Loads the full DataListType entity for the id in the action context and stores it as "result".
 * If the id is empty, or the load throws a DataException, the result stays null. The failure is
 * only logged, so callers cannot tell an empty id from a failed load.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetCustomFieldsByDataListType;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

public class GetCustomFieldsByDataListTypeAction extends BaseAction<GetCustomFieldsByDataListType> {
	/** logger. */
	private final CNTLogger logger = LogFactory.getLogger(GetCustomFieldsByDataListTypeAction.class);
	
	@Override
	protected void process(final GetCustomFieldsByDataListType actionContext) throws ActionException {

		DynamicEntity result = null;
		if (StringUtils.isNotEmpty(actionContext.getDatalistTypeId())) {
			try {
				result = DynamicEntityModel.getFullEntity("DataListType", actionContext.getDatalistTypeId());
			} catch (DataException e) {
				logger.error(e.getId(), e.getMessage());
			}
		}
		actionContext.setResult("result", result);
		
		
	}

}
