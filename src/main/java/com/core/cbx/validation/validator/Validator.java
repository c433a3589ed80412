package com.core.cbx.validation.validator;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Map;

/**
 * The Interface Validator.
 */
public interface Validator {

    /**
     * Validate.
     *
     * @return the validation error
     * @throws ValidationException the validation exception
     */
    ValidationError validate() throws ValidationException;

    /**
     * Sets the field path.
     *
     * @param fieldPath the fieldPath to set
     */
    void setFieldPath(String fieldPath);

    /**
     * @param entityName The entityName to set.
     */
    void setEntityName(String entityName);

    /**
     * Sets the field id.
     *
     * @param fieldId the fieldId to set
     */
    void setFieldId(String fieldId);

    /**
     * Sets the main entity.
     *
     * @param mainEntity the mainEntity to set
     */
    void setMainEntity(DynamicEntity mainEntity);

    /**
     * Sets the parent entity.
     *
     * @param parentEntity the parentEntity to set
     */
    void setParentEntity(DynamicEntity parentEntity);

    /**
     * Sets the current entity.
     *
     * @param currentEntity the currentEntity to set
     */
    void setCurrentEntity(DynamicEntity currentEntity);

    /**
     * Sets the parameters.
     *
     * @param parameters the parameters to set
     */
    void setParameters(Map<String, Object> parameters);

}
