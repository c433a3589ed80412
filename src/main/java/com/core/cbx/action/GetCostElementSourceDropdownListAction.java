/*
 * Fills a cost-element dropdown on the action context, taking entries from a source chosen by the
 * context's source type: entity fields, a single fixed entry, lookup books, or customized sources.
 * Each branch adds id/label pairs directly to the context, in query order. A source type that is
 * unrecognised or null matches no branch and adds nothing. A query failure raises an
 * ActionException whose code depends on the branch (010053, 010054, 010055).
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetCostElementSourceDropdownList;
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

public class GetCostElementSourceDropdownListAction extends BaseAction<GetCostElementSourceDropdownList> {
	
	// query id constants
	private static final String ACTION_MAPPER = "com.core.cbx.system.data.mapper.ActionMapper.";
	/**
	 * Full statement ids are built by appending the statement name to the shared mapper prefix,
	 * which ends in a dot.
	 */
	private static final String QUERY_FIELD = ACTION_MAPPER
			+ "getEntityFieldDropdownList";
	private static final String QUERY_LOOKUP = ACTION_MAPPER
			+ "getCostLookupDropdownList";
	private static final String QUERY_SRC_CUSTOMIZED = ACTION_MAPPER
			+ "getCostSrcCustomizedDropdownList";

	// SQL parameter constants
	private static final String PARAM_ENTITY_NAME = "entityName";
	private static final String PARAM_DOMAIN_ID = "domainId";

	// result field name constants
	private static final String RESULT_LABEL_KEY = "labelKey";
	private static final String RESULT_FIELD_ID = "fieldId";
	private static final String RESULT_LOOKUP_BOOK = "lookupBook";
	private static final String RESULT_SRC_CUSTOMIZED_NAME = "name";
	private static final String RESULT_SRC_CUSTOMIZED_DESC = "description";

	@Override
	protected void process(GetCostElementSourceDropdownList actionContext)
			throws ActionException {

		// StringUtils.equals accepts null, so a null source type falls through every branch
		// without error.
		if (StringUtils.equals(actionContext.getSourceType(),
				"FIELD")) {
			getEntityFieldList(actionContext);
		} else if (StringUtils.equals(actionContext.getSourceType(),
				"FIXED")) {
			getFixedList(actionContext);
		} else if (StringUtils.equals(actionContext.getSourceType(),
				"LOOKUP")) {
			getLookupList(actionContext);
		} else if (StringUtils.equals(actionContext.getSourceType(),
				"CUSTOMIZED")) {
			getSourceCustomizedList(actionContext);
		}
	}

	/**
	 * Only the entity name goes to the query; the user's locale and working domain are used only
	 * to translate each label key.
	 */
	private void getEntityFieldList(GetCostElementSourceDropdownList actionContext) throws ActionException {
		String locale = AuthenticationUtil.getUser().getCurrentLocale();
		String domainId =  AuthenticationUtil.getUserWorkingDomainId();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_ENTITY_NAME, actionContext.getEntityName());
		try {
			// fieldIds records the ids already added, so a field returned in several rows appears
			// once, with the label from its first row.
			List<String> fieldIds = new ArrayList<String>();
			List<DynamicEntity> l = DynamicEntityModel.findByQuery(QUERY_FIELD,
					params);
			
			 for (DynamicEntity d : l) {
				String fieldId = d.getString(RESULT_FIELD_ID);
				if (fieldIds.contains(fieldId)){
					//skipping duplicates
					continue;
				}
				
				fieldIds.add(fieldId);
				final String label = LabelManager.getInstance().getLabel(
						d.getString(RESULT_LABEL_KEY),locale,domainId);
				actionContext.addDropdownElement(fieldId, label);
			}
		} catch (DataException e) {
			throw new ActionException("010053", "entity="
					+ actionContext.getEntityName(), e);
		}

	}

	private void getFixedList(final GetCostElementSourceDropdownList actionContext) throws ActionException {
		// there is only one entry for fixed source type.
		actionContext.addDropdownElement("Fixed","Fixed Rate");;
	}

	/**
	 * Lookup books are filtered by entity name and the user's working domain. The book name serves
	 * as both id and label, and rows are not de-duplicated.
	 */
	private void getLookupList(final GetCostElementSourceDropdownList actionContext) throws ActionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_ENTITY_NAME, actionContext.getEntityName());
		params.put(PARAM_DOMAIN_ID,  AuthenticationUtil.getUserWorkingDomainId());
		
		try {
			List<DynamicEntity> l = DynamicEntityModel.findByQuery(
					QUERY_LOOKUP, params);
			for (DynamicEntity d : l) {
				actionContext.addDropdownElement(d.getString(RESULT_LOOKUP_BOOK),d.getString(RESULT_LOOKUP_BOOK));;
			}
		} catch (DataException e) {
			throw new ActionException("010054", "entity="
					+ actionContext.getEntityName(), e);
		}
	}

	/**
	 * Customized sources depend only on the working domain, not on the entity name. Each row's
	 * name becomes the id and its description the label.
	 */
	private void getSourceCustomizedList(final GetCostElementSourceDropdownList actionContext) throws ActionException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_DOMAIN_ID,  AuthenticationUtil.getUserWorkingDomainId());
		try {
			List<DynamicEntity> l = DynamicEntityModel.findByQuery(
					QUERY_SRC_CUSTOMIZED, params);
			for (DynamicEntity d : l) {
				actionContext.addDropdownElement(d.getString(RESULT_SRC_CUSTOMIZED_NAME),d.getString(RESULT_SRC_CUSTOMIZED_DESC));;
			}
		} catch (DataException e) {
			throw new ActionException("010055", e);
		}
	}
}
