package com.core.cbx.domain.externalAccess;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.DataInheritanceModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;

final class ExternalAccessDomainHelper {

	// Administrators group and administrators role.
	static final String ADMIN_GROUP_NAME = "ADMINISTRATORS";
	
	static final String ADMIN_ROLE_NAME = "ADMIN";
	
	static final String WORKER_GROUP_NAME = "WORKER";
	
	static final String ROOT_DOMAIN_ID = "/";
	
	static final String ANY_IP = "ANY";
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(ExternalAccessDomainHelper.class);
	
	private static final String SYSTEM_EXTERNAL_PASSWORD = "system.external.password";
	
	private static final String SYSTEM_EXTERNAL_CONTACT_MAPPING = "system.external.contactMapping";
	
	private static final String INHERITANCE_PARTY_TO_DOMAIN_ID_SUFFIX = "ToDomain";
	
	private static final String INHERITANCE_CONTACT_TO_USER_ID_SUFFIX = "ContactToUser";
	
	private static final String USER_DEFAULT_PASSWORD = "p";
	
	private static final String QUERY_ID_CLONE_DATA_LIST_TYPE = "cloneDataListType";
	
	private static final String QUERY_ID_CLONE_DATA_LIST_TYPE_ITEM = "cloneDataListTypeItem";
	
	private static final String QUERY_ID_CLONE_CODELIST_BOOK = "cloneCodelistBook";
	
	/**
	 * Constructor private
	 */
	private ExternalAccessDomainHelper() {
		
	}
	
	// Entity Creation Methods. 
	/**
	 * <p>Create Domain object for business party.</p>
	 * @param accessCategory category
	 * @param externalParty external party entity
	 * @return new domain object
	 * @throws DataException exception
	 */
	static DynamicEntity createDomain(String accessCategory, DynamicEntity externalParty) throws DataException {
		DynamicEntity spokeDomain = transformMasterToDomain(externalParty);
		LOGGER.debug("Created new spoke domain: " + spokeDomain.getDomainId());
		return spokeDomain;
	}
	
	/**
	 * <p>Transform mater object to slave(domain) object.</p>
	 * 
	 * @param externalParty external party
	 * @return new slave object
	 * @throws DataException data exception
	 */
	static DynamicEntity transformMasterToDomain(DynamicEntity externalParty) throws DataException {
		String inheritanceId = resolveToDomainInheritanceId(externalParty.getEntityName());
		DynamicEntity newSpokeDomain = DataInheritanceModel.transform(externalParty, inheritanceId, AuthenticationUtil.getUser());
		// A null transform result aborts creation and names the inheritance id that failed.
		if(newSpokeDomain == null) {
			throw new DataException(null, "Cannot transform external partry to domain object."
					+ "Inheritance ID: " + inheritanceId);
		}
		// The escaped display id becomes the entity id, while the new domain itself sits under the
		// root domain for both domain and hub id.
		String domainId = escapeDomainId(newSpokeDomain.getDomainId());
		
		newSpokeDomain.setId(domainId);
		newSpokeDomain.setDomainId(ROOT_DOMAIN_ID);
		newSpokeDomain.setHubDomainId(ROOT_DOMAIN_ID);
		return newSpokeDomain;
	}
	
	/**
	 * <p>Create domain group for given hub domain id or hub party.</p>
	 * 
	 * @param hubDomain hub domain
	 * @param exteralCategory category
	 * @return new domain group
	 * @throws DataException data exception
	 */
	static DynamicEntity createDomainGroup(DynamicEntity hubDomain, String exteralCategory) throws DataException {
		DynamicEntity domainGroup = DynamicEntityModel.createDynamicEntity("DomainGroup");
		// Example: hub id "hub1" and category "supplier" give "HUB1_SUPPLIER".
		String domainGroupName = StringUtils.upperCase(hubDomain.getId() + "_" + exteralCategory);
		domainGroup.setDomainId(ROOT_DOMAIN_ID);
		domainGroup.put("name", domainGroupName);
		domainGroup.put("category", exteralCategory);
		domainGroup.put("ownerDomain", hubDomain.getId());
		LOGGER.debug("Created new domain group: " + domainGroupName + " for " + hubDomain.getId());
		return domainGroup;
	}
	
