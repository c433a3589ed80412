/*
 * Evaluates the boolean EXPRESSION parameter against the current entity and reports an error when
 * the result is false. Evaluation only runs when the field definition exists, the field's value is
 * non-null and the expression is non-blank; in every other case validate returns null. The field
 * value is read so that a resulting error can carry it.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Expression validator.
 */
public class ExpressionValidator extends AbstractValidator {

    /** Error ID. */
    public static final String ERROR_ID = "08010005";

    /** Default error message. */
    public static final String ERROR_MESSAGE = "Expression violated";

    /** Parameter EXPRESSION. */
    public static final String PARAM_EXPRESSION = "EXPRESSION";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(ExpressionValidator.class);

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {

        // This is the default id; a non-blank ERROR_ID parameter overrides it in getErrorId.
        this.errorId = ERROR_ID;
        // Cleared so that a reused instance returns null when this run passes.
        this.validationError = null;
        boolean result = true;

        LOGGER.debug("Expression checking for " + this.entityName + "." + this.fieldId);

        try {

            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                                                        EntityDefManager.getLatestEntityVersion(this.entityName),
                                                        this.fieldId);

            if (fieldDef == null) {
                LOGGER.debug("Field definition not found");
            } else if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                Object fieldObj = this.currentEntity.get(this.fieldId);
                this.fieldData = fieldObj;

                String expression = MapUtils.getString(this.parameters, PARAM_EXPRESSION);

                LOGGER.debug("EXPRESSION = " + expression);
                LOGGER.debug("fieldData: " + fieldObj);

                // A null field value skips evaluation, so an empty field never violates the
                // expression.
                if (StringUtils.isNotBlank(expression) && fieldObj != null) {
                    try {
                        // The context wraps the whole current entity rather than only the field
                        // value, and the logged-in user's entity is added when there is one.
                        ExpressionContext context = new ExpressionContext(this.currentEntity);
                        if (Objects.nonNull(AuthenticationUtil.getUser())) {
                            context.setUser(AuthenticationUtil.getUser().getUserEntity());
                        }

                        result = CoreEL.evaluateBoolean(expression, context);
                        LOGGER.debug("Evaluated result: " + result);
                    } catch (Exception e) {
                        // Any exception during evaluation is logged and leaves result true, so an
                        // expression that cannot be evaluated lets the value pass.
                        LOGGER.error("000001", "Error in evaluate expression", e);
                    }
                }
            }
        } catch (SystemException e) {
            throw new ValidationException("000001", "validate()", e);
        }

        if (!result) {
            buildValidationError();
        }

        return this.validationError;
    }

    /** {@inheritDoc} */
    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }
}
