/*
 * Validates an entity field: the value must be present when mandatory and, if present, must be a
 * DynamicEntity.
 */
package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Entity Validator
 *
 */
public class EntityValidator extends AbstractValidator {

    /**
     * @param fieldDef Definition of Entity field.
     */
    public EntityValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {
        // Unlike the other validators here, the mandatory check runs on every value; it passes any
        // non-null value, so the type check decides those.
        return checkMandatory(fieldValue)
            && checkDataType(fieldValue);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkDataType(Object fieldValue) {
        if ((null != fieldValue) && !(fieldValue instanceof DynamicEntity)) {
            return false;
        }

        return true;
    }
}