	/**
	 * <p>Create Role.</p>
	 * 
	 * @param spokeDomain spoke domain
	 * @param roleName role name
	 * @return sample role
	 * @throws DataException data exception
	 */
	static DynamicEntity createRole(DynamicEntity spokeDomain, String roleName) throws DataException {
		DynamicEntity role = DynamicEntityModel.createDynamicEntity("Role");
		
		// The id is a fresh UUID, so two calls with the same name create two distinct roles. Other
		// entities can reference this id before anything is saved.
		role.setId(UUIDGenerator.getUUID());
		role.setDomainId(spokeDomain.getId());
		role.setHubDomainId(spokeDomain.getHubDomainId());
		role.put("name", roleName);
		LOGGER.debug("Created new role: " + roleName + " for " + spokeDomain.getId());
		return role;
	}
	
	/**
	 * <p>Create an user group.</p>
	 * 
	 * @param spokeDomainId domain id
	 * @param groupName group name
	 * @return sample group created
	 * @throws DataException data exception
	 */
	static DynamicEntity createUserGroup(String spokeDomainId, String groupName) throws DataException {
		DynamicEntity userGroup = DynamicEntityModel.createDynamicEntity("Group");
		
		userGroup.setId(UUIDGenerator.getUUID());
		userGroup.setDomainId(spokeDomainId);
		// The hub domain id is the spoke id itself, unlike roles and access objects, which copy
		// the spoke domain's hub id.
		userGroup.setHubDomainId(spokeDomainId);
		userGroup.put("name", groupName);
		LOGGER.debug("Created new user group: " + groupName + " for " + spokeDomainId);
		return userGroup;
	}
	
	/**
	 * <p>Create users for external party users.</p>
	 * 
	 * @param spokeDomain spoke domain object
	 * @param spokeParty master entity
	 * @param userGroup user group to add members
	 * @param userRole user role to assign group
	 * @return user list
	 * @throws DataException data
	 */
	static List<DynamicEntity> setupUsers(DynamicEntity spokeDomain, DynamicEntity spokeParty, 
			DynamicEntity userGroup, DynamicEntity userRole) throws DataException {
		// Users are built first, each user then gets its group membership, and the role is linked
		// to the group. Throws if the party has no contacts.
		List<DynamicEntity> users = createUsersByMasterContacts(spokeDomain, spokeParty);
		addUsersToGroup(users, userGroup);
		assignRoleToGroup(userRole, userGroup);
		LOGGER.debug("Assigned " + users.size() + " User to (Group id: " 
				+ userGroup.getId() + "; "
				+ " Role id: " + userRole.getId() + ") for "
				+ spokeDomain.getId());
		return users;
	}
	
	/**
	 * <p>create condition object</p>
	 * 
	 * @param spokeDomain spoke domain
	 * @param conditionName condition name
	 * @param expression condition expression
	 * @return the condition created
	 * @throws DataException data exception
	 */
	static DynamicEntity createCondition(DynamicEntity spokeDomain, String conditionName, String expression) 
														throws DataException {
		DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
		condition.setId(UUIDGenerator.getUUID());
		condition.setDomainId(spokeDomain.getId());
		condition.put("name", conditionName);
		condition.put("expression", expression);
		// Conditions created here are never flagged as system conditions.
		condition.put("isSys", Boolean.FALSE);
		LOGGER.debug("Created new condition: [" + conditionName + "(" + expression + ")] "
				+ "for " + spokeDomain.getId());
		return condition;
	}
	
