package com.core.cbx.security.acl;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.system.data.mapper.UserMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.encoding.PasswordEncoder;

/**
 * Utility for User related work.
 */
public final class UserUtil {
	private static final CNTLogger LOGGER = LogFactory.getLogger(UserUtil.class);
	/**
	 * Static and set through setPasswordEncoder. encodePassword fails until it has been set.
	 */
	private static PasswordEncoder passwordEncoder;
	private static final String FIELD_DOMAIN_GROUP_ID = "domainGroupId";
	private static final String FIELD_GROUP_ID = "groupId";
	private static final String FIELD_ROLE_ID = "roleId";
	private static final String FIELD_USER_ID = "userId";
	private static final String FIELD_ACCESS_RIGHT = "accessRight";

	private UserUtil() {

	}

	/**
	 * Finds user ID by the specified group ID.
	 * 
	 * @param groupId
	 *            the group ID
	 * @return the list of find user IDs, if there is no record found, return an
	 *         empty list
	 */
	@Deprecated
	public static List<String> findUserIdByGroup(String groupId) {
		return findUserIdsByGroup(groupId);
	}

	/**
	 * Finds user ID by the specified group ID.
	 * 
	 * @param groupId
	 *            the group ID
	 * @return the list of find user IDs
	 */
	public static List<String> findUserIdsByGroup(String groupId) {
		List<String> userIds = new ArrayList<String>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getUserMapper(conn).findUserIdsByGroup(groupId);
			if (CollectionUtils.isNotEmpty(records)) {
				for (Map<String, ?> record : records) {
					userIds.add((String) record.get(FIELD_USER_ID));
				}
			}
		} catch (DataException e) {
			LOGGER.warn("warn", String.format("Error in finding the userId list for group: %1$s", groupId), e);
		} finally {
			// The connection is closed on every path, including when getting the mapper fails.
			DBUtility.close(conn);
		}
		return userIds;
	}

	/**
	 * Finds user ID by the specified role ID.
	 * 
	 * @param roleId
	 *            the role ID
	 * @return user id list
	 */
	public static List<String> findUserIdsByRole(String roleId) {
		List<String> userIds = new ArrayList<String>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getUserMapper(conn).findUserIdsByRole(roleId);
			if (CollectionUtils.isNotEmpty(records)) {
				for (Map<String, ?> record : records) {
					userIds.add((String) record.get(FIELD_USER_ID));
				}
			}
		} catch (DataException e) {
			LOGGER.warn("warn", String.format("Error in finding the userId list for role: %1$s", roleId), e);
		} finally {
			DBUtility.close(conn);
		}
		return userIds;
	}

	/**
	 * Validates group user
	 *
	 * @param groupId
	 *            the group ID
	 * @param userId
	 *            the user ID
	 * @return true if the user ID belongs to the group ID, false otherwise
	 * @throws DataException
	 */
	public static boolean isGroupUser(String groupId, String userId) throws DataException {
		if (StringUtils.isBlank(groupId) || StringUtils.isBlank(userId)) {
			return false;
		}
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> users = getUserMapper(conn).getGroupUser(userId, groupId);
			// Membership means at least one row. The row contents are not read.
			return CollectionUtils.isNotEmpty(users);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Validates group user
	 *
	 * @param domainId
	 *            the domain ID
	 * @param groupName
	 *            the group name
	 * @param userId
	 *            the user ID
	 * @return true if the user ID belongs to the named group under specified
	 *         domain, false otherwise
	 * @throws DataException
	 */
	public static boolean isGroupUser(String domainId, String groupName, String userId) throws DataException {
		if (StringUtils.isBlank(domainId) || StringUtils.isBlank(groupName) || StringUtils.isBlank(userId)) {
			return false;
		}
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> groupUsers = getUserMapper(conn)
					.findGroupByUserIdAndDomainIdAndGroupName(userId, domainId, groupName);
			return CollectionUtils.isNotEmpty(groupUsers);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Finds domain group ID
	 *
	 * @param hubDomainId
	 *            the hub domain ID
	 * @param externalDomainId
	 *            the external domain ID
	 * @return domain group ID
	 * @throws DataException
	 */
	public static String findDomainGroupId(String hubDomainId, String externalDomainId) throws DataException {
		if (StringUtils.isBlank(hubDomainId) || StringUtils.isBlank(externalDomainId)) {
			return null;
		}
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> domainGropuMemebers = getUserMapper(conn)
					.findDomainGroupByHubDomainIdAndExternalDomainId(hubDomainId, externalDomainId);
			if (CollectionUtils.isNotEmpty(domainGropuMemebers)) {
				return (String) domainGropuMemebers.get(0).get(FIELD_DOMAIN_GROUP_ID);
			}
		} finally {
			DBUtility.close(conn);
		}
		return null;
	}

	/**
	 * Finds the group IDs to which the user ID belongs to.
	 * 
	 * @param userId
	 *            the user ID
	 * @return the list of group to which the user ID belongs to
	 */
	public static List<String> findBelongedGroupIds(String userId) throws DataException {
		List<String> groupIdList = new ArrayList<String>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> dbRecords = getUserMapper(conn).findBelongedGroupIds(userId);
			if (CollectionUtils.isNotEmpty(dbRecords)) {
				for (Map<String, ?> record : dbRecords) {
					groupIdList.add((String) record.get(FIELD_GROUP_ID));
				}
			}
		} finally {
			DBUtility.close(conn);
		}
		return groupIdList;
	}

	/**
	 * Finds the role IDs to which the user ID belongs to.
	 * 
	 * @param userId
	 *            the user ID
	 * @return the list of roles to which the user ID belongs to
	 */
	public static List<String[]> findBelongedRoleInfos(String userId) throws DataException {
		List<String[]> roleIdList = new ArrayList<String[]>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> dbRecords = getUserMapper(conn).findBelongedRoleInfos(userId);
			if (CollectionUtils.isNotEmpty(dbRecords)) {
				for (Map<String, ?> record : dbRecords) {
					roleIdList.add(new String[] { (String) record.get(FIELD_ROLE_ID),
							record.get(FIELD_ACCESS_RIGHT).toString() });
				}
			}
		} finally {
			DBUtility.close(conn);
		}
		return roleIdList;
	}

	/**
	 * Finds the personal role IDs.
	 * 
	 * @param userId
	 *            the user ID
	 * @return the list of roles
	 */
	public static List<String[]> findPersonalRoleInfos(String userId) throws DataException {
		List<String[]> roleIdList = new ArrayList<String[]>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> dbRecords = getUserMapper(conn).findPersonalRoleInfos(userId);
			if (CollectionUtils.isNotEmpty(dbRecords)) {
				for (Map<String, ?> record : dbRecords) {
					roleIdList.add(new String[] { (String) record.get(FIELD_ROLE_ID),
							record.get(FIELD_ACCESS_RIGHT).toString() });
				}
			}
		} finally {
			DBUtility.close(conn);
		}
		return roleIdList;
	}

	/**
	 * Finds parent group IDs by the specified group ID.
	 * @param groupId group id
	 * @return parent group ids
	 * @throws DataException data exception
	 */
	public static List<String> findParentGroupIdsByGroup(String groupId) throws DataException {
		List<String> groupIdList = new ArrayList<String>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> dbRecords = getUserMapper(conn).findParentGroupIdsByGroup(groupId);
			if (CollectionUtils.isNotEmpty(dbRecords)) {
				for (Map<String, ?> record : dbRecords) {
					groupIdList.add((String) record.get(FIELD_GROUP_ID));
				}
			}
		} finally {
			DBUtility.close(conn);
		}
		return groupIdList;
	}

	private static UserMapper getUserMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, UserMapper.class);
	}

	/**
	 * Encodes password.
	 * 
	 * @param loginId
	 *            loginId
	 * @param plainPassword
	 *            plainPassword
	 * @return the encoded password
	 */
	public static String encodePassword(String loginId, String plainPassword) {
		return passwordEncoder.encodePassword(plainPassword, loginId);
	}

	/**
	 * The setter method to inject password encoder.
	 * 
	 * @param passwordEncoder
	 *            the passwordEncoder to set
	 */
	public static void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		UserUtil.passwordEncoder = passwordEncoder;
	}
}
