/*
 * DataException variant in which each constructor calls the matching DataException constructor and
 * then sets the inherited fatal flag to true. A null id still falls back to the default event id.
 */
package com.core.cbx.data.exception;

public class FatalDataException extends DataException {
    private static final long serialVersionUID = 248954234897025434L;

    public FatalDataException(final String id, final String description, final Throwable e) {
        super(id, description, e);
        // The flag can only be set after super returns, because Java runs the parent constructor
        // first. Every constructor below repeats the same assignment.
        fatal = true;
    }

    public FatalDataException(final String id, final String description) {
        super(id, description);
        fatal = true;
    }

    public FatalDataException(final String id, final Throwable e) {
        super(id, e);
        fatal = true;
    }

    public FatalDataException(final String id) {
        super(id);
        fatal = true;
    }

    public FatalDataException(final String id, final Object[] messageArgs, final String description, final Throwable e) {
        super(id, messageArgs, description, e);
        fatal = true;
    }

    public FatalDataException(final String id, final Object[] messageArgs, final String description) {
        super(id, messageArgs, description);
        fatal = true;
    }

    public FatalDataException(final String id, final Object[] messageArgs, final Throwable e) {
        super(id, messageArgs, e);
        fatal = true;
    }

    public FatalDataException(final String id, final Object[] messageArgs) {
        super(id, messageArgs);
        fatal = true;
    }

}
