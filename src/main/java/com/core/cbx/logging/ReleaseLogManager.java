package com.core.cbx.logging;

import com.core.cbx.conf.exception.ConfigException;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.system.data.mapper.SystemMapper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description : ReleaseLogManager,it will init CNT Releases information.<br>
 * at the initialise time,it will get the releases info and put in cache<br>
 * and get method will get release info from cache. it is singleton.<br>
 * <p>
 * Used configuration parameters : GenericCacheManager<br>
 * </p>
 */
public final class ReleaseLogManager {

    /**
     * Cache region that holds one entry per release system, mapping system name to version.
     */
    private static final String CACHE_NAME_RELEASE_LOG = "releaseLog";
    /**
     * Column names read from each release record: the system name becomes the cache key and the
     * version becomes the value.
     */
    private static final String CACHE_KEY_RELEASE_SYSTEM = "RELEASE_SYSTEM";
    private static final String CACHE_VALUE_VERSION = "VERSION";

    /**
     * <code>logger</code> the logger instance
     */
    protected final com.core.cbx.common.logging.CNTLogger logger =
            com.core.cbx.common.logging.LogFactory.getLogger(this.getClass());

    private ReleaseLogManager() {
    }

    /**
     * Description: get singleton
     * <p>
     * Used configuration parameters : none<br>
     * </p>
     * 
     * @return singleton instance
     * @throws DataException
     */
    public static ReleaseLogManager getInstance() throws DataException {
        // The holder class is loaded on first use, so the instance is created lazily and only
        // once.
        return SingletonManager.instance;
    }

    /**
     * Description: init Release information,put the information into cache.
     * <p>
     * Used configuration parameters : none
     * </p>
     * 
     * @throws ConfigException
     */
    public void init() throws ConfigException {
        // Any failure is logged rather than thrown, so startup continues with an empty or partial
        // release cache.
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            SystemMapper systemMapper = DaoFactory.getMapper(conn, SystemMapper.class);

            List<Map<String, String>> latestReleaseRecords = systemMapper
                    .getLatestReleaseVersionRecords();
            if (CollectionUtils.isNotEmpty(latestReleaseRecords)) {
                for (Map<String, String> record : latestReleaseRecords) {
                    // When two records share a system name, the one that comes later in the list
                    // overwrites the earlier one.
                    GenericCacheManager.getInstance().put(CACHE_NAME_RELEASE_LOG,
                            record.get(CACHE_KEY_RELEASE_SYSTEM), record.get(CACHE_VALUE_VERSION));
                }
            }
        } catch (Exception e) {
            logger.error("090004", "Error occurred when getting release log.", e);
        } finally {
            // Runs on success and on failure, so the connection is always handed back.
            DBUtility.close(conn);
        }
    }

    /**
     * Description: this method is used to get the latest release version of
     * the given system from cache. if the system is not found in cache,
     * return empty string, else return the release version.
     * 
     * @param system
     *            the release system
     * @return the release version.
     */
    public String getLatestReleaseVersion(String system) {
        String version = null;
        try {
            version = (String) GenericCacheManager.getInstance().get(CACHE_NAME_RELEASE_LOG,
                    system);
        } catch (DataException e) {
            logger.error("090005", "Error occurred when getting system version from cache.", e);
        }
        // A missing system or a cache error both give "" rather than null.
        return StringUtils.defaultString(version);
    }

    static class SingletonManager {
        static ReleaseLogManager instance = new ReleaseLogManager();
    }
}
