package com.core.cbx.action;

import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * An Action is the heart of the Entity Engine. It is the controller of what does and not does from the presentation or integration layer
 * side and delegates data to business entities. It spins us the five components of the MVC code base: The Model(Entity), the Service
 * (ActionContext), the View(Presentation module), the Validation(Action) and the Security(Authorisation and Authenication)
 * <p>
 * BaseActionContext defines the basic factors needed for an Action: ACL code for Action Authorization, Error code and message for
 * Validation, and Key-value pairs for operation and result.
 * </p>
 * 
 */
public abstract class BaseActionContext implements ActionContext {

    /**
     * Action logger
     */
    protected final CNTLogger logger = LogFactory.getLogger(getClass());

    /**
     * Access object type, e.g. form or system.
     */
    private String objectType;

    /**
     * Access object id. it should be the id of form, module, grid.
     */
    private String objectId;

    /**
     * Access object version. it should be the version of form, module, grid.
     */
    private final int objectVersion;

    /**
     * Doc under the Action
     */
    private final DynamicEntity doc;

    /** Execution time of the action */
    private long executeTime;

    /**
     * key-values that is shared across the Action lifecycle
     */
    private final Map<String, Object> resultMap = new HashMap<String, Object>();

    /**
     * Default constructs an action context without access object type, id and doc.
     */
    public BaseActionContext() {
        // A context with no access object has null type and id, version 1, and no doc.
        this(null, null, 1, null);
    }

    /**
     * Creates BaseActionContext object with objectType, objectId, objectVersion and doc.
     * 
     * @param objectType
     *        access object type
     * @param objectId
     *        access object id
     * @param objectVersion
     *        access object version
     * @param doc
     *        the document entity
     */
    public BaseActionContext(String objectType, String objectId, int objectVersion, DynamicEntity doc) {
        this.objectType = objectType;
        this.objectId = objectId;
        this.objectVersion = objectVersion;
        this.doc = doc;
    }

    /**
     * Creates BaseActionContext object with objectType and objectID of the Access Object.
     * 
     * @param objectType
     *        access object type
     * @param objectId
     *        access object id
     * @param objectVersion
     *        access object version
     */
    public BaseActionContext(String objectType, String objectId, int objectVersion) {
        this(objectType, objectId, objectVersion, null);
    }

    /**
     * Creates ActionContext object by given a DynamicEntity entity
     * 
     * @param doc
     *        the entity
     */
    public BaseActionContext(DynamicEntity doc) {
        // Defaults for a null doc or a failed definition lookup: objectId "" and version 1.
        String objectId = "";
        int objectVersion = 1;
        try {
            if (doc != null) {
                // For a doc, objectType is "form" and objectId is the module of the latest
                // definition of the doc's entity. The version comes from the doc itself.
                objectId = EntityDefManager.getLatestEntityDefinition(doc.getEntityName()).getModule();
                objectVersion = doc.getEntityVersion();
            }
        }
        catch (DataException e) {
            logger.error(e.getId(), "Cannot find the objectId for the doc. ", e);
        }
        this.objectType = "form";
        this.objectId = objectId;
        this.objectVersion = objectVersion;
        this.doc = doc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getResultMap()
     */
    @Override
    public Map<String, Object> getResultMap() {
        // Returns a shallow copy, so adding or removing keys does not change the context. The
        // values themselves are still shared.
        return new HashMap<String, Object>(resultMap);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getResultValue(java
     * .lang.String)
     */
    @Override
    public Object getResultValue(String key) {
        return resultMap.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#setResult(java.lang
     * .String, java.lang.Object)
     */
    @Override
    public void setResult(String key, Object value) {
        resultMap.put(key, value);
    }

    /**
     * Sets collection of Result objects.
     * 
     * @param map
     *        map of result objects
     */
    public void setAllResult(Map<String, Object> map) {
        // Existing keys are overwritten by those in the map.
        resultMap.putAll(map);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getObjectId()
     */
    @Override
    public String getObjectId() {
        return objectId;
    }

    /**
     * Sets the access object ID to represent the object of the rest information
     * 
     * @param objectId
     *        the access object ID
     */
    protected void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getObjectType()
     */
    @Override
    public String getObjectType() {
        return objectType;
    }

    /**
     * Sets the access object type to represent the object of the rest information
     * 
     * @param objectType
     *        the access object type
     */
    protected void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getObjectVersion()
     */
    @Override
    public int getObjectVersion() {
        return objectVersion;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.core.cbx.action.ActionContext#getDoc()
     */
    @Override
    public DynamicEntity getDoc() {
        return doc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getReferenceInfo()
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        if (doc != null) {
            // The version is passed as a string, for example 3 becomes "3". With a doc, the doc id
            // and entity name are used in place of the access object.
            return new ReferenceInfo(doc.getId(), doc.getEntityName(), doc.getEntityVersion() + "");
        }
        else {
            return new ReferenceInfo(objectId, objectType, objectVersion + "");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.core.cbx.action.ActionContext#getActionId()
     */
    @Override
    public String getActionId() {
        // This is the simple class name of the context. BaseAction lower-cases its first letter
        // for the ACL action id.
        return this.getClass().getSimpleName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getBaseActionId()
     */
    @Override
    public String getBaseActionId() {
        // Defaults to getActionId. This value is the "actionId" given to validation rules.
        return getActionId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#getExecuteTime()
     */
    @Override
    public long getExecuteTime() {
        return executeTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.core.cbx.action.ActionContext#setExecuteTime(long)
     */
    @Override
    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }
}
