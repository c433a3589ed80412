/*
 * Builds pooled XA data sources from "resource.dsN.*" properties and hands out JDBC connections
 * and MyBatis sessions over them. init loads the properties, groups them per source, registers one
 * Atomikos bean per group in dsMap, then reads the database type and name limits through the
 * default resource. Lookups try the current user's domain first and then the root domain "/".
 * getConnection() and closeConnection share per-thread state, so nested callers on one thread
 * reuse one connection and only the outermost close releases it.
 */
package com.core.cbx.database;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.exception.FatalDataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.UserTransaction;

import net.sf.log4jdbc.ConnectionSpy;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * Used as a process-wide singleton through getInstance; the protected constructor is called only
 * there.
 */
@SuppressWarnings("unchecked")
public final class DaoFactory {

	private static final CNTLogger LOGGER = LogFactory.getLogger(DaoFactory.class);
	/**
	 * Value getDbType returns when the product name contains "oracle" in any letter case.
	 */
	public static final String DB_TYPE_ORACLE = "oracle";

	/**
	 * Regular Expression of Data Source Name.
	 */
	private static final String REGEX_DS = "resource\\.ds[0-9]{1,2}.*";

	/**
	 * Part of REGEX_DS that assembleDsConfigs replaces with one concrete source name plus an
	 * escaped dot to build a per-source pattern.
	 */
	private static final String REGEX_DS1 = "ds[0-9]{1,2}";

	/**
	 * Keys read from each source's group; domainId, resourceName and xaDataSource are removed
	 * before the rest is copied onto the bean, and subPropertiesName is a temporary key inside
	 * nested Properties.
	 */
	private static final String ATT_DOMAIN_ID = "domainId";
	private static final String ATT_RESOURCE_NAME = "resourceName";
	private static final String ATT_KEY_SEPARATOR_DOT = ".";
	private static final String ATT_ROOT_DOMAIN_VALUE = "/";
	private static final String ATT_SUB_PTY_NAME = "subPropertiesName";
	private static final String ATT_XA_DATASOURCE = "xaDataSource";

	/**
	 * When init gets no Properties, this name is tried first as a file relative to the working
	 * directory and then as a classpath resource.
	 */
	private static final String resoureName = "DBSetting.properties";

	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile DaoFactory INSTANCE = null;

	
	/**
	 * Connection bound to the calling thread by getConnection(); it stays set after it is closed,
	 * and the next call replaces it once isClosed reports true.
	 */
	private final ThreadLocal<Connection> connectTread = new ThreadLocal<Connection>();
	/**
	 * Per-thread count of extra getConnection() calls on the bound connection; 0 means a single
	 * holder, so closeConnection closes only when it reads 0 or less.
	 */
	private final ThreadLocal<Long> tokenThread = new ThreadLocal<Long>();
	
	/**
	 * Data sources keyed "domainId.resourceName", for example "/.main" for a root-domain source;
	 * filled only by init.
	 */
	private final Map<String, DataSource> dsMap = new HashMap<String, DataSource>();

	/**
	 * Resource name of the first root-domain source in group order; used by every call that names
	 * no resource.
	 */
	private String defaultResourceName;
	private String dbType;
	private Integer maxTableNameLength;
	private Integer maxColumnNameLength;

	/**
	 * Set only after the metadata reads succeed, so a failed init can be retried.
	 */
	private boolean initialed;

	protected DaoFactory() {

	}

