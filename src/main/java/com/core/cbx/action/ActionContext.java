package com.core.cbx.action;

import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.Map;

/**
 * An interface for action context which keeps the tempory data of an action.
 */
public interface ActionContext {

    /**
     * Gets the result of the running action.
     * 
     * @return Map of the action result.
     */
    Map<String, Object> getResultMap();

    /**
     * Gets the result of the running action for a specific key.
     * 
     * @param key The key of result.
     * @return The action result.
     */
    Object getResultValue(String key);

    /**
     * Sets the result of the running action.
     * 
     * @param key The key of result.
     * @param value The value for the key.
     */
    void setResult(String key, Object value);

    /**
     * Sets a map of result to the running action.
     * 
     * @param results The map of the action result.
     */
    void setAllResult(Map<String, Object> results);

    /**
     * Gets the reference information of the running action.
     * 
     * @return The reference information.
     */
    ReferenceInfo getReferenceInfo();

    /**
     * Gets Object ID of the target doc / object.
     * 
     * @return The Object ID.
     */
    String getObjectId();

    /**
     * Gets the Object Type of the target doc / object.
     * 
     * @return The Object Type.
     */
    String getObjectType();

    /**
     * Gets the Object Version of the target doc / object.
     * 
     * @return The Object Version.
     */
    int getObjectVersion();

    /**
     * Gets the target document.
     * 
     * @return The target document.
     */
    DynamicEntity getDoc();
    
    /**
     * Gets the execution time of the running action.
     * 
     * @return Execution time.
     */
    long getExecuteTime();

    /**
     * Sets the execution time of the running action.
     */
    void setExecuteTime(long executeTime);

    /**
     * Returns the id of the running action.
     */
    String getActionId();

    /**
     * Returns the id of the action that the validation rules and the audit refer to.
     */
    String getBaseActionId();
}
