package com.core.cbx.validation;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;
import com.core.cbx.validation.validator.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Validates documents with the validation rule framework: the active validation profiles of the
 * document's entity give rules, each rule names a validator and the fields it checks.
 */
public final class ValidationModel {

    /** Entity name of the validation profile. */
    private static final String ENTITY_VALIDATION_PROFILE = "ValidationProfile";

    /** Package of the validators named by rule type. */
    private static final String VALIDATOR_PACKAGE = "com.core.cbx.validation.validator.";

    /** Root segment of every field path, e.g. "entity.items.qty". */
    private static final String ROOT_PATH = "entity";

    private static final CNTLogger LOGGER = LogFactory.getLogger(ValidationModel.class);

    private ValidationModel() {
    }

    /**
     * Validate a document against the validation profiles of its entity.
     *
     * @param doc the document
     * @param errors receives the validation errors found
     * @param context validation context, e.g. "actionId" of the running action
     * @return true if no error was found
     * @throws ValidationException if the rules cannot be loaded or a validator fails
     */
    public static boolean validate(DynamicEntity doc, List<ValidationError> errors, Map<String, Object> context)
            throws ValidationException {
        // A null document has nothing to validate and counts as valid.
        if (doc == null) {
            return true;
        }
        // errors may already hold entries from earlier checks; only the entries added here decide
        // the result.
        int errorCountBefore = errors.size();
        // With a null context actionId is null, so only rules that list no action apply.
        String actionId = MapUtils.getString(context, ValidationConstants.ACTION_ID);
        try {
            // Rules run in priority order, and their errors are appended in that order.
            for (DynamicEntity rule : getValidationRules(doc)) {
                if (!isRuleApplicable(rule, doc, actionId)) {
                    continue;
                }
                validateRule(doc, errors, rule);
            }
        } catch (DataException e) {
            // Covers DataException from loading the rules, conditions and custom field
            // definitions; a ValidationException from a validator passes through unchanged.
            throw new ValidationException("000001", "Fail to load validation rules of " + doc.getEntityName(), e);
        }
        LOGGER.debug("Validation of " + doc.getEntityName() + " found " + (errors.size() - errorCountBefore) + " error(s).");
        return errors.size() == errorCountBefore;
    }

    /**
     * Validate one field path of a document with the given validator. The path is followed from the
     * document through its child entities; every entity at the end of the path is validated.
     *
     * @param doc the document (main entity)
     * @param errors receives the validation errors found
     * @param consolidateError true to report all failures as one error carrying the failure count
     * @param maxError maximum number of errors to add, 0 for no limit
     * @param validator the validator
     * @param fieldId the field id
     * @param fieldPath the full field path, e.g. "entity.items.qty"
     * @param trimmedPath the field path without the root segment, e.g. "items.qty"
     * @param parameters the validator parameters
     * @throws ValidationException if the validator fails
     */
    public static void validate(DynamicEntity doc, List<ValidationError> errors, boolean consolidateError,
            long maxError, Validator validator, String fieldId, String fieldPath, String trimmedPath,
            Map<String, Object> parameters) throws ValidationException {
        // split drops empty segments, so "items..qty" gives the same two segments as "items.qty".
        String[] paths = StringUtils.split(trimmedPath, ".");
        if (doc == null || ArrayUtils.isEmpty(paths)) {
            return;
        }

        // Collect the entities holding the field, each with its parent; the document itself has
        // no parent.
        List<DynamicEntity[]> targets = new ArrayList<DynamicEntity[]>();
        // A path that ends early, at a null or a plain value, adds no target, and then nothing is
        // validated.
        collectTargets(null, doc, paths, 0, targets);

        // One validator instance serves every target; only the parent, the current entity and the
        // entity name change between calls.
        validator.setFieldId(fieldId);
        validator.setFieldPath(fieldPath);
        validator.setMainEntity(doc);
        validator.setParameters(parameters);

        ValidationError firstError = null;
        int failCount = 0;
        int added = 0;
        for (DynamicEntity[] target : targets) {
            validator.setParentEntity(target[0]);
            validator.setCurrentEntity(target[1]);
            validator.setEntityName(target[1].getEntityName());
            ValidationError error = validator.validate();
            if (error == null) {
                continue;
            }
            failCount++;
            // Consolidated errors keep only the first error, and maxError does not apply.
            // Otherwise maxError 0 or less means no limit; e.g. maxError 2 with five failing rows
            // adds two errors.
            if (consolidateError) {
                if (firstError == null) {
                    firstError = error;
                }
            } else if (maxError <= 0 || added < maxError) {
                errors.add(error);
                added++;
            }
        }

        if (consolidateError && firstError != null) {
            // A new map, so the caller's parameters map is left unchanged.
            Map<String, Object> consolidatedParams = new HashMap<String, Object>();
            if (parameters != null) {
                consolidatedParams.putAll(parameters);
            }
            // E.g. five failing rows give one error that carries the count 5.
            consolidatedParams.put(ValidationConstants.ERROR_COUNT, failCount);
            firstError.setParameters(consolidatedParams);
            errors.add(firstError);
        }
    }