	/**
	 * Returns at once after a completed call; with null properties it loads them itself, and any
	 * failure in loading, data source creation or metadata reads surfaces as FatalDataException,
	 * with the user transaction rolled back in the latter two cases.
	 */
	public void init(Properties properties) throws DataException {
		if (initialed) {
			return;
		}

		// Loading Properties.
		InputStream in = null;
		try {
			if (null == properties) {
				File file = new File(resoureName);
				if (file.exists()) {
					in = new FileInputStream(file);
				} else {
					in = DaoFactory.class.getClassLoader().getResourceAsStream(resoureName);
				}
				// A missing classpath resource gives a null stream, so load throws and the failure
				// becomes FatalDataException.
				properties = new Properties();
				properties.load(in);
			}
		} catch (Exception e) {
			throw new FatalDataException("000002", "Failed to load DB properties", e);
		} finally {
			IOUtils.closeQuietly(in);
		}

		// use mybatis to get session
		SessionFactory.getInstance().init(null, null);

		Connection conn = null;
		UserTransaction utx = null;
		try {
			// TreeMap orders groups by name as strings, so ds10 is built before ds2; this order
			// decides which root source becomes defaultResourceName.
			Map<String, Map<String, Object>> groupDsConfigs = new TreeMap<String, Map<String, Object>>();

			assembleDsConfigs(properties, groupDsConfigs);

			for (String key : groupDsConfigs.keySet()) {
				Map<String, Object> groupDsConfig = groupDsConfigs.get(key);
				createAtomikosDataSource(groupDsConfig);
			}

			// Borrows a connection to the default resource inside a user transaction; the
			// transaction is committed after the metadata is read and rolled back on any failure.
			utx = TransactionManager.getUserTransaction();
			TransactionManager.begin(utx);
			conn = getConnection(defaultResourceName);

			dbType = getDbType(conn);
			maxTableNameLength = conn.getMetaData().getMaxTableNameLength();
			maxColumnNameLength = conn.getMetaData().getMaxColumnNameLength();

			initialed = true;
			TransactionManager.commit(utx);

		} catch (Exception e) {
			TransactionManager.rollback(utx);
			throw new FatalDataException("000002", "Failed to init DAO factory", e);
		} finally {
			// DBUtility.close routes back to closeConnection; this connection is not the
			// thread-bound one, so it is closed directly.
			DBUtility.close(conn);
		}
	}

	/**
	 * Splits the properties into one map per source. A plain key such as "resource.ds1.url" goes
	 * in as "url"; a key one level deeper such as "resource.ds1.xaProperties.user" goes into a
	 * Properties stored under "xaProperties" with key "user".
	 */
	private static void assembleDsConfigs(Properties properties, Map<String, Map<String, Object>> groupDsConfigs) {

		Set<String> dsNameSet = new TreeSet<String>();

		Set<Object> keySet = properties.keySet();
		for (Object key : keySet) {
			// Takes the text between the first two dots, such as "ds1", as the source name; the
			// TreeSet drops duplicates.
			if (Pattern.matches(REGEX_DS, key.toString())) {
				String dsName = StringUtils.substringBetween(key.toString(), ATT_KEY_SEPARATOR_DOT,
				        ATT_KEY_SEPARATOR_DOT);
				dsNameSet.add(dsName);
			}
		}

		for (String dsName : dsNameSet) {
			Map<String, Object> eachDs = new HashMap<String, Object>();
			// Turns the generic pattern into one for this source only. For example
			// "resource\.ds1\..*" no longer matches ds2 or ds10 keys.
			String currentDsRegx = StringUtils.replace(REGEX_DS, REGEX_DS1, dsName + "\\.");

			Map<String, Properties> subPropertiesMap = new HashMap<String, Properties>();
			for (Object key : properties.keySet()) {
				if (Pattern.matches(currentDsRegx, key.toString())) {
					String value = (String) properties.get(key);
					String valueAfterDs = StringUtils.substringAfter(key.toString(), dsName + ATT_KEY_SEPARATOR_DOT);
					// A further dot after the source name marks a nested key; each source keeps
					// one nested group, named by the first nested key met.
					if (StringUtils.contains(valueAfterDs, ATT_KEY_SEPARATOR_DOT)) {
						Properties subProperties = subPropertiesMap.get(dsName);
						if (null == subProperties) {
							subProperties = new Properties();
							subProperties.put(ATT_SUB_PTY_NAME,
							        StringUtils.substringBefore(valueAfterDs, ATT_KEY_SEPARATOR_DOT));
						}
						String subPropertiesKey = StringUtils.substringAfter(valueAfterDs, ATT_KEY_SEPARATOR_DOT);
						subProperties.put(subPropertiesKey, value);
						subPropertiesMap.put(dsName, subProperties);
					} else {
						// The text after the last dot becomes the bean property name.
						eachDs.put(StringUtils.substringAfterLast(key.toString(), ATT_KEY_SEPARATOR_DOT), properties
						        .get(key).toString());
					}

				}
			}

			// A non-empty map means nested keys were seen for this source; the temporary name key
			// is removed and used as the property name for the nested Properties.
			if (subPropertiesMap.size() > 0) {
				Properties subProperties = subPropertiesMap.get(dsName);
				String subPropertiesName = (String) subProperties.remove(ATT_SUB_PTY_NAME);
				eachDs.put(subPropertiesName, subProperties);
			}
			groupDsConfigs.put(dsName, eachDs);
		}
	}

