package com.core.cbx.common.logging;

/**
 * Logging service of the application. Instances are obtained from {@link LogFactory}.
 * <p>
 * Warnings, errors and fatal errors carry an error id, which identifies the message template of the
 * error, and a description of the situation (running state, parameters etc.).
 * </p>
 */
public interface CNTLogger {

    /**
     * Report a debug log.
     *
     * @param message
     *            Message content of the debug log.
     */
    void debug(String message);

    /**
     * @return true if debug logs are written.
     */
    boolean isDebugEnable();

    /**
     * Report an info log.
     *
     * @param message
     *            Message content of the info log.
     */
    void info(String message);

    /**
     * Report an info log with the stack trace of an exception.
     *
     * @param message
     *            Message content of the info log.
     * @param e
     *            Exception related to this log.
     */
    void info(String message, Throwable e);

    /**
     * Report a warning log with a warning ID.
     *
     * @param errorId
     *            Warning ID.
     * @param description
     *            Description of the warning.
     */
    void warn(String errorId, String description);

    /**
     * Report a warning log with the stack trace of an exception.
     *
     * @param errorId
     *            Warning ID.
     * @param description
     *            Description of the warning.
     * @param e
     *            Exception that this warning is about.
     */
    void warn(String errorId, String description, Throwable e);

    /**
     * Report an error log with an error ID.
     *
     * @param errorId
     *            Error ID.
     * @param description
     *            Description of the error.
     */
    void error(String errorId, String description);

    /**
     * Report an error log with the stack trace of an exception.
     *
     * @param errorId
     *            Error ID.
     * @param description
     *            Description of the error.
     * @param e
     *            Exception that this error is about.
     */
    void error(String errorId, String description, Throwable e);

    /**
     * Report a fatal error log with an error ID.
     *
     * @param errorId
     *            Error ID.
     * @param description
     *            Description of the error.
     */
    void fatal(String errorId, String description);

    /**
     * Report a fatal error log with the stack trace of an exception.
     *
     * @param errorId
     *            Error ID.
     * @param description
     *            Description of the error.
     * @param e
     *            Exception that this fatal error is about.
     */
    void fatal(String errorId, String description, Throwable e);
}
