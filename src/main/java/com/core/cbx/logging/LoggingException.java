package com.core.cbx.logging;

/**
 * Unchecked exception thrown when the log factory is used in a wrong state, e.g. before it was
 * initialized.
 */
public class LoggingException extends RuntimeException {

    /**
     * The exception carries only a message and never a cause.
     */
    private static final long serialVersionUID = 1L;

    public LoggingException(String message) {
        super(message);
    }
}
