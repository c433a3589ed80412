/*
 * Names the DomainGroup entity with three related entity names (CachedRules, Member, Option) and
 * the keys for their fields, such as accessRight, ruleType, refreshCache, memberDomain and
 * ownerDomain. Its WorkflowStatus declares a value, NEW = "new", rather than being empty.
 * MODULE_ID is "domainGroup", and EditingStatus and DocStatus only re-expose EntityConstants
 * values.
 */
package com.core.cbx.data.constants;

import com.core.cbx.data.entity.EntityConstants;

public interface DomainGroup {

    String ENTITY_NAME_DOMAIN_GROUP = "DomainGroup";
    String ENTITY_NAME_DOMAIN_GROUP_CACHED_RULES = "DomainGroupCachedRules";
    String ENTITY_NAME_DOMAIN_GROUP_MEMBER = "DomainGroupMember";
    String ENTITY_NAME_DOMAIN_GROUP_OPTION = "DomainGroupOption";

    String ACCESS_OBJECT_ID = "accessObjectId";
    String ACCESS_RIGHT = "accessRight";
    String CATEGORY = "category";
    String CONDITION_ID = "conditionId";
    String CREATE_USER = "createUser";
    String CREATED_ON = "createdOn";
    String DESCRIPTION = "description";
    String DOC_STATUS = "docStatus";
    String DOMAIN_GROUP_ID = "domainGroupId";
    /**
     * DOMAIN_GROUP_MEMBER and DOMAIN_GROUP_OPTION are camelCase keys, not the PascalCase entity
     * names DomainGroupMember and DomainGroupOption above. Passing one where the other is expected
     * supplies a different string.
     */
    String DOMAIN_GROUP_MEMBER = "domainGroupMember";
    String DOMAIN_GROUP_OPTION = "domainGroupOption";
    String DOMAIN_ID = "domainId";
    String EDITING_STATUS = "editingStatus";
    String ENTITY_VERSION = "entityVersion";
    String HUB_DOMAIN_ID = "hubDomainId";
    String ID = "id";
    String INTEGRATION_NOTE = "integrationNote";
    String INTEGRATION_SOURCE = "integrationSource";
    String INTEGRATION_STATUS = "integrationStatus";
    String INTERNAL_SEQ_NO = "internalSeqNo";
    String IS_FOR_REFERENCE = "isForReference";
    String MEMBER_DOMAIN = "memberDomain";
    String NAME = "name";
    String OPTION_ID = "optionId";
    String OPTION_TEXT = "optionText";
    String OWNER_DOMAIN = "ownerDomain";
    String REFRESH_CACHE = "refreshCache";
    String RESOURCE_ID = "resourceId";
    String REVISION = "revision";
    String RULE_TYPE = "ruleType";
    String STATUS = "status";
    String SYS_REF_NO = "sysRefNo";
    String UPDATE_USER = "updateUser";
    String UPDATED_ON = "updatedOn";
    String VERSION = "version";

    String MODULE_ID =  "domainGroup";


 interface EditingStatus extends EntityConstants.EditingStatus {
 }

 interface DocStatus extends EntityConstants.DocStatus {
 }

    interface WorkflowStatus {
        /**
         * NEW is reached as DomainGroup.WorkflowStatus.NEW. Nothing is inherited alongside it,
         * because WorkflowStatus extends no interface.
         */
        String NEW = "new";
    }
}
