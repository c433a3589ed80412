package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Clob Validator
 *
 */
public class ClobValidator extends StringValidator {
    /**
     * @param fieldDef Definition of clob field to check.
     */
    public ClobValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

}
