/*
 * Assembles an AuditLog entity for one executed action. buildAuditMessage gathers user, session,
 * reference and document details into a working map, copies named entries onto the entity,
 * resolves a message template through getTemplateFromId, and then calls extractLogFields to turn
 * configured extra fields into AuditLogField entities. Template lookups use the current user's
 * locale, or an empty locale when nobody is authenticated. All members are static, and the private
 * constructor blocks instances.
 */
package com.core.cbx.logging;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.SystemMessageManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Build audit log from action context and audit configuration.
 */
public final class AuditMessageBuilder {
    private static final com.core.cbx.common.logging.CNTLogger LOGGER = LogFactory.getLogger(AuditMessageBuilder.class);
    /**
     * Joined to a template id or action id to form the message key, e.g. auditTemplate.saveDoc.
     */
    private static final String AUDIT_TEMPLATE_MSG_PREFIX = "auditTemplate.";
    /**
     * Suffix of the fallback key auditTemplate.common, used when no action-specific template is
     * found.
     */
    private static final String AUDIT_TEMPLATE_MSG_COMMON = "common";

    private AuditMessageBuilder() {
    }

    /**
     * Build {@link DynamicEntity} object of AuditLog.
     * 
     * @param context
     *            Action context of the current action.
     * @param auditConfig
     *            Audit configuration of the action, may be null.
     * @return DynamicEntity object of AuditLog
     * @throws DataException
     *             Throw exception when found error.
     */
    public static DynamicEntity buildAuditMessage(ActionContext context, DynamicEntity auditConfig) throws DataException {

        // Uncapitalized short class name, e.g. a context class SaveDocContext gives
        // saveDocContext; it only forms template keys, while the full class name is stored as
        // actionId.
        String actionId = StringUtils.uncapitalize(context.getClass().getSimpleName());
        // Empty by default, so extractLogFields loops zero times when there is no audit
        // configuration.
        List<DynamicEntity> configFields = Collections.emptyList();
        if (auditConfig != null) {
            configFields = (List<DynamicEntity>) auditConfig.get("configFields");
        }
        DynamicEntity auditLog = DynamicEntityModel.createDynamicEntity("AuditLog");
        // Working map of what is known about the action; the entity takes named entries from it,
        // and extractLogFields checks configured field ids against its keys.
        Map<String, Object> infoMap = new HashMap<String, Object>();
        List<DynamicEntity> logFields = null;

        // Get user information
        CntUser cntUser = AuthenticationUtil.getUser();
        // A missing user or session leaves these keys absent, so the matching entity fields are
        // set to null.
        if (cntUser != null) {
            infoMap.put("userId", cntUser.getAttribute("id"));
            infoMap.put("loginId", cntUser.getAttribute("loginId"));
            infoMap.put("userName", cntUser.getUsername());
        }
        // Get session information
        CntSessionInfo cntSessionInfo = SessionUtil.getCurrentUserSessionInfo();
        if (cntSessionInfo != null) {
            infoMap.put("sessionId", cntSessionInfo.getSessionId());
            infoMap.put("ipAddress", cntSessionInfo.getIpAddress());
        }

        ReferenceInfo refInfo = context.getReferenceInfo();
        if (refInfo != null) {
            infoMap.put("refObjectId", refInfo.getObjectId());
            infoMap.put("refObjectType", refInfo.getObjectType());
            infoMap.put("refObjectVersion", refInfo.getObjectVersion());
        }

        infoMap.put("actionId", context.getClass().getName());
        infoMap.put("threadId", Thread.currentThread().getId());
        infoMap.put("executeTime", context.getExecuteTime());

        // The document goes into the map, where extractLogFields reads field values from it, and
        // onto the entity.
        if (context.getDoc() != null) {
            infoMap.put("refObject", context.getDoc());
            auditLog.put("refObject", context.getDoc());
        }

        auditLog.put("domainId", infoMap.get("domainId"));

        auditLog.put("userId", infoMap.get("userId"));
        auditLog.put("sessionId", infoMap.get("sessionId"));
        auditLog.put("clientAddress", infoMap.get("ipAddress"));

        auditLog.put("refObjectId", infoMap.get("refObjectId"));
        auditLog.put("refObjectType", infoMap.get("refObjectType"));
        auditLog.put("refObjectVersion", infoMap.get("refObjectVersion"));
        // The audit time is taken at build time, separately from the context's execute time.
        auditLog.put("auditedOn", DateTime.now());
        auditLog.put("actionId", infoMap.get("actionId"));
        auditLog.put("threadId", infoMap.get("threadId"));
        auditLog.put("executeTime", infoMap.get("executeTime"));

        String message = null;
        if (auditConfig != null) {
            // The configured template id is stored even when it is empty.
            auditLog.put("msgTemplateId", auditConfig.getString("templateId"));
            if (StringUtils.isNotEmpty(auditConfig.getString("templateId"))) {
                message = getTemplateFromId(AUDIT_TEMPLATE_MSG_PREFIX + auditConfig.getString("templateId"));
            } else {
                message = getTemplateFromId(AUDIT_TEMPLATE_MSG_PREFIX + actionId);
                // A null result, or one equal to the key itself, counts as no template and falls
                // back to auditTemplate.common.
                if ((message == null) || StringUtils.equals(message, AUDIT_TEMPLATE_MSG_PREFIX + actionId)) {
                    message = getTemplateFromId(AUDIT_TEMPLATE_MSG_PREFIX + AUDIT_TEMPLATE_MSG_COMMON);
                }
            }

        } else {
            // Same fallback chain as above: the action key first, then auditTemplate.common.
            message = getTemplateFromId(AUDIT_TEMPLATE_MSG_PREFIX + actionId);
            if ((message == null) || StringUtils.equals(message, AUDIT_TEMPLATE_MSG_PREFIX + actionId)) {
                message = getTemplateFromId(AUDIT_TEMPLATE_MSG_PREFIX + AUDIT_TEMPLATE_MSG_COMMON);
            }
        }
        auditLog.put("auditMessage", message);
        // Fields are extracted last, once infoMap is complete.
        logFields = extractLogFields(infoMap, configFields);
        auditLog.put("logFields", logFields);

        return auditLog;
    }

