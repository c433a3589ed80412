/*
 * Issues a registration token for a user and IP address. It builds a RegisterToken with a random
 * UUID, an expiry some days ahead, the requested IP, default statuses and audit fields, and saves
 * it. It then sends a notification through the domain's register-IP profile, passing the URL as a
 * parameter. All of this runs under a temporary user that the finally block removes.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.RequestRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RequestRegisterIpAction extends BaseAction<RequestRegisterIp> implements Transactional {

    /**
     * Looked up per domain by this exact profile name.
     */
    private static final String NOTIFICATION_PROFILE_NAME = "LSC Register IP";
    private static final String URL = "url";
    /**
     * Config key holding the token lifetime in days; 30 is used when no config exists.
     */
    private static final String KEY_EXPIRE_TIME = "lsc.expireTime";
    private static final Long EXPIRE_TIME = 30L;

    private final CNTLogger logger = LogFactory.getLogger(RequestRegisterIpAction.class);
        
    @Override
    protected void process(RequestRegisterIp actionContext) throws ActionException {
        CntUser user = actionContext.getUser();
        DynamicEntity userEntity = user.getUserEntity();
        try {
            // Acting as a temporary user makes the saves and the notification run as this user; the
            // temporary user is always destroyed afterwards.
            AuthenticationUtil.setTempUser(user);
            DynamicEntity token = DynamicEntityModel.createDynamicEntity("RegisterToken");    
            token.put("userId", userEntity);
            token.put("token", UUIDGenerator.getUUID());
            // For example, with no domain config the token expires 30 days from now.
            token.put("expireTime", DateTime.now().plusDays(getExpireTime(user.getDomainId())));
            token.put("regIp", actionContext.getRegIp());
            setDefaultStatus(token);
            token.put("domainId", user.getDomainId());
            updateSystemInfo(token, user);
            DynamicEntityModel.saveEntity(token);

            // Send notification
            Criterion c = new Criterion("NotificationProfile");
            c.addRestriction(Restriction.eq("domainId", user.getDomainId()));
            c.addRestriction(Restriction.eq("profileName", NOTIFICATION_PROFILE_NAME));
            // If the domain has no such profile, the token is still saved but no notification is
            // sent.
            DynamicEntity profile = DynamicEntityModel.findUniqueBy(c, false);
            Map<String, Object> params = new HashMap<>();
            params.put(URL, actionContext.getUrl());
            if (profile != null) {
                NotificationModel.sendNotification(profile.getId(), token, null, null, params, user);
            }
        } catch (DataException e) {
            logger.error(e.getId(), e.getMessage(), e);
            // Logged first, then rethrown with the same id.
            throw new ActionException(e.getId(), e);
        } finally {
            AuthenticationUtil.destroyTempUser();
        }
    }

    /**
     * Sets only missing statuses, so values already on the entity are kept.
     */
    private void setDefaultStatus(final DynamicEntity doc) {
        if (doc.get("docStatus") == null) {
            doc.putValue("docStatus", "active");
        }
        if (doc.get("editingStatus") == null) {
            doc.putValue("editingStatus", "draft");
        }
    }
    
    /**
     * Creation time and creator fields are filled only while empty, update fields are overwritten
     * each call, and a null user leaves all user fields unset.
     */
    private static void updateSystemInfo(final DynamicEntity entity, final CntUser user) {
        if (entity.getDateTime("createdOn") == null) {
            entity.putValue("createdOn", DateTime.now());
        }

        entity.putValue("updatedOn", DateTime.now());

        if (user != null) {
            if (StringUtils.isEmpty(entity.getString("createUser"))) {
                entity.putValue("createUser", user.getUsername());
            }

            if (StringUtils.isEmpty(entity.getString("createUserName"))) {
                entity.putValue("createUserName", user.getDisplayUsername());
            }

            entity.putValue("updateUser", user.getUsername());
            entity.putValue("updateUserName", user.getDisplayUsername());
        }

    }

    private int getExpireTime(String domainId) {
        DynamicEntity config = SystemConfigManager.getInstance().getConfig(KEY_EXPIRE_TIME, domainId);
        if (config == null) {
            return EXPIRE_TIME.intValue();
        }
        // The value is read as a Long with 30 as the fallback and narrowed to int for plusDays.
        return config.getLong("value", EXPIRE_TIME).intValue();
    }
}
