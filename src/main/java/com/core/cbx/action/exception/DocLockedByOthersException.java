package com.core.cbx.action.exception;

public class DocLockedByOthersException extends ActionException {
    
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3870766263319511103L;
    
    /** The user that lock doc */
    private final String lockDocUserName;
    
    /**
     * Construct the DocLockedByOthersException.
     * 
     * @param description the description
     * @param lockDocUserName the user that lock doc
     */
    public DocLockedByOthersException(String description, String lockDocUserName) {
        // The code "015021" is fixed. The lock holder's name is kept apart from the description so
        // the caller can show it.
        super("015021", description);
        
        this.lockDocUserName = lockDocUserName;
    }
    
    /**
     * @return lockDocUserName
     */
    public String getLockDocUserName() {
        return lockDocUserName;
    }
    
}
