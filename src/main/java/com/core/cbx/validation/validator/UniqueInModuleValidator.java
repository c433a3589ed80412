/*
 * Checks that the current record's value for a field, or for a configured group of fields, is not
 * already used by another stored record of the same entity type and version in the same domain.
 * validate reads the field and decides whether a check is needed, and isFieldGroupUnique builds a
 * search Criterion from the field values plus domain, reference, self and latest-version
 * restrictions. The search runs under a static lock, and any hit makes validate build and return a
 * ValidationError. A null return means the value passed. currentEntity, fieldId and parameters
 * must be set on the validator before validate is called.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The Class UniqueInModuleValidator.
 */
public class UniqueInModuleValidator extends AbstractValidator {

    /**
     * The Constant PARAM_FIELD_GROUP.
     */
    public static final String PARAM_FIELD_GROUP = "FIELD_GROUP";

    /**
     * The Constant ERROR_ID for this type of validation.
     */
    public static final String ERROR_ID = "08010002";

    /**
     * The Constant ERROR_MESSAGE.
     */
    public static final String ERROR_MESSAGE = "Field value already exists in domain";

    /**
     * The Constant PARAM_DOMAIN_ID.
     */
    public static final String PARAM_DOMAIN_ID = "DOMAIN_ID";

    /**
     * The Constant LOGGER.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(UniqueInModuleValidator.class);

    /**
     * Lock for checking uniqueness.
     */
    private static final Object GLOBAL_UNIQUE_LOCK = new Object();

    @Override
    public ValidationError validate() throws ValidationException {
        // Reset on every call so a reused validator never returns the error from a previous run.
        errorId = ERROR_ID;
        validationError = null;

        boolean result = true;
        LOGGER.debug("Uniqueness checking (in domain) for " + entityName + "." + fieldId);

        // Without an entity or a field id, result stays true and no error is produced.
        if (currentEntity != null && StringUtils.isNotEmpty(fieldId)) {
            Object fieldObj = currentEntity.get(fieldId);
            this.fieldData = fieldObj;

            String fieldStr = null;
            // Only strings, numbers and entity references are checked; a null value or any other
            // type leaves fieldStr null and passes.
            if (fieldObj instanceof String || fieldObj instanceof Number) {
                fieldStr = ObjectUtils.toString(fieldObj);
            } else if (fieldObj instanceof DynamicEntity) {
                // For a reference the referenced id is used, but only to decide whether to check;
                // the query itself is built from the raw field values.
                fieldStr = ((DynamicEntity) fieldObj).getId();
            }

            if (fieldStr != null) {
                try {
                    String[] fieldIds = null;
                    // FIELD_GROUP is comma separated, e.g. "code,season" gives ["code","season"],
                    // and another record counts as a duplicate only if it matches on every listed
                    // field; parts are not trimmed.
                    String parameter = (String) parameters.get(PARAM_FIELD_GROUP);
                    if (!StringUtils.isEmpty(parameter)) {
                        fieldIds = parameter.split(",");
                    } else {
                        fieldIds = new String[1];
                        fieldIds[0] = fieldId;
                    }

                    LOGGER.debug("Field group to check: " + Arrays.toString(fieldIds));

                    result = isFieldGroupUnique(fieldIds);
                } catch (SystemException e) {
                    // Failures raised as SystemException during the lookup are wrapped with code
                    // 000001.
                    throw new ValidationException("000001", "validate()", e);
                }

            } else {
                LOGGER.debug("The value for uniqueness checking is empty, return true");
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
     * Check field group uniqueness.
     *
     * @param fieldIds the field ids
     * @return true, if field group unique
     */
    private boolean isFieldGroupUnique(String[] fieldIds) throws DataException {

        // Domain ID from the parameter, then from the entity, then the user's current domain
        String domainId = StringUtils.defaultIfEmpty((String) this.parameters.get(PARAM_DOMAIN_ID),
                StringUtils.defaultIfEmpty((String) currentEntity.get("domainId"),
                        AuthenticationUtil.getUserCurrentDomainId()));

        // Only id and entityVersion are selected because the result is used just for emptiness.
        Criterion c = new Criterion(currentEntity.getEntityName(), currentEntity.getEntityVersion());
        List<String> selectedFields = new ArrayList<String>();
        selectedFields.add("id");
        selectedFields.add("entityVersion");
        c.setSelectFields(selectedFields);

        c.addRestriction(Restriction.eq("domainId", domainId));
        // Records flagged isForReference are left out of the comparison.
        c.addRestriction(Restriction.eq("isForReference", false));

        for (String fieldId : fieldIds) {
            Object value = currentEntity.get(fieldId);
            // A null value matches stored records whose field is also null, so empty group members
            // still take part in the match.
            if (value == null) {
                c.addRestriction(Restriction.isNull(fieldId));
            } else if (value instanceof DynamicEntity) {
                DynamicEntity fieldEntity = (DynamicEntity) value;
                FieldDefinition fd = EntityDefManager.getFieldDefinition(currentEntity.getEntityName(),
                        currentEntity.getEntityVersion(), fieldId);

                // Codelist references are compared by their code; other references by the lookup
                // key named in the field definition.
                if (EntityDefModel.isCodelistDataType(fd.getDataType())) {
                    c.addRestriction(Restriction.eq(fieldId, fieldEntity.getString("code")));
                } else {
                    c.addRestriction(Restriction.eq(fieldId, fieldEntity.get(fd.getEntityLookupKey())));
                }
            } else {
                c.addRestriction(Restriction.eq(fieldId, value));
            }
        }

        // An already saved record must not match itself; a new record has no stored row to
        // exclude.
        if (!currentEntity.isNewEntity()) {
            c.addRestriction(Restriction.ne("id", currentEntity.getId()));
        }

        // Only entity types that define isLatest get this filter, so older versions of one record
        // do not count as duplicates.
        if (EntityDefManager.getFieldDefinition(currentEntity.getEntityName(), currentEntity.getEntityVersion(),
                "isLatest") != null) {
            c.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));

        }

        // The static lock serialises these searches across all instances and is held only for the
        // query.
        synchronized (GLOBAL_UNIQUE_LOCK) {
            List<DynamicEntity> matched = DynamicEntityModel.findEntities(c, false);
            return matched.isEmpty();
        }
    }
}
