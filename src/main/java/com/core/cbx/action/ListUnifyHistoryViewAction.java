/*
 * Lists history rows for a view, limited to the document entity types the current user can access
 * and with denied field paths filtered out. process builds a cache token from the query id, search
 * criterion, paging values and a per-user access key. It serves rows from the "searchViewCache"
 * region unless a refresh is requested or the entry is missing. On a refresh it combines
 * restrictions from prepareRestrictions with orders from prepareOrders, runs the view query and
 * stores the rows under the same token. buildAccessKey and prepareRestrictions each run the
 * user-access-object lookup on their own.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListDataView;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.action.workerAction.RetrieveUserAccessObjectsWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.view.SearchVariableResolver;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * View data retrieving action
 * 
 */
public class ListUnifyHistoryViewAction extends ListDataViewAction {

	/**
	 * Field compared against the "entity."-prefixed denied field names; rows whose value here is
	 * null also pass.
	 */
	private static final String SELECT_FIELD_FIELD_PATH = "fieldPath";

	/**
	 * Field matched to each accessible entity name, so only rows of those entity types are
	 * returned.
	 */
	private static final String SELECT_FIELD_DOC_ENTITY_NAME = "docEntityName";

	@Override
	public void process(ListDataView actionContext) throws ActionException {
		ViewDefinition viewDefinition = actionContext.getViewDefinition();
		boolean refresh = actionContext.isRefresh();
		int rowLimit = actionContext.getRowLimit();
	    int startIndex = actionContext.getStartIndex();
		Map<String, Object> params = actionContext.getParams();
		List<DynamicEntity> result = Collections.synchronizedList(new ArrayList<DynamicEntity>());
	    try {
	       // Example: query "q1", criterion "c", start 0 and limit 50 give "q1-c-0-50-" followed
	       // by the access key. Users with different access objects or denied fields therefore get
	       // separate cache entries.
	       String searchToken = ObjectUtils.toString(viewDefinition.getQueryId()) + "-"
	        			+ ObjectUtils.toString(viewDefinition.getSearchCriterion()) + "-" + ObjectUtils.toString(startIndex) + "-"
			        + ObjectUtils.toString(rowLimit) + "-" + buildAccessKey();

	        // A cache miss falls through to the query path by forcing refresh.
	        if (!refresh) {
	          result = getFromCache(searchToken);
	          if (result == null) {
		    refresh = true;
	          }
	        }
	        
	        if (refresh) { 
	          List<String> selectedFieldIds = new ArrayList<String>();

	          Map<String, Restriction> resMap = prepareRestrictions(viewDefinition);
	          Map<String, List<Order>> orderMap = prepareOrders(viewDefinition);
  
	          result = DynamicEntityModel.findByViewQuery(viewDefinition, viewDefinition.getQueryId(), resMap,
	        	  orderMap, selectedFieldIds,rowLimit, params);
			  // Stored on every refresh, so a later non-refresh call with the same token reuses
			  // these rows.
			  GenericCacheManager.getInstance().put("searchViewCache", searchToken, result);
		}
		actionContext.setResult("result", result);
	    } catch (DataException de) {
	          throw ActionExceptionHandler.getInstance().handle(de, actionContext);
	    }
	}