	/**
	 * <p>Create user access rule for given domain.</p>
	 * 
	 * @param spokeDomain spoke domain
	 * @return access rule
	 * @throws DataException data exception
	 */
	static DynamicEntity createUserAcsRule(DynamicEntity spokeDomain) throws DataException {
		// The rule applies to all members from any IP and is created active. Its hub domain id
		// survives saving because it is not saved through saveEntities.
		DynamicEntity userAcsRule = DynamicEntityModel.createDynamicEntity("UserAcsRule");
		
		userAcsRule.setDomainId(spokeDomain.getId());
		userAcsRule.setHubDomainId(spokeDomain.getHubDomainId());
		userAcsRule.put("docStatus", "active");
		userAcsRule.put("type", 1L);
		userAcsRule.put("memberId", "$ALL$");
		userAcsRule.put("memberType", 0L);	// all user rule.
		userAcsRule.put("ip", ANY_IP);
		LOGGER.debug("Created new userAcsRule for " + spokeDomain.getId());
		return userAcsRule;
	}
	
	/**
	 * <p>Create sample access object.</p>
	 * 
	 * @param spokeDomain spoke domain
	 * @param objectType object type
	 * @param entityName entity name
	 * @return object object
	 * @throws DataException data exception
	 */
	static DynamicEntity createAccessObject(DynamicEntity spokeDomain, String objectType, String entityName) throws DataException {
		DynamicEntity accessObject = DynamicEntityModel.createDynamicEntity(
														"AccessObject");
		// Example: "PurchaseOrder" gives object id and name "purchaseOrder". The object version
		// always starts at 1.
		String objectId = conventEntityNameToObjectId(entityName);
		
		accessObject.setId(UUIDGenerator.getUUID());
		accessObject.setDomainId(spokeDomain.getId());
		accessObject.setHubDomainId(spokeDomain.getHubDomainId());
		accessObject.put("objectType", objectType);
		accessObject.put("objectId", objectId);
		accessObject.put("objectVersion", 1L);
		accessObject.put("name", objectId);
		LOGGER.debug("Created new accessObject: [" + objectId + "(" + objectType + ")] "
				+ "for " + spokeDomain.getId());
		return accessObject;
	}
	
	/**
	 * <p>Create new item of condition in access object.</p>
	 * 
	 * @param accessObject accessObject
	 * @param condition condition object
	 * @throws DataException data exception
	 */
	static void newAcsObjConditionToAccessObject(DynamicEntity accessObject, DynamicEntity condition) throws DataException {
		DynamicEntity acsObjCondition = DynamicEntityModel.createDynamicEntity(
							"AccessObjectCondition");
		
		acsObjCondition.setDomainId(accessObject.getDomainId());
		acsObjCondition.setHubDomainId(accessObject.getHubDomainId());
		acsObjCondition.put("accessObjectId", accessObject.getId());
		acsObjCondition.put("conditionId", condition.getId());
		// The link row exists only in the access object's "conditions" collection and is not
		// returned.
		getDefaultEntityCollection(accessObject, "conditions").add(acsObjCondition);
		LOGGER.debug("Add condition: [" + condition.get("name") + "] to " 
				+ "[access object: " + accessObject.get("objectId") + "(" + accessObject.get("objectType") + ")] "
				+ "for " + accessObject.getDomainId());
	}
	
	/**
	 * <p>Add new data rule to access object.</p>
	 * 
	 * @param accessObject access object
	 * @param member member instance
	 * @param condition condition instance
	 * @throws DataException data exception
	 */
	static void newDataRuleToAccessObject(DynamicEntity accessObject, DynamicEntity member, 
					DynamicEntity condition) throws DataException {
		DynamicEntity memberRuleData = DynamicEntityModel.createDynamicEntity("MemberRuleData");
		memberRuleData.setDomainId(accessObject.getDomainId());
		memberRuleData.setHubDomainId(accessObject.getHubDomainId());
		memberRuleData.put("memberId", member.getId());
		// Only User and Group entities are accepted as members; any other entity throws.
		memberRuleData.put("memberType", getMemberType(member));
		memberRuleData.put("accessObjectId", accessObject.getId());
		memberRuleData.put("conditionId", condition.getId());
		// Data rules built here are always editable; there is no parameter for the level.
		memberRuleData.put("accessRight", AccessRight.DATA_EDITABLE.getLevel());
		getDefaultEntityCollection(accessObject, "ruleData").add(memberRuleData);
		LOGGER.debug("Add data rule: [" + member.getEntityName() + ": " + member.getId() + "] with "
				+ "[condition: " + condition.get("name") + "] to "
				+ "[access object: " + accessObject.get("objectId") + " (" + accessObject.get("objectType") + ")] "
				+ "for " + accessObject.getDomainId());
	}
	