    /**
     * Follows the path from the entity; paths[index] is the segment read from it.
     */
    private static void collectTargets(DynamicEntity parent, DynamicEntity entity, String[] paths, int index,
            List<DynamicEntity[]> targets) {
        // The last segment is the field itself, so recursion stops at the entity that holds it.
        // E.g. for "items.qty" the document reads "items", and each item becomes a target with the
        // document as its parent.
        if (index == paths.length - 1) {
            targets.add(new DynamicEntity[] {parent, entity});
            return;
        }
        // A null value, or a plain value in the middle of the path, ends this branch without a
        // target.
        Object value = entity.get(paths[index]);
        if (value instanceof DynamicEntity) {
            // Only collection entries are checked for deletion; a single child entity is followed
            // as it is.
            collectTargets(entity, (DynamicEntity) value, paths, index + 1, targets);
        } else if (value instanceof Collection) {
            for (Object child : (Collection<?>) value) {
                // Deleted rows are not validated.
                if (child instanceof DynamicEntity && !((DynamicEntity) child).isDeletedEntity()) {
                    collectTargets(entity, (DynamicEntity) child, paths, index + 1, targets);
                }
            }
        }
    }

    /**
     * The rules of the active validation profiles of the document's entity, by priority.
     */
    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> getValidationRules(DynamicEntity doc) throws DataException {
        // The document's own domain is used first; the user's working domain only when the
        // document has none.
        String domainId = StringUtils.defaultIfEmpty(doc.getDomainId(), AuthenticationUtil.getUserWorkingDomainId());

        Criterion criterion = new Criterion(ENTITY_VALIDATION_PROFILE);
        criterion.addRestriction(Restriction.eq("domainId", domainId));
        criterion.addRestriction(Restriction.eq("refEntityName", doc.getEntityName()));
        criterion.addRestriction(Restriction.eq("docStatus", "active"));
        List<DynamicEntity> profiles = DynamicEntityModel.findEntities(criterion, true);

        List<DynamicEntity> rules = new ArrayList<DynamicEntity>();
        if (profiles != null) {
            for (DynamicEntity profile : profiles) {
                Collection<DynamicEntity> profileRules = profile.getEntityCollection("validationRules");
                if (profileRules != null) {
                    // Rules of all matching profiles are merged into one list before sorting.
                    rules.addAll(profileRules);
                }
            }
        }
        // A missing priority sorts last; equal priorities keep their order.
        Collections.sort(rules, new Comparator<DynamicEntity>() {
            @Override
            public int compare(DynamicEntity rule1, DynamicEntity rule2) {
                long priority1 = rule1.getLong("priority", Long.MAX_VALUE);
                long priority2 = rule2.getLong("priority", Long.MAX_VALUE);
                // Compared explicitly rather than by subtraction, which could overflow with the
                // Long.MAX_VALUE default.
                return priority1 < priority2 ? -1 : (priority1 == priority2 ? 0 : 1);
            }
        });
        return rules;
    }

