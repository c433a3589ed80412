/*
 * Builds, caches and clears per-access-object rule sets of action, UI, entity and data rules.
 * Default rules for a domain come from RuleModel queries for the domain's default role and group,
 * and are held in the in-memory "defaultAccessRuleCache". Domain-group rules use two levels. The
 * first is the in-memory "domainGroupAccessRuleCache". The second is persisted
 * DomainGroupCachedRules rows, which are built and saved in a separate transaction when none
 * exist. retrieveAccessObjRules turns those flat rows back into one AccessObjRule per access
 * object. A domain group's refreshCache flag drops both levels before the rules are read again.
 */
package com.core.cbx.security.acl;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.rule.RuleModel;
import com.core.cbx.data.saver.EntitySaver;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.SystemMapper;
import com.core.cbx.transaction.TransactionManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;

public class AclHelper {
	private static final CNTLogger LOGGER = LogFactory.getLogger(AclHelper.class);
	
	/**
	 * Takes the domain from the current user's working domain. When there is none, it logs a
	 * warning and returns null instead of building rules.
	 */
	public AccessObjRule getDefaultAccessObjRule(String accessObjectId) throws DataException{		
		String domainId = AuthenticationUtil.getUserWorkingDomainId();
		if (domainId == null) {
			LOGGER.warn("WARN", "Cannot find the domain ID of the access object: " + accessObjectId);
			return null;
		}
		
		return getDefaultAccessObjRule(accessObjectId, domainId);
	}
	

	/**
	 * The cache key is built from the access object ID and the domain ID in that order. Action, UI
	 * and entity rules are looked up by the domain's default role, and data rules by its default
	 * group.
	 */
	public static AccessObjRule getDefaultAccessObjRule(String accessObjectId, String domainId) throws DataException{		
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();			
		
		String cacheKey = cacheManager.generateCacheKey(accessObjectId, domainId);
		if (cacheManager.get("defaultAccessRuleCache", cacheKey) != null) {			
			return (AccessObjRule) cacheManager.get("defaultAccessRuleCache", cacheKey);
		}
		
		Map<String, Object> accessObject = DynamicEntityModel.getEntitySimpleFieldsById("AccessObject", accessObjectId);
		// An unknown access object returns null without caching anything, so every call for it
		// queries again.
		if(null == accessObject){
			return null;
		}
		
		String defaultRoleId = RuleModel.findDefaultRoleIdForDomain(domainId);	
		String defaultGroupId = RuleModel.findDefaultGroupIdForDomain(domainId);		
		AccessObjRule accessObjRule = new AccessObjRule();
		
		List<Rule> actionRuleList = RuleModel.getActionRulesByAccessObjectAndRole(accessObjectId, defaultRoleId);
		Rule[] ruleActions = actionRuleList.toArray(new Rule[actionRuleList.size()]);	
		
		List<Rule> uiRuleList = RuleModel.getUIRulesByAccessObjectAndRole(accessObjectId, defaultRoleId);
		Rule[] uiRules = uiRuleList.toArray(new Rule[uiRuleList.size()]);			
		
		List<Rule> fieldRuleList = RuleModel.getEntityRulesByAccessObjectAndRole(accessObjectId, defaultRoleId);
		Rule[] fieldRules = fieldRuleList.toArray(new Rule[fieldRuleList.size()]);			
		
		List<Rule> dataRuleList = RuleModel.getDataRulesByAccessObjectAndUserGroup(accessObjectId, defaultGroupId);
		Rule[] dataRules = dataRuleList.toArray(new Rule[dataRuleList.size()]);			
		
		// All four rule arrays are assigned here, even when a query found no rules. This differs
		// from retrieveAccessObjRules, which leaves unmatched rule types unset.
		accessObjRule.accessObjId = accessObjectId;
		accessObjRule.actionRules = ruleActions;
		accessObjRule.uiRules = uiRules;
		accessObjRule.entityRules = fieldRules;
		accessObjRule.dataRules = dataRules;
		
		cacheManager.put("defaultAccessRuleCache", cacheKey, accessObjRule);
		
		return accessObjRule;
	}

	/**
	 * The key must be generated with the same argument order as in getDefaultAccessObjRule, or the
	 * entry is not found.
	 */
	public static void clearCachedDefaultAccessObjRules(String accessObjId, String domainId) throws DataException {
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();			
		
		String cacheKey = cacheManager.generateCacheKey(accessObjId, domainId);
		cacheManager.remove("defaultAccessRuleCache", cacheKey);
		
	}	
	