	/**
	 * <p>Add item of actions to access object.</p>
	 * 
	 * @param accessObject accessObject
	 * @param action action
	 * @throws DataException data exception
	 */
	static void newActionsToAccessObject(DynamicEntity accessObject, String action) throws DataException {
		DynamicEntity accessObjAction = DynamicEntityModel.createDynamicEntity(
												"AccessObjectAction");
		accessObjAction.setDomainId(accessObject.getDomainId());
		accessObjAction.setHubDomainId(accessObject.getHubDomainId());
		accessObjAction.put("accessObjectId", accessObject.getId());
		accessObjAction.put("actionId", action);
		accessObjAction.put("accessRight", AccessRight.DATA_EDITABLE.getLevel());
		getDefaultEntityCollection(accessObject, "actions").add(accessObjAction);
		LOGGER.debug("Add access object action: [" + action + "] to " 
				+ "[access object: " + accessObject.get("objectId") + " (" 
						+ accessObject.get("objectType") + ")] "
				+ "for " + accessObject.getDomainId());
	}
	
	/**
	 * <p>Add new rule action to access object.</p>
	 * 
	 * @param accessObject access object instance
	 * @param action action
	 * @param role owner role
	 * @param allows action to be allowed
	 * @param disallows action to be disallowed
	 * @param conditionMap condition entity map id/instance
	 * @return ruleAction list
	 * @throws DataException data exception
	 */
	static List<DynamicEntity> newRuleActions(DynamicEntity accessObject, 
			String action, DynamicEntity role, List<String> allows, List<String> disallows,
			Map<String, DynamicEntity> conditionMap) throws DataException {
		List<DynamicEntity> actionRules = new ArrayList<DynamicEntity>();
		// Builds one allow rule per name in allows, then one deny rule per name in disallows. Each
		// name must be a key of conditionMap. Empty lists give an empty result. The rules are only
		// returned and never attached to the access object, so the caller must keep them.
		for(String allow : allows) {
			DynamicEntity actionRule = DynamicEntityModel.createDynamicEntity("RuleAction");
			actionRule.setDomainId(accessObject.getDomainId());
			actionRule.setHubDomainId(accessObject.getHubDomainId());
			actionRule.put("roleId", role.getId());
			actionRule.put("accessObjectId", accessObject.getId());
			actionRule.put("actionId", action);
			actionRule.put("conditionId", conditionMap.get(allow).getId());
			actionRule.put("accessRight", AccessRight.ACTION_ALLOW.getLevel());
			actionRules.add(actionRule);
		}
	
		for(String disallow : disallows) {
			DynamicEntity actionRule = DynamicEntityModel.createDynamicEntity("RuleAction");
			actionRule.setDomainId(accessObject.getDomainId());
			actionRule.setHubDomainId(accessObject.getHubDomainId());
			actionRule.put("roleId", role.getId());
			actionRule.put("accessObjectId", accessObject.getId());
			actionRule.put("actionId", action);
			actionRule.put("conditionId", conditionMap.get(disallow).getId());
			actionRule.put("accessRight", AccessRight.ACTION_DENY.getLevel());
			actionRules.add(actionRule);
		}
		LOGGER.debug("Add action rule: [" + action + "] with " 
				+ "[Role: " + role.getId() + "] with " 
				+ "[deny condition: " + disallows + "], "
				+ "[allow condition: " + allows + "] to "
				+ "[access object: " + accessObject.get("objectId") + " (" 
							+ accessObject.get("objectType") + ") "
				+ "for " + accessObject.getDomainId());
		return actionRules;
	}
	
