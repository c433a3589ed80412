/*
 * Throttles long import work. Callers call start, then call check periodically; once more than the
 * working interval has passed since the last start, the current thread sleeps for the wait
 * interval and the clock restarts. Both intervals are in seconds, read once from system
 * configuration at the root domain and cached in the single shared instance.
 */
package com.core.cbx.imp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;

import org.apache.commons.lang.StringUtils;

public class ImportTaskTimer
{
    private static final String ROOT_DOMAIN = "/";
    private static final String WORKING_INTERVAL = "import.timer.workInterval";
    private static final String WAIT_INTERVAL = "import.timer.wait";

    private static ImportTaskTimer instance;

    private DateTime timer = DateTime.now();
    private int workingInterval = -1;
    private int waitInterval = -1;

    private final CNTLogger logger = LogFactory.getLogger(getClass());

    /**
     * Created lazily on the first call; later calls return the same instance and its cached
     * intervals.
     */
    public static ImportTaskTimer getInstance()
    {
        if (instance == null)
        {
            instance = new ImportTaskTimer();
        }
        return instance;
    }

    public void start()
    {
        timer = DateTime.now();
    }

    /**
     * -1 marks a value not yet loaded. An empty setting gives 300 seconds, and a non-numeric one
     * makes parseInt throw NumberFormatException.
     */
    public int getWorkingInterval()
    {
        if (this.workingInterval == -1)
        {
            String workingInterval = SystemConfigManager.getInstance().getConfigValue(WORKING_INTERVAL, ROOT_DOMAIN);
            if (StringUtils.isEmpty(workingInterval))
            {
                this.workingInterval = 300;
            }
            else
            {
                this.workingInterval = Integer.parseInt(workingInterval);
            }
        }
        return this.workingInterval;
    }

    public int getSleepingInterval()
    {
        if(this.waitInterval == -1)
        {
            String waitInterval = SystemConfigManager.getInstance().getConfigValue(WAIT_INTERVAL, ROOT_DOMAIN);
            if(StringUtils.isEmpty(waitInterval))
            {
                this.waitInterval = 300;
            }
            else
            {
                this.waitInterval = Integer.parseInt(waitInterval);
            }
        }
        return this.waitInterval;
    }

    /**
     * Seconds are converted to milliseconds for sleep, so the default 300 sleeps 300000 ms. If the
     * sleep is interrupted the clock is not restarted, so the next check sleeps again.
     */
    public void check()
    {
        if (DateTime.now().numSecondsFrom(timer) > getWorkingInterval())
        {
            try
            {
                logger.info("Current Import Task is sleeping for " + getSleepingInterval() + " seconds.");
                Thread.sleep(getSleepingInterval() * 1000);
                logger.info("Current Import Task is resuming...");
                this.start();
            }
            catch (InterruptedException e)
            {
                logger.info("Error perform check in ImportTaskTimer.", e);
            }
        }
    }
}