	/**
	 * The in-memory caches are removed first, before any database work. If the database step then
	 * fails, the memory caches are already empty and the exception still propagates.
	 */
	public static void clearSystemACLCache() throws DataException{
		GenericCacheManager manager = GenericCacheManager.getInstance();
		manager.remove("defaultAccessRuleCache");		
		manager.remove("domainGroupAccessRuleCache");
		manager.remove("userNaviModules");
		
		manager.remove("ChecksumCacheData");
		manager.remove("UserCacheData");
		LOGGER.debug("ACL caches in memory were cleared.");
		
		UserTransaction utx = null;
		boolean newTx = false;
		Connection conn = null;
		try {
			utx = TransactionManager.getUserTransaction();
			newTx = TransactionManager.isNewTransaction(utx);
			conn = DaoFactory.getInstance().getConnection();
			// The transaction is begun, committed or rolled back here only when isNewTransaction
			// reported a new one. Inside an outer transaction these deletes commit with the
			// caller.
			TransactionManager.beginTranIfNew(newTx, utx);
			SystemMapper sysMapper = DaoFactory.getMapper(conn, SystemMapper.class);
			sysMapper.deleteChecksumCacheHclNode();
			sysMapper.deleteChecksumCacheRule();
			sysMapper.deleteChecksumCacheData();
			sysMapper.resetUserCacheData();
			sysMapper.deleteDomainGroupCachedRules();
			sysMapper.deleteSerializedEntity("ChecksumCacheData");
			sysMapper.deleteSerializedEntity("UserCacheData");
			LOGGER.debug("ACL caches in DB were cleared.");
			TransactionManager.commitTranIfNew(newTx, utx);		
		} catch (Exception e) {
			TransactionManager.rollbackIfNew(newTx, utx);
			throw new DataException("100001", e);			
		} finally {
			// The connection is closed on both success and failure.
			DBUtility.close(conn);
		}			
		LOGGER.debug("System ACL caches were cleared succesfully.");
	}
		
	
	/**
	 * Groups flat cached-rule rows into one AccessObjRule per access object. A null or empty input
	 * returns a new empty list. Example: rows (A, type 1), (A, type 4) and (B, type 2) yield two
	 * objects. A gets one action rule and one data rule, and B gets one UI rule. Result order
	 * follows HashSet iteration, not input order.
	 */
	public List<AccessObjRule> retrieveAccessObjRules(Collection<DynamicEntity> cachedRules) throws DataException{		
		if(CollectionUtils.isEmpty(cachedRules)){
			return new ArrayList<AccessObjRule>();
		}
		
		Set<String> accessObjIds = new HashSet<String>();
		
		Map<String, List<Rule>> actionRule = new HashMap<String, List<Rule>>();
		Map<String, List<Rule>> dataRule = new HashMap<String, List<Rule>>();
		Map<String, List<Rule>> uiRule = new HashMap<String, List<Rule>>();
		Map<String, List<Rule>> entityRule = new HashMap<String, List<Rule>>();
				
		for(DynamicEntity ruleEntity : cachedRules){
			
			String accessObjId = ruleEntity.getString("accessObjectId");			
			
			// The ID is recorded before the rule type is checked. A row whose type matches no case
			// still produces an AccessObjRule, but with no rule arrays set.
			accessObjIds.add(accessObjId);
			
			String conditionId = ruleEntity.getString("conditionId");
			String resourceId = ruleEntity.getString("resourceId");
			int accessRight = ruleEntity.getLong("accessRight").intValue();
			int ruleType = ruleEntity.getLong("ruleType").intValue();
			
			// The access right is rebuilt from the stored type and level pair.
			// buildDomainGroupCachedRulesByRuleType stores both fields for this reason.
			Rule rule = new Rule(accessObjId, resourceId, conditionId, AccessRight.get(ruleType, accessRight));
			
			// rule types: 1 = action, 2 = UI, 3 = entity, 4 = data
			switch(ruleType){
			case Rule.TYPE_ACTION: 
				addAccessRuleToObjMap(rule,actionRule);
				break;
			case Rule.TYPE_DATA:
				addAccessRuleToObjMap(rule,dataRule);
				break;
			case Rule.TYPE_UI:
				addAccessRuleToObjMap(rule, uiRule);
				break;
			case Rule.TYPE_ENTITY:
				addAccessRuleToObjMap(rule, entityRule);
				break;
			}				
		}	
		
		List<AccessObjRule> result = new ArrayList<AccessObjRule>();
		for(String id : accessObjIds){
			
			AccessObjRule aor = new AccessObjRule();
			
			List<Rule> actionRuleList = actionRule.get(id);
			List<Rule> dataRuleList = dataRule.get(id);
			List<Rule> uiRuleList = uiRule.get(id);
			List<Rule> entityRuleList = entityRule.get(id);
			
			aor.accessObjId = id;
			
			// An array is assigned only when this access object has rules of that type. Otherwise
			// the field keeps its default value.
			if(actionRuleList != null){
				aor.actionRules = actionRuleList.toArray(new Rule[actionRuleList.size()]);
			}
			if(dataRuleList != null){
				aor.dataRules = dataRuleList.toArray(new Rule[dataRuleList.size()]);
			}
			if(uiRuleList != null){
				aor.uiRules = uiRuleList.toArray(new Rule[uiRuleList.size()]);
			}
			if(entityRuleList != null){
				aor.entityRules = entityRuleList.toArray(new Rule[entityRuleList.size()]);
			}
			
			result.add(aor);
			
		}
		
		return result;
	}
	