	/**
	 * <p>Add new UI rule to access object, default as editable.</p>
	 * 
	 * @param accessObject access object instance
	 * @param role owner role
	 * @param condition condition object
	 * @param uiId ui id
	 * @throws DataException data exception
	 */
	static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role, 
				DynamicEntity condition, String uiId) throws DataException {
		// Uses UI_EDITABLE as the level.
		newUIRuleToAccessObject(accessObject, role, condition, uiId, AccessRight.UI_EDITABLE.getLevel());
	}
	
	/**
	 * <p>Add new UI rule to access object.</p>
	 * 
	 * @param accessObject access object instance
	 * @param role owner rule
	 * @param condition condition object
	 * @param uiId ui id
	 * @param level access right level
	 * @throws DataException data exception
	 */
	static void newUIRuleToAccessObject(DynamicEntity accessObject, DynamicEntity role, 
														DynamicEntity condition, String uiId, int level) 
																throws DataException {
		DynamicEntity uiRule = DynamicEntityModel.createDynamicEntity("RuleUi");
		uiRule.setDomainId(accessObject.getDomainId());
		uiRule.setHubDomainId(accessObject.getHubDomainId());
		uiRule.put("roleId", role.getId());
		uiRule.put("accessObjectId", accessObject.getId());
		uiRule.put("uiId", uiId);
		uiRule.put("conditionId", condition.getId());
		uiRule.put("accessRight", level);
		getDefaultEntityCollection(accessObject, "ruleUi").add(uiRule);
		LOGGER.debug("Add ui rule: [" + uiId + "] with " 
				+ "[Role: " + role.getId() + "] with "
				+ "[condition: " + condition.get("name") + "] to "
				+ "[access object: " + accessObject.get("objectId") + " (" 
										+ accessObject.get("objectType") + ") "
				+ "for " + accessObject.getDomainId());
	}
	
	// Persistent operations
	/**
	 * <p>Save Domain Object and other Entries created for this domain.</p>
	 * 
	 * @param externalAccessDomain external access domain object.
	 * @throws DataException data exception
	 */
	static void saveExternalAccessDomain(ExternalAccessDomain externalAccessDomain) throws DataException {
		// Each list is saved after the lists whose ids it refers to. Access objects point to
		// conditions, users carry group members that point to user groups, group member roles
		// point to roles, and rule actions point to roles, access objects and conditions. Keep
		// this order when adding lists.
		DynamicEntityModel.saveEntity(externalAccessDomain.getDomain());
		
		saveEntities(externalAccessDomain.getDomainGroups());
		saveEntities(externalAccessDomain.getRoles());
		saveEntities(externalAccessDomain.getUserGroups());
		saveEntities(externalAccessDomain.getConditions());
		
		saveEntities(externalAccessDomain.getAccessObjects());
		saveEntities(externalAccessDomain.getUsers());
		saveEntities(externalAccessDomain.getRuleActions());
		DynamicEntityModel.saveEntity(externalAccessDomain.getUserAcsRule());
		LOGGER.debug("Saved all entity objects prepared for " + externalAccessDomain.getDomain().getId()  
					+ " to set up new external access domain.");
	}
	
	/**
	 * <p>Save all entity instance in list.</p>
	 * 
	 * @param entities entity list.
	 * @throws DataException data exception
	 */
	static void saveEntities(Collection<DynamicEntity> entities) throws DataException {
		for(DynamicEntity entity: entities) {
			// Every entity saved through this method gets its hubDomainId overwritten with its own
			// domainId. This replaces the hub ids copied from the spoke domain at creation, for
			// example on roles and access objects. The domain and the user access rule are saved
			// directly and keep theirs.
			entity.setHubDomainId(entity.getDomainId());
			DynamicEntityModel.saveEntity(entity);
		}
	}
	
	// supported for creation methods.
	private static String resolveToDomainInheritanceId(String entityName) throws DataException {
		// Example: entity name "Vendor" gives "vendorToDomain".
		return StringUtils.uncapitalize(entityName) + INHERITANCE_PARTY_TO_DOMAIN_ID_SUFFIX;
	}
	
	private static String resolveToUserInheritanceId(String entityName) throws DataException {
		// Example: entity name "Vendor" gives "vendorContactToUser".
		return StringUtils.uncapitalize(entityName) + INHERITANCE_CONTACT_TO_USER_ID_SUFFIX;
	}
	
	private static String resolveToContactFieldId(String entityName) throws DataException {
		// The mapping is read and parsed on every call. Its format is comma-separated
		// "EntityName:fieldId" pairs, with each side trimmed. Example: "Vendor: contacts,
		// Customer:people" maps Vendor to contacts. A later pair for the same name overrides an
		// earlier one, and a name with no pair yields null.
		String contactMapping = SystemConfigManager.getInstance().getConfigValue(SYSTEM_EXTERNAL_CONTACT_MAPPING, "/");
		String[] mappingPairs = contactMapping.split(",");
		Map<String, String> contactFieldMap = new HashMap<String, String>();
		for(String mappingPair : mappingPairs) {
			int speratorIndex = mappingPair.indexOf(":");
			String partyEntityName = StringUtils.trim(mappingPair.substring(0, speratorIndex));
			String contactFieldId = StringUtils.trim(mappingPair.substring(speratorIndex + 1));
			contactFieldMap.put(partyEntityName, contactFieldId);
		}
		LOGGER.debug("contactMapping: " + contactFieldMap);
		return contactFieldMap.get(entityName);
	}
	
	/**
	 * Trims the id, turns each run of whitespace into one underscore and drops every other
	 * character that is not an ASCII letter or digit, then upper-cases. Example: "North  Star
	 * Ltd." gives "NORTH_STAR_LTD". An underscore already in the input is dropped, and non-ASCII
	 * letters are removed.
	 */
	private static String escapeDomainId(String domainId) {
		StringBuffer sbuf = new StringBuffer();
		String trimmedDomainId = StringUtils.trim(domainId);
		for(char ch : trimmedDomainId.toCharArray()) {
			// Last appended character, used to keep a second consecutive space from adding another
			// underscore.
			String sbufLastChar = sbuf.length() > 0 ? String.valueOf(sbuf.charAt(sbuf.length() - 1)) : "";
			if(Character.isSpaceChar(ch) && !StringUtils.equals(sbufLastChar, "_")) {
				sbuf.append("_");
			} else if(CharUtils.isAsciiAlphanumeric(ch)) {
				sbuf.append(ch);
			}
		}
		return StringUtils.upperCase(sbuf.toString());
	}
	
	private static String conventEntityNameToObjectId(String entityName) {
		return StringUtils.uncapitalize(entityName);
	}
	
	private static long getMemberType(DynamicEntity member) throws DataException {
		// The mapping is User to 1 and Group to 2; anything else throws, so the initial 0 is never
		// returned.
		long memberType = 0L;
		if(StringUtils.equals(member.getEntityName(), "User")) {
			memberType = 1L;
		} else if(StringUtils.equals(member.getEntityName(), "Group")) {
			memberType = 2L;
		} else {
			throw new DataException(null, "Invalid member entity: " + member.getEntityName());
		}
		return memberType;
	}
	
	private static Collection<DynamicEntity> getDefaultEntityCollection(DynamicEntity entity, String fieldId) {
		Collection<DynamicEntity> entities = entity.getEntityCollection(fieldId);
		// A missing or empty collection is replaced by a new list stored on the entity under
		// fieldId. The returned collection is therefore always the one the entity holds, and
		// adding to it changes the entity.
		if(CollectionUtils.isEmpty(entities)) {
			entities = new ArrayList<DynamicEntity>();
			entity.put(fieldId, entities);
		}
		return entities;
	}
	
	private static List<DynamicEntity> createUsersByMasterContacts(DynamicEntity spokeDomain, DynamicEntity spokeParty) 
			throws DataException {
		List<DynamicEntity> users = new ArrayList<DynamicEntity>();
		String partyEntityName = spokeParty.getEntityName();
		String contactFieldId = resolveToContactFieldId(partyEntityName);
		Collection<DynamicEntity> contacts = spokeParty.getEntityCollection(contactFieldId);
		// An empty or missing contact collection fails the whole setup rather than producing zero
		// users.
		if(CollectionUtils.isEmpty(contacts)) {
			throw new DataException(null, partyEntityName + "[id: " + spokeParty.getId() + "] "
									+ "do not contain any contact. User cannot be created.");
		}
		String inheritanceId = resolveToUserInheritanceId(partyEntityName);
		CntUser cntUser = AuthenticationUtil.getUser();
		String spokeDomainId = spokeDomain.getId();
		// Every contact goes through the same inheritance. One null result aborts the loop, so no
		// partial user list is returned.
		for(DynamicEntity contact : contacts) {
			DynamicEntity user = DataInheritanceModel.transform(contact, inheritanceId, cntUser);
			if(user == null) {
				throw new DataException(null, "Cannot transform " + partyEntityName 
						+ " contact to user object."
						+ "Inheritance ID: " + inheritanceId);
			}
			String loginId = user.getString("loginId");
			String password = getDefaultPassword(loginId);
			user.setDomainId(spokeDomainId);
			// The working domain is the party's own domain id, not the new spoke domain id set
			// just above.
			user.put("defaultWorkingDomainId", spokeParty.getDomainId());	// default to business party Domain 
			user.put("password", password);
			// Both fields receive the same encoded value.
			user.put("confirmPassword", password);
			users.add(user);
			LOGGER.debug("Created new user: " + loginId);
		}
		return users;
	}
	
	static void addUsersToGroup(List<DynamicEntity> users, DynamicEntity group) throws DataException {
		for(DynamicEntity user : users) {
			// Membership rows are attached to each user, not to the group, so they are saved
			// together with the users.
			DynamicEntity groupMember = DynamicEntityModel.createDynamicEntity("GroupMember");
			groupMember.setDomainId(group.getDomainId());
			groupMember.setHubDomainId(group.getHubDomainId());
			groupMember.put("groupId", group.getId());
			groupMember.put("memberId", user.getId());
			groupMember.put("memberType", getMemberType(user));
			getDefaultEntityCollection(user, "groupMembers").add(groupMember);
		}
	}
	
	/**
	 * <p>Clone default data list/code list from administrator domain to slave domains.</p>
	 * 
	 * @param hubDomianId hub domain id
	 * @param spokeDomainId slave domain id
	 * @throws DataException exception
	 */
	static void cloneCodelist(String hubDomianId, String spokeDomainId) throws DataException {
		Map<String, Object> params = new HashMap<String, Object>();
		// domainId is the target spoke domain and hubDomainId is the source being copied from.
		params.put("domainId", spokeDomainId);
		params.put("hubDomainId", hubDomianId);
		// Data list types are cloned before their items and code list books; keep this order.
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_DATA_LIST_TYPE, params);
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_DATA_LIST_TYPE_ITEM, params);
		DynamicEntityModel.execInsertQuery(QUERY_ID_CLONE_CODELIST_BOOK, params);
		LOGGER.debug("cloned data list type and codelist from " + hubDomianId + " to " + spokeDomainId);
	}
	
	/**
	 * <p>Assign member role to group.</p>
	 * 
	 * @param role role instance
	 * @param group group instance
	 * @throws DataException data exception
	 */
	private static void assignRoleToGroup(DynamicEntity role, DynamicEntity group) throws DataException {
		DynamicEntity memberRole = DynamicEntityModel.createDynamicEntity("MemberRole");
		memberRole.setDomainId(role.getDomainId());
		memberRole.setHubDomainId(role.getHubDomainId());
		memberRole.put("roleId", role.getId());
		memberRole.put("memberId", group.getId());
		memberRole.put("memberType", getMemberType(group));
		memberRole.put("accessRight", 1L);
		getDefaultEntityCollection(group, "memberRoles").add(memberRole);
	}
	
	private static String getDefaultPassword(String loginId) {
		// The configured value is read again for each user. When it is missing or empty, the
		// built-in default is used, and the result is encoded together with the login id.
		String password = StringUtils.defaultIfEmpty(
					SystemConfigManager.getInstance().getConfigValue(SYSTEM_EXTERNAL_PASSWORD, "/")
													, USER_DEFAULT_PASSWORD);
		return UserUtil.encodePassword(loginId, password);
	}

}
