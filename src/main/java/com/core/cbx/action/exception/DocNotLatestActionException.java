package com.core.cbx.action.exception;

/**
 * DocNotLatestActionException indicates the doc of action context is not latest. The code is '012003'.
 */
public class DocNotLatestActionException extends ActionException {
    
    private static final long serialVersionUID = 1L;
    
    public DocNotLatestActionException(String description, Throwable e) {
        // Every constructor uses the code "012003".
        super("012003", description, e);
    }
    
    public DocNotLatestActionException(String description) {
        super("012003", description);
    }
    
    public DocNotLatestActionException(Throwable e) {
        super("012003", e);
    }
}
