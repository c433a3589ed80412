/*
 * Validates a boolean field: for a non-mandatory definition, validate(null) returns true, while
 * validate("true") returns false because only Boolean instances pass the type check.
 */
package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Boolean Validator
 *
 */
public class BooleanValidator extends AbstractValidator {

    /**
     * @param fieldDef Definition of boolean field.
     */
    public BooleanValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {

        // A null value is judged only by the mandatory flag, which also sets the error message
        // when it fails.
        if (null == fieldValue) {
            return checkMandatory(fieldValue);
        } else {
            return checkDataType(fieldValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkDataType(Object fieldValue) {
        if ((null != fieldValue) && !(fieldValue instanceof Boolean)) {
            return false;
        }

        return true;
    }
}
