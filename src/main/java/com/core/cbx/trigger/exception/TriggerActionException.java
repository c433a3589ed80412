/*
 * Defines the exception raised for trigger action errors on top of SystemException. Every
 * constructor passes its error id and any message arguments, detail text and cause straight to the
 * parent constructor with the same parameters. getTypeId reports a type id that is fixed for the
 * class.
 */
package com.core.cbx.trigger.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * Trigger Action Exception.
 * 
 * 
 */
public class TriggerActionException extends SystemException {
    /**
     * Type id returned by getTypeId; it is the same for every instance of this class.
     */
    private static final String TYPE_ID = "07";

    public TriggerActionException(String errorId) {
        super(errorId);
    }

    public TriggerActionException(String errorId, Object[] messageArgs) {
        super(errorId, messageArgs);
    }

    public TriggerActionException(String errorId, String detail) {
        super(errorId, detail);
    }

    public TriggerActionException(String errorId, Throwable ex) {
        super(errorId, ex);
    }

    public TriggerActionException(String errorId, Object[] messageArgs, Throwable ex) {
        super(errorId, messageArgs, ex);
    }

    public TriggerActionException(String errorId, String detail, Throwable ex) {
        super(errorId, detail, ex);
    }

    public TriggerActionException(String errorId, Object[] messageArgs, String detail, Throwable ex) {
        super(errorId, messageArgs, detail, ex);
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

}