    /**
     * A rule applies when enabled, when it lists no action or lists the running one, and when its
     * condition, if any, matches the document.
     */
    private static boolean isRuleApplicable(DynamicEntity rule, DynamicEntity doc, String actionId)
            throws DataException {
        // A missing enabled flag counts as disabled.
        if (!rule.getBoolean("enabled", Boolean.FALSE)) {
            return false;
        }
        String actions = rule.getString("action");
        if (StringUtils.isNotBlank(actions)) {
            boolean actionMatched = false;
            // Entries are trimmed, so spaces around separators do not matter; the comparison is
            // case-sensitive.
            for (String action : StringUtils.split(actions, ValidationConstants.ACTION_SEPARATOR)) {
                if (StringUtils.equals(StringUtils.trim(action), actionId)) {
                    actionMatched = true;
                    break;
                }
            }
            if (!actionMatched) {
                return false;
            }
        }
        DynamicEntity conditionEntity = rule.getEntity("condition");
        if (conditionEntity != null) {
            // The condition is loaded by the id of the linked entity and evaluated for the current
            // user and the document.
            Condition condition = ConditionService.getInstance().loadConditionById(conditionEntity.getId());
            // An unknown condition never matches, so the rule is not applied.
            return condition != null && condition.isMatched(AuthenticationUtil.getUser(), doc);
        }
        return true;
    }

    /**
     * Run one rule over its fields, or over the mandatory custom fields for the custom field rule.
     */
    private static void validateRule(DynamicEntity doc, List<ValidationError> errors, DynamicEntity rule)
            throws ValidationException, DataException {
        String ruleType = getRuleType(rule);
        boolean consolidateError = rule.getBoolean("consolidateError", Boolean.FALSE);
        // maxError defaults to 0, which means no limit.
        long maxError = rule.getLong("maxError", 0L);

        // This rule type ignores validationFields and checks the custom field definition instead.
        if (StringUtils.equals(ruleType, ValidationConstants.RULE_TYPE_CUSTOM_FIELD_MANDATORY)) {
            validateCustomFieldMandatory(doc, errors, consolidateError, maxError);
            return;
        }

        boolean ignoreCustomField = rule.getBoolean("ignoreCustomField", Boolean.FALSE);
        Collection<DynamicEntity> fields = rule.getEntityCollection("validationFields");
        if (fields == null) {
            return;
        }
        for (DynamicEntity field : fields) {
            String fieldId = field.getString("fieldId");
            // Without a fieldPath the field is taken from the header; e.g. fieldId "qty" gives
            // "entity.qty".
            String fieldPath = StringUtils.defaultIfEmpty(field.getString("fieldPath"), ROOT_PATH + "." + fieldId);
            // The first segment is dropped whatever it is, so "entity.items.qty" gives
            // "items.qty". A path without "." gives "", and the field is then not validated.
            String trimmedPath = StringUtils.substringAfter(fieldPath, ".");
            String[] paths = StringUtils.split(trimmedPath, ".");

            // Only header fields can be skipped this way; see isDisabledCustomField.
            if (ignoreCustomField && isDisabledCustomField(doc, paths, fieldId)) {
                LOGGER.debug("Skip disabled custom field " + fieldPath);
                continue;
            }

            // A fresh map for each field, since it is handed to the validator and to any
            // consolidated error.
            Map<String, Object> parameters = new HashMap<String, Object>();
            Collection<DynamicEntity> fieldParams = field.getEntityCollection("fieldParameters");
            if (fieldParams != null) {
                for (DynamicEntity fieldParam : fieldParams) {
                    // A repeated paramKey keeps the last value.
                    parameters.put(fieldParam.getString("paramKey"), fieldParam.get("paramValue"));
                }
            }
            // Runs after the field parameters are filled, so label parameters given there take
            // precedence.
            putLabelParameters(parameters, fieldId, paths);

            // A new validator for each field, so no state carries over from one field to the next.
            Validator validator = createValidator(rule, ruleType);
            validate(doc, errors, consolidateError, maxError, validator, fieldId, fieldPath, trimmedPath, parameters);
        }
    }