	/**
	 * Creates one Atomikos bean from a group, registers it in dsMap and may set
	 * defaultResourceName. For domainId "/" and resourceName "main", both the map key and the
	 * unique resource name are "/.main".
	 */
	private void createAtomikosDataSource(Map<String, Object> groupDsConfig) throws Exception {

		String domainId = (String) groupDsConfig.get(ATT_DOMAIN_ID);
		String resourceName = (String) groupDsConfig.get(ATT_RESOURCE_NAME);
		String dsMapKey = domainId + ATT_KEY_SEPARATOR_DOT + resourceName;

		AtomikosDataSourceBean ads = new AtomikosDataSourceBean();

		// Must run before the loop: it removes domainId, resourceName and xaDataSource so they are
		// not set as bean properties, and it sets the JNDI values first so that group entries
		// overwrite them.
		doSetAtomikosProperties(ads, dsMapKey, groupDsConfig);

		// use param to set ds property
		for (String key : groupDsConfig.keySet()) {
			// BeanUtils converts string values to the setter types; a nested group is passed as a
			// Properties object to the setter of that name.
			BeanUtils.setProperty(ads, key, groupDsConfig.get(key));
		}
		dsMap.put(dsMapKey, ads);

		// Only the first root-domain source sets the default; later root sources leave it
		// unchanged.
		if (StringUtils.isEmpty(defaultResourceName) && StringUtils.equals(domainId, ATT_ROOT_DOMAIN_VALUE)) {
			defaultResourceName = resourceName;
		}
	}

	private void doSetAtomikosProperties(AtomikosDataSourceBean ads, String dsMapKey,
	        Map<String, Object> groupDsConfig) throws SQLException, NamingException {
		// With an xaDataSource entry, the object found under that JNDI name must be a
		// CbxDataSource, and its settings are copied onto the bean.
		if (groupDsConfig.containsKey(ATT_XA_DATASOURCE)) {
			InitialContext ctx = new InitialContext();
			CbxDataSource cbxDs = (CbxDataSource) ctx.lookup((String) groupDsConfig.remove(ATT_XA_DATASOURCE));
			assignToAtomikosDataSourceBean(ads, cbxDs);
		}

		ads.setUniqueResourceName(dsMapKey);

		groupDsConfig.remove(ATT_DOMAIN_ID);
		groupDsConfig.remove(ATT_RESOURCE_NAME);
	}

	/**
	 * Each numeric setting is copied only when it is not -1, which leaves the bean's own value in
	 * place for -1.
	 */
	private void assignToAtomikosDataSourceBean(AtomikosDataSourceBean ads, CbxDataSource cbxDs) throws SQLException {
		ads.setXaProperties(cbxDs.toProperties(cbxDs.getXaProperties()));
		ads.setXaDataSourceClassName(cbxDs.getXaDataSourceClassName());
		ads.setTestQuery(cbxDs.getTestQuery());

		if (cbxDs.getBorrowConnectionTimeout() != -1) {
			ads.setBorrowConnectionTimeout(cbxDs.getBorrowConnectionTimeout());
		}
		if (cbxDs.getLoginTimeout() != -1) {
			ads.setLoginTimeout(cbxDs.getLoginTimeout());
		}
		if (cbxDs.getMaintenanceInterval() != -1) {
			ads.setMaintenanceInterval(cbxDs.getMaintenanceInterval());
		}
		if (cbxDs.getPoolSize() != -1) {
			ads.setPoolSize(cbxDs.getPoolSize());
		}
		if (cbxDs.getMaxIdleTime() != -1) {
			ads.setMaxIdleTime(cbxDs.getMaxIdleTime());
		}
		if (cbxDs.getMaxPoolSize() != -1) {
			ads.setMaxPoolSize(cbxDs.getMaxPoolSize());
		}
		if (cbxDs.getMinPoolSize() != -1) {
			ads.setMinPoolSize(cbxDs.getMinPoolSize());
		}
		if (cbxDs.getReapTimeout() != -1) {
			ads.setReapTimeout(cbxDs.getReapTimeout());
		}
		if (cbxDs.getDefaultIsolationLevel() != -1) {
			ads.setDefaultIsolationLevel(cbxDs.getDefaultIsolationLevel());
		}
	}

