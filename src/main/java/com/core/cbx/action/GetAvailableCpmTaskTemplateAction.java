/*
 * Looks up CPM task templates for the CPM documents held in the action context and returns their
 * entity headers as the "result" list. The empty list is put on the context before any check, so
 * it stays as the result when no documents are given. A DataException from the query or from a
 * header load is wrapped in ActionException "013001".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetAvailableCpmTaskTemplate;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.system.data.mapper.CpmMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class GetAvailableCpmTaskTemplateAction extends BaseAction<GetAvailableCpmTaskTemplate> {

	// query id constants
	private static final String QUERY_GET_CPM_TASK = CpmMapper.class.getName() + ".getAvailableCpmTaskTempl";

	// SQL parameter constants
	private static final String PARAM_CPM_DOCS = "cpmDocs";

	@Override
	protected void process(GetAvailableCpmTaskTemplate actionContext) throws ActionException{
		Map<String, Object> params =  new HashMap<String, Object>();
		List<DynamicEntity> result =  new ArrayList<DynamicEntity>();
		actionContext.setResult("result", result);
		if( CollectionUtils.isEmpty( actionContext.getCpmDocs()) ) {
			return;
		}	
		params.put(PARAM_CPM_DOCS, actionContext.getCpmDocs());
		try{
			List<DynamicEntity> cpmTaskTempls = DynamicEntityModel.findByQuery(QUERY_GET_CPM_TASK, params);
			if ( CollectionUtils.isNotEmpty(cpmTaskTempls) ) {
				for( DynamicEntity cpmTaskTempl : cpmTaskTempls) {
					// Each query row is used only for its id, and the header is loaded by a
					// separate call for each row, so N rows mean N further lookups.
					result.add(DynamicEntityModel.getEntityHeaderById("CpmTaskTempl", cpmTaskTempl.getId()) );
				}
			}
			
		} catch(DataException e) {
			throw new ActionException("013001" , e);
		}
	}
}