    /**
     * Mandatory check of the enabled, mandatory custom fields of the document.
     */
    private static void validateCustomFieldMandatory(DynamicEntity doc, List<ValidationError> errors,
            boolean consolidateError, long maxError) throws ValidationException, DataException {
        // Looked up by the hub domain, not by the document's domain.
        DynamicEntity custFieldDef = CustomFieldDefManager.getCustomFieldDef(doc.getHubDomainId(), doc.getEntityName());
        Collection<DynamicEntity> items = custFieldDef.getEntityCollection("custFieldDefItem");
        if (items == null) {
            return;
        }
        for (DynamicEntity item : items) {
            // Both flags default to false, so an item must be both enabled and mandatory to be
            // checked.
            if (!item.getBoolean("enabled", Boolean.FALSE) || !item.getBoolean("mandatory", Boolean.FALSE)) {
                continue;
            }
            String fieldId = item.getString("fieldId");
            Map<String, Object> parameters = new HashMap<String, Object>();
            // A label starting with "lbl." is a label id, anything else is the label text itself.
            String fieldLabel = item.getString("fieldLabel");
            if (StringUtils.startsWith(fieldLabel, ValidationConstants.PREFIX_LABEL_ID)) {
                parameters.put(ValidationConstants.KEY_LABEL_ID, fieldLabel);
            } else if (StringUtils.isNotEmpty(fieldLabel)) {
                parameters.put(ValidationConstants.KEY_LABEL, fieldLabel);
            }
            // Custom fields sit on the header, so the path is the field id alone and no grid id is
            // added.
            putLabelParameters(parameters, fieldId, new String[] {fieldId});
            validate(doc, errors, consolidateError, maxError, new MandatoryValidator(), fieldId,
                    ROOT_PATH + "." + fieldId, fieldId, parameters);
        }
    }

    /**
     * The label field defaults to the field id; a field inside a grid gets the grid id, which is the
     * path segment before the field.
     */
    private static void putLabelParameters(Map<String, Object> parameters, String fieldId, String[] paths) {
        // Values already given as field parameters are kept; only missing ones get defaults.
        if (!parameters.containsKey(ValidationConstants.KEY_LABEL_FIELD_ID)) {
            parameters.put(ValidationConstants.KEY_LABEL_FIELD_ID, fieldId);
        }
        if (paths != null && paths.length > 1 && !parameters.containsKey(ValidationConstants.KEY_GRID_ID)) {
            // E.g. paths ["items", "qty"] give the grid id "items", and so do ["a", "items",
            // "qty"].
            parameters.put(ValidationConstants.KEY_GRID_ID, paths[paths.length - 2]);
        }
    }

    /**
     * A header field listed in the custom field definition of the document but not enabled there.
     */
    private static boolean isDisabledCustomField(DynamicEntity doc, String[] paths, String fieldId)
            throws DataException {
        // Only single-segment (header) paths are looked up; a grid field is never treated as
        // disabled.
        if (paths == null || paths.length != 1) {
            return false;
        }
        DynamicEntity item = CustomFieldDefManager.getCustomFieldDefItem(doc.getHubDomainId(), doc.getEntityName(),
                fieldId);
        // A field that is not in the definition is not a custom field, so it is validated.
        return item != null && !item.getBoolean("enabled", Boolean.FALSE);
    }

    /**
     * The rule type is a code, given either as text or as a codelist entry.
     */
    private static String getRuleType(DynamicEntity rule) {
        Object ruleType = rule.get("ruleType");
        if (ruleType instanceof DynamicEntity) {
            return ((DynamicEntity) ruleType).getString("code");
        }
        // Null when the rule has no type.
        return ObjectUtils.toString(ruleType, null);
    }

    /**
     * A new validator of the rule's class: validatorClassName when given, otherwise the class named
     * by the rule type in the validator package.
     */
    private static Validator createValidator(DynamicEntity rule, String ruleType) throws ValidationException {
        String className = rule.getString("validatorClassName");
        if (StringUtils.isBlank(className)) {
            // With no rule type the name ends in "null". No class can be loaded under that name,
            // so ValidationException is thrown.
            className = VALIDATOR_PACKAGE + ruleType;
        }
        try {
            // A new instance on every call. The class needs a public no-argument constructor and
            // must implement Validator; otherwise the failure, including a ClassCastException, is
            // wrapped below.
            return (Validator) Class.forName(StringUtils.trim(className)).newInstance();
        } catch (Exception e) {
            throw new ValidationException("000001", "Cannot create validator " + className, e);
        }
    }
}
