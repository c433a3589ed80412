package com.core.cbx.action.exception;

/**
 * <p>
 * ActionDenyException is running against deny are thrown by action layer, may be thrown by any of the action interface and method. The code is '012001'
 * </p>
 * 
 * @see ActionException
 */
public class ActionDenyException extends ActionException {
    
    private static final long serialVersionUID = -2369197910737632822L;
    
    public ActionDenyException(String description, Throwable e) {
        // The handler logs this type at info level, while other action exceptions are logged as
        // error or fatal.
        super("012001", description, e);
    }
    
    public ActionDenyException(String description) {
        super("012001", description);
    }
    
    public ActionDenyException(Throwable e) {
        super("012001", e);
    }
}
