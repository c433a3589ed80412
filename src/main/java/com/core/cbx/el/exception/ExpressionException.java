/*
 * Signals failures in expression handling through the shared SystemException machinery. Each
 * constructor only forwards an id, plus some mix of message arguments, description and cause, to
 * the matching superclass constructor.
 */
package com.core.cbx.el.exception;

import com.core.cbx.common.exception.SystemException;

public class ExpressionException extends SystemException {

    private static final long serialVersionUID = -1343059519241215560L;


    public ExpressionException(String id) {
        super(id);
    }

    public ExpressionException(String id, Object[] messageArgs) {
        super(id, messageArgs);
    }

    public ExpressionException(String id, String description) {
        super(id, description);
    }

    public ExpressionException(String id, Object[] messageArgs, String description) {
        super(id, messageArgs, description);
    }

    public ExpressionException(String id, Throwable e) {
        super(id, e);
    }

    public ExpressionException(String id, Object[] messageArgs, Throwable e) {
        super(id, messageArgs, e);
    }

    public ExpressionException(String id, String description, Throwable e) {
        super(id, description, e);
    }

    public ExpressionException(String id, Object[] messageArgs, String description, Throwable e) {
        super(id, messageArgs, description, e);
    }

    /**
     * Overrides the type code hook with a fixed value, so every instance reports the same code
     * whatever id it was built with.
     */
    @Override
    protected String getTypeId() {
        return "06";
    }
}
