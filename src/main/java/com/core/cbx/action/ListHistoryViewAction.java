/*
 * Loads history rows for one main entity through the view definition's query and caches the list
 * in "historyViewCache". The cache token holds the query id, search criterion, paging, entity id,
 * importantOnly flag and a security token, so users who see different fields never share entries.
 * A refresh or a cache miss builds selected fields, restrictions, orders and parameters with the
 * helper methods, runs findByViewQuery and caches the result. The restrictions drop history rows
 * whose field path, UI path or label key points at a denied field or a hidden UI element.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListDataView;
import com.core.cbx.action.actionContext.ListHistoryView;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.acl.UiAclObject;
import com.core.cbx.view.SearchVariableResolver;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.StringUtils;

public class ListHistoryViewAction extends ListDataViewAction{
	
	/**
	 * Public because ListSearchViewHistoryAction stores its own tokens in this same cache.
	 */
	public static final String CACHE_NAME_HISTORY_VIEW = "historyViewCache";
	/**
	 * These three names are the history-row columns matched against the denied and hidden lists in
	 * prepareRestrictions.
	 */
	private static final String SELECT_FIELD_UI_PATH = "uiPath";
	private static final String SELECT_FIELD_FIELD_PATH = "fieldPath";
	private static final String SELECT_FIELD_LABEL_KEY = "labelKey";
	
	@Override
	public void process(ListDataView actionContext) throws ActionException {
		
		ViewDefinition viewDefinition = actionContext.getViewDefinition();
		boolean refresh = actionContext.isRefresh();
		int rowLimit = actionContext.getRowLimit();
		int startIndex = actionContext.getStartIndex();
		
		// Both casts assume the context is a ListHistoryView; any other ListDataView fails here.
		boolean importantOnly = ((ListHistoryView)actionContext).isImportantOnly();
		DynamicEntity mainEntity = ((ListHistoryView)actionContext).getMainEntity();
		List<DynamicEntity> result = null;
		
		// Without a main entity the result is null and neither the cache nor the query is touched.
		if(mainEntity == null){
			actionContext.setResult("result", result);
			return;
		}
			
		String securityToken;
		try {
			securityToken = getSecurityToken(mainEntity);
		} catch (Exception e) {
			throw new ActionException("010022", "Failed to get entity in ListHistoryViewAction.process().", e);
		}
		// ObjectUtils.toString turns null into "". For example, query "q", no criterion, start 0,
		// limit 20, id "E1", importantOnly true and security "[a]-" give "q--0-20-E1-true-[a]-".
		String searchToken = ObjectUtils.toString(viewDefinition.getQueryId())
				+ "-" + ObjectUtils.toString(viewDefinition.getSearchCriterion()) 
				+ "-" + ObjectUtils.toString(startIndex) 
				+ "-" + ObjectUtils.toString(rowLimit) + "-" + mainEntity.getId() + "-" + importantOnly
				+ "-" + securityToken;
		
		if(!refresh){
			
			result = getFromCache(searchToken);
			
			// A miss is handled like an explicit refresh request.
			if(result == null){
				refresh = true;
			}
		}

		if (refresh) {
			
			try {
				List<String> selectedFieldIds = prepareSelectedFields(viewDefinition);
				Map<String, Restriction> resMap = prepareRestrictions(viewDefinition, mainEntity);
				Map<String, List<Order>> orderMap = prepareOrders(viewDefinition);
				Map<String, Object> params = prepareParams(viewDefinition, mainEntity, importantOnly);
				
				result = DynamicEntityModel.findByViewQuery(viewDefinition, viewDefinition.getQueryId(),
					resMap, orderMap, selectedFieldIds, rowLimit, params);

				GenericCacheManager.getInstance().put(CACHE_NAME_HISTORY_VIEW, searchToken, result);
			} catch (Exception e) {
				throw new ActionException("010022", "Failed to get entity in ListHistoryViewAction.process().", e);
			}
		}
		
		actionContext.setResult("result", result);

	}

	/**
	 * Reads the main entity's definition to get its history entity name, then reads that history
	 * definition at the same version to get its table. parentId scopes the query to this entity's
	 * rows.
	 */
	protected Map<String, Object> prepareParams(ViewDefinition viewDefinition, 
			DynamicEntity mainEntity, boolean importantOnly) throws DataException {
		EntityDefinition ed = EntityDefManager.getEntityDefinition(
				mainEntity.getEntityName(), mainEntity.getEntityVersion());
		EntityDefinition htyDef = EntityDefManager.getEntityDefinition(
				ed.getHistoryEntityName(), mainEntity.getEntityVersion());
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityName", ed.getHistoryEntityName());
		params.put("historyTable", htyDef.getProductTableName());
		params.put("formId", mainEntity.get("formId"));
		params.put("entityVersion", mainEntity.getEntityVersion());
		params.put("parentId", mainEntity.getId());
		
		params.put("importantOnly", importantOnly);
		return params;
	}

	/**
	 * Joins the denied-field list and the hidden UI list with "-". A null ACL leaves the suffix
	 * empty, so denied ["price"] with no ACL gives "[price]-".
	 */
	private String getSecurityToken(DynamicEntity mainEntity) throws Exception {
		EntityDefinition ed = EntityDefManager.getEntityDefinition(
				mainEntity.getEntityName(), mainEntity.getEntityVersion());
		UiAclObject uiAcl = (UiAclObject) AuthorizationUtil.getUiAcl(mainEntity, ed.getModule(), "form");
		return ObjectUtils.toString(DataSecurityUtil.getDeniedFields(mainEntity.getEntityName(),
				mainEntity.getEntityVersion()))
				+ "-" + (uiAcl == null ? "" : ObjectUtils.toString(uiAcl.getHiddenList()));
	}

	/**
	 * process treats a null return as a miss; cache failures are wrapped with code 010013.
	 */
	protected List<DynamicEntity> getFromCache(String token) throws ActionException {
		try {
			@SuppressWarnings("unchecked")
			List<DynamicEntity> cacheData = (List<DynamicEntity>) GenericCacheManager.getInstance().get(
					CACHE_NAME_HISTORY_VIEW, token);
			return cacheData;
		} catch (DataException e) {
			throw new ActionException("010013", "Failed to get cacheData.", e);
		}
	}
	
	/**
	 * Collects field ids only from visible columns, in column order; a null or empty column list
	 * yields an empty list.
	 */
	protected List<String> prepareSelectedFields(ViewDefinition viewDefinition) {
		List<String> selectedFieldIds = new ArrayList<String>();
		
		List<ViewColumn> viewColumns = viewDefinition.getColumns();
		if (CollectionUtils.isNotEmpty(viewColumns)) {
			for (ViewColumn viewColumn : viewColumns) {
				if (viewColumn.isVisible()) {
					selectedFieldIds.add(viewColumn.getFieldId());
				}
			}
		}
		return selectedFieldIds;
	}
	
	protected Map<String, Restriction> prepareRestrictions(ViewDefinition viewDefinition, 
			DynamicEntity mainEntity) throws Exception {
		EntityDefinition mainEntityDef = EntityDefManager.getEntityDefinition(
				mainEntity.getEntityName(), mainEntity.getEntityVersion());
		
		SearchVariableResolver searchVariableResolver = new SearchVariableResolver(viewDefinition);
		// When the view's search criterion resolves to a node, it seeds the restriction that the
		// security filters are ANDed onto.
		NonTerminatingNode node = searchVariableResolver.resolve();
		Restriction restriction = null;
		
		Restriction fieldPathRestriction = null;
		Restriction uiPathRestriction = null;
		Restriction labelKeyRestriction = null;
		if (node != null) {
			restriction = new Restriction(node);
		}
		
		//添加隐藏字段过滤条件
		List<String> deniedFieldList = DataSecurityUtil.getDeniedFields(mainEntity.getEntityName(), 
				mainEntity.getEntityVersion());
		if (deniedFieldList != null && deniedFieldList.size() > 0) {
			List<String> matchDeniedFieldList = new ArrayList<String>();
			
			for (String deniedField : deniedFieldList) {
				// History rows store field paths with an "entity." prefix, so denied "price" must
				// match "entity.price".
				matchDeniedFieldList.add("entity." + deniedField);
			}
			
			// A row is kept when its field path is outside the denied list or is null.
			fieldPathRestriction = Restriction.or(Restriction.not(Restriction
					.in(SELECT_FIELD_FIELD_PATH, matchDeniedFieldList
							.toArray())), Restriction
					.isNull(SELECT_FIELD_FIELD_PATH));
			
			restriction = Restriction.and(restriction, fieldPathRestriction);
		}
		
		//添加隐藏Section和Panel过滤条件
		UiAclObject uiAcl = (UiAclObject) AuthorizationUtil.getUiAcl(mainEntity, 
				mainEntityDef.getModule(), "form");
		if (uiAcl != null) {
			List<String> hiddenFieldList = uiAcl.getHiddenList();
			List<String> matchUIPathList = new ArrayList<String>();
			List<String> matchLabelKeyList = new ArrayList<String>();
			
			// Spring's replace swaps every "ui." occurrence. With module "vendor", "ui.sectionA"
			// becomes "vendor.sectionA" for the UI path and "lbl.vendor.sectionA" for the label
			// key.
			for (String heiddenField : hiddenFieldList) {
				matchUIPathList.add(StringUtils.replace(heiddenField, "ui.",
						mainEntityDef.getModule() + "."));
				matchLabelKeyList.add(StringUtils.replace(heiddenField, "ui.",
						"lbl." + mainEntityDef.getModule() + "."));
			}
			
			// As with field paths, rows with a null UI path or label key pass these filters.
			uiPathRestriction = Restriction.or(Restriction.not(Restriction
					.in(SELECT_FIELD_UI_PATH, matchUIPathList.toArray())),
					Restriction.isNull(SELECT_FIELD_UI_PATH));
			labelKeyRestriction = Restriction.or(Restriction.not(Restriction
					.in(SELECT_FIELD_LABEL_KEY, matchLabelKeyList.toArray())),
					Restriction.isNull(SELECT_FIELD_LABEL_KEY));
			
			restriction = Restriction.and(restriction, uiPathRestriction, labelKeyRestriction);
		}
		
		// Both this map and the order map use the empty-string key for the single restriction and
		// order list.
		Map<String, Restriction> resMap = new HashMap<String, Restriction>();
		resMap.put("", restriction);
		
		return resMap;
	}
	
	/**
	 * Sorting conversion is the inherited convertViewSortingToOrders.
	 */
	protected Map<String, List<Order>> prepareOrders(ViewDefinition viewDefinition) {
		List<Order> orders = convertViewSortingToOrders(viewDefinition.getSortings());
		Map<String, List<Order>> orderMap = new HashMap<String, List<Order>>();
		orderMap.put("", orders);
		return orderMap;
	}
}
