/*
 * Measures a field value and fails when its length falls outside the optional MIN_LENGTH and
 * MAX_LENGTH parameters. The length is the element count for children fields, the character count
 * for text, the byte count for blob fields, and the length of the string form for anything else. A
 * failure on a collection-type field is reported with COLLECTION_ERROR_ID instead of the default
 * id. Missing definitions and null values pass.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Collection;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validate length of a field.
 *
 * Parameters:
 *
 * MIN_LENGTH - minimum length of field data (optional)
 * MAX_LENGTH - maximum length of field data (optional)
 */
public class FieldLengthValidator extends AbstractValidator {

    /** Property min. */
    public static final String PROP_MIN_LENGTH = "MIN_LENGTH";

    /** Property max. */
    public static final String PROP_MAX_LENGTH = "MAX_LENGTH";

    /** Default error ID. */
    public static final String DEFAULT_ERROR_ID = "15000006";

    /** Collection error ID. */
    public static final String COLLECTION_ERROR_ID = "08010010";

    /** Error message. */
    public static final String ERROR_MESSAGE = "Field length out of length limitation";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(FieldLengthValidator.class);

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {

        this.validationError = null;
        boolean result = true;
        // Reset on every call because an earlier failing run on a collection field may have
        // switched the id to COLLECTION_ERROR_ID.
        this.errorId = DEFAULT_ERROR_ID;

        try {
            LOGGER.debug("Field length checking for " + this.entityName + "." + this.fieldId);
            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                                                    EntityDefManager.getLatestEntityVersion(this.entityName),
                                                    this.fieldId);
            if (fieldDef == null) {
                LOGGER.debug("Field definition not found");
            } else {
                if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                    result = true;
                    Object fieldObj = this.currentEntity.get(this.fieldId);
                    this.fieldData = fieldObj;
                    int fieldLength = 0;
                    if (this.fieldData != null) {
                        if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
                            // A children field is measured by the collection's size, which
                            // includes entries flagged as deleted.
                            fieldLength = ((Collection<?>) fieldObj).size();
                        } else {
                            if (EntityDefModel.isTextType(fieldDef.getFieldType())
                                    && StringUtils.isNotEmpty((String) fieldObj)) {
                                // An empty text value skips this branch and is measured in a later
                                // one, where its string form gives length 0.
                                fieldLength = ((String) fieldObj).length();
                            } else if (EntityDefModel.isBlobFieldType(fieldDef.getFieldType())) {
                                fieldLength = ((byte[]) fieldObj).length;
                            } else {
                                fieldLength = ObjectUtils.toString(fieldObj).length();
                            }
                        }
                        // A value of 0, which is the default, disables that bound. For example,
                        // MIN_LENGTH 3 with MAX_LENGTH 10 rejects "ab" (length 2) and any
                        // 11-character string, but accepts lengths 3 to 10.
                        int maxLength = MapUtils.getIntValue(this.parameters, PROP_MAX_LENGTH, 0);
                        int minLength = MapUtils.getIntValue(this.parameters, PROP_MIN_LENGTH, 0);
                        // A zero length is never rejected, so an empty value passes even when
                        // MIN_LENGTH is set.
                        if (fieldLength > 0) {
                            if ((minLength > 0 && fieldLength < minLength) || (maxLength > 0 && fieldLength > maxLength)) {
                                result = false;
                            }
                        }
                    }
                }
            }
            LOGGER.debug(this.fieldPath + " : " + result);
            if (!result) {
                // fieldDef is non-null here, because result only becomes false inside the branch
                // where the definition was found.
                if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())) {
                    this.errorId = COLLECTION_ERROR_ID; //collection field
                }
                buildValidationError();
            }
        } catch (SystemException e) {
            // Errors from the definition lookup are wrapped so that callers only see
            // ValidationException.
            throw new ValidationException("000001", "validate()", e);
        }
        return this.validationError;
    }

    /** {@inheritDoc} */
    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }
}
