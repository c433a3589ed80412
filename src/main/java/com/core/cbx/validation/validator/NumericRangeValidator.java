/*
 * Checks that an integer or decimal field value lies within the inclusive range set by the
 * MIN_VALUE and MAX_VALUE parameters. The value and both bounds are parsed from their string forms
 * into BigDecimal, so large or fractional numbers are compared exactly. Missing definitions, null
 * values and fields of other types pass.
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

import java.math.BigDecimal;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validate min and/or max value range for integer and decimal field.
 * Min/Max (inclusive of these values are allowed).
 */
public class NumericRangeValidator extends AbstractValidator {

    /** Property min. */
    public static final String PROP_MIN_VALUE = "MIN_VALUE";

    /** Property max. */
    public static final String PROP_MAX_VALUE = "MAX_VALUE";

    /** Default error ID. */
    public static final String DEFAULT_ERROR_ID = "15000007";

    /** Error message. */
    public static final String ERROR_MESSAGE = "Field value out of numerical range.";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(NumericRangeValidator.class);

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {
        this.validationError = null;
        boolean result = true;

        // Reset on every call so a stale id from an earlier run is not reused; a non-blank
        // ERROR_ID parameter still overrides it.
        this.errorId = DEFAULT_ERROR_ID;
        try {

            LOGGER.debug("Field numerical range checking for " + this.entityName + "." + this.fieldId);

            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                                                    EntityDefManager.getLatestEntityVersion(this.entityName),
                                                    this.fieldId);

            if (fieldDef == null) {
                LOGGER.debug("Field definition not found");
            } else {
                if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                    Object fieldObj = this.currentEntity.get(this.fieldId);
                    this.fieldData = fieldObj;

                    // A null value is not range-checked, so an empty numeric field passes.
                    if (this.fieldData != null) {
                        if (EntityDefModel.isIntegerFieldType(fieldDef.getFieldType())
                                || EntityDefModel.isDecimalFieldType(fieldDef.getFieldType())) {

                            // Going through the string form lets integer and decimal wrappers
                            // alike become a BigDecimal; for example, a Double 12.5 becomes 12.5.
                            BigDecimal fieldValue = new BigDecimal(ObjectUtils.toString(fieldObj));
                            // A missing bound defaults to plus or minus Double.MAX_VALUE, so an
                            // unset side is in effect unbounded.
                            BigDecimal maxValue = new BigDecimal(MapUtils.getString(this.parameters, PROP_MAX_VALUE,
                                    String.valueOf(Double.MAX_VALUE)));
                            BigDecimal minValue = new BigDecimal(MapUtils.getString(this.parameters, PROP_MIN_VALUE,
                                    String.valueOf(-Double.MAX_VALUE)));

                            // Values equal to a bound pass, and compareTo ignores scale. For
                            // example, MIN_VALUE 0 with MAX_VALUE 100 accepts 0, 100 and 100.00,
                            // but rejects -1 and 100.01.
                            if (fieldValue.compareTo(maxValue) == 1 || fieldValue.compareTo(minValue) == -1) {
                                result = false;
                            }
                        }
                    }
                }
            }

            LOGGER.debug(this.fieldPath + " : " + result);
            if (!result) {
                buildValidationError();
            }
        } catch (SystemException e) {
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
