/*
 * Validates an entity link field only for presence, overriding the parent's type check.
 */
package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * Entity Link Validator
 *
 */
public class EntityLinkValidator extends EntityValidator {
    /**
     * @param fieldDef Definition of Entity field.
     */
    public EntityLinkValidator(FieldDefinition fieldDef) {
        super(fieldDef);
    }

    /** {@inheritDoc} */
    @Override
    public boolean validate(Object fieldValue) {
        // A non-mandatory field returns true for any value, even a non-null one that is not a
        // DynamicEntity.
        if (fieldDef.getMandatory()) {
            return checkMandatory(fieldValue);
        }

        return true;
    }
}
