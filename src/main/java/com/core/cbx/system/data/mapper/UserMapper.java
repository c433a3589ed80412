/*
 * Declares user, group and role lookups, each returning rows as a list of column-name maps, with
 * every argument bound by its @Param name. The queries go from a user to its groups and roles, or
 * back from a group or role to its users. One query finds a group's parent groups.
 */
package com.core.cbx.system.data.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface UserMapper {
	
	List<Map<String, ?>> getGroupUser(@Param("userId") String userId, @Param("groupId") String groupId);
	List<Map<String, ?>> findGroupByUserIdAndDomainIdAndGroupName(@Param("userId") String userId, @Param("domainId") String domainId, @Param("groupName") String groupName);
	List<Map<String, ?>> findDomainGroupByHubDomainIdAndExternalDomainId(@Param("hubDomainId") String hubDomainId, @Param("externalDomainId") String externalDomainId);
	List<Map<String, ?>> findBelongedGroupIds(@Param("userId") String userId);
	List<Map<String, ?>> findBelongedRoleInfos(@Param("userId") String userId);
	List<Map<String, ?>> findPersonalRoleInfos(@Param("userId") String userId);
	List<Map<String, ?>> findParentGroupIdsByGroup(@Param("groupId") String groupId);
	List<Map<String, ?>> findUserIdsByGroup(@Param("groupId") String groupId);
	List<Map<String, ?>> findUserIdsByRole(@Param("roleId") String roleId);
}
