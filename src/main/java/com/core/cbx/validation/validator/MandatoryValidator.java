/*
 * Fails when a field has no meaningful value on the current entity. A field is exempt when its
 * definition has a generator, either directly or through the field named by its formula. What
 * counts as present depends on the runtime value. A collection needs at least one non-deleted
 * element and a string must be non-empty. An HclNode entity needs a nodeLevel of at least the SSL
 * looked up for its hclId in this entity's module. Any other non-null value passes. When no
 * definition exists, the outcome comes from the skipFieldDef parameter, and the check passes by
 * default.
 */
package com.core.cbx.validation.validator;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.HclUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.entity.ValidationError;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validate if field component is missing.
 */
public class MandatoryValidator extends AbstractValidator {

    /** Skip field definition. */
    public static final String SKIP_FIELD_DEF = "skipFieldDef";

    /** Default error ID. */
    public static final String DEFAULT_ERROR_ID = "08010001";

    /** Collection error ID. */
    public static final String COLLECTION_ERROR_ID = "08010004";

    /** Error message. */
    public static final String ERROR_MESSAGE = "Mandatory field is missing";

    /** Logger. */
    private static final CNTLogger LOGGER = LogFactory.getLogger(MandatoryValidator.class);

    /** {@inheritDoc} */
    @Override
    public ValidationError validate() throws ValidationException {

        this.validationError = null;
        boolean result = true;

        // Reset on every call because an earlier failing run on a collection field may have
        // switched the id to COLLECTION_ERROR_ID.
        this.errorId = DEFAULT_ERROR_ID;

        try {

            LOGGER.debug("Mandatory checking for " + this.entityName + "." + this.fieldId);

            FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                                                    EntityDefManager.getLatestEntityVersion(this.entityName),
                                                    this.fieldId);

            if (fieldDef == null) {
                // Without a definition, the check passes unless skipFieldDef is given. The string
                // is parsed by BooleanUtils, so only a recognised true value passes; for example,
                // "false" makes the field fail.
                if (this.parameters.get(SKIP_FIELD_DEF) != null) {
                    result = BooleanUtils.toBoolean((String) this.parameters.get(SKIP_FIELD_DEF));
                }
                LOGGER.debug("Field definition not found");
            } else if (hasGenerator(fieldDef)) {
                LOGGER.debug("The field has a default value generator, ignore mandatory validation");
            } else if (this.currentEntity != null && StringUtils.isNotEmpty(this.fieldId)) {
                // From here on, the value must prove it is present; a null field value matches no
                // branch and leaves this false.
                result = false;
                Object fieldObj = this.currentEntity.get(this.fieldId);
                this.fieldData = fieldObj;
                if (fieldObj instanceof Collection) {
                    @SuppressWarnings("unchecked")
                    Collection<DynamicEntity> children = (Collection<DynamicEntity>) fieldObj;
                    result = CollectionUtils.isNotEmpty(children);
                    if (result) {
                        int count = 0;
                        // The loop stops at the first non-deleted child, so count is only ever 0
                        // or 1, and a collection holding only deleted children fails.
                        for (DynamicEntity e : children) {
                            if (e.isDeletedEntity()) {
                                continue;
                            }
                            count++;
                            break;
                        }
                        result = count > 0;
                    }
                } else if (fieldObj instanceof String) {
                    result = StringUtils.isNotEmpty((String) fieldObj);
                } else if (fieldObj instanceof DynamicEntity
                        && StringUtils.equals(((DynamicEntity) fieldObj).getEntityName(), "HclNode")) {
                    result = isHCLMatchedSSL((DynamicEntity) fieldObj);
                } else if (fieldObj != null) {
                    result = true;
                }
            }

            LOGGER.debug(this.fieldPath + " : " + result);
            if (!result) {
                // fieldDef can be null here when skipFieldDef forced a failure, which is why it is
                // checked before its type is read.
                if (fieldDef != null && EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())) {
                    this.errorId = COLLECTION_ERROR_ID; //collection field
                }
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

    /**
     * HCL Id must match SSL.
     * @param hclNode HCL Node
     * @return HCL Id must match SSL
     * @throws DataException data exception.
     */
    private boolean isHCLMatchedSSL(DynamicEntity hclNode) throws DataException {
        // HCL Id must match SSL
        boolean result = Boolean.TRUE;
        String hclId = hclNode.getString("hclId");
        // The SSL threshold depends on both the module of the entity being validated and the
        // node's hclId.
        String module = EntityDefManager.getModuleCodeByEntityName(this.entityName);

        long hclTypeSsl = HclUtil.getSslByModuleAndHclId(module, hclId);

        // A missing nodeLevel counts as 0. For example, with an SSL of 3, nodeLevel 2 fails while
        // nodeLevel 3 or 4 passes.
        long hclNodeLevel = hclNode.getLong("nodeLevel", Long.valueOf(0L));
        if (hclNodeLevel < hclTypeSsl) {
            LOGGER.debug("hclNodeLevel : " + hclNodeLevel);
            LOGGER.debug("hclTypeSsl : " + hclTypeSsl);
            result = Boolean.FALSE;
        }

        return result;
    }

    /**
     * Determine whether the field has generator.
     * @param fieldDef field definition.
     * @return whether the field has generator.
     */
    private boolean hasGenerator(FieldDefinition fieldDef) throws DataException {
        if (StringUtils.isNotEmpty(fieldDef.getGenerator())) {
            return true;
        }
        // The formula value is used as a field id on the same entity; if that field has a
        // generator, this field is exempt too.
        String formula = fieldDef.getFormula();
        if (StringUtils.isNotEmpty(formula)) {
            FieldDefinition fd = EntityDefManager.getFieldDefinition(this.entityName, formula);
            return fd != null && StringUtils.isNotEmpty(fd.getGenerator());
        }
        return false;
    }
}