	/**
	 * Buckets rules by their access object ID, creating the list on the first rule for an ID.
	 */
	private void addAccessRuleToObjMap(Rule rule,Map<String, List<Rule>> ruleMap){
		
		List<Rule> ruleList = ruleMap.get(rule.getAccessObjectId());
		if(ruleList == null){
			ruleList = new ArrayList<Rule>();
			ruleMap.put(rule.getAccessObjectId(), ruleList);
		}
		ruleList.add(rule);
	}
	
	/**
	 * Returns the in-memory list unless the entity's refreshCache flag is set. When refreshing, it
	 * first deletes the cached rules from memory and the database, clears the flag and saves the
	 * entity. It then reads persisted rows, builds them if none exist, converts them and caches
	 * the result.
	 */
	public List<AccessObjRule> getDomainGroupAccessObjRules(DynamicEntity domainGroupEntity) throws DataException {
		String domainGroupId = domainGroupEntity.getId();		
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		// The key depends only on the domain group ID, so every caller for the same group shares
		// one cached list.
		String cacheKey = cacheManager.generateCacheKey(domainGroupId);
		
		// check if need to refresh cache 
		if (domainGroupEntity.getBoolean("refreshCache", false)) {
			// Saving the cleared flag swallows its own errors. If that save fails, the flag stays
			// true in storage and a later read of the group refreshes again.
			clearDomainGroupCacheAccessObjRules(domainGroupId);
			domainGroupEntity.put("refreshCache", false);
			// record the cache status on the domain group.
			saveDomainGroupInTransaction(domainGroupEntity);
		} else {
			// check if the rules are cached
			List<AccessObjRule> result = (List<AccessObjRule>)cacheManager.get("domainGroupAccessRuleCache", cacheKey);
			if (result != null) {
				return result;
			}
		}
				
		// After a refresh the rows were just deleted, so this query normally finds none and
		// triggers a rebuild.
		Criterion criterion = new Criterion ("DomainGroupCachedRules");				
		criterion.addRestriction (Restriction.eq("domainGroupId", domainGroupId));
		List<DynamicEntity> cacheRules = DynamicEntityModel.findEntities (criterion, false);
		if (CollectionUtils.isEmpty(cacheRules)) {
			// try to build the domain group cached rules.
			if (!buildDomainGroupCachedRules(domainGroupId, cacheRules)) {
				// return empty list of access objcets when failed to build the rules
				return new ArrayList<AccessObjRule>();
			}		
		}	
	
		List<AccessObjRule> accessObjRules = retrieveAccessObjRules(cacheRules);
		// A successful build that found no rules caches an empty list, so later calls return it
		// without querying.
		cacheManager.put("domainGroupAccessRuleCache", cacheKey, accessObjRules);
		
		return accessObjRules;
	}

	/**
	 * A failed save is rolled back and not rethrown, and that inner failure is not logged. Only a
	 * failure to obtain or check the transaction reaches the outer catch and is logged as a
	 * warning.
	 */
	private void saveDomainGroupInTransaction(DynamicEntity domainGroupEntity) {
		try {
			UserTransaction utx = TransactionManager.getUserTransaction();
			boolean newTx = TransactionManager.isNewTransaction(utx);
	
			try {
				TransactionManager.beginTranIfNew(newTx, utx);
				DynamicEntityModel.saveEntity(domainGroupEntity);
				TransactionManager.commitTranIfNew(newTx, utx);
			} catch (Exception e) {
				TransactionManager.rollbackIfNew(newTx, utx);
			}
		} catch (Exception e) {
			LOGGER.warn("WARN", "Exception occurred when saving domainGroupEntity");
		}				
	}

