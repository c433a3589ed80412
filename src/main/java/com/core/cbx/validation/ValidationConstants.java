package com.core.cbx.validation;

/** Define validation related constants. */
public interface ValidationConstants {
    /**
     * The ATTR_DOT.
     */
    public static final String ATTR_DOT = ".";

    /**
     * The Constant ACTION_ID.
     */
    public static final String ACTION_ID = "actionId";

    /**
     * The Constant ACTION_SEPARATOR.
     */
    public static final String ACTION_SEPARATOR = ",;";

    /**
     * The constant for the error count.
     */
    public static final String ERROR_COUNT = "errorCount";

    /**
     * The constant for the rule type - Custom Field Mandatory Validation.
     */
    public static final String RULE_TYPE_CUSTOM_FIELD_MANDATORY = "CustomFieldMandatoryValidator";

    /**
     * The constant for the validation related grid id.
     */
    public static final String KEY_GRID_ID = "GRID_ID";

    /**
     * The constant for the validation related label field id.
     */
    public static final String KEY_LABEL_FIELD_ID = "LABEL_FIELD_ID";

    /**
     * The constant for the validation related label id.
     */
    public static final String KEY_LABEL_ID = "LABEL_ID";

    /**
     * The constant for the validation related label.
     */
    public static final String KEY_LABEL = "LABEL";

    /**
     * The constant for the validation related label key.
     */
    public static final String KEY_LABEL_KEY = "LABEL_KEY";

    /**
     * The constant for the error message prefix of the custom field.
     */
    public static final String PREFIX_LABEL_ID = "lbl.";
}
