/*
 * Base type for action-layer exceptions, built on SystemException. Every constructor passes its
 * id, optional message arguments, description and cause straight to the matching SystemException
 * constructor.
 */
package com.core.cbx.action.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * <p>
 * This base exception type represents the exception thrown from action layer.
 * </p>
 * 
 */
public class ActionException extends SystemException {
    
    private static final long serialVersionUID = 1L;
    
    public ActionException(String id) {
        super(id);
    }
    
    public ActionException(String id, Object[] messageArgs) {
        super(id, messageArgs);
    }
    
    public ActionException(String id, String description) {
        super(id, description);
    }
    
    public ActionException(String id, Object[] messageArgs, String description) {
        super(id, messageArgs, description);
    }
    
    /**
     * Cause-only form. ActionExceptionHandler's retrieveStackTrace prints this cause's stack trace
     * instead of the wrapper's.
     */
    public ActionException(String id, Throwable e) {
        super(id, e);
    }
    
    public ActionException(String id, Object[] messageArgs, Throwable e) {
        super(id, messageArgs, e);
    }
    
    public ActionException(String id, String description, Throwable e) {
        super(id, description, e);
    }
    
    public ActionException(String id, Object[] messageArgs, String description, Throwable e) {
        super(id, messageArgs, description, e);
    }
    
    /**
     * ActionExceptionHandler stores this "02" in its log model under "type". Subclasses shown here
     * keep it, since none of them redefines this method.
     */
    protected String getTypeId() {
        return "02";
    }
    
}
