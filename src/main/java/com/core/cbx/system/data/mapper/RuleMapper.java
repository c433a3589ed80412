/*
 * Declares rule queries in four families (action, UI, entity and data), each returning rows as a
 * list of column-name maps. Each family can be fetched by user, by domain group, or by access
 * object together with a role. Alongside these sit domain lookups, a personal-rule query and one
 * cache delete.
 */
package com.core.cbx.system.data.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface RuleMapper {
	List<Map<String, ?>> getActionRules(@Param("userId") String userId);
	List<Map<String, ?>> getUIRules(@Param("userId") String userId);
	List<Map<String, ?>> getEntityRules(@Param("userId") String userId);
	List<Map<String, ?>> getDataRules(@Param("userId") String userId);
	
	List<Map<String, ?>> getActionRulesByDomainGroup(@Param("domainGroupId") String domainGroupId);
	List<Map<String, ?>> getUIRulesByDomainGroup(@Param("domainGroupId") String domainGroupId);
	List<Map<String, ?>> getEntityRulesByDomainGroup(@Param("domainGroupId") String domainGroupId);
	List<Map<String, ?>> getDataRulesByDomainGroup(@Param("domainGroupId") String domainGroupId);
	/**
	 * This is the only void method here, and it takes the same domainGroupId key as the four
	 * ByDomainGroup queries above it.
	 */
	void deleteDomainGroupCachedRules(@Param("domainGroupId") String domainGroupId);

	List<Map<String, ?>> getActionRulesByAccessObjectAndRole(@Param("accessObjId") String accessObjId, @Param("roleId") String roleId);
	List<Map<String, ?>> getUIRulesByAccessObjectAndRole(@Param("accessObjId") String accessObjId, @Param("roleId") String roleId);
	List<Map<String, ?>> getEntityRulesByAccessObjectAndRole(@Param("accessObjId") String accessObjId, @Param("roleId") String roleId);
	/**
	 * Unlike its three siblings, the data-rule variant pairs the access object with userGroupId
	 * rather than roleId.
	 */
	List<Map<String, ?>> getDataRulesByAccessObjectAndUserGroup(@Param("accessObjId") String accessObjId, @Param("userGroupId") String userGroupId);

	List<Map<String, ?>> findAccessObjectDomainId(@Param("accessObjId") String accessObjId);
	List<Map<String, ?>> findDefaultGroupIdForDomain(@Param("domainId") String domainId);
	List<Map<String, ?>> findDefaultRoleIdForDomain(@Param("domainId") String domainId);

	List<Map<String, ?>> getPersonalRules(@Param("userId") String userId);
	
}
