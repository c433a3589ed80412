/*
 * Names shared by the logging module: entity names passed to the dynamic entity model when loading
 * or creating audit records, followed by the keys of context variables.
 */
package com.core.cbx.logging;

/**
 * Description : Constants that are used by logging module
 */
public interface LoggingConstants {
    //entity names 
    String ENTITY_AUDIT_LOG = "AuditLog";
    String ENTITY_AUDIT_LOG_FIELD = "AuditLogField";
    /**
     * LogFactory.init loads every entity of this type once, and getAuditConfig scans that list.
     */
    String ENTITY_AUDIT_CONFIG = "AuditConfig";
    String ENTITY_AUDIT_CONFIG_FIELD ="AuditConfigField";
    /**
     * getCurrentChain creates one of these with chainId and logSequence set.
     */
    String ENTITY_AUDIT_CHAIN = "AuditChain";

    // context variables
    String VAR_USER_ID = "userId";
    String VAR_LOGIN_ID = "loginId";
    String VAR_USER_NAME = "userName";
    String VAR_ORG_ID = "orgId";
    String VAR_SESSION_ID = "sessionId";
    String VAR_IP_ADDRESS ="ipAddress";
    /**
     * getAuditConfig compares the requested action against this field, so audit config entries
     * must store their action id under this name.
     */
    String VAR_ACTION_ID = "actionId";
    String VAR_THREAD_ID = "threadId";
    String VAR_REF_OBJECT_ID = "refObjectId"; 
    String VAR_REF_OBJECT_TYPE = "refObjectType"; 
    String VAR_REF_OBJECT_VERSION = "refObjectVersion";
    String VAR_REF_OBJECT= "refObject";    
    String VAR_DOMAIN_ID = "domainId";
    String VAR_EXECUTE_TIME = "executeTime";
}
