package com.core.cbx.common.exception;

/**
 * Unchecked system exception, for errors that cannot be declared where they occur. Its message is
 * "[id] description".
 */
public class SystemRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 4218365530178820476L;

    public SystemRuntimeException(String id, String description, Throwable e) {
        // The same "[id] description" form that the loggers use; a null description shows as
        // "null".
        super("[" + id + "] " + description, e);
    }
}
