/*
 * Builds one Atomikos-managed JMS connection factory per configured queue manager from the system
 * configuration, then hands out connections from those factories. A caller gets the singleton with
 * getInstance and must call init first. init groups the "JMS Settings" entries by their mq number,
 * turns each group into a property map and registers the resulting factory in mqMap under
 * "domainId.resourceName". getConnection picks a factory by the current user's domain, falling
 * back to the root domain "/". It reuses a connection already bound to the current transaction,
 * and otherwise creates one and binds it while a transaction is active.
 */
package com.core.cbx.jms;

import com.atomikos.datasource.pool.ConnectionPool;
import com.atomikos.jms.AtomikosConnectionFactoryBean;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.ReflectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.InitialContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * JMS factory to build the JMS Connection Factory based on system configurations and
 * obtain the JMS connection.
 *
 */
public final class JmsFactory {
    /**
     * The logger of this class.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(JmsFactory.class);
    
    /** Regular expression of JMS config keys in system configurations. */
    private static final String REGEX_DS = "resource\\.mq[0-9]{1,2}.*";
    /** "JMS Settings". */
    private static final String ATT_JMS_SYSTEM_CONFIG_TYPE = "JMS Settings";
    /** 配置属性中的key列. */
    private static final String ATT_KEY = "key";
    /** 配置属性中的value列. */
    private static final String ATT_VALUE = "value";
    /** 子属性组名字在子属性中的key. */
    private static final String ATT_SUB_PROPERTIES_NAME = "subPropertiesName";
    /** connectionFactoryClassName(I.E connectionFactoryClassName=XXXXXFactoryClassName). */
    private static final String ATT_CONNECTION_FACTORY_CLASS_NAME = "connectionFactoryClassName";
    /** JNDI中类ConnectionFactory的名字. */
    private static final String ATT_XA_CONNECTION_FACTORY = "xaConnectionFactory";
    /** ".". */
    private static final String ATT_SEPARATOR_DOT = ".";
    /** 获取domain的key. */
    private static final String ATT_DOMAIN_ID = "domainId";
    /** 获取resourceName的key. */
    private static final String ATT_RESOURCE_NAME = "resourceName";
    /** "/". */
    private static final String ATT_ROOT_DOMAIN_VALUE = "/";
    /** 外部定义的JMS连接工厂类. */
    private static final String ATT_CUSTOM_CONNECTION_FACTORY = "customConnectionFactory"; 
    /** 连接池. */
    private static final String FIELD_ID_CONNECTION_POOL = "connectionPool"; 
    /** Instance of JMS factory. */
    private static volatile JmsFactory INSTANCE;

    /** a map store the mqName to Atomikos ConnectionFactoryBean. */
    private final Map<String, AtomikosConnectionFactoryBean> mqMap = new HashMap<String, AtomikosConnectionFactoryBean>();

    /** DefaultMQName. */
    private String defaultMqName;

    /** whether is initiated. */
    private boolean initiated;

    /**
     * Constructor.
     */
    protected JmsFactory() {
    }