    /* Extract log fields from info map and extra fields list. */
    private static List<DynamicEntity> extractLogFields(Map<String, Object> infoMap, List<DynamicEntity> extFields) throws DataException {

        // Keeps the order of the configured fields.
        List<DynamicEntity> logfields = new ArrayList<DynamicEntity>();

        for (DynamicEntity configField : extFields) {
            // Membership is checked against infoMap keys, but the value is read from the document
            // under the same id; e.g. extraFieldId userId passes because infoMap holds userId, and
            // its value is then doc.get("userId"). The id must be a String for the cast.
            if (StringUtils.isNotBlank((String) configField.get("extraFieldId"))
                    && infoMap.containsKey(configField.get("extraFieldId"))) {
                DynamicEntity logField = DynamicEntityModel.createDynamicEntity("AuditLogField");
                logField.put("fieldId", configField.get("extraFieldId"));
                // "refObject" is only in infoMap when the context holds a document; otherwise
                // fieldValue stays unset.
                DynamicEntity doc = (DynamicEntity) infoMap.get("refObject");
                if (doc != null) {
                    logField.put("fieldValue", doc.get(configField.get("extraFieldId")));
                }
                logfields.add(logField);
            } else {

                // A field whose id is blank or not a map key is dropped with a warning.
                LOGGER.warn("audit.warn.DynamicValueNotFound", "cannot find value for dynamic field:" + configField.get("extraFieldId"));
            }
        }
        return logfields;

    }

    /* Get template content from template id. */
    private static String getTemplateFromId(String msgTempId) throws DataException {
        // An empty locale is passed when no user is authenticated.
        String locale = "";
        if (AuthenticationUtil.getUser() != null) {

            locale = AuthenticationUtil.getUser().getCurrentLocale();
        }

        // The result may be null or the key itself; the caller treats both as a missing template.
        return SystemMessageManager.getInstance().getMessage(msgTempId, locale);
    }

}
