/*
 * Deletes cached print documents whose expiry date is older than a configured number of days,
 * using the file manager for a configured protocol.
 */
package com.core.cbx.task.handler;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;

import org.apache.commons.lang.StringUtils;

public class CachedReportPurger extends ScheduledHandlerImpl {

    private static final String SYS_CONF_REPORT_CACHE_LIVE_DAYS = "report.cache.timeToLiveDays";

    @Override
    protected void processJob() {
        logger.debug("Start to process Job");
        // The value comes from the "/" config scope and falls back to "30" when blank, e.g. 30
        // gives an expiry date of now minus 30 days; a non-numeric value makes parseInt throw, and
        // that exception is not caught here.
        String cacheFileLiveDays = StringUtils.defaultIfBlank(
            SystemConfigManager.getInstance().getConfigValue(SYS_CONF_REPORT_CACHE_LIVE_DAYS, "/"), "30");
        DateTime expireDate = DateTime.now().minusDays(Integer.parseInt(cacheFileLiveDays));
        // When no protocol is configured, "DB" is used to choose the file manager.
        String protocol = StringUtils.defaultIfBlank(
            SystemConfigManager.getInstance().getConfigValue("report.cache.protocol", "/"), "DB");
        FileManager fileManager = FileManagerFactory.getInstance().getFileManager(protocol);
        try {
            fileManager.deleteFilesByPrefixAndExpireDate("PRINT_DOC_CACHE", expireDate);
        } catch (DataException e) {
            logger.error("ERROR" ,"Exception occurred while delete files By prefix And expireDate" ,e);
        }
        logger.debug("End process Job: Delete the cache report successful!");
    }

}
