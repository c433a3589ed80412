package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Id Validator.
 *
 */
public class IdValidator extends StringValidator {
    /**
     * @param fieldDef Definition of Id field.
     */
    public IdValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

}
