package com.core.cbx.database;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * XA data source settings bound in JNDI by the application server. DaoFactory looks this bean up
 * by the name given in the "xaDataSource" property and copies its settings to the pooled data
 * source. Numeric settings left at -1 are unset, so the pool keeps its own default.
 */
public class CbxDataSource {

    /**
     * Separators of the xaProperties text parsed by toProperties.
     */
    private static final String ENTRY_SEPARATOR = ";";
    private static final String KEY_VALUE_SEPARATOR = "=";

    /**
     * The vendor XA properties as "key=value" entries separated by ";", for example
     * "URL=jdbc:oracle:thin:@host:1521:sid;user=cbx;password=secret".
     */
    private String xaProperties;

    private String xaDataSourceClassName;

    private String testQuery;

    /**
     * -1 is the unset marker for this and each numeric setting below. 0 is a real value and
     * reaches the pool.
     */
    private int borrowConnectionTimeout = -1;

    private int loginTimeout = -1;

    private int maintenanceInterval = -1;

    private int poolSize = -1;

    private int maxIdleTime = -1;

    private int maxPoolSize = -1;

    private int minPoolSize = -1;

    private int reapTimeout = -1;

    private int defaultIsolationLevel = -1;

    /**
     * Parses "key=value" entries separated by ";" into properties. Keys and values are trimmed,
     * entries without "=" are skipped, and a blank text gives empty properties.
     */
    public Properties toProperties(final String text) {
        final Properties properties = new Properties();
        // A null text becomes "", and split drops empty entries, so null, "" and ";;" all give no
        // properties. For example, "a=1; b = x=y ;c" gives a=1 and b=x=y, and c is skipped for
        // lacking "=".
        for (final String entry : StringUtils.split(StringUtils.defaultString(text), ENTRY_SEPARATOR)) {
            if (StringUtils.contains(entry, KEY_VALUE_SEPARATOR)) {
                // The split is at the first "=", so values may contain "=". A repeated key keeps
                // its last value, and "=v" gives an empty key.
                properties.setProperty(StringUtils.trim(StringUtils.substringBefore(entry, KEY_VALUE_SEPARATOR)),
                        StringUtils.trim(StringUtils.substringAfter(entry, KEY_VALUE_SEPARATOR)));
            }
        }
        return properties;
    }

    public String getXaProperties() {
        return xaProperties;
    }

    public void setXaProperties(final String xaProperties) {
        this.xaProperties = xaProperties;
    }

    public String getXaDataSourceClassName() {
        return xaDataSourceClassName;
    }

    public void setXaDataSourceClassName(final String xaDataSourceClassName) {
        this.xaDataSourceClassName = xaDataSourceClassName;
    }

    public String getTestQuery() {
        return testQuery;
    }

    public void setTestQuery(final String testQuery) {
        this.testQuery = testQuery;
    }

    public int getBorrowConnectionTimeout() {
        return borrowConnectionTimeout;
    }

    public void setBorrowConnectionTimeout(final int borrowConnectionTimeout) {
        this.borrowConnectionTimeout = borrowConnectionTimeout;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(final int loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    public int getMaintenanceInterval() {
        return maintenanceInterval;
    }

    public void setMaintenanceInterval(final int maintenanceInterval) {
        this.maintenanceInterval = maintenanceInterval;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(final int poolSize) {
        this.poolSize = poolSize;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(final int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(final int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(final int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getReapTimeout() {
        return reapTimeout;
    }

    public void setReapTimeout(final int reapTimeout) {
        this.reapTimeout = reapTimeout;
    }

    public int getDefaultIsolationLevel() {
        return defaultIsolationLevel;
    }

    public void setDefaultIsolationLevel(final int defaultIsolationLevel) {
        this.defaultIsolationLevel = defaultIsolationLevel;
    }
}