    /**
     * Init properties.
     * @throws DataException DataException
     *
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void init() throws DataException {
        // The flag is set only after every factory was built, so a failed run leaves it false and
        // a later call to init rebuilds all groups, overwriting any entries already put in mqMap.
        if (!initiated) {
            try {

                // A TreeMap keeps the groups sorted by their mq number as text, which fixes the
                // order in which factories are created and so which root-domain factory becomes
                // the default.
                Map<String, Map<String, Object>> groupMqConfigs = new TreeMap<String, Map<String, Object>>();
                Map<String, DynamicEntity> allSystemConfigs = SystemConfigManager.getInstance().getAllConfigs();

                // Fills groupMqConfigs in place; after this call each value holds plain string
                // settings plus at most one Properties value for a nested sub-property group.
                assembleMqConfigs(allSystemConfigs, groupMqConfigs);

                for (String key : groupMqConfigs.keySet()) {
                    Map<String, Object> groupMqConfig = groupMqConfigs.get(key);
                    createAtomikosConnectionFactory(key, groupMqConfig);
                }
                initiated = true;

            } catch (Exception e) {
                // Any failure, including reflection, JNDI or bean-property errors, is only logged;
                // callers find out through isInitiated or a null connection.
                LOGGER.error("00013", "Failed to initiate JMS connection factory", e);
            }
        }
    }
    /**
     * assemble mq configs.
     * @param allSystemConfigs allSystemConfigs
     * @param groupMqConfigs groupMqConfigs
     */
    @SuppressWarnings("rawtypes")
    private static void assembleMqConfigs(Map<String, DynamicEntity> allSystemConfigs,
            Map<String, Map<String, Object>> groupMqConfigs) {
        
        List<DynamicEntity> jmsConfigs = new ArrayList<DynamicEntity>();
        Set<String> mqNumberSet = new TreeSet<String>();

        // First pass: for each config in the JMS category, collect its mq number and keep the
        // entity for the second pass.
        for (String key : allSystemConfigs.keySet()) {
            DynamicEntity sysConfig = allSystemConfigs.get(key);
            if (ObjectUtils.equals(ATT_JMS_SYSTEM_CONFIG_TYPE, sysConfig.get("category"))) {
                // The mq number is the text between the first two dots of the config key, e.g.
                // "resource.mq1.resourceName" gives "mq1".
                String mqNumber = StringUtils.substringBetween(key.toString(), ATT_SEPARATOR_DOT, ATT_SEPARATOR_DOT);
                mqNumberSet.add(mqNumber);
                jmsConfigs.add(sysConfig);
            }
        }
        // The TreeSet removes duplicate mq numbers and yields them in text order, e.g. "mq1",
        // "mq10", "mq2".
        for (String mqNumber : mqNumberSet) {

            Map<String, Object> eachMq = new HashMap<String, Object>();
            // Narrows the generic pattern to this mq number with a trailing literal dot. For "mq1"
            // the pattern becomes resource\.mq1\..*, so keys of "mq10" do not match it.
            String REGEX_DS_CURRENT = StringUtils.replace(REGEX_DS, "mq[0-9]{1,2}", mqNumber + "\\.");
            Map<String, Properties> subPropertiesMap = new HashMap<String, Properties>();
            
            for (DynamicEntity jmsConfig : jmsConfigs) {
                String key = (String) jmsConfig.get("key");
                if (Pattern.matches(REGEX_DS_CURRENT, key)) {
                    String value = (String) jmsConfig.get("value");
                    // For "resource.mq1.props.brokerURL" this gives "props.brokerURL", and for
                    // "resource.mq1.resourceName" it gives "resourceName".
                    String keyAfterMq = StringUtils.substringAfter(key.toString(), mqNumber + ".");

                    // A dot after the mq number marks a sub-property. The group name, e.g.
                    // "props", is taken from the first such key met, and each value is stored
                    // under the text after that first dot, e.g. "brokerURL".
                    if (StringUtils.contains(keyAfterMq, ATT_SEPARATOR_DOT)) {
                        // Collect sub properties of this mq
                        Properties subProperties = subPropertiesMap.get(mqNumber);
                        if (subProperties == null) {
                            subProperties = new Properties();
                            subProperties.put(ATT_SUB_PROPERTIES_NAME, StringUtils.substringBefore(keyAfterMq, "."));
                        }
                        String subPropertiesKey = StringUtils.substringAfter(keyAfterMq, ATT_SEPARATOR_DOT);
                        subProperties.put(subPropertiesKey, value);
                        subPropertiesMap.put(mqNumber, subProperties);

                    } else {
                        // Top-level settings are keyed by the text after the last dot, e.g.
                        // "resourceName" or "domainId".
                        eachMq.put(StringUtils.substringAfterLast(key.toString(), "."), value);
                    }
                }
                // The same map is put on every pass, so each collected mq number gets an entry,
                // possibly empty, even when none of its keys matched the pattern.
                groupMqConfigs.put(mqNumber, eachMq);
            }

            // subPropertiesMap is new for each mq number, so a non-empty map means this mq had
            // dotted keys. The group is stored in eachMq under its own name, with the name marker
            // removed.
            if (subPropertiesMap.size() > 0) {
                Properties subProperties = subPropertiesMap.get(mqNumber);
                String subPropertiesName = (String) subProperties.remove(ATT_SUB_PROPERTIES_NAME);
                eachMq.put(subPropertiesName, subProperties);
            }
        }
    }
    /**
     * create Atomikos ConnectionFactory.
     * @param mqNumber mqNumber
     * @param groupMqConfig groupMqConfig
     * @throws Exception Exception
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void createAtomikosConnectionFactory(String mqNumber,
            Map<String, Object> groupMqConfig) throws Exception {

        // 设置默认domain对象
        String domainId = StringUtils.defaultString((String) groupMqConfig.get(ATT_DOMAIN_ID), ATT_ROOT_DOMAIN_VALUE);
        // 确定resourceName
        String resourceName = (String) groupMqConfig.get(ATT_RESOURCE_NAME);
        // mqMap中的键: domainId.resourceName
        String mqMapKey = domainId + ATT_SEPARATOR_DOT + resourceName;

        // The bean's unique resource name is set to the mqMap key, so a domain and resource name
        // pair identifies both the map entry and the Atomikos resource.
        AtomikosConnectionFactoryBean acf = new AtomikosConnectionFactoryBean();

        // Stays null when the group has none of the three factory keys below; the bean is then
        // registered with no XA factory.
        XAConnectionFactory xaConnectionFactory = null;
        // 设置atomikos的属性 -- mqMapKey
        doSetAtomikosProperties(mqMapKey, acf, groupMqConfig);
        // 判断是否包含了外部定义的"connectionFactoryClassName"
        if (groupMqConfig.containsKey(ATT_CONNECTION_FACTORY_CLASS_NAME)) {
            // First choice: an XA factory class created through its no-argument constructor and
            // configured as a bean.
            String className = (String) groupMqConfig.get(ATT_CONNECTION_FACTORY_CLASS_NAME);
            Object xaFactory = null;

            Class claz = Class.forName(className);
            xaFactory = claz.newInstance();

            // domainId and resourceName were already removed by doSetAtomikosProperties, so only
            // the remaining settings reach the bean setters here.
            for (String key : groupMqConfig.keySet()) {

                // 判断当前key是否是"connectionFactoryClassName"
                if (key.startsWith("connectionFactoryClassName")) {
                    // Skips the class-name key and any key that begins with it, so the class name
                    // is not set as an Atomikos property.
                    continue;
                }

                // A Properties value is the sub-property group from assembleMqConfigs. Its entries
                // configure the vendor factory, while each plain value configures the Atomikos
                // bean.
                Object value = groupMqConfig.get(key);
                // 判断value是否是Properties的实例(子属性组)
                if (value instanceof Properties) {
                    // 调用connectionFactoryClassName的setter方法为XAfactory设置属性。
                    Properties xaProperties = (Properties) value;
                    for (Object xaKey : xaProperties.keySet()) {
                        BeanUtils.setProperty(xaFactory, xaKey.toString(), xaProperties.get(xaKey));
                    }
                } else {
                    // 为atomikosBean的属性赋值
                    BeanUtils.setProperty(acf, key, groupMqConfig.get(key));
                }
            }
            // 下转型为XAFacotry对象
            xaConnectionFactory = (XAConnectionFactory) xaFactory;
        } else if (groupMqConfig.containsKey(ATT_XA_CONNECTION_FACTORY)) {
            // Second choice: the map entry is removed as the XA factory is looked up by its JNDI
            // name, so the loop below no longer sees that key.
            InitialContext ctx = new InitialContext();
            // 获得在JNDI中的xaConnectionFactory
            xaConnectionFactory = (XAConnectionFactory) ctx.lookup((String) groupMqConfig
                .remove(ATT_XA_CONNECTION_FACTORY));
            // 为atomikos的属性赋值
            for (String key : groupMqConfig.keySet()) {
                // 判断当前key是否是xaConnectionFactory
                if (key.startsWith(ATT_XA_CONNECTION_FACTORY)) {
                    continue;
                }
                BeanUtils.setProperty(acf, key, groupMqConfig.get(key));
            }
            // 若不包含connectionFactoryClassName和xaConnectionFactory，则判断是否为外部定义的JMS连接工厂类
        } else if (groupMqConfig.containsKey(ATT_CUSTOM_CONNECTION_FACTORY)) {
            // 确定customConnectionFactory的值
            String className = (String) groupMqConfig.get(ATT_CUSTOM_CONNECTION_FACTORY);
            // Third choice: a CustomConnectionFactory receives the whole remaining config map. The
            // factory it returns is cast to XAConnectionFactory, which throws ClassCastException
            // for a non-XA factory.
            Class claz = Class.forName(className);
            CustomConnectionFactory factory = (CustomConnectionFactory) claz.newInstance();
            // 设置属性文件到外部的JMSfactory中
            factory.setParameters(groupMqConfig);
            // 设置XAConnetionFactory
            xaConnectionFactory = (XAConnectionFactory) factory.getConnectionFactory();
            // 为Atomikos设置属性文件
            for (String key : groupMqConfig.keySet()) {
                // 判断当前key是否是customConnectionFactory
                if (key.startsWith(ATT_CUSTOM_CONNECTION_FACTORY)) {
                    continue;
                }
                BeanUtils.setProperty(acf, key, groupMqConfig.get(key));
            }
        }
        // 设置XAConnectionFactory
        acf.setXaConnectionFactory(xaConnectionFactory);
        // 存储设置好的Atomikosfactory对象到MQMAP中
        mqMap.put(mqMapKey, acf);
        // 确定初始默认域的mqName
        if (StringUtils.isEmpty(defaultMqName) && StringUtils.equals(domainId, ATT_ROOT_DOMAIN_VALUE)) {
            // Only the first root-domain group registered becomes the default. With the sorted
            // order above, "mq10" is registered before "mq2", so it would take precedence over
            // "mq2".
            defaultMqName = mqMapKey;
        }
    }

    /**
     * set Atomikos properties.
     * @param mqMapKey mqMapKey
     * @param acf AtomikosConnectionFactoryBean
     * @param groupMqConfig groupMqConfig
     * @throws IllegalAccessException IllegalAccessException
     * @throws InvocationTargetException InvocationTargetException
     */
    private void doSetAtomikosProperties(String mqMapKey,
            AtomikosConnectionFactoryBean acf, Map<String, Object> groupMqConfig)
            throws IllegalAccessException, InvocationTargetException {

        acf.setUniqueResourceName(mqMapKey);
        // Removing these two keys keeps them from being passed to BeanUtils as bean properties in
        // the branches that follow.
        groupMqConfig.remove(ATT_DOMAIN_ID);
        groupMqConfig.remove(ATT_RESOURCE_NAME);
    }

