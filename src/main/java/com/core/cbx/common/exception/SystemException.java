package com.core.cbx.common.exception;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * Base of the checked exceptions of the system.
 * <p>
 * An exception carries an id (the event id, e.g. "000001", used to look up the message template),
 * a type id given by each subclass (e.g. "01" for data exceptions), optional message arguments, an
 * optional description and an optional cause. Each exception gets a reference id that tells its
 * log entries apart; an exception that wraps another SystemException keeps the reference id of the
 * wrapped one, so the whole chain shares one reference id.
 * </p>
 */
public class SystemException extends Exception {

    private static final long serialVersionUID = -2547612958305315372L;

    /** Whether the error is fatal; subclasses set it. */
    protected boolean fatal = false;

    private final String id;
    /**
     * The array is held as given, not copied.
     */
    private final Object[] messageArgs;
    private final String description;
    private final String refId;

    public SystemException(String id) {
        this(id, null, null, null);
    }

    public SystemException(String id, Object[] messageArgs) {
        this(id, messageArgs, null, null);
    }

    public SystemException(String id, String description) {
        this(id, null, description, null);
    }

    public SystemException(String id, Object[] messageArgs, String description) {
        this(id, messageArgs, description, null);
    }

    public SystemException(String id, Throwable e) {
        this(id, null, null, e);
    }

    public SystemException(String id, Object[] messageArgs, Throwable e) {
        this(id, messageArgs, null, e);
    }

    public SystemException(String id, String description, Throwable e) {
        this(id, null, description, e);
    }

    public SystemException(String id, Object[] messageArgs, String description, Throwable e) {
        // The Throwable message is the raw description; getMessage is overridden to fill in the
        // arguments.
        super(description, e);
        this.id = id;
        this.messageArgs = messageArgs;
        this.description = description;
        // Taking the wrapped exception's reference id lets all log entries of one failure be
        // matched. A cause of another type, or no cause, gets a new random UUID.
        if (e instanceof SystemException) {
            this.refId = ((SystemException) e).getRefId();
        } else {
            this.refId = UUID.randomUUID().toString();
        }
    }

    /**
     * @return the type id of the exception family, e.g. "01" for data exceptions; subclasses give
     *         their own, a plain SystemException has "00".
     */
    protected String getTypeId() {
        return "00";
    }

    /**
     * @return the event id given when the exception was created.
     */
    public String getId() {
        return id;
    }

    /**
     * @return the reference id shared by this exception and the exceptions it wraps.
     */
    public String getRefId() {
        return refId;
    }

    /**
     * @return true if the error is fatal.
     */
    public boolean isFatal() {
        return fatal;
    }

    /**
     * The description with the message arguments put in its {0}, {1}... places. Without a
     * description: the cause's text if there is a cause, else the id.
     */
    @Override
    public String getMessage() {
        if (description == null) {
            // A cause's toString gives its class name followed by its message.
            return getCause() == null ? id : getCause().toString();
        }
        // Without arguments the description is returned as written, so braces and quotes stay in
        // it. With arguments, MessageFormat treats a single quote as quoting, so "can't" loses its
        // quote.
        if (messageArgs == null || messageArgs.length == 0) {
            return description;
        }
        // Example: "Value {0} too big" with argument 5 gives "Value 5 too big".
        return MessageFormat.format(description, messageArgs);
    }
}