	/**
	 * Always begins and commits its own transaction, unlike the IfNew calls elsewhere. Rules of
	 * all four types are saved together, so either all are stored or none are. The caller's list
	 * is replaced only after a successful commit. On any failure it keeps its old contents and
	 * false is returned.
	 */
	private boolean buildDomainGroupCachedRules(String domainGroupId, List<DynamicEntity> cacheRuleList) throws DataException {
		
		UserTransaction utx = null;
		List<DynamicEntity> newCacheRuleList = new ArrayList<DynamicEntity> ();
		Connection conn = null;
		
		try {
			utx = TransactionManager.getUserTransaction();
			conn = DaoFactory.getInstance().getConnection();
			TransactionManager.begin(utx);	 
			
			// build cached rules for four types of rules: action, UI, entity, data
			newCacheRuleList.addAll(buildDomainGroupCachedRulesByRuleType(domainGroupId, Rule.TYPE_ACTION));
			newCacheRuleList.addAll(buildDomainGroupCachedRulesByRuleType(domainGroupId, Rule.TYPE_UI));
			newCacheRuleList.addAll(buildDomainGroupCachedRulesByRuleType(domainGroupId, Rule.TYPE_ENTITY));
			newCacheRuleList.addAll(buildDomainGroupCachedRulesByRuleType(domainGroupId, Rule.TYPE_DATA));
			EntitySaver.save(conn, newCacheRuleList);				
		    			    
		    TransactionManager.commit(utx);	
		    // The list is cleared and refilled only after the commit, so the caller sees only rows
		    // that were actually stored.
		    cacheRuleList.clear();
		    cacheRuleList.addAll(newCacheRuleList);
		    
		    return true;
		} catch (Exception e) {	
			TransactionManager.rollback(utx);
			LOGGER.warn("WARN", "Error in building the domain group cached rules", e);			
			return false;
		} finally {
			DBUtility.close(conn);
		}		
	}

	/**
	 * Picks the RuleModel query for the rule type. An unknown type is logged and yields an empty
	 * list, as does a query with no results.
	 */
	private List<DynamicEntity> buildDomainGroupCachedRulesByRuleType(String domainGroupId, int ruleType) throws DataException {
		List<DynamicEntity> cacheRuleList = new ArrayList<DynamicEntity> ();
		
		List<Rule> rules = null;
		
		switch(ruleType){
			case Rule.TYPE_ACTION: 					
				rules = RuleModel.getActionRulesByDomainGroup(domainGroupId);				
				break;
			case Rule.TYPE_UI:
				rules = RuleModel.getUIRulesByDomainGroup(domainGroupId);
				break;				
			case Rule.TYPE_ENTITY:
				rules = RuleModel.getEntityRulesByDomainGroup(domainGroupId);
				break;
			case Rule.TYPE_DATA:
				rules = RuleModel.getDataRulesByDomainGroup(domainGroupId);
				break;
			default:
				LOGGER.warn("WARN", "Unknow rule type (ruleType=" + ruleType +"), no domain group cached rules built.");
				return cacheRuleList;
		}
		
		if (CollectionUtils.isEmpty(rules)) {
			return cacheRuleList;
		}
		
		for (Rule rule : rules) {
			String accessObjId = rule.getAccessObjectId();
			String conditionId = rule.getConditionId();
			String resourceId = rule.getResourceId();
			AccessRight accessRight = rule.getAccessRight();
			// Each rule becomes one DomainGroupCachedRules entity. It carries the same fields that
			// retrieveAccessObjRules reads back, with the access right stored as its level.
			DynamicEntity cacheRule = DynamicEntityModel.createDynamicEntity("DomainGroupCachedRules");
			cacheRule.put("domainGroupId", domainGroupId);
			cacheRule.put("accessObjectId", accessObjId);
			cacheRule.put("ruleType", ruleType);
			cacheRule.put("resourceId", resourceId);
			cacheRule.put("conditionId", conditionId);
			cacheRule.put("accessRight", accessRight.getLevel());
			cacheRuleList.add(cacheRule);
		}
		
		return cacheRuleList;
	}
	
	/**
	 * The memory entry is removed before the database rows. If the delete fails, memory stays
	 * cleared while the rows remain, and DataException "000001" is thrown after any owned
	 * rollback.
	 */
	public void clearDomainGroupCacheAccessObjRules(String domainGroupId) throws DataException {
		GenericCacheManager cacheManager = GenericCacheManager.getInstance();
		String cacheKey = cacheManager.generateCacheKey(domainGroupId);
		cacheManager.remove("domainGroupAccessRuleCache", cacheKey);
		UserTransaction utx = TransactionManager.getUserTransaction();
		boolean newTx = TransactionManager.isNewTransaction(utx);
		try {
			TransactionManager.beginTranIfNew(newTx, utx);
			RuleModel.deleteDomainGroupCachedRules(domainGroupId);
			TransactionManager.commitTranIfNew(newTx, utx);			
		} catch (Exception e) {
			TransactionManager.rollbackIfNew(newTx, utx);
			throw new DataException("000001", e);			
		}
	}


}
