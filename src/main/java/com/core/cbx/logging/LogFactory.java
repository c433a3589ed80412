package com.core.cbx.logging;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description : Log4j initialisation and log manager. it is singleton. you must
 * use init method to initialise log4j,before using other method. the
 * getLogger method will return a CNTLogger instance for the caller.
 * <p>
 * Used configuration parameters : none
 * </p>
 * 
 */
public final class LogFactory {
    /**
     * Loaded once in init and never reloaded; getLogger and getAuditConfig read it without
     * copying, so later changes to AuditConfig rows are not seen until restart.
     */
    private static List<DynamicEntity> auditConfigList;
    private static boolean isInitialized = false;
    /**
     * Cache of loggers keyed by domain and class name; Hashtable makes single get and put calls
     * synchronized, but two threads may still both create a logger for the same key, and the last
     * put wins.
     */
    private static final Map<String, CNTLogger> instances = new Hashtable<String, CNTLogger>();

    // 审计链ID key
    private static final String KEY_AUDIT_CHAIN_ID = "AUDIT_CHAIN_ID";
    // 审计链应用序号key
    private static final String KEY_AUDIT_CHAIN_SEQ = "AUDIT_CHAIN_SEQ";
    private static final String ROOT_DOMAIN_ID = "/";
    private static com.core.cbx.common.logging.LogFactory commonfactory;
    
    /**
     * Description : hold the instance
     * 
     */
    private static final class SingletonHolder {
        public static LogFactory instance = new LogFactory();
    }

    /**
     * Description : get the singleton
     * 
     * @return the singleton
     */
    public static LogFactory getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Description: log4j initialisation.
     * <p>
     * Used configuration parameters : none
     * </p>
     * 
     * @param configPath
     * @throws DataException
     */
    public void init(String configPath) throws DataException {
    	// Assigned before the isInitialized check so the static audit chain methods have a factory
    	// even when init is called again.
    	commonfactory = com.core.cbx.common.logging.LogFactory.getInstance();
        // A second call returns here without reloading domains or audit config.
        if (isInitialized) {
            return;
        }
        // init common log factory
        commonfactory.init(configPath);
 
        // Every domain except the root one, passed to the common factory so it can set up one log
        // configuration per domain.
        List<String> domainList = new ArrayList<String>();
        
        Criterion domainCri = new Criterion("Domain");
        List<DynamicEntity> domains = DynamicEntityModel.findEntities(domainCri,false);
        for(DynamicEntity domain : domains)
        {
        	if (!domain.getId().equals(ROOT_DOMAIN_ID))
        		domainList.add(domain.getId());
        }
             
        //get audit config list
        Criterion c = new Criterion(LoggingConstants.ENTITY_AUDIT_CONFIG);
        // Loaded with the true flag, unlike the domain lookup above, which uses false.
        auditConfigList = DynamicEntityModel.findEntities(c, true);
 
        commonfactory.initDomain(domainList, "domain_log4j.properties");
        // Set last, so a DataException from either lookup leaves the factory uninitialized and a
        // later init call runs the whole sequence again.
        isInitialized = true;
    }

    /**
     * Description: get CntLogger instance
     * <p>
     * Used configuration parameters : none
     * </p>
     * 
     * @param className
     * @return the specified logger
     */
    public static CNTLogger getLogger(String className) {
        if (!isInitialized) {
            throw new LoggingException(
                    "LogFactory has not initialized yet, please initialize it first. ");
        }
        // Stores the caller's domain in the per-context info each time a logger is requested, so
        // later log output carries the current user's domain.
        registerDomainId(getDomainId());
        // With no signed-in user the domain is empty and the key is the bare class name; otherwise
        // it is, for example, "D1_com.x.Foo".
        String loggerKey = getLoggerKey(getDomainId(),className);
        CNTLogger loggerObj = instances.get(loggerKey);
        CNTLogger cntLogger = null;

        if (null != loggerObj) {
            cntLogger = loggerObj;
        } else {
        	// The boolean tells the logger whether any audit config exists; it is fixed when the
        	// logger is created and cached.
        	cntLogger = new CNTLogger(com.core.cbx.common.logging.LogFactory.getLogger(className), !CollectionUtils
        			.isEmpty(auditConfigList));
            instances.put(loggerKey, cntLogger);
        }
        return cntLogger;
    }

