/*
 * Answers login-security questions for a domain: whether an IP or a user is denied by the domain's
 * access rules, whether a count exceeds a configured per-domain limit, and whether a login IP is
 * among a user's registered IPs. Each rule check builds a fresh working memory with loginId, ip
 * and domainId facts, gets the domain's rule repository (loaded from UserAcsRule entities on the
 * first request and then cached per domain), and runs both through one shared inference engine. A
 * DENY result means blocked. Limit and flag checks read per-domain system config entries and
 * answer false when the entry is absent.
 */
package com.core.cbx.security.service;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.rbes.DefaultInferenceEngine;
import com.core.cbx.rbes.DefaultRuleRepository;
import com.core.cbx.rbes.DefaultWorkingMemory;
import com.core.cbx.rbes.InferenceEngine;
import com.core.cbx.rbes.RuleRepository;
import com.core.cbx.rbes.WorkingMemory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.rbes.LSCAgenda;
import com.core.cbx.security.rbes.LSCExecutionEngine;
import com.core.cbx.security.rbes.LSCPatternMatcher;
import com.core.cbx.security.rbes.LSCRule;
import com.core.cbx.security.user.CntUser;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Single instance, kept in a nested holder class so it is built when the holder is first used.
 */
public final class LSCService
{
    private static final CNTLogger LOGGER = LogFactory.getLogger(LSCService.class);
    private final static String MAX_CON_USR = "lsc.maxConUserDomain";
    private final static String MAX_REG_IP = "lsc.maxRegIp";
    private final static String ENABLE_IP_REGISTRATION = "lsc.enableIpRegistration";
    /**
     * One engine shared by every call; each call passes its own working memory and repository, so
     * calls carry no per-request state in the engine.
     */
    private final InferenceEngine inferenceEngine;

    /**
     * Wires the LSC pattern matcher, agenda and execution engine into the default engine; the
     * constructor is private so only the holder creates the instance.
     */
    private LSCService() {
        DefaultInferenceEngine inferenceEngine = new DefaultInferenceEngine();
        inferenceEngine.setPatternMatcher(new LSCPatternMatcher());
        inferenceEngine.setAgenda(new LSCAgenda());
        inferenceEngine.setExecutionEngine(new LSCExecutionEngine());
        this.inferenceEngine = inferenceEngine;
    }

    static class SingletonHolder
    {
        static LSCService instance = new LSCService();
    }

    public static LSCService getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The loginId fact is the placeholder "$ALL$" rather than a real user id, so the domain's
     * rules are evaluated for the IP with no specific user. Returns true only when the engine
     * result equals DENY; any other result, including null, gives false.
     */
    public boolean checkDomainBlockIp(String domainId,
        String loginIp)
    {
        WorkingMemory wm = new DefaultWorkingMemory();
        wm.addFact("loginId", "$ALL$");
        wm.addFact("ip", loginIp);
        wm.addFact("domainId", domainId);

        RuleRepository rr = getRuleRepository(domainId);

        Object result = inferenceEngine.getResult(wm, rr);
        return ObjectUtils.equals(result, LSCRule.AccessType.DENY);
    }

    /**
     * True when a User entity with this loginId exists in the domain. A DataException, including
     * one from a lookup that finds more than a unique match if the model throws for that, is
     * logged and answered false.
     */
    public boolean checkDomainBlockUser(String domainId, String loginId) {
        try {
            Criterion c = new Criterion("User");
            c.addRestriction(Restriction.eq("loginId", loginId));
            c.addRestriction(Restriction.eq("domainId", domainId));
            DynamicEntity e = DynamicEntityModel.findUniqueBy(c, false);
            return e != null;
        } catch(DataException e) {
            LOGGER.warn(e.getId(), e.getMessage(), e);
        }
        return false;
    }

    /**
     * True when count is strictly above the configured maximum: with a maximum of 50, a count of
     * 51 gives true and 50 gives false. A config entry without a value reads as 0, so any positive
     * count exceeds it.
     */
    public boolean checkDomainUserLimit(String domainId, int count) {
        SystemConfigManager systemConfigManager = SystemConfigManager.getInstance();
        DynamicEntity config =  systemConfigManager.getConfig(MAX_CON_USR, domainId);
        if(config == null) {
            return false;
        } else {
            long maxUser = config.getLong("value", 0L);
            return count > maxUser;
        }
    }

    /**
     * Same rule as the user limit but for registered IPs: with a maximum of 3, a count of 4 gives
     * true and 3 gives false.
     */
    public boolean checkUserRegIpsLimit(String domainId, int count) {
        SystemConfigManager systemConfigManager = SystemConfigManager.getInstance();
        DynamicEntity config = systemConfigManager.getConfig(MAX_REG_IP, domainId);
        if(config == null) {
            return false;
        } else {
            long maxRegIps = config.getLong("value", 0L);
            return count > maxRegIps;
        }
    }

    /**
     * Scans the user's regIps collection for an entry whose regIp equals the login IP; a null or
     * empty collection gives false, and StringUtils.equals lets a null login IP match only a null
     * regIp.
     */
    public boolean matchUserRegisteredIp(String loginIp, CntUser user) {
        Collection<DynamicEntity> userIps = user.getUserEntity().getEntityCollection("regIps");
        if(!CollectionUtils.isEmpty(userIps)) {
            for (DynamicEntity ip: userIps) {
                if(StringUtils.equals(loginIp, ip.getString("regIp"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same evaluation as the domain IP check, but the loginId fact is the user's real id and the
     * domain comes from the user.
     */
    public boolean checkUserAccessRules(String loginIp, CntUser user) {
        WorkingMemory wm = new DefaultWorkingMemory();
        wm.addFact("loginId", user.getId());
        wm.addFact("ip", loginIp);
        wm.addFact("domainId", user.getDomainId());

        RuleRepository rr = getRuleRepository(user.getDomainId());

        Object result = inferenceEngine.getResult(wm, rr);
        return ObjectUtils.equals(result, LSCRule.AccessType.DENY);
    }

    @SuppressWarnings("unchecked")
    private RuleRepository getRuleRepository(String domainId) {
        try{
            GenericCacheManager cache = GenericCacheManager.getInstance();
            RuleRepository rr = (RuleRepository) cache.get("lscRuleRepository", domainId);
            if (rr == null) {
                Criterion c = new Criterion("UserAcsRule");
                c.addRestriction(Restriction.eq("domainId", domainId));
                // Read as the system: the rules are checked before anyone is signed in, and the
                // cached repository serves every user of the domain.
                boolean tempLogin = !AuthenticationUtil.isSystemTempLogin();
                if (tempLogin) {
                    AuthenticationUtil.systemTempLogin();
                }
                List<DynamicEntity> rules;
                try {
                    rules = DynamicEntityModel.findEntities(c, false);
                } finally {
                    if (tempLogin) {
                        AuthenticationUtil.systemTempLogout();
                    }
                }
                rr = new DefaultRuleRepository();
                for (DynamicEntity rule: rules)
                    rr.addRule(new LSCRule(rule));
                cache.put("lscRuleRepository", domainId, rr);
            }
            return rr;
        } catch(DataException e) {
            LOGGER.warn(e.getId(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * False when the config entry is missing or has no value.
     */
    public boolean isEnableIpRegistration(String domainId) {
        SystemConfigManager systemConfigManager = SystemConfigManager.getInstance();
        DynamicEntity config = systemConfigManager.getConfig(ENABLE_IP_REGISTRATION, domainId);
        if(config == null) {
            return false;
        } else {
            return config.getBoolean("value", false);
        }
    }
}
