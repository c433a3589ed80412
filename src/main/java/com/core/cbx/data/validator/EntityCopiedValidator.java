package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Entity Copied Validator
 *
 */
public class EntityCopiedValidator extends com.core.cbx.data.validator.EntityValidator {
    /**
     * @param fieldDef Definition of Entity field.
     */
    public EntityCopiedValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }
}
