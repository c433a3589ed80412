package com.core.cbx.data.validator;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.math.BigDecimal;

/**
 * Base Validator
 *
 */
public abstract class AbstractValidator implements Validator {

    /**
     * Definition of current validating field.
     */
    protected final FieldDefinition fieldDef;

    /**
     * Message of the last failed check; it is never cleared, so after a passing validate() it
     * still holds an older failure.
     */
    protected String errorMsg;

    /**
     * Never assigned in these validators, so getErrorId() returns null unless a subclass sets it.
     */
    protected String errorId;

    public AbstractValidator(FieldDefinition fieldDef) {
        this.fieldDef = fieldDef;
    }

    protected abstract boolean checkDataType(Object fieldValue);

    /**
     * Check if a field is mandatory
     *
     * @param fieldValue the value of the field
     * @return false when the fieldValue is null and the field is mandatory
     */
    public boolean checkMandatory(Object fieldValue) {
        // A non-null value always passes here, and getMandatory() must not return null or unboxing
        // throws.
        if (fieldDef.getMandatory() && fieldValue == null) {
            errorMsg = "The " + fieldDef.getFieldId() + " is mandatory";
            return false;
        }
        return true;
    }

    /**
     * Default length check of a string type value.
     * @param fieldValue the current value
     * @return false if fieldValue length is beyond min/max length.
     */
    protected boolean checkLength(Object fieldValue) {
        // Check length of string field.
        if (fieldValue instanceof String) {
            String val = (String) fieldValue;

            // Both bounds are inclusive: with min 2 and max 5, "ab" and "abcde" pass while "a" and
            // "abcdef" fail.
            if (fieldDef.getMinLength() > val.length()) {
                errorMsg = "The minimum length of " + fieldDef.getFieldId() + " is " + fieldDef.getMinLength();
                return false;
            }
            if (fieldDef.getMaxLength() < val.length()) {
                errorMsg = "The maximum  length of " + fieldDef.getFieldId() + " is " + fieldDef.getMaxLength();
                return false;
            }
        }

        return true;
    }

    /**
     * Check value valid.
     *
     * @param fieldValue the value to be validated
     * @return false if fieldValue is out of the min/max value range.
     */
    protected boolean checkValue(Object fieldValue) {
        // Check value of number.
        if (fieldValue instanceof Number) {
            // Only BigDecimal and Long are compared; Integer, Double and other Number types always
            // pass the range check.
            if (fieldDef.getMinValue() != null
                && (fieldValue instanceof BigDecimal && fieldDef.getMinValue().compareTo((BigDecimal) fieldValue) == 1
                || fieldValue instanceof Long && fieldDef.getMinValue().longValue() > (Long) fieldValue)) {
                errorMsg = "The minimum value of " + fieldDef.getFieldId() + " is " + fieldDef.getMinValue();
                return false;
            }
            if (fieldDef.getMaxValue() != null
                && (fieldValue instanceof BigDecimal && fieldDef.getMaxValue().compareTo((BigDecimal) fieldValue) == -1
                || fieldValue instanceof Long && fieldDef.getMaxValue().longValue() < (Long) fieldValue)) {
                errorMsg = "The maximum value of " + fieldDef.getFieldId() + " is " + fieldDef.getMaxValue();
                return false;
            }
        }

        return true;
    }

    /**
     * Check if date time is within min/max range.
     *
     * @param fieldValue the value to check
     * @return false if fieldValue is not in correct range.
     */
    protected boolean checkDate(Object fieldValue) {
        if (fieldValue instanceof DateTime) {
            // Bounds are inclusive; a value equal to min or max date passes.
            if (fieldDef.getMinDate() != null && fieldDef.getMinDate().gt((DateTime) fieldValue)) {
                errorMsg = "The minimum date time of " + fieldDef.getFieldId() + " is "
                    + fieldDef.getMinDate().format("YYYY/MM/DD hh:mm:ss");
                return false;
            }
            if (fieldDef.getMaxDate() != null && fieldDef.getMaxDate().lt((DateTime) fieldValue)) {
                errorMsg = "The maximum date time of " + fieldDef.getFieldId() + " is "
                    + fieldDef.getMaxDate().format("YYYY/MM/DD hh:mm:ss");
                return false;
            }
        }

        return true;
    }

    public abstract boolean validate(Object fieldValue);

    public String getErrorId() {
        return errorId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