    /**
     * Get instance of JMS factory.
     *
     * @return JmsFactory JmsFactory
     */
    public static JmsFactory getInstance() {
        // Double-checked locking on the volatile field creates at most one instance. It does not
        // call init, so callers must still call it.
        if (INSTANCE == null) {
            synchronized (JmsFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new JmsFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Get ConnectionFactory.
     *
     * @return ConnectionFactory
     *
     * @throws DataException DataException
     * @throws JMSException JMSException
     */
    public ConnectionFactory getConnectionFactory() throws DataException, JMSException {
        // An uninitialized factory is only logged; the lookup still runs and returns null when no
        // default was registered.
        if (!isInitiated()) {
            LOGGER.error("00013", "JMS factory is not initiated");
        }
        return mqMap.get(defaultMqName);
    }

    /**
     * Get Connection.
     *
     * @return Connection The found Connection Object.
     *
     * @throws DataException DataException
     * @throws JMSException JMSException
     */
    public Connection getConnection() throws DataException, JMSException {
        // A null name selects the default root-domain factory, without needing a logged-in user.
        return getConnection(null);
    }

    /**
     * Get Connection.
     *
     * @param mqName Message Queue Name
     * @return Connection The found Connection Object.
     *
     * @throws DataException DataException
     * @throws JMSException JMSException
     */
    public Connection getConnection(String mqName) throws DataException, JMSException {

        if (!isInitiated()) {
            LOGGER.error("00013", "JMS factory is not initiated");
        }
        
        AtomikosConnectionFactoryBean cf = null;
        Connection conn = null;
        String key = "";

        if (StringUtils.isEmpty(mqName)) {
            cf = this.mqMap.get(defaultMqName);
            key = defaultMqName;
        } else {
            // Named queue managers are resolved per domain, so a current user is required to get
            // its domain id.
            if (AuthenticationUtil.getUser() == null) {
                throw new DataException("020007", "Failed to get the current user");
            }
            // 获得当前用户的domainId的属性值
            String userDomainId = AuthenticationUtil.getUser().getDomainId();
            // 获得当前JMS连接mqMap中的键key值
            key = userDomainId + ATT_SEPARATOR_DOT + mqName;
            // For user domain "d1" and name "orders" the key is "d1.orders". If that is missing,
            // "/.orders" in the root domain is tried.
            cf = this.mqMap.get(key);
            if (cf == null) {
                // 若没有当前用户对应的JMS连接,则使用默认的域来获取连接对象
                key = ATT_ROOT_DOMAIN_VALUE + ATT_SEPARATOR_DOT + mqName;
                cf = this.mqMap.get(key);
            }
        }

        // get connection accordingly. 
        // 从事务中获得当前mq的连接。
        conn = TransactionManager.getJmsConnections().get(key);
        
        //conn could be null.
        if (conn != null) {
            // A connection already bound to this transaction under the same key is reused, so one
            // transaction uses one connection per queue manager.
            return conn;
        }

        if (cf != null) {
            conn = cf.createConnection();
            boolean isInTransaction = TransactionManager.isInTransaction();
            if (isInTransaction) {
                // Binding the connection to the transaction makes JMSUtility.close leave it open
                // until the transaction ends, and later calls with the same key get it back.
                TransactionManager.getJmsConnections().put(key, conn);
            }
            logConnInfo(cf);
        } 
        // Null when no factory matches the key, including an unknown name in both the user's
        // domain and the root domain.
        return conn;
    }

    /**
     * Check whether the instance of JmsFactory has initiated.
     * @return boolean 
     *     true has initiated, otherwise return false.
     */
    public boolean isInitiated() {
        return initiated;
    }
    
    /**
     * log connection information.
     * @param acf AtomikosConnectionFactoryBean
     */
    private void logConnInfo(AtomikosConnectionFactoryBean acf) {
        int ac = -1;
        try {
            // The pool is read from the bean's private "connectionPool" field by reflection,
            // because the bean does not expose it publicly.
            ConnectionPool connPool = (ConnectionPool) ReflectUtil.getFieldValue(acf, FIELD_ID_CONNECTION_POOL);
            if (connPool == null) {
                LOGGER.debug("connection pool is null, stop to log the infomation of connection pool");
                return;
            }
            int tc = connPool.totalSize();
            ac = connPool.availableSize();
            // Opened connections are total minus available, e.g. total 10 and available 7 logs
            // "3[avail/total=7/10]".
            int oc = tc - ac;
            LOGGER.info(String.format("Current no. of opened JMS connection: %1$d[avail/total=%2$d/%3$d]", oc, ac, tc));
        } catch (Exception e) {
            // Failures are only logged as warnings, so pool statistics never make getConnection
            // fail after a connection was created.
            LOGGER.warn("Exception", "JmsFactory.logConnInfo()", e);
        }
    }
}
