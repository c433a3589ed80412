/*
 * Lists history for an entity type rather than a single supplied entity. It takes the first row of
 * the entity's product table in the user's domain as the main entity, so the inherited restriction
 * logic can run. Results are cached under a token built from domain, user, entity, form, search
 * criterion and paging. The parameter overload here passes productTable and formId instead of
 * parentId and importantOnly. Both authorization hooks are overridden with empty bodies.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListDataView;
import com.core.cbx.action.actionContext.ListSearchViewHistory;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class ListSearchViewHistoryAction extends ListHistoryViewAction{
	
	@Override
	public void process(ListDataView actionContext) throws ActionException {
		
		ViewDefinition viewDefinition = actionContext.getViewDefinition();
		boolean refresh = actionContext.isRefresh();
		int rowLimit = actionContext.getRowLimit();
		int startIndex = actionContext.getStartIndex();
		// The casts here and in prepareParams assume a ListSearchViewHistory context.
		String entityName = ((ListSearchViewHistory)actionContext).getEntityName();		
		DynamicEntity mainEntity = null;
		List<DynamicEntity> entityList = null;
		List<DynamicEntity> result = null;
		
		// For example, query "q", domain "D", user "U", entity "item", form "f", no criterion,
		// start 0 and limit 20 give "q-D-U-item-f--0-20".
		String searchToken = ObjectUtils.toString(viewDefinition.getQueryId())
				+ "-" + ObjectUtils.toString(AuthenticationUtil.getUser().getDomainId())
				+ "-" + ObjectUtils.toString(AuthenticationUtil.getUser().getId())
				+ "-" + ObjectUtils.toString(entityName)
				+ "-" + ObjectUtils.toString(((ListSearchViewHistory)actionContext).getFormId())
				+ "-" + ObjectUtils.toString(viewDefinition.getSearchCriterion()) 
				+ "-" + ObjectUtils.toString(startIndex) 
				+ "-" + ObjectUtils.toString(rowLimit);
		
		if(!refresh){
			
			// Uses the parent's history cache; the domain, user, entity and form in the token keep
			// these entries apart.
			result = getFromCache(searchToken);
			
			if(result == null){
				refresh = true;
			}
		}

		if (refresh) {
			
			try {
				
				Map<String,Object> listEntityMap 
							= new HashMap<String,Object>();
				// The table lookup reads the definition at fixed version 1; prepareParams later
				// uses the found row's version.
				EntityDefinition ed=EntityDefModel
							.getEntityDefinition(entityName, 1);        	
				listEntityMap.put("productTable", ed.getProductTableName());
				listEntityMap.put("domainId", AuthenticationUtil.getUser().getDomainId());
					
				entityList=DynamicEntityModel.findByQuery("listFirstRowByQueryParams", listEntityMap);

				// mainEntity is still null at this point, so any empty query result takes the else
				// branch: it returns an empty list without caching it.
				if(entityList.size()>0){
					mainEntity=entityList.get(0);
				}else if(mainEntity==null){
					result=new ArrayList<DynamicEntity>();
					actionContext.setResult("result", result);
					return;
				}
				// An empty selected-field list is passed here, whereas the parent collects the
				// visible columns.
				List<String> selectedFieldIds = new ArrayList<String>();
				Map<String, Restriction> resMap = prepareRestrictions(viewDefinition, mainEntity);
				Map<String, List<Order>> orderMap = prepareOrders(viewDefinition);
				// This calls the three-argument overload below, not the parent's importantOnly
				// version.
				Map<String, Object> params = prepareParams(viewDefinition,actionContext, mainEntity);
				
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
	 * Both definitions are read at the found row's entity version. formId comes from the context
	 * rather than the row, and productTable is passed alongside the history table.
	 */
	protected Map<String, Object> prepareParams(ViewDefinition viewDefinition, 
			ListDataView actionContext, DynamicEntity mainEntity) throws DataException {
		
		String entityName = ((ListSearchViewHistory)actionContext).getEntityName();
		String formId = ((ListSearchViewHistory)actionContext).getFormId();
		
		EntityDefinition ed = EntityDefModel.getEntityDefinition(
				entityName, mainEntity.getEntityVersion().intValue());
		EntityDefinition htyDef = EntityDefModel.getEntityDefinition(
				ed.getHistoryEntityName(), mainEntity.getEntityVersion().intValue());
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("entityName", ed.getHistoryEntityName());
		params.put("historyTable", htyDef.getProductTableName());
		params.put("productTable", ed.getProductTableName());
		params.put("formId", formId);
		params.put("entityVersion", mainEntity.getEntityVersion());
		
		return params;
	}

	/**
	 * Both hooks are no-ops, so no checks run in the pre- or post-authorization steps for this
	 * action.
	 */
	@Override
	protected void preAuthorize(ListDataView actionContext) throws ActionException {}

	@Override
	protected void postAuthorize(ListDataView actionContext) throws ActionException {}

}
