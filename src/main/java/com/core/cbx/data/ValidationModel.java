/*
 * Validates an entity's field values by creating, through reflection, a validator class named
 * after each field's type, and collects error ids and messages into the caller's map. New entities
 * have every defined field checked; modified entities have only their modified fields checked.
 */
package com.core.cbx.data;

import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.validator.Validator;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Field Validation
 */
public final class ValidationModel {
    private static final String PREFIX_VALIDAOR_NAME = "com.core.cbx.data.validator.";
    private static final String SUBFIX_VALIDAOR_NAME = "Validator";

    private ValidationModel() {

    }

    /**
     * Validation based on data type
     * 
     * @param entityDef the entity definition, looked up from the entity when null
     * @param entity the entity to validate
     * @param errorIdAndMsgs receives the error ids and messages found
     * @return true if data validation pass, false otherwise
     */
    public static boolean validateEntity(EntityDefinition entityDef, DynamicEntity entity, Map<String, String> errorIdAndMsgs) throws DataException {
        // Returns false whenever the map ends up non-empty, including entries the caller put in
        // beforehand, and an entity that is neither new nor modified is not checked at all. A
        // repeated error id keeps only the last message. A null entity throws.
        Validator validator;
        if (null != entity) {

            if(entityDef == null){
                entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
            }

            if (entity.isNewEntity()) {
                for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
                    validator = getFieldValidator(fieldDef);
                    if (validator != null) {
                        validator.validate(entity.get(fieldDef.getFieldId()));
                        if (StringUtils.isNotEmpty(validator.getErrorId()) && StringUtils.isNotEmpty(validator.getErrorMsg())) {
                            errorIdAndMsgs.put(validator.getErrorId(), validator.getErrorMsg());
                        }
                    }
                }
            } else if (entity.isModifiedEntity()) {
                Map<String, Object> modifiedFieldMap = entity.getModifiedValueMap();
                for (String fieldId : modifiedFieldMap.keySet()) {
                    FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(entity.getEntityName(), entity.getEntityVersion(), fieldId);
                    validator = getFieldValidator(fieldDef);

                    if (validator != null) {
                        validator.validate(entity.get(fieldId));
                        if (StringUtils.isNotEmpty(validator.getErrorId()) && StringUtils.isNotEmpty(validator.getErrorMsg())) {
                            errorIdAndMsgs.put(validator.getErrorId(), validator.getErrorMsg());
                        }
                    }
                }
            }

            if (errorIdAndMsgs.size() > 0) {
                return false;
            } else {
                return true;
            }
        } else {
            throw new DataException("01020013", "The entity is empty.");
        }
    }

    private static Validator getFieldValidator(FieldDefinition fieldDef) {
        // Takes the field type before the first underscore and turns hyphens into underscores, so
        // a type such as date-time_x becomes date_time before CharacterUtil joins it and the
        // package prefix and Validator suffix are added.
        String validatorName = StringUtils.split(fieldDef.getFieldType(), '_')[0].replace('-', '_');
        validatorName = PREFIX_VALIDAOR_NAME
                + StringUtils.capitalize(CharacterUtil.joinUnderscoreSeparatedWordsByCapitalLetter(validatorName)) + SUBFIX_VALIDAOR_NAME;
        Validator validator;
        try {
            Constructor<?>[] constructors = Class.forName(validatorName).getConstructors();

            // The first public constructor is called with the field definition. Any failure, such
            // as no class of that name, yields null and the field is skipped.
            validator = (Validator) constructors[0].newInstance(fieldDef);

        } catch (Exception e) {
            validator = null;
        }

        return validator;

    }
}
