package com.core.cbx.common.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * {@link CNTLogger} backed by log4j. The log4j logger is looked up at each call through
 * {@link LogFactory#getLog4jLogger(String)}, so the output goes to the log set-up of the domain
 * registered for the current thread.
 */
final class Log4jLogger implements CNTLogger {

    /** Fully qualified name of this class, so log4j reports the caller's location. */
    private static final String FQCN = Log4jLogger.class.getName();

    private final String name;

    /**
     * @param name
     *            Logger name, normally the class name of the caller.
     */
    Log4jLogger(String name) {
        this.name = name;
    }

    /**
     * Not cached, because the target depends on the domain registered for the calling thread at
     * the time of the call.
     */
    private Logger logger() {
        return LogFactory.getLog4jLogger(name);
    }

    /**
     * The text of a log that has an error id: "[errorId] description".
     */
    private static String format(String errorId, String description) {
        // A null description gives "[id] null".
        return "[" + errorId + "] " + description;
    }

    @Override
    public void debug(String message) {
        // Passing FQCN lets log4j skip this class's frames when it reports the caller's location.
        logger().log(FQCN, Level.DEBUG, message, null);
    }

    @Override
    public boolean isDebugEnable() {
        // The answer comes from the calling thread's set-up, so it can differ between threads and
        // should not be kept.
        return logger().isDebugEnabled();
    }

    @Override
    public void info(String message) {
        logger().log(FQCN, Level.INFO, message, null);
    }

    @Override
    public void info(String message, Throwable e) {
        logger().log(FQCN, Level.INFO, message, e);
    }

    @Override
    public void warn(String errorId, String description) {
        logger().log(FQCN, Level.WARN, format(errorId, description), null);
    }

    @Override
    public void warn(String errorId, String description, Throwable e) {
        logger().log(FQCN, Level.WARN, format(errorId, description), e);
    }

    @Override
    public void error(String errorId, String description) {
        logger().log(FQCN, Level.ERROR, format(errorId, description), null);
    }

    @Override
    public void error(String errorId, String description, Throwable e) {
        logger().log(FQCN, Level.ERROR, format(errorId, description), e);
    }

    @Override
    public void fatal(String errorId, String description) {
        logger().log(FQCN, Level.FATAL, format(errorId, description), null);
    }

    @Override
    public void fatal(String errorId, String description, Throwable e) {
        logger().log(FQCN, Level.FATAL, format(errorId, description), e);
    }
}
