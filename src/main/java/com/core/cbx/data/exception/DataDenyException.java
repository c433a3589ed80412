/*
 * Subclass of DataException whose constructors all pass the same fixed event id "012001", varying
 * only the description and cause.
 */
package com.core.cbx.data.exception;

public class DataDenyException extends DataException {
    private static final long serialVersionUID = -6489293699082045751L;
    
    public DataDenyException(String description, Throwable e) {
        super("012001", description, e);
    }

    public DataDenyException(String description) {
        super("012001", description);
    }

    public DataDenyException(Throwable e) {
        super("012001", e);
    }
}
