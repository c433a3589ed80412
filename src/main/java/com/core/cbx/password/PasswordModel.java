/*
 * Static helpers for password policy and failed logins. getPasswordPolicy finds a domain's
 * PasswordPolicy, climbing through parent domains until one has a policy or the chain ends. It
 * does this under a temporary system login when none is active. addLoginAttempt stores one
 * LoginFailed row per call, and getLoginFailedEntities reads back a user's rows that fall inside
 * the policy's attemptInterval window. Data errors are logged rather than thrown, so callers get
 * null instead.
 */
package com.core.cbx.password;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * PasswordModel.
 *
 */
public final class PasswordModel {

    /** logger. */
    private static final CNTLogger logger = LogFactory.getLogger(PasswordModel.class);

    /**
     * Constructor.
     */
    private PasswordModel() {

    }

    /**
     * find scope up domain to match domain id to get password policy.
     *
     * @param domainId domain id.
     * @return
     *     password policy dynamic entity.
     */
    public static DynamicEntity getPasswordPolicy(final String domainId) {
        DynamicEntity policy = null;
        boolean flag = true;
        String id = domainId;
        // True only when this call started the temporary system login and therefore must end it.
        boolean hasSysTempLogon = false;
        if (!AuthenticationUtil.isSystemTempLogin()) {
            hasSysTempLogon = true;
            AuthenticationUtil.systemTempLogin();
        }
        try {
            // Example: if domain A has no policy but its parent B has one, the second pass returns
            // B's policy.
            do {
                // first to retrieve PasswordPolicy based on domainId.
                policy = DynamicEntityModel.findUniqueEntityBy("PasswordPolicy",
                    "domainId", id, true);
                if (policy == null) {
                    DynamicEntity domain = DynamicEntityModel.findUniqueEntityBy(
                        "Domain", "id", id, false);
                    // An unknown domain id ends the search with a null policy and a warning.
                    if (domain == null) {
                        flag = false;
                        logger.warn("PasswordModel Warning", "PasswordPolicy is null!");
                    } else {
                        String parentId = domain.getString("parentId");
                        if (StringUtils.isNotBlank(parentId)) {
                            id = parentId;
                        } else {
                            // A domain with a blank parentId is the top of the chain, so the
                            // search stops there with no policy.
                            flag = false;
                            logger.warn("PasswordModel Warning", "PasswordPolicy is null!");
                        }
                    }
                } else {
                    flag = false;
                }
            } while (flag);
        } catch (DataException e) {
            // On error, the method logs it and returns null, because the policy is only assigned
            // from a completed lookup.
            logger.error(e.getId(), "Error happens when find PasswordPolicy in PasswordModel.", e);
        } finally {
            // The logout runs even when the lookup fails, and only when this call did the login,
            // so a caller's own temporary login is left in place.
            if (hasSysTempLogon) {
                AuthenticationUtil.systemTempLogout();
            }
        }
        return policy;
    }

    /**
     * add login attempt into database.
     *
     * @param cntUser
     *     login information
     */
    public static void addLoginAttempt(final CntUser cntUser) {
        try {
            DateTime now = DateTime.now();
            DynamicEntity userEntity = cntUser.getUserEntity();
            DynamicEntity loginFailed = DynamicEntityModel
                .createDynamicEntity("LoginFailed");
            loginFailed.putValue("userId", userEntity.getId());
            loginFailed.putValue("loginFailedOn", now);
            DynamicEntityModel.saveEntity(loginFailed);
        } catch (DataException e) {
            // A failed save is logged only, so the caller cannot tell that the attempt was not
            // recorded.
            logger.error(e.getId(), "Error happens when login failed in PasswordModel.", e);
        }
    }

    /**
     * get loginFailed entities.
     *
     * @param userEntity
     *     user dynamic entity
     * @param policy
     *     password policy
     * @return
     *     list for login failed entities
     */
    public static List<DynamicEntity> getLoginFailedEntities(final DynamicEntity userEntity,
        final DynamicEntity policy) {
        List<DynamicEntity> loginFailed = null;
        try {
            DateTime now = DateTime.now();
            Long attemptInterval = policy.getLong("attemptInterval");
            Criterion criterion = new Criterion("LoginFailed");
            criterion.addRestriction(Restriction.eq("userId", userEntity.getId()));
            // Restriction.ge is inclusive, so a failure exactly at the window start is counted.
            criterion.addRestriction(Restriction.ge(
                "loginFailedOn", now
                    .minus(0, 0, 0, 0, attemptInterval.intValue(), 0, DateTime.DayOverflow.LastDay)));
            loginFailed = DynamicEntityModel.findEntities(criterion, false);
        } catch (DataException e) {
            logger.error(e.getId(), "Error happens when get loginFailedEntity in PasswordModel.", e);
        }
        // Null is returned when the query fails, and so is distinct from an empty list of
        // failures.
        return loginFailed;
    }
}
