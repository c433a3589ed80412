/*
 * Builds a dropdown of an entity's fields, optionally narrowed to a requested type: NUMBER keeps
 * Integer and decimal columns, and DATE keeps timestamp and date columns. Each field is added
 * once, in query order. A label is translated only when it looks like a label key. A blank entity
 * name adds nothing.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetEntityFieldDropdownList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GetEntityFieldDropdownListAction extends BaseAction<GetEntityFieldDropdownList> {

	// query id constants
	private static final String QUERY_ID = "com.core.cbx.system.data.mapper.ActionMapper.getEntityFieldDropdownList";

	// SQL parameter constants
	private static final String PARAM_ENTITY_NAME = "entityName";
	private static final String PARAM_DOMAIN_ID = "domainId";

	// result field name constants
	private static final String RESULT_LABEL_KEY = "labelKey";
	private static final String RESULT_FIELD_ID = "fieldId";
	
	private static final String PARAM_FIELD_TYPE = "fieldType";

	@Override
	protected void process(final GetEntityFieldDropdownList actionContext) throws ActionException {
		String locale = AuthenticationUtil.getUser().getCurrentLocale();
		String domainId =  AuthenticationUtil.getUserWorkingDomainId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_ENTITY_NAME, actionContext.getEntityName());
		params.put(PARAM_DOMAIN_ID, domainId);
		
		// Returning here leaves the dropdown empty without running the query.
		if( StringUtils.isBlank(actionContext.getEntityName())) return;
		
		try {
			List<String> fieldIds = new ArrayList<String>();
			List<DynamicEntity> l = DynamicEntityModel.findByQuery(QUERY_ID, params);
			 for (DynamicEntity d : l) {
				
				String paramFieldType = actionContext.getFieldType();
				// Examples: a NUMBER request keeps a fieldType of Decimal(10,2), because its
				// lower-cased form starts with decimal. A DATE request drops Integer. A row with
				// no fieldType is kept for any request.
				String fieldType = d.getString("fieldType");
				
				//only return matched field type. 
				// assume it is desired field type if fieldType blank; no field type asked for lists all fields
				if( (StringUtils.equalsIgnoreCase(paramFieldType, "NUMBER") &&  
									(StringUtils.equalsIgnoreCase(fieldType, "Integer") ||
									 StringUtils.startsWith(StringUtils.lowerCase(fieldType), "decimal")  )) || 
					(StringUtils.equalsIgnoreCase(paramFieldType, "DATE") &&  
					(StringUtils.equalsIgnoreCase(fieldType, "timestamp") || 
					 StringUtils.equalsIgnoreCase(fieldType, "date")))  || 
					 StringUtils.isEmpty(fieldType) || StringUtils.isEmpty(paramFieldType)){
						

					 
					// Only rows that pass the type filter are recorded, so a duplicate id is
					// judged only against earlier matching rows.
					String fieldId = d.getString(RESULT_FIELD_ID);
					
					if (fieldIds.contains(fieldId)){
						//skipping duplicates
						continue;
					}
					
					fieldIds.add(fieldId);
					String label = d.getString(RESULT_LABEL_KEY);
					// Labels without the lbl. prefix are shown as stored; only prefixed keys are
					// translated with the user's locale and working domain.
					if(StringUtils.startsWith(label, "lbl.")){
						label = LabelManager.getInstance().getLabel(label,locale,domainId);
					}					
					
					actionContext.addDropdownElement(fieldId, label);
				}
				 
				 
			}
		} catch (DataException e) {
			// Code 010057 is also used by the section dropdown action.
			throw new ActionException("010057", "entity="
					+ actionContext.getEntityName(), e);
		}
	}
}
