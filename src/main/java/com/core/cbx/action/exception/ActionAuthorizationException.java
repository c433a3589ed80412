package com.core.cbx.action.exception;

/**
 * <p>
 * ActionAuthorizationException is running against authorization are thrown by action layer, may be thrown by any of the action interface and method. The code is '012002'
 * </p>
 * 
 * @see ActionException
 */
public class ActionAuthorizationException extends ActionException {
    
    /**
     * This is the same serial id as ActionDenyException.
     */
    private static final long serialVersionUID = -2369197910737632822L;
    
    public ActionAuthorizationException(String description, Throwable e) {
        // Every constructor passes the fixed code "012002", so callers cannot choose the id.
        super("012002", description, e);
    }
    
    public ActionAuthorizationException(String description) {
        super("012002", description);
    }
    
    public ActionAuthorizationException(Throwable e) {
        super("012002", e);
    }
}
