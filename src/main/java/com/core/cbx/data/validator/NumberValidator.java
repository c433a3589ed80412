/*
 * Validates a numeric field: a null value needs only a non-mandatory definition, and any other
 * value must be a Number within the optional min and max.
 */
package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Number Validator
 *
 */
public class NumberValidator extends AbstractValidator {

    /**
     * @param fieldDef Definition of number field.
     */
    public NumberValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {
        if (null == fieldValue) {
            return checkMandatory(fieldValue);
        } else {
            // checkValue bounds only BigDecimal and Long values, so an Integer, for example,
            // passes the range check once the type check succeeds.
            return checkDataType(fieldValue)
                && checkValue(fieldValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkDataType(Object fieldValue) {
        if ((null != fieldValue) && !(fieldValue instanceof Number)) {
            return false;
        }

        return true;
    }

}
