package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Timestamp Validator
 *
 */
public class TimestampValidator extends DateValidator {
    /**
     * @param fieldDef Definition of Timestamp field.
     */
    public TimestampValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }
}