	/**
	 * init must still be called after this, because dsMap stays empty until then.
	 */
	public static DaoFactory getInstance() {
		if (INSTANCE == null) {
			synchronized (DaoFactory.class) {
				if (INSTANCE == null) {
					INSTANCE = new DaoFactory();
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * Before init, defaultResourceName is null, so no source matches and this returns null.
	 */
	public Connection getJdbcConnection() throws DataException {
		return (getJdbcConnection(this.defaultResourceName));
	}
	
	
	/**
	 * get Connection Return the same thread if have else new one
	 * Token should be add if invoke from the same thread
	 * 
	 * 
	 */
	public Connection getConnection() throws DataException {
		// Reuse path: a bound, open connection has its count raised by one. Two nested calls give
		// counts 0 then 1, and two closeConnection calls bring the count back to 0 and then close
		// the connection.
		Connection conn = connectTread.get();
		try {
			if (conn != null && !conn.isClosed()) {
				LOGGER.debug("return connection from thread");
				Long token = tokenThread.get();
				tokenThread.set(token + 1);				
			} else {
				LOGGER.debug("Acquire a new connect from JTA");
				// May be null when no source matches, and that null is then bound to the thread.
				conn = getConnection(defaultResourceName);
				connectTread.set(conn);
				tokenThread.set(0l);
			}

		} catch (Exception e) {
			throw new DataException("000003", "Failed to get obtain db connection", e);
		}
		return conn;
	}

	
	/**
	 * close the connection get from current thread
	 * 
	 * @param conn
	 */
	protected void closeConnection(Connection conn) {
		// Only the exact thread-bound object is counted down; any other connection is closed at
		// once.
		Connection conn1 = connectTread.get();
		if(conn1 != null && conn1 == conn){
			Long token = tokenThread.get();
			if(token != null){
				if(token <= 0){
					close(conn1);							
					tokenThread.set(0l);
				}else{
					tokenThread.set(token - 1);	
				}
				
			}
			
		}else{
			close(conn);
		}
	}

	/**
	 * close the given connection if it is still open
	 * 
	 * @param conn
	 */
	private static void close(Connection conn) {
		if (conn != null) {
			try {
				// Locking on the connection makes the isClosed check and the close one step for
				// threads that also lock on it.
				synchronized (conn) {
					if (!conn.isClosed()) {
						conn.close();
					}
				}
			} catch (SQLException e) {
				LOGGER.warn("000003", "close().1: Failed to close connection", e);
			}
		}
	}

	/**
	 * The domain comes from the current user's authentication state.
	 */
	public Connection getConnection(String resourceName) throws DataException {
		String userDomainId = AuthenticationUtil.getUserCurrentDomainId();
		return getConnection(userDomainId, resourceName);
	}

	public Connection getConnection(String domainId, String resourceName) throws DataException {
		Object o = null;

		// Falls back to the root domain; returns null rather than throwing when neither key
		// exists.
		DataSource ds = dsMap.get(domainId + ATT_KEY_SEPARATOR_DOT + resourceName);
		if (ds == null) {
			ds = dsMap.get(ATT_ROOT_DOMAIN_VALUE + ATT_KEY_SEPARATOR_DOT + resourceName);
		}

		if (ds != null) {
			try {
				o = ds.getConnection();
				// With debug logging on, the connection is wrapped in log4jdbc's ConnectionSpy so
				// that its SQL is logged.
				if (LOGGER.isDebugEnable()) {
					o = new ConnectionSpy((Connection) o);
				}
			} catch (Exception e) {
				throw new DataException("000003", "Failed to get obtain db connection", e);
			}
		}
		return (Connection) o;
	}

	/**
	 * Get connect from appServer,if have many ds,get by their name
	 * 
	 * @param dataSourceName
	 * @return
	 * @throws DataException
	 */
	public Connection getJdbcConnection(String dataSourceName) throws DataException {
		AtomikosDataSourceBean ds = null;
		Object o = null;

		String userDomainId = AuthenticationUtil.getUserCurrentDomainId();

		if (dsMap != null) {
			// The cast holds because init stores only Atomikos beans in dsMap.
			ds = (AtomikosDataSourceBean) dsMap.get(userDomainId + ATT_KEY_SEPARATOR_DOT + dataSourceName);
			if (ds == null) {
				ds = (AtomikosDataSourceBean) dsMap.get(ATT_ROOT_DOMAIN_VALUE + ATT_KEY_SEPARATOR_DOT + dataSourceName);
			}
		}

		if (ds != null) {
			try {
				// Takes a physical connection straight from the bean's XA data source, outside the
				// Atomikos pool; the listener closes the XAConnection when the logical connection
				// is closed.
				final XAConnection xaConn = ds.getXaDataSource().getXAConnection();
				xaConn.addConnectionEventListener(new ConnectionEventListener() {
					public void connectionClosed(ConnectionEvent event) {
						try {
							xaConn.close();
						} catch (SQLException e) {
							LOGGER.warn("000003", "getJdbcConnection(): Failed to close XA connection", e);
						}
					}

					public void connectionErrorOccurred(ConnectionEvent event) {
					}
				});
				o = xaConn.getConnection();
				if (LOGGER.isDebugEnable()) {
					o = new ConnectionSpy((Connection) o);
				}
			} catch (Exception e) {
				throw new DataException("000003", "Failed to get obtain db connection", e);
			}
		}
		return (Connection) o;
	}

	/**
	 * Get mapper class
	 */
	public static <T> T getMapper(Connection conn, Class<T> type) throws DataException {
		// Opens a new MyBatis session on conn through getSession and returns a mapper bound to it;
		// any failure becomes DataException 000005.
		try {
			SqlSession session = getSession(conn);
			return session.getMapper(type);
		} catch (Exception e) {
			throw new DataException("000005", "Failed to get mapper class: " + type, e);
		}
	}

	/**
	 * Get myBatis session
	 * 
	 * @param conn
	 * @return
	 * @throws DataException
	 */
	public static SqlSession getSession(Connection conn) throws DataException {
		try {
			return SessionFactory.getInstance().openSession(conn);
		} catch (Exception e) {
			throw new DataException("000006", "Failed to open myBatis DB session: ", e);
		}
	}

	public static String getDbType(Connection conn) throws DataException {
		String type = null;
		try {
			if (conn != null && !conn.isClosed()) {
				DatabaseMetaData metaData = conn.getMetaData();
				// The first match wins in this order; for example "Microsoft SQL Server" gives
				// "mssql". A null or closed connection yields null.
				if (metaData.getDatabaseProductName().matches("(?i).*oracle.*")) {
					type = DB_TYPE_ORACLE;
				} else if (metaData.getDatabaseProductName().matches("(?i).*hsql.*")) {
					type = "hsql";
				} else if (metaData.getDatabaseProductName().matches("(?i).*derby.*")) {
					type = "derby";
				} else if (metaData.getDatabaseProductName().matches("(?i).*mysql.*")) {
					type = "mysql";
				} else if (metaData.getDatabaseProductName().matches("(?i).*microsoft.*")) {
					type = "mssql";
				} else if (metaData.getDatabaseProductName().matches("(?i).*h2.*")) {
					type = "h2";
				} else {
					String msg = "Unsupported database: " + metaData.getDatabaseProductName()
					        + ". Database will not be created automatically by the WSO2 Registry. "
					        + "Please create the database using appropriate database scripts for " + "the database.";
					throw new DataException("000001", msg);
				}
			}
		} catch (Exception e) {
			// The DataException for an unknown product is caught here too and rethrown with this
			// prefix added.
			String msg = "Failed to create registry database." + e.getMessage();
			throw new DataException("000001", msg, e);
		}
		return type;
	}

	/**
	 * Write the informational message into log file to trace opening
	 * connections.
	 */
	public void logConnInfo() {
		logConnInfo(null);
	}

	/**
	 * Write the informational message into log file to trace opening
	 * connections.
	 */
	public void logConnInfo(String extraInfo) {
		// Open connections are total minus available: total 10 and available 7 log
		// "3[avail/total=7/10]". Nothing is logged unless the source found is an Atomikos bean,
		// and failures are only logged.
		int ac = -1, tc, oc;
		try {
			// use current domain's data source to get Conn info
			String userDomainId = AuthenticationUtil.getUserCurrentDomainId();
			DataSource ds = dsMap.get(userDomainId + ATT_KEY_SEPARATOR_DOT + defaultResourceName);
			if (ds == null) {
				ds = dsMap.get(ATT_ROOT_DOMAIN_VALUE + ATT_KEY_SEPARATOR_DOT + defaultResourceName);
			}

			if (ds instanceof AtomikosDataSourceBean) {
				tc = ((AtomikosDataSourceBean) ds).poolTotalSize();
				ac = ((AtomikosDataSourceBean) ds).poolAvailableSize();
				oc = tc - ac;
				StringBuilder infomation = new StringBuilder(String.format(
				        "Current no. of opened DB connection: %1$d[avail/total=%2$d/%3$d]", oc, ac, tc));
				if (StringUtils.isNotBlank(extraInfo)) {
					infomation.append(" extra information:\n" + extraInfo);
				}
				LOGGER.info(infomation.toString());
			}
		} catch (Exception ex) {
			LOGGER.warn("Exception", "DaoFactory.logConnInfo()", ex);
		}
	}

	public boolean getInitialed() {
		return initialed;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * This method and getMaxColumnNameLength unbox values read in init, so both need init to have
	 * succeeded first.
	 */
	public int getMaxTableNameLength() {
		return maxTableNameLength;
	}

	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

}
