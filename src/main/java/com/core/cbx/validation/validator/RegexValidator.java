/*
 * Fails when a non-empty string field value does not fully match the REGEX parameter. Null, empty
 * and non-string values pass, as do a blank regex and a missing field definition.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Verifies if the field data is matched with regular expression.
 *
 */
public class RegexValidator extends AbstractValidator {

    /** Error ID. */
    public static final String ERROR_ID = "08010015";

    /** Default error message. */
    public static final String ERROR_MESSAGE = "The field value does not match the regular expression.";

    /** Parameter REGEX. */
    public static final String PARAM_REGEX = "REGEX";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(RegexValidator.class);

    /** {@inheritDoc} */
    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {

        // This is the default id; a non-blank ERROR_ID parameter overrides it in getErrorId.
        this.errorId = ERROR_ID;
        // Cleared so that a reused instance returns null when this run passes.
        this.validationError = null;
        boolean result = true;

        try {
            LOGGER.debug("Regex checking for " + this.entityName + "." + this.fieldId);

            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                                                    EntityDefManager.getLatestEntityVersion(this.entityName),
                                                    this.fieldId);

            if (fieldDef == null) {
                LOGGER.debug("Field definition not found");
            } else {
                if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                    Object fieldObj = this.currentEntity.get(this.fieldId);
                    this.fieldData = fieldObj;

                    // Only non-empty strings are checked; a value of any other type is never
                    // matched against the regex.
                    if (this.fieldData instanceof String && StringUtils.isNotEmpty((String) this.fieldData)) {
                        String regex = MapUtils.getString(this.parameters, PARAM_REGEX);
                        // Pattern.matches compiles the regex on every call and requires the whole
                        // value to match, not just a part of it. For example, the pattern \d+
                        // accepts "123" but rejects "12a".
                        if (StringUtils.isNotBlank(regex) && !Pattern.matches(regex, (String) this.fieldData)) {
                            LOGGER.debug("'" + fieldObj + "'does not match regex [" + regex + "] expression");
                            result = false;
                        }
                    }
                }
            }

            if (!result) {
                buildValidationError();
            }
        } catch (SystemException e) {
            // Errors from the definition lookup are wrapped so that callers only see
            // ValidationException.
            throw new ValidationException("000001", "validate()", e);
        }

        return this.validationError;
    }
}
