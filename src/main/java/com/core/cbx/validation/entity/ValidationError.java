package com.core.cbx.validation.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * One validation failure: the error id and message, the field that failed, and the parameters of
 * the rule that found it (labels, grid id and so on, used to show the error).
 */
public class ValidationError implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -3164797713542356421L;

    /** Error id. */
    private final String errorId;

    /** Error message. */
    private String errorMessage;

    /** Field id. */
    private String fieldId;

    /** Field path, e.g. "entity.items.qty". */
    private String fieldPath;

    /** Entity name. */
    private String entityName;

    /** Data of the field when validated. */
    private Object fieldData;

    /** Parameters of the validation rule. */
    private Map<String, Object> parameters;

    /**
     * Instantiates a new validation error.
     *
     * @param errorId the error id
     */
    public ValidationError(String errorId) {
        // The error id is the only value fixed at construction. Every other field starts null
        // until its setter is called.
        this.errorId = errorId;
    }

    /**
     * @return the errorId
     */
    public String getErrorId() {
        return errorId;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the fieldId
     */
    public String getFieldId() {
        return fieldId;
    }

    /**
     * @param fieldId the fieldId to set
     */
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * @return the fieldPath
     */
    public String getFieldPath() {
        return fieldPath;
    }

    /**
     * @param fieldPath the fieldPath to set
     */
    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    /**
     * @return the entityName
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * @param entityName the entityName to set
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * @return the fieldData
     */
    public Object getFieldData() {
        return fieldData;
    }

    /**
     * @param fieldData the fieldData to set
     */
    public void setFieldData(Object fieldData) {
        // Java serialization of this error fails if the field data, or any parameter value, is not
        // serializable.
        this.fieldData = fieldData;
    }

    /**
     * @return the parameters
     */
    public Map<String, Object> getParameters() {
        // Returns the map as stored, not a copy, so changes made through it change this error.
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(Map<String, Object> parameters) {
        // The map is kept as given, not copied, so later changes by the caller show in this error.
        this.parameters = parameters;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Used when the error list is logged; the field data is left out as it may be large.
        return "ValidationError[errorId=" + errorId + ", errorMessage=" + errorMessage + ", entityName=" + entityName
                + ", fieldPath=" + fieldPath + ", parameters=" + parameters + "]";
    }
}
