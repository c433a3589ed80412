/*
 * Counts the non-deleted child entities of a children-type field that satisfy the optional
 * EXPRESSION parameter, and fails when that count is below MIN_COUNT or above MAX_COUNT. validate
 * looks up the field definition for the entity's latest version and reads the collection from
 * currentEntity. It then asks isEntityMatchedExpression about each live child and compares the
 * total against the bounds. The entity name, field id, current entity and parameters must be set
 * before validate is called. The outcome is returned as a ValidationError, or as null when the
 * check passes.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Collection;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validate number of line items in a collection field based on expression.
 */
public class ExpressionItemCountValidator extends AbstractValidator {

    /** Constants. */
    public static final String PROP_EXPRESSION = "EXPRESSION";

    /** Constants. */
    public static final String PROP_MIN_COUNT = "MIN_COUNT";

    /** Constants. */
    public static final String PROP_MAX_COUNT = "MAX_COUNT";

    /** Error ID. */
    public static final String ERROR_ID = "08010014";

    /** Error message. */
    public static final String ERROR_MESSAGE = "The number of line items exceeds limitation.";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(ExpressionItemCountValidator.class);

    /** {@inheritDoc} */
    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {

        // Cleared first so that a reused instance returns null rather than the error left from an
        // earlier call.
        this.validationError = null;
        boolean result = true;
        int count = 0;
        // This is the default id; a non-blank ERROR_ID parameter still overrides it when
        // getErrorId builds the error.
        this.errorId = ERROR_ID;

        try {
            //get field info
            LOGGER.debug("Expression item count checking for " + this.entityName + "." + this.fieldId + ".");
            // The lookup uses the entity's latest version; when no definition is found, the check
            // passes without an error.
            FieldDefinition fieldDefinition = EntityDefManager.getFieldDefinition(this.entityName,
                                                               EntityDefManager.getLatestEntityVersion(this.entityName),
                                                               this.fieldId);
            //get target child data
            if (fieldDefinition == null) {
                LOGGER.debug("Field definition not found");
            } else {
                if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                    Object fieldObj = this.currentEntity.get(this.fieldId);
                    // Kept on the instance so that buildValidationError can copy the collection
                    // into the error.
                    this.fieldData = fieldObj;

                    // only need validate for child entity.
                    if (this.fieldData != null && EntityDefModel.isChildrenType(fieldDefinition.getFieldType())) {

                        String expression = MapUtils.getString(this.parameters, PROP_EXPRESSION);
                        LOGGER.debug("EXPRESSION : " + expression);

                        @SuppressWarnings({ "unchecked" })
                        Collection<DynamicEntity> childrenEntities = (Collection<DynamicEntity>) this.fieldData;
                        LOGGER.debug("ChildrenEntities size : " + childrenEntities.size());
                        for (DynamicEntity childEntity : childrenEntities) {
                            // Children flagged as deleted are skipped, so they count toward
                            // neither the minimum nor the maximum.
                            if (childEntity.isDeletedEntity()) {
                                continue;
                            }
                            if (isEntityMatchedExpression(expression, childEntity)) {
                                count++;
                            }
                        }

                        // -1 means the bound is unset. For example, MIN_COUNT 1 with no MAX_COUNT
                        // fails only when no live child matches. A bound of 0 is still active, so
                        // MAX_COUNT 0 fails as soon as one child matches.
                        int minCount = MapUtils.getIntValue(this.parameters, PROP_MIN_COUNT, -1);
                        int maxCount = MapUtils.getIntValue(this.parameters, PROP_MAX_COUNT, -1);

                        if ((minCount > -1 && count < minCount) || (maxCount > -1 && count > maxCount)) {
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
        return validationError;
    }

    /**
     * Determine whether an entity matched expression.
     * @param expression expression.
     * @param childEntity child entity.
     * @return whether an entity matched expression.
     */
    private static boolean isEntityMatchedExpression(String expression, DynamicEntity childEntity) {
        // A blank expression makes every child match, which turns the check into a plain count of
        // live children.
        if (StringUtils.isBlank(expression)) {
            return true;
        }

        ExpressionContext context = new ExpressionContext(childEntity);
        // When a user is logged in, that user's entity is added to the context; otherwise the
        // expression is evaluated without one.
        CntUser user = AuthenticationUtil.getUser();
        if (user != null) {
            context.setUser(user.getUserEntity());
        }
        boolean evaluated = false;
        try {
            evaluated = CoreEL.evaluateBoolean(expression, context);
            LOGGER.debug("Evaluated result : " + evaluated);
        } catch (ExpressionException e) {
            // An evaluation error is logged and the child is treated as not matching, so it lowers
            // the count instead of aborting validation.
            LOGGER.error("000001", "Error in evaluate expression", e);
        }

        return evaluated;
    }
}
