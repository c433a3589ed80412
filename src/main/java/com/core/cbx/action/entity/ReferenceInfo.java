package com.core.cbx.action.entity;

/**
 * <p>
 * This class describes the reference info of a doc.
 * </p>
 */
public class ReferenceInfo {
    
    /** the object id. */
    private final String objectId;
    
    /** the object type. */
    private final String objectType;
    
    /** the object version. */
    private final String objectVersion;
    
    /**
     * Construct ReferenceInfo.
     * 
     * @param objectId the object id
     * @param objectType the object type
     * @param objectVersion the object version
     */
    public ReferenceInfo(String objectId, String objectType, String objectVersion) {
        // Every field is final and is set only here, so an instance cannot change after it is
        // built.
        this.objectId = objectId;
        this.objectType = objectType;
        this.objectVersion = objectVersion;
    }
    
    /**
     * @return objectId
     */
    public String getObjectId() {
        return objectId;
    }
    
    /**
     * @return objectType
     */
    public String getObjectType() {
        return objectType;
    }
    
    /**
     * @return objectVersion
     */
    public String getObjectVersion() {
        return objectVersion;
    }
    
}
