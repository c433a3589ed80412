package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Blob Validator
 *
 */
public class BlobValidator extends AbstractValidator {

    /**
     * @param fieldDef the definition of blob field.
     */
    public BlobValidator(FieldDefinition fieldDef) {
        super(fieldDef);

    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {

        // A null value skips the type and length checks and fails only when the field is
        // mandatory.
        if (null == fieldValue) {
            return checkMandatory(fieldValue);
        } else {
            return checkDataType(fieldValue)
                && checkLength(fieldValue);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean checkDataType(Object fieldValue) {
        // A null value counts as the right type, since null is handled before in validate().
        if ((null == fieldValue) || (fieldValue instanceof byte[])) {
            return true;
        }

        return false;
    }

    /**
     * Length check of a byte array value.
     *
     * @param fieldValue the current value
     * @return false if fieldValue length is beyond min/max length.
     */
    @Override
    public boolean checkLength(Object fieldValue) {
        // Check length of byte array field.
        if ((fieldValue instanceof byte[]) && null != fieldValue) {
            byte[] val = (byte[]) fieldValue;

            if (fieldDef.getMinLength() > val.length) {
                errorMsg = "The minimum length of " + fieldDef.getFieldId() + " is " + fieldDef.getMinLength();
                return false;
            }
            if (fieldDef.getMaxLength() < val.length) {
                errorMsg = "The maximum  length of " + fieldDef.getFieldId() + " is " + fieldDef.getMaxLength();
                return false;
            }
        }

        return true;
    }
}
