package com.core.cbx.action;

import com.core.cbx.action.actionContext.ListDataView;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.SearchCriterionParser;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.view.SearchVariableResolver;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewOption;
import com.core.cbx.view.entity.ViewSorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Runs a view query for a view definition and caches the row list under a token built from query
 * ID, criterion, start index and row limit.
 */
public class ListDataViewAction extends BaseAction<ListDataView> {
	
	public static final String CACHE_NAME_SERACH_VIEW = "searchViewCache";

	public static final String ATTR_THUMBNAIL_ID = "thumbnail";
	
	public static final String SHOW_UNREAD_ONLY = "SHOW_UNREAD_ONLY";	
	
	
	@Override
	protected void preAuthorize(ListDataView actionContext) throws ActionException {

	}
	
	@Override
	public void process(ListDataView actionContext) throws ActionException {
		
		ViewDefinition viewDefinition = actionContext.getViewDefinition();
		boolean refresh = actionContext.isRefresh();
		int rowLimit = actionContext.getRowLimit();
		int startIndex = actionContext.getStartIndex();
			
		Map<String,Object> params = actionContext.getParams();
		
		setParameter(params);
		List<DynamicEntity> result = null;	
		
		// The token leaves out params and the unread flag, so two calls that differ only in those
		// share one cache entry.
		String searchToken = ObjectUtils.toString(viewDefinition.getQueryId())
							+ "-" + ObjectUtils.toString(viewDefinition.getSearchCriterion()) 
							+ "-" + ObjectUtils.toString(startIndex) 
							+ "-" + ObjectUtils.toString(rowLimit);
		
		// A cache miss is treated as a refresh, so a null result is never returned from here
		// unless the query returns null.
		if(!refresh){
			
			try {
			
				@SuppressWarnings("unchecked")
				List<DynamicEntity> cacheData = (List<DynamicEntity>) GenericCacheManager.getInstance().get(
						CACHE_NAME_SERACH_VIEW, searchToken);
			
				if(cacheData!=null){
					result = cacheData;
				} else {
					refresh = true;
				}
				
			} catch (DataException e) {
				throw new ActionException("010013", "Failed to get cacheData.", e);
			}
			
		}

		if (refresh) {
			
			List<String> selectedFieldIds = new ArrayList<String>();
			
			Map<String, Restriction> restrictionMap = new HashMap<String, Restriction>();
			
			Map<String, List<Order>> ordersMap = new HashMap<String, List<Order>>();
			
			SearchVariableResolver searchVariableResolver = new SearchVariableResolver(viewDefinition);
			NonTerminatingNode node = searchVariableResolver.resolve();
			Restriction restriction = null;
			
			if (node != null) {
				restriction = new Restriction(node);
			}
			
			try{
				// The view's BASE_CRITERION option is ANDed with the resolved search so a user
				// search cannot widen past it.
				Restriction baseRestriction = getBaseRestriction(viewDefinition);
				if(restriction != null && baseRestriction != null){
					restriction = Restriction.and(baseRestriction,restriction);
				} else if(restriction == null && baseRestriction != null){
					restriction = baseRestriction;
				}
			} catch (DataException e) {
				throw new ActionException("010013", "Failed to get cacheData.", e);
			}
			
			if(restriction!=null){
				// The empty key holds the main restriction; other keys are extra named
				// restrictions passed to the view query.
				restrictionMap.put("", restriction);
			}
			
			List<Order> orders = convertViewSortingToOrders(viewDefinition.getSortings());
			
			if (orders.size() != 0) {
				ordersMap.put("", orders);
			}
			try {
				
				//处理未读
				if(actionContext.isShowUnreadOnly()){					
					// Must run before the query; the SQL refers to the read_mark alias, which the
					// view query has to supply.
					unreadRestriction(restrictionMap);					
				}					
				result = DynamicEntityModel.findByViewQuery(viewDefinition, viewDefinition.getQueryId(),
					restrictionMap, ordersMap, selectedFieldIds, rowLimit, params);

				// Only freshly queried results are stored; a cache hit is not written back.
				GenericCacheManager.getInstance().put(CACHE_NAME_SERACH_VIEW, searchToken, result);
				
			} catch (DataException e) {
				throw new ActionException("010022", "Failed to get entity.", e);
			}
		}
		
		actionContext.setResult("result", result);


	}
	
	/**
	 * Hook for subclasses to add or change query parameters before the token is built; does
	 * nothing here.
	 */
	protected void setParameter(Map<String,Object> parameterMap) throws ActionException {
		//suclassed provide
	}
	
	private void unreadRestriction(Map<String, Restriction> restrictionMap) throws DataException{
		String sql="read_mark.ID IS NULL";		
		restrictionMap.put(ListDataViewAction.SHOW_UNREAD_ONLY, Restriction.sqlRestriction(sql,null));				
				
	}	
	
	@Override
	protected void postAuthorize(ListDataView actionContext) throws ActionException {}
	
	protected List<Order> convertViewSortingToOrders(List<ViewSorting> viewSortings) {
		List<Order> orders = new ArrayList<Order>();
		if (CollectionUtils.isNotEmpty(viewSortings)) {
			// Sorts the caller's list in place by ViewSorting's natural order, which sets column
			// precedence.
			Collections.sort(viewSortings);
			for (ViewSorting viewSorting : viewSortings) {
				// Any sorting type other than exactly "desc", including null, sorts ascending.
				if ("desc".equals(viewSorting.getSortingType())) {
					orders.add(Order.desc(viewSorting.getFieldId()));
				} else {
					orders.add(Order.asc(viewSorting.getFieldId()));
				}
			}
		}
		return orders;
	}
	
	protected static Restriction getBaseRestriction(
			ViewDefinition viewDefinition) throws DataException {
		List<ViewOption> options = viewDefinition.getOptions();
		// A size is never negative, so this check never returns; an empty list falls through to
		// the final null.
		if (options.size() < 0)
			return null;
	
		for (ViewOption option : options) {
			// Only the first BASE_CRITERION option is used; if its text is blank, no base
			// restriction applies.
			if (option.getOptionName().equals("BASE_CRITERION")) {
	
				String baseCriterion = option.getOptionText();
				
				if (StringUtils.isNotBlank(baseCriterion)) {
					
					SearchCriterionParser searchCriterionParser = new SearchCriterionParser();
					NonTerminatingNode baseCriterionNode = searchCriterionParser.parse(baseCriterion);
					return new Restriction(baseCriterionNode);
				}
				break;
			}
		}
		return null;
	}
	
	
	
}
