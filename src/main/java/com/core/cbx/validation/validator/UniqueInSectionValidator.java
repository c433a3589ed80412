/*
 * Checks that no other row in the same child collection (section) of the parent entity has the
 * same value for a field, or the same values for a field group. validate reads the field from the
 * current row and derives the section id from fieldPath. isFieldGroupUnique fetches the section
 * rows through getEntityCollection and compares value arrays in memory with isArrayEquals, with no
 * database query. parentEntity, currentEntity, fieldPath, fieldId and parameters must be set
 * before validate is called.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class UniqueInSectionValidator.
 */
public class UniqueInSectionValidator extends AbstractValidator {

    /**
     * The Constant PARAM_FIELD_GROUP.
     */
    public static final String PARAM_FIELD_GROUP = "FIELD_GROUP";

    /**
     * The Constant ERROR_ID for this type of validation.
     */
    public static final String ERROR_ID = "08010003";

    /**
     * The Constant ERROR_MESSAGE.
     */
    public static final String ERROR_MESSAGE = "Field value already exists in section";

    /**
     * The Constant LOGGER.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(UniqueInModuleValidator.class);

    @Override
    public ValidationError validate() throws ValidationException {
        // Reset per call so a reused validator does not return an earlier error.
        errorId = ERROR_ID;
        validationError = null;

        boolean result = true;
        LOGGER.debug("Uniqueness checking (in section) for " + entityName + "." + fieldId);

        // Missing parent or current entity is only logged and the field passes.
        if (this.parentEntity == null || currentEntity == null) {
            LOGGER.debug("parentEntity is null? " + (this.parentEntity == null));
            LOGGER.debug("currentEntity is null? " + (currentEntity == null));

        } else {

            if (currentEntity != null && StringUtils.isNotEmpty(fieldId)) {
                fieldData = currentEntity.get(fieldId);
            }

            // A null value is never compared, so several rows may leave the field empty.
            if (fieldData != null) {
                // Find the section ID
                String sectionPath = StringUtils.substringBeforeLast(fieldPath, ".");
                // Takes the second-to-last path segment, e.g. "header.items.code" gives
                // "header.items" then "items"; for "items.code" the section path has no dot, the
                // id is empty, and the check passes.
                String sectionId = StringUtils.substringAfterLast(sectionPath, ".");

                LOGGER.debug("Section ID: " + sectionId);

                String[] fieldIds = null;
                String parameter = (String) parameters.get(PARAM_FIELD_GROUP);
                if (!StringUtils.isEmpty(parameter)) {
                    // FIELD_GROUP is comma separated; a row is a duplicate only if every listed
                    // field is equal.
                    fieldIds = parameter.split(",");
                } else {
                    fieldIds = new String[1];
                    fieldIds[0] = fieldId;
                }

                LOGGER.debug("Field group to check: " + Arrays.toString(fieldIds));

                result = isFieldGroupUnique(fieldIds, sectionId);
            } else {
                LOGGER.debug("Current value is empty");
            }
        }

        LOGGER.debug("Validation result: " + result);
        if (!result) {
            buildValidationError();
        }

        return validationError;
    }

    @Override
    protected String getErrorMessage() {
        return ERROR_MESSAGE;
    }

    /**
     * Checks if is field value unique.
     *
     * @param fieldIds the field ids
     * @param sectionId the section id
     * @return true, if is field value unique
     */
    private boolean isFieldGroupUnique(String[] fieldIds, String sectionId) {
        // Sometimes, there is no current section and return TRUE right away
        if (StringUtils.isEmpty(sectionId)) {
            // No section id means there is nothing to compare against.
            return true;
        }

        Collection<DynamicEntity> entities = getEntityCollection(sectionId);

        // If there is no entities, return true
        if (CollectionUtils.isEmpty(entities)) {
            return true;
        }

        // The current row's values are collected once, in fieldIds order, and compared against
        // each row in that same order.
        Object[] currentValue = new Object[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            currentValue[i] = currentEntity.get(fieldIds[i]);
        }

        for (DynamicEntity entity : entities) {
            // Rows marked deleted are ignored, and the current row is skipped by identity (==),
            // not by id.
            if (!entity.isDeletedEntity()) {
                if (entity != currentEntity) {
                    Object[] value = new Object[fieldIds.length];
                    for (int i = 0; i < fieldIds.length; i++) {
                        value[i] = entity.get(fieldIds[i]);
                    }

                    // The first row matching every field ends the scan with false.
                    if (isArrayEquals(currentValue, value)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Gets the entity collection.
     *
     * @param sectionId the section id
     * @return the entity collection
     */
    protected Collection<DynamicEntity> getEntityCollection(String sectionId) {
        // Protected so a subclass can supply the rows from another source; the parent's collection
        // is returned as is.
        return parentEntity.getEntityCollection(sectionId);
    }

    /**
     * Compares two arrays element by element.
     */

    private static boolean isArrayEquals(Object[] currentValue, Object[] value) {
        // Elements are compared with ObjectUtils.equals, where two nulls are equal, so e.g.
        // [null,"A"] matches [null,"A"].
        if (currentValue.length != value.length) {
            return false;
        }
        if (currentValue.length == value.length) {
            for (int i = 0; i < currentValue.length; i++) {
                if (!(ObjectUtils.equals(currentValue[i], value[i]))) {
                    return false;
                }
            }
        }

        return true;
    }
}
