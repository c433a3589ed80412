/*
 * Each row from the section query has its label key translated into the current user's locale and
 * working domain. The translated text is then added as both the dropdown id and its label.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetEntitySectionDropdownList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieve the section dropdown list based on entity name
 */
public class GetEntitySectionDropdownListAction extends BaseAction<GetEntitySectionDropdownList> {

	// query id constants
	private static final String QUERY_ID = "com.core.cbx.system.data.mapper.ActionMapper.getEntitySectionDropdownList";

	// SQL parameter constants
	private static final String PARAM_ENTITY_NAME = "entityName";

	// result field name constants
	private static final String RESULT_LABEL_KEY = "labelKey";
	
	@Override
	protected void process(final GetEntitySectionDropdownList actionContext) throws ActionException {
		String locale = AuthenticationUtil.getUser().getCurrentLocale();
		String domainId =  AuthenticationUtil.getUserWorkingDomainId();
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the entity name is sent to the query; the domain is used only for translation.
		params.put(PARAM_ENTITY_NAME, actionContext.getEntityName());
		try {
			List<DynamicEntity> l = DynamicEntityModel.findByQuery(QUERY_ID, params);
			 for (DynamicEntity d : l) {
				String label = LabelManager.getInstance().getLabel(d.getString(RESULT_LABEL_KEY),locale,domainId);
				// Rows are not de-duplicated, so sections that share a label produce repeated
				// entries with equal ids.
				actionContext.addDropdownElement(label, label);
			 }
		} catch (DataException e) {
			// A query failure is rethrown with code 010057, the same code the entity field
			// dropdown uses.
			throw new ActionException("010057", "entity=" + actionContext.getEntityName(), e);
		}
	}
}
