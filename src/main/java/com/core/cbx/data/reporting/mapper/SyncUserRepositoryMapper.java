/*
 * MyBatis mapper for domain, user, role and user-role records. The map-based methods read their
 * named values from the passed map. The @Param methods bind each argument under the name given,
 * and insertUserRole links a user key to a role key.
 */
package com.core.cbx.data.reporting.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface SyncUserRepositoryMapper {

    public Integer findDomainPrimaryKey(@Param("domainId") String domainId);

    public void insertUserRecord(Map<String, Object> params);

    public void updateUserRecord(Map<String, Object> params);

    public Integer findUserPrimaryKey(Map<String, Object> params);

    public Integer findNextSequence();

    public Integer findRolePrimaryKey(Map<String, Object> params);

    public void insertRoleRecord(Map<String, Object> params);

    public void updateRoleRecord(Map<String, Object> params);

    public void deleteExistingUserRole(Map<String, Object> params);

    public void insertUserRole(@Param("jasperUserId") Integer jasperUserId, @Param("jasperRoleId") Integer jasperRoleId);

    public List<Map<String, Object>> findUserRole(@Param("userId") String userId);
}
