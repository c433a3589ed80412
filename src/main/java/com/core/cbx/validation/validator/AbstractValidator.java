package com.core.cbx.validation.validator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base class for all validator.
 */
public abstract class AbstractValidator implements Validator {
    /** Parameter key for error id. */
    public static final String PARAM_ERROR_ID = "ERROR_ID";

    /** Field path. */
    protected String fieldPath;

    /** Field id. */
    protected String fieldId;

    /** Entity name. */
    protected String entityName;

    /** Main entity object. */
    protected DynamicEntity mainEntity;

    /** Parent of this object. */
    protected DynamicEntity parentEntity;

    /** This object. */
    protected DynamicEntity currentEntity;

    /** Data of this field. */
    protected Object fieldData;

    /** Parameters. */
    protected Map<String, Object> parameters;

    /** Validation error, if any. */
    protected ValidationError validationError;

    /** Error ID. */
    protected String errorId;

    /** {@inheritDoc} */
    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    /** {@inheritDoc} */
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /** {@inheritDoc} */
    public void setMainEntity(DynamicEntity mainEntity) {
        this.mainEntity = mainEntity;
    }

    /** {@inheritDoc} */
    public void setParentEntity(DynamicEntity parentEntity) {
        this.parentEntity = parentEntity;
    }

    /** {@inheritDoc} */
    public void setCurrentEntity(DynamicEntity currentEntity) {
        this.currentEntity = currentEntity;
    }

    /** {@inheritDoc} */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** {@inheritDoc} */
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Build validation error.
     */
    protected void buildValidationError() {
        // The error id is resolved here, so a subclass must set errorId before calling this
        // method.
        validationError = new ValidationError(getErrorId());
        validationError.setErrorMessage(getErrorMessage());
        validationError.setFieldId(fieldId);
        validationError.setFieldPath(fieldPath);
        validationError.setEntityName(entityName);
        validationError.setFieldData(fieldData);
        // The parameter map is attached by reference and is not copied.
        validationError.setParameters(parameters);
    }

    /**
     * @return Get errorId.
     */
    protected String getErrorId() {
        // MapUtils returns null for a null map or a missing key, so a blank or absent ERROR_ID
        // parameter falls back to the id the subclass set.
        String errorIdInParam = MapUtils.getString(parameters, PARAM_ERROR_ID);
        if (StringUtils.isNotBlank(errorIdInParam)) {
            return errorIdInParam;
        } else {
            return errorId;
        }
    }

    /** Get error message. */
    protected abstract String getErrorMessage();
}