	/**
	 * Builds one restriction under the empty-string key: the resolved search criterion, when
	 * present, and-ed with an or of one sub-restriction per accessible entity. Example: entity
	 * "Item" with denied field "price" yields docEntityName = "Item" and (fieldPath not in
	 * ["entity.price"] or fieldPath is null).
	 */
	protected Map<String, Restriction> prepareRestrictions(ViewDefinition viewDefinition) throws ActionException, DataException {
		Map<String, Restriction> restrictionMap = new HashMap<String, Restriction>();
		SearchVariableResolver searchVariableResolver = new SearchVariableResolver(viewDefinition);
		NonTerminatingNode node = searchVariableResolver.resolve();
		Restriction restriction = null;
		if (node != null) {
			restriction = new Restriction(node);
		}
		
		RetrieveUserAccessObjectsWorkerAction ruaowa = new RetrieveUserAccessObjectsWorkerAction();
		ruaowa.execute();
		List<DynamicEntity> uaos = ruaowa.getUserAccessObjects();
		List<Restriction> subRestrictions = new ArrayList<Restriction>();
		// Access objects lacking an entity name or a latest version add no sub-restriction.
		for (DynamicEntity uao : uaos) {
			String entityName = uao.getEntityName();
			Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
			if (entityName != null && entityVersion != null) {
				Restriction subRestriction = Restriction.eq(SELECT_FIELD_DOC_ENTITY_NAME, entityName);
				
				List<String> deniedFieldList = DataSecurityUtil.getDeniedFields(entityName, entityVersion);
				if (!CollectionUtils.isEmpty(deniedFieldList)) {
					List<String> matchDeniedFieldList = new ArrayList<String>();
					for(String deniedField:deniedFieldList){
						// Denied fields are compared in prefixed form, e.g. "price" becomes
						// "entity.price".
						matchDeniedFieldList.add("entity."+deniedField);
					}
					Restriction fieldPathRestriction = Restriction.or(
							Restriction.not(Restriction.in(SELECT_FIELD_FIELD_PATH, matchDeniedFieldList.toArray())),
							Restriction.isNull(SELECT_FIELD_FIELD_PATH));
					subRestriction = Restriction.and(subRestriction, fieldPathRestriction);
				}
				subRestrictions.add(subRestriction);
			}
		}
		restriction = Restriction.and(restriction, Restriction.or(subRestrictions));
		// Added only when the combined restriction is non-null; otherwise the returned map is
		// empty.
		if (restriction != null) {
			restrictionMap.put("", restriction);
		}
		
		return restrictionMap;
	}

	/**
	 * For each access object appends "name:version", then ":" and the denied-field list's string
	 * form when both are known, then ';'. A change in access objects, versions or denied fields
	 * therefore changes the cache token.
	 */
	private String buildAccessKey() throws ActionException, DataException {
		RetrieveUserAccessObjectsWorkerAction ruaowa = new RetrieveUserAccessObjectsWorkerAction();
		ruaowa.execute();
		StringBuilder key = new StringBuilder();
		for (DynamicEntity uao : ruaowa.getUserAccessObjects()) {
			String entityName = uao.getEntityName();
			Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
			key.append(entityName).append(':').append(entityVersion);
			if (entityName != null && entityVersion != null) {
				key.append(':').append(DataSecurityUtil.getDeniedFields(entityName, entityVersion));
			}
			key.append(';');
		}
		return key.toString();
	}

	/**
	 * process treats a null return as a cache miss; a DataException from the cache becomes
	 * ActionException code 010013.
	 */
	protected List<DynamicEntity> getFromCache(String token) throws ActionException {
		try {
			return (List<DynamicEntity>) GenericCacheManager.getInstance().get("searchViewCache", token);
		} catch(DataException e) {
			throw new ActionException("010013", "Failed to get cacheData.", e);
		}
	}

	/**
	 * Orders from the view's sortings go under the empty-string key; with no sortings the map
	 * stays empty.
	 */
	protected Map<String, List<Order>> prepareOrders(ViewDefinition viewDefinition) {
		Map<String, List<Order>> ordersMap = new HashMap<String, List<Order>>();

		List<Order> orders = convertViewSortingToOrders(viewDefinition.getSortings());
		if (orders.size() != 0) {
			ordersMap.put("", orders);
		}

		return ordersMap;
	}
	
	/**
	 * Empty override, so no pre-authorization check runs for this action.
	 */
	@Override
	protected void preAuthorize(ListDataView actionContext) throws ActionException {

	}

	@Override
	protected void postAuthorize(ListDataView actionContext) throws ActionException {
	}
}