    /**
     * Description: get CntLogger instance
     * <p>
     * Used configuration parameters : none
     * </p>
     * 
     * @param clazz
     *            the logger
     * @return the specified logger
     */
    public static CNTLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Description:
     * <p>
     * Used configuration parameters : none
     * </p>
     *
     * @return the audit config of the given action, or null if none matches
     */
    public static DynamicEntity getAuditConfig(String actionId) {
        if (!isInitialized) {
            throw new LoggingException(
                    "LogFactory has not initialized yet, please initialize it first.");
        }
        for (DynamicEntity auditConfig : auditConfigList) {
            // Throws if a config row has no action id; a null actionId throws on the first row,
            // but an empty list returns null without reaching it.
            if (actionId.equals(auditConfig.get(LoggingConstants.VAR_ACTION_ID).toString())) {
                return auditConfig;
            }
        }
        return null;
    }

    /**
     * Description:
     * <p>
     * Used configuration parameters : none
     * </p>
     *
     * @return true if and only if the current status is initialized.
     *         Otherwise return false.
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Start the audit chain
     */
    public static void startAuditChain() {
    	// Each chain gets a fresh id and its sequence starts at 0, so the first getCurrentChain
    	// call yields 1.
    	commonfactory.putContextInfo(KEY_AUDIT_CHAIN_ID, UUIDGenerator.getUUID());
    	commonfactory.putContextInfo(KEY_AUDIT_CHAIN_SEQ, 0);
    }

    /**
     * End the audit chain
     */
    public static void endAuditChain() {
    	// Both keys are removed, so getCurrentChain returns null until the next startAuditChain.
    	commonfactory.removeContextValue(KEY_AUDIT_CHAIN_ID);
    	commonfactory.removeContextValue(KEY_AUDIT_CHAIN_SEQ);
    }

    /**
     * get the current audit chain's info
     */
    public static DynamicEntity getCurrentChain() {
        DynamicEntity de = null;
        Object auditChainId = commonfactory.getContextValue(KEY_AUDIT_CHAIN_ID);
        // Without a started chain no entity is built and null is returned.
        if (null != auditChainId) {
            try {
                de = DynamicEntityModel.createDynamicEntity(
                        LoggingConstants.ENTITY_AUDIT_CHAIN, Integer.valueOf(1));
                de.put("chainId", auditChainId);
                // Each call advances the sequence, so two calls within one chain give 1 and then
                // 2.
                de.put("logSequence", increaseAuditSeq());
            } catch (DataException e) {
                // Creation failure is logged at info level only, and the partly built or null
                // entity is still returned.
                getLogger(LogFactory.class).info("Can not create dynamic entity.", e);
            }
        }
        return de;
    }

    /**
     * Increase and get current audit sequence
     * 
     * @return the new audit sequence
     */
    protected static Integer increaseAuditSeq() {
        // Needs the sequence set by startAuditChain; when the chain id is present but the sequence
        // is missing, unboxing null throws NullPointerException.
        Integer seq = ((Integer) commonfactory.getContextValue(KEY_AUDIT_CHAIN_SEQ)) + 1;
        commonfactory.putContextInfo(KEY_AUDIT_CHAIN_SEQ, seq);
        return seq;
    }

    private static void registerDomainId(String domainId) {
    	commonfactory.putContextInfo("DOMAIN_ID", domainId);
    }

    /**
     * Generate logger key for loggerInstance
     * @param domainId
     * @param className
     * @return
     */
    private static String getLoggerKey(String domainId, String className) {
        // An empty or null domain gives the class name alone, so loggers without a user share one
        // cache entry per class.
        return StringUtils.isEmpty(domainId) ? className: domainId + "_" + className;
    }
    
    /**
     * Get current user cbx domain id
     * @return
     */
    private static String getDomainId() {
    	// Returns "" when no user is signed in, but may return null if the user has no current
    	// domain.
    	CntUser user = AuthenticationUtil.getUser();
    	String domainId = "";
    	if (null != user) {
    		domainId = user.getCurrentDomainId();
    	}
    	return domainId;
    }
}
