package com.core.cbx.common.timing;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * Stop watch that writes the elapsed time to the log when it is stopped, as
 * "[tag] name by user: elapsed ms".
 */
public class LoggingStopWatch extends StopWatch {

    private static final CNTLogger LOGGER = LogFactory.getLogger(LoggingStopWatch.class);

    private final String tag;
    private final String name;
    private final String user;

    /**
     * @param tag
     *            Kind of work timed, e.g. "ServiceAction".
     * @param name
     *            Name of the work timed, e.g. the action name.
     * @param user
     *            User the work runs for.
     */
    public LoggingStopWatch(String tag, String name, String user) {
        this.tag = tag;
        this.name = name;
        this.user = user;
    }

    @Override
    public void stop() {
        // super.stop() runs before the log line so elapse() reads the fixed stop time and not the
        // still-running clock.
        super.stop();
        LOGGER.info("[" + tag + "] " + name + " by " + user + ": " + elapse() + " ms");
    }
}
