/*
 * Loads access-control rules and related domain lookups through RuleMapper. Each public method
 * takes a connection from DaoFactory, runs one mapper query, and closes the connection in a
 * finally block, so it is released even when the query or row mapping throws. Rule queries return
 * rows as maps keyed by column name. Each row becomes a Rule whose AccessRight comes from
 * AccessRight.get, called with a fixed first argument per rule kind and the row's ACCESS_RIGHT
 * value. Lookup methods return a column of the first row, or null when no row matches.
 */
package com.core.cbx.data.rule;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.Rule;
import com.core.cbx.system.data.mapper.RuleMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class RuleModel {

	/**
	 * Upper-case column keys read from the maps RuleMapper returns; rows must use exactly these
	 * keys, or the reads yield null.
	 */
	public static final String ID = "ID";
	public static final String ACCESS_OBJECT_ID = "ACCESS_OBJECT_ID";
	public static final String CONDITION_ID = "CONDITION_ID";
	public static final String RESOURCE_ID = "RESOURCE_ID";
	public static final String ACCESS_RIGHT = "ACCESS_RIGHT";
	public static final String RULE_TYPE = "RULE_TYPE";
	
	/**
	 * Camel-case property names matching the column constants above.
	 */
	public static final String PTY_ACCESS_OBJECT_ID = "accessObjectId";
	public static final String PTY_CONDITION_ID = "conditionId";
	public static final String PTY_RESOURCE_ID = "resourceId";
	public static final String PTY_ACCESS_RIGHT = "accessRight";
	public static final String PTY_RULE_TYPE = "ruleType";
	
	/**
	 * Read only by findAccessObjectDomainId.
	 */
	private static final String DOMAIN_ID = "DOMAIN_ID";

	private RuleModel() {
		
	}

	/**
	 * Builds one Rule per row returned for the user, passing 1 as the first AccessRight.get
	 * argument, the same value the other action-rule loaders use; an empty result gives an empty
	 * list, never null.
	 */
	public static List<Rule> getActionRules(String userId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getActionRules(userId);

			for (Map<String, ?> record : records) {
				String accessObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				// ACCESS_RIGHT must arrive as a Long: another numeric type throws
				// ClassCastException, and a null value throws NullPointerException at intValue.
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				// Rule takes the resource id before the condition id, the reverse of the order the
				// columns are read above.
				rules.add(new Rule(accessObjId, resourceId, conditionId, AccessRight
						.get(1, accessRight.intValue())));
			}

		} finally {
			// Runs whether the query succeeds or throws, so every call gives back its connection;
			// conn stays null if getConnection itself fails, and close then receives null.
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Same mapping as getActionRules over the UI rule query, passing 2 as the first
	 * AccessRight.get argument, matching the other UI-rule loaders.
	 */
	public static List<Rule> getUIRules(String userId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getUIRules(userId);

			for (Map<String, ?> record : records) {
				String accessObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(accessObjId, resourceId, conditionId, AccessRight
						.get(2, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Entity-rule variant: the same row-to-Rule mapping, with 3 as the first AccessRight.get
	 * argument.
	 */
	public static List<Rule> getEntityRules(String userId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getEntityRules(userId);

			for (Map<String, ?> record : records) {
				String accessObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(accessObjId, resourceId, conditionId, AccessRight
						.get(3, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Data-rule variant, using 4 as the first AccessRight.get argument; a null or non-Long
	 * ACCESS_RIGHT fails the whole call rather than skipping the row.
	 */
	public static List<Rule> getDataRules(String userId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getDataRules(userId);

			for (Map<String, ?> record : records) {
				String accessObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(accessObjId, resourceId, conditionId, AccessRight
						.get(4, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Loads action rules for a domain group instead of a user; rows map exactly as in
	 * getActionRules, so both paths yield the same AccessRight for equal ACCESS_RIGHT values.
	 */
	public static List<Rule> getActionRulesByDomainGroup(String domainGroupId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getActionRulesByDomainGroup(domainGroupId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(1, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * UI rules for a domain group, mapped with the same first argument, 2, as getUIRules.
	 */
	public static List<Rule> getUIRulesByDomainGroup(String domainGroupId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getUIRulesByDomainGroup(domainGroupId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(2, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Entity rules for a domain group, mapped with the same first argument, 3, as getEntityRules.
	 */
	public static List<Rule> getEntityRulesByDomainGroup(String domainGroupId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getEntityRulesByDomainGroup(domainGroupId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(3, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Data rules for a domain group, mapped with the same first argument, 4, as getDataRules.
	 */
	public static List<Rule> getDataRulesByDomainGroup(String domainGroupId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getDataRulesByDomainGroup(domainGroupId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(4, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Issues the mapper's delete for the domain group and returns nothing; any DataException
	 * propagates after the connection is closed.
	 */
	public static void deleteDomainGroupCachedRules(String domainGroupId) throws DataException {
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			getRuleMapper(conn).deleteDomainGroupCachedRules(domainGroupId);
		} finally {
			DBUtility.close(conn);
		}

	}

	/**
	 * Action rules for one access object and role, mapped with first argument 1; each Rule gets
	 * the row's own ACCESS_OBJECT_ID, not the accessObjId argument.
	 */
	public static List<Rule> getActionRulesByAccessObjectAndRole(String accessObjId,
			String roleId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getActionRulesByAccessObjectAndRole(accessObjId, roleId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(1, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * UI-rule counterpart for an access object and role, using first argument 2.
	 */
	public static List<Rule> getUIRulesByAccessObjectAndRole(String accessObjId, String roleId)
			throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getUIRulesByAccessObjectAndRole(
					accessObjId, roleId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(2, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Entity-rule counterpart for an access object and role, using first argument 3.
	 */
	public static List<Rule> getEntityRulesByAccessObjectAndRole(String accessObjId, String roleId)
			throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getEntityRulesByAccessObjectAndRole(
					accessObjId, roleId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(3, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Filters by user group rather than by role, unlike the three methods above; rows map with
	 * first argument 4.
	 */
	public static List<Rule> getDataRulesByAccessObjectAndUserGroup(String accessObjId,
			String userGroupId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn)
					.getDataRulesByAccessObjectAndUserGroup(accessObjId, userGroupId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRight = (Long) record.get(ACCESS_RIGHT);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight
						.get(4, accessRight.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Returns the DOMAIN_ID of the first row, or null when the query finds none; rows after the
	 * first are ignored, and a non-String value throws ClassCastException.
	 */
	public static String findAccessObjectDomainId(String accessObjId) throws DataException {
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> result = getRuleMapper(conn).findAccessObjectDomainId(accessObjId);
			if (CollectionUtils.isEmpty(result)) {
				return null;
			}
			// A return inside try still runs the finally block, so the connection is closed before
			// the value reaches the caller.
			return (String) result.get(0).get(DOMAIN_ID);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Returns the ID column of the first matching row, or null when nothing matches the domain,
	 * with the same first-row rule as findAccessObjectDomainId.
	 */
	public static String findDefaultGroupIdForDomain(String domainId) throws DataException {
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> result = getRuleMapper(conn)
					.findDefaultGroupIdForDomain(domainId);
			if (CollectionUtils.isEmpty(result)) {
				return null;
			}
			return (String) result.get(0).get(ID);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Same first-row-or-null lookup as findDefaultGroupIdForDomain, over the default role query.
	 */
	public static String findDefaultRoleIdForDomain(String domainId) throws DataException {
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> result = getRuleMapper(conn)
					.findDefaultRoleIdForDomain(domainId);
			if (CollectionUtils.isEmpty(result)) {
				return null;
			}
			return (String) result.get(0).get(ID);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Unlike the other loaders, the first AccessRight.get argument comes from each row's RULE_TYPE
	 * column, so one result can mix rule kinds; a row with RULE_TYPE 2 and ACCESS_RIGHT 5 calls
	 * AccessRight.get(2, 5).
	 */
	public static List<Rule> getPersonalRules(String userId) throws DataException {
		List<Rule> rules = new ArrayList<Rule>();
		Connection conn = null;

		try {
			conn = DaoFactory.getInstance().getConnection();
			List<Map<String, ?>> records = getRuleMapper(conn).getPersonalRules(userId);

			for (Map<String, ?> record : records) {
				String acsObjId = (String) record.get(ACCESS_OBJECT_ID);
				String conditionId = (String) record.get(CONDITION_ID);
				String resourceId = (String) record.get(RESOURCE_ID);
				Long accessRightLevel = (Long) record.get(ACCESS_RIGHT);
				// RULE_TYPE must also be a non-null Long; otherwise the call fails with
				// ClassCastException or NullPointerException.
				Long accessRightType = (Long) record.get(RULE_TYPE);
				rules.add(new Rule(acsObjId, resourceId, conditionId, AccessRight.get(
						accessRightType.intValue(), accessRightLevel.intValue())));
			}

		} finally {
			DBUtility.close(conn);
		}

		return rules;
	}

	/**
	 * Binds a RuleMapper to the caller's connection; the caller owns that connection and closes
	 * it.
	 */
	private static RuleMapper getRuleMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, RuleMapper.class);
	}

}
