/*
 * Validates a date field: a null value is judged only by the mandatory flag, while any other value
 * must be a DateTime within the definition's optional min and max dates.
 */
package com.core.cbx.data.validator;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Date Validator
 *
 */
public class DateValidator extends AbstractValidator {

    /**
     * @param fieldDef Definition of Date field.
     */
    public DateValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {
        if (null == fieldValue) {
            return checkMandatory(fieldValue);
        } else {
            // The type check must come first because checkDate returns true for any value that is
            // not a DateTime.
            return checkDataType(fieldValue)
                && checkDate(fieldValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkDataType(Object fieldValue) {
        if ((null != fieldValue) && !(fieldValue instanceof DateTime)) {
            return false;
        }

        return true;
    }
}
