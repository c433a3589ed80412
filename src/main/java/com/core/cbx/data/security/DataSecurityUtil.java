package com.core.cbx.data.security;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessObjRule;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.acl.EntityAclObject;
import com.core.cbx.security.acl.Rule;
import com.core.cbx.security.condition.CntCondition;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class DataSecurityUtil {
    private static final CNTLogger LOGGER = LogFactory.getLogger(DataSecurityUtil.class);
	private static final Set<String> ACL_MODULE_NAMES = new HashSet<String>(Arrays.asList("condition", "role", "group", "accessObject", "selection"));

    // utility class, don't instantiate it
    protected DataSecurityUtil() {}

    /****
     * get a SystemDefaultRestriction for search purpose. Condition:
     *  - user search data domain id
     *  - for system entity, also domain '/'
     *  - for biz entity, also the user working domain id as hub domain
     * @return -- search restiction
     * @throws DataException
     */
    public static Restriction getSystemDefaultRestriction(String entityName) throws DataException {
    	Restriction restriction = null;
        String workingDomaindId = AuthenticationUtil.getUserWorkingDomainId();

      //if system temp login, return null restriction.
    	if(AuthenticationUtil.isSystemTempLogin()){
    		return restriction;
    	}

    	EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
    	if(entityDef != null){
    		String searchDataDomainId = getUserSearchDataDomainId(entityName);

    		//domain
		    // for external business entity, it would be in working domain, and hubDomain is working domain
		    // we support hubDomain value for (systemData, bizData)
		    restriction = Restriction.and(Restriction.eq("domainId", searchDataDomainId));
		    if (entityDef.isSystemEntity()) {
		        // system entity, also need check "/" domain data, it is owned by every domain
		        if (StringUtils.isNotBlank(searchDataDomainId)) {
		            Restriction isRootDomain = Restriction.eq("domainId", "/");
		            restriction = Restriction.or(restriction, isRootDomain);
		        }
		    } else {
                //hubDomain -- for bizData
		        Restriction isMatchHubDomainId = Restriction.eq("hubDomainId", workingDomaindId);
		        // Biz data must also match the working domain as hub domain.
		        restriction = Restriction.and(restriction, isMatchHubDomainId);
		    }
    	}

    	return restriction;
    }

    /**
     * check default access for domain and hubDomain for a entity. For system entity, it also check for "/" domain
     * @param user
     * @param entity
     * @param accessRight
     * @return
     */
    public static boolean hasSystemDefaultAccess(CntUser user, DynamicEntity entity, AccessRight accessRight) throws DataException{
        if (user == null || entity == null) {
            return false;
        }

        String entityName = entity.getEntityName();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entity.getEntityVersion());
        if (entityDef == null) {
            LOGGER.warn("hasAccess()", "Not found entity definition.");
            return false;
        }

        // search domain
        String userSearchDataDomainId = (accessRight == AccessRight.DATA_READONLY) ?
                getUserSearchDataDomainId(entityName) : AuthenticationUtil.getUserCurrentDomainId();   // for edit != read, current domain is enough,
        String workingDomainId = AuthenticationUtil.getUserWorkingDomainId();

        // system entity, if allow, it is enough to match the domainId (or "/" domain)
        // biz entity, if allow, it is necessary to match domainId + hubDomain
        boolean hasAccess = false;
        // check domain -- if no domain field, use the search data domain id(for readOnly)/current domain Id (for others)
        String entityDomainId = entity.getString("domainId", userSearchDataDomainId);
        // check hubDomain -- if no domain field, use working domain id
        String entityHubDomainId = entity.getString("hubDomainId", workingDomainId);
        // Root domain users pass regardless of domain or hub domain.
        if(user.isRootDomainUser()){
            hasAccess = true;
        } else {
            hasAccess = StringUtils.equals(entityDomainId, userSearchDataDomainId);
            if (!entityDef.isSystemEntity()) {
                hasAccess = hasAccess && StringUtils.equals(entityHubDomainId, workingDomainId);
                if(!hasAccess) LOGGER.info("User cannot access other domain's biz data");
            } else {
                // System data in the "/" domain is shared by every domain.
                hasAccess = hasAccess || StringUtils.equals(entityDomainId, "/");
                if(!hasAccess) LOGGER.info("User cannot access other domain's system data");
            }
        }

        if(!hasAccess) LOGGER.info("User does not have system default access");
        return hasAccess;
    }

    public static List<Condition> getDefaultAccessConditions(CntUser user, String entityName, int entityVer, AccessRight accessRight)
        throws DataException {
        LOGGER.debug("Request default access condition for: " + entityName + "[ver: " + entityVer + "] on " + accessRight);
        return getAccessConditions(user, entityName, entityVer, accessRight, false);
    }

    public static List<Condition> getUserAccessConditions(CntUser user, String entityName, int entityVer, AccessRight accessRight)
        throws DataException {
        LOGGER.debug("Request user access condition for: " + entityName + "[ver: " + entityVer + "] on " + accessRight);
        return getAccessConditions(user, entityName, entityVer, accessRight, true);
    }

    // fetch the conditions limiting the search scope
    private static List<Condition> getAccessConditions(CntUser user, String entityName, int entityVer, AccessRight accessRight, boolean isUserRule) throws DataException {

        if(user != null){
        	LOGGER.debug("For user: " + user.getUsername() + ", is ROOT user? " + user.isRootDomainUser());
        } else {
        	LOGGER.debug("User is not logined");
        }

        // result conditions
        List<Condition> accessConditions = new ArrayList<Condition>();

       //no restriction when system temp login, return $ANY
        if(AuthenticationUtil.isSystemTempLogin() && accessRight != AccessRight.DATA_DENY ){
            LOGGER.info("Return $ANY on DATA_READONLY/DATA_EDITABLE/DATA_DELETABLE when system temp login");
            accessConditions.add(CntCondition.$ANY);
            return accessConditions;
        }

        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
        // A missing definition leaves the list empty, which callers see the same as no granted
        // condition.
        if (entityDef == null) {
            LOGGER.error("getAccessConditions()", "Not found entity definition.");
        } else if (entityDef.isSystemEntity() && accessRight == AccessRight.DATA_DENY) {
            LOGGER.debug("DATA_DENY for system entity, return empty condition");
		} else if (ACL_MODULE_NAMES.contains(entityDef.getModule())) {
			if (accessRight == AccessRight.DATA_READONLY) {
				// return $ANY data rule condition to skip ACL rule checking,
				// since it can be granted by AccessObj -- Data Access -- Entity
				LOGGER.debug("DATA_READONLY on ACL module, return $ANY");
				accessConditions.add(CntCondition.$ANY);
			}
        } else if (entityDef.isSystemEntity() && (accessRight == AccessRight.DATA_READONLY || user != null ||
            ((accessRight == AccessRight.DATA_EDITABLE) && StringUtils.equals(entityDef.getEntityName(), "User")))) {
            // very special case:
            // For system entity, grant access since which is
            // granted by module/topLink access right, as long as user logined

            if (entityDef.isSystemEntity()) {
                LOGGER.debug("It is system entity");
            } else {
                LOGGER.debug("It is ROOT user");
            }

            // For system entity (since system entity no rule setting from admin), means has access right
            if (accessRight != AccessRight.DATA_DENY) {
                // return $ANY data rule condition to skip ACL rule checking
                LOGGER.debug("return $ANY condition");
                accessConditions.add(CntCondition.$ANY);
            }

		} else if (user != null) {
            final String accessObjId;

            try {
                accessObjId = AuthorizationUtil.getAccessObjId(EntityDefManager
                        .getModuleCodeByEntityName(entityName),
                        "entity",
                        entityVer);
            } catch (AuthorizationException e) {
                throw new DataException("010024",
                        "Cannot find the access object", e);
            }

            LOGGER.debug("accessObjId: " + accessObjId);

            // An empty access object id leaves the list empty.
            if (StringUtils.isNotEmpty(accessObjId)) {
                Rule[] accessRules = isUserRule ?
                    getUserDataRules(user, accessObjId, accessRight) :
                    getDefaultDataRules(user, accessObjId, accessRight);
                LOGGER.debug("Fetched " + (isUserRule ?  "user" : "default") + " rule size: " + accessRules.length);
                for (Rule r : accessRules) {
                    String conditionId = r.getConditionId();
                    Condition condition = ConditionService.getInstance().loadConditionById(conditionId);

                    // A deleted condition is skipped; if every rule's condition is missing the
                    // result is empty.
                    if (condition == null) {
                        // the condition may have been deleted, skip it
                        LOGGER.warn("080001", "Rule: Failed to get the condition by id: "
                                + conditionId + "from data rule");
                    } else {
                        // $ANY makes every other condition redundant, so the list is reduced to
                        // that one condition and the loop stops.
                        if (StringUtils.equals("$ANY", condition.getExpression())) {
                            LOGGER.debug("$ANY condition found, remove others and just remain the $ANY only");
                            accessConditions.clear();
                            accessConditions.add(condition);
                            break;
                        }

                        accessConditions.add(condition);
                    }
                }
            } else {
            	LOGGER.debug("Not found access object ID by entity : " + entityName);
            }
        }

        if (LOGGER.isDebugEnable()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Retrieved ");
            if (isUserRule) {
                sb.append("user");
            } else {
                sb.append("default");
            }
            sb.append(" conditions for ").append(entityName).append("[ver: ").append(entityVer)
                .append("] on ").append(accessRight).append(":");
            for (Condition condition : accessConditions) {
                sb.append("\n * condition.id=").append(condition.getId())
                    .append(", expression: ").append(condition.getExpression());
            }
            LOGGER.debug(sb.toString());
        }

        return accessConditions;
    }

    public static boolean hasAccess(CntUser user, DynamicEntity entity, AccessRight accessRight) throws DataException {
        if (entity == null) {
            return false;
        }

        LOGGER.debug("Checking " + accessRight + " right for " + entity.getEntityName() + "[id: " + entity.getId() +
            ", revision: " + entity.getRevision() + ", domain: " + entity.getString("domainId") +
            ", ref: " + entity.getReference());

        if(user != null){
        	LOGGER.debug("For user: " + user.getUsername() + ", is ROOT user? " + user.isRootDomainUser());
        } else {
        	LOGGER.debug("User is not logined");
        }

      //referenced entity is accessible unless checking for deny
        if(entity.isForReference() && accessRight != AccessRight.DATA_DENY ){
            LOGGER.info("Return TRUE on DATA_READONLY/DATA_EDIABLE/DATA_DELETABLE for referenced entity");
            return true;
        }

        if(AuthenticationUtil.isSystemTempLogin() && accessRight != AccessRight.DATA_DENY ){
            LOGGER.info("Return TRUE on DATA_READONLY/DATA_EDIABLE/DATA_DELETABLE for system temp login");
            return true;
        }

      //******** check if match domain,  if no user or not root, and any one of domain/hub domain not match, deny
        if (!hasSystemDefaultAccess(user, entity, accessRight) ) {
            return false;
        }

        boolean hasAccess = false;
        // system entity needs no ACL check
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        // entityDef is not null here, since hasSystemDefaultAccess returned false when it was
        // missing.
        if(entityDef.isSystemEntity()){
        	LOGGER.debug("System entity, always return TRUE");
            hasAccess = true;
        } else if (ACL_MODULE_NAMES.contains(entityDef.getModule())
                && accessRight == AccessRight.DATA_READONLY) {
            // ACL readable, it can be grant by AccessObj -- Data Access -- Entity
            LOGGER.debug("DATA_READONLY on ACL module, always return TRUE");
            hasAccess = true;
        } else {
            try {
                hasAccess = AuthorizationUtil.hasDataAccessRight(entity, accessRight);
            } catch (AuthorizationException e) {
                // An authorization failure is logged and counts as no access.
                LOGGER.warn("000001", "AuthorizationException", e);
            }
        }

        LOGGER.debug("Result: hasAccess=" + hasAccess + " for " + accessRight + " right of "
            + entity.getEntityName() + "[id: " + entity.getId() + ", revision: "
            + entity.getRevision() + ", ref: " + entity.getReference());

        return hasAccess;
    }

    public static List<String> getDeniedFields(String entityName, int entityVer) throws DataException {
        List<String> denyFieldList = new ArrayList<String>();

      //no denied fields for system temp login, return denyFieldList
        if(AuthenticationUtil.isSystemTempLogin() ){
            LOGGER.info("No to deny fields when system temp login. entity name: " + entityName);
            return denyFieldList;
        }

        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
        // no deny fields for system entity
        if (entityDef != null && entityDef.isSystemEntity()) {
            return denyFieldList;
        }

        boolean isMainEntity = false;

        String moduleCode = EntityDefManager.getModuleCodeByEntityName(entityName);
        String mainEntityName = EntityDefManager.getMainEntityNameInModule(moduleCode);
        if (StringUtils.equals(entityName, mainEntityName)) {
            // For main entity, the fieldPath is like "{entityName}.fieldId", there are only one "."
            isMainEntity = true;
        }

        EntityAclObject aclObject = null;
        try {
            aclObject = (EntityAclObject) AuthorizationUtil.getEntityAcl(moduleCode, entityName, entityVer);
        } catch (AuthorizationException e) {
            LOGGER.warn("getDeniedFields()", e.getMessage());
        }

        /*
         * for example, it would be: <br>
         * root entity : A<br>
         * - child entity: B<br>
         * -- sub child entity: B1<br>
         * entityDef = A <br>
         * isMainEntity = true<br>
         * deny list: "A.fieldName1", "B.fieldName2", "B.fieldName3", "B1.fieldName4", "B1.fieldName5"
         */
        if (aclObject != null) {
            final List<String> aclDenyFieldList = aclObject.getDenyList();
            if (isMainEntity) {
                for (String aclDenyField : aclDenyFieldList) {
                    // Paths with more than one dot belong to child entities; "A.f1" yields "f1",
                    // "B.B1.f4" is skipped.
                    if (StringUtils.countMatches(aclDenyField, ".") > 1) {
                        // deny sub entity field, continue
                        continue;
                    }

                    denyFieldList.add(StringUtils.substringAfter(aclDenyField, "."));
                }
            } else {
                /*
                 * example1, deny sub entity: B <br>
                 * "B", entityFieldPath list should be: ["B"] <br>
                 * deny list should be: "B.fieldName2", "B.fieldName3", will be translate to "fieldName2", "fieldName3"
                 *
                 * example2, deny sub sub entity: B1 <br>
                 * "B.B1", entityFieldPath list should be: ["B", "B.B1"] <br>
                 * deny list should be: "B.fieldName2", "B.B1.fieldName4", will be translate to "B1", "fieldName4"
                 */
                final List<String> entityFieldPathList = EntityDefManager.getFieldPathByEntityName(entityName);
                boolean fullMatch = false;
                // For a child entity "B.B1", paths are ["B", "B.B1"]; "B.B1.f4" gives "f4" and
                // "B.f2" gives "B1.f2".
                for (String entityFieldPath : entityFieldPathList) {
                    for (String aclDenyField : aclDenyFieldList) {
                        // Denying the whole entity path replaces any collected field ids with
                        // every field of the entity.
                        if (StringUtils.equals(aclDenyField, entityFieldPath)) {
                            fullMatch = true;
                            break;
                        } else if (aclDenyField.startsWith(entityFieldPath)) {
                            String denyFieldId = StringUtils.substringAfter(aclDenyField, entityFieldPath + ".");
                            denyFieldList.add(denyFieldId);
                        }
                    }
                }

                if (fullMatch) {
                    denyFieldList.clear();

                    // entityDef may be null here if no definition was found, since only system
                    // entities were filtered above.
                    final List<FieldDefinition> fieldDefList = entityDef.getFieldDefinitions();
                    for (FieldDefinition fieldDef : fieldDefList) {
                        denyFieldList.add(fieldDef.getFieldId());
                    }
                }
            }
        }

        // except ID, REVISION, ENTITY NAME and ENTITY VERSION
        if (CollectionUtils.isNotEmpty(denyFieldList)) {
            denyFieldList.remove("id");
            denyFieldList.remove("revision");
            denyFieldList.remove("entityName");
            denyFieldList.remove("entityVersion");
        }

        return denyFieldList;
    }

    private static Rule[] getDefaultDataRules(CntUser user, String accessObjId, AccessRight accessRight) throws DataException {
        AclHelper aclHelper = new AclHelper();
        AccessObjRule accessObjRule = aclHelper.getDefaultAccessObjRule(accessObjId);
        return getMatchedRules(accessRight, accessObjRule);
    }

    private static Rule[] getUserDataRules(CntUser user, String accessObjId, AccessRight accessRight) throws DataException {
        AccessObjRule accessObjRule = user.getAccesObjRule(accessObjId);
        return getMatchedRules(accessRight, accessObjRule);
    }

    private static Rule[] getMatchedRules(AccessRight accessRight,
                                          AccessObjRule accessObjRule) {
        List<Rule> matchRules = new ArrayList<Rule>();

        // A missing rule object yields an empty array, so callers get no conditions rather than a
        // null.
        if (null == accessObjRule) {
            return new Rule[0];
        }

        Rule[] dataRules = accessObjRule.dataRules;
		if (AccessRight.DATA_DENY.equals(accessRight)) {
			for(int i = 0; i < dataRules.length; i++) {
				if(AccessRight.DATA_DENY == dataRules[i].getAccessRight()) {
					matchRules.add(dataRules[i]);
				}
			}
		}else {
	        // A rule at or below the requested level counts, so asking for a higher level also
	        // collects lower-level rules, e.g. level 2 matches rules of level 1 and 2.
	        for(int i = 0; i < dataRules.length; i++) {
	        	AccessRight ac = dataRules[i].getAccessRight();
	            if(ac != AccessRight.DATA_DENY &&
	               ac.getLevel() <= accessRight.getLevel()) {
	                matchRules.add(dataRules[i]);
	            }
	        }
		}

        Rule[] resultRules = new Rule[matchRules.size()];
        matchRules.toArray(resultRules);
        return resultRules;
    }

    /**
     * get domain for search when it search data(only on DATA_READONLY). for different data & user (domain & working domain) usage, use different domain
     * @param entityName
     * @return
     * @throws DataException
     */
    private static String getUserSearchDataDomainId(final String entityName) throws DataException {
        String userDomainId = AuthenticationUtil.getUserCurrentDomainId();
        String workingDomainId = AuthenticationUtil.getUserWorkingDomainId();

        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        // if it is for external, it data is saved and queried in working domain, otherwise, it use currentDomain
        return (entityDef.isForExternal() ? workingDomainId : userDomainId );
    }
}
