/*
 * Shared literal values for the history code: entity field keys, label and format keys, path and
 * text separators, and type names such as Text and Date.
 */
package com.core.cbx.data.history;

public final class HistoryConstants {

    public static final int GENRATED = 1;

    public static final String SYSTEM = "system";

    /**
     * REVISION and ENTITY_VERSION are int codes 0 and 1, with the same values as the long
     * TYPE_REVISION and TYPE_VERSION below.
     */
    public static final int REVISION = 0;

    public static final int ENTITY_VERSION = 1;

    public static final String PATH_RENDERER = "PathRenderer";

    public static final String DETAIL_RENDERER = "DetailRenderer";

    /**
     * Numeric flag, distinct from ENABLED_VALUE, which is the string that HistoryUtil matches
     * against a CustFieldDef status.
     */
    public static final int ENABLED = 1;

    /**
     * HistoryUtil falls back to history definitions in this domain when the entity's own domain
     * has none.
     */
    public static final String ROOT_DOMAIN = "/";

    /**
     * Prefix of the context key under which getHistoryDef stores a definition, for example
     * "HistoryDef_Item" for entity Item.
     */
    public static final String PREFIX_HISTORY_DEF = "HistoryDef_";

    public static final String PATH = "path";

    public static final String CUSTOM = "custom";

    /**
     * convertLabelToPath stops walking up a dotted label id when only this prefix is left.
     */
    public static final String PREFIX_LBL = "lbl";

    public static final String COMMA = ",";

    public static final String DOT = ".";

    /**
     * Separator between path segments built by convertLabelToPath. appendKeyFieldForCollection
     * inserts text before its last occurrence.
     */
    public static final String RIGHT_ARROW = " > ";

    public static final String COLON = ":";

    public static final String SUSPENSION_POINTS = "...";

    public static final String LEFT_EMBRACE = "{";

    public static final String RIGHT_EMBRACE = "}";

    public static final String LEFT_PARENTHESES = "(";

    public static final String RIGHT_PARENTHESES = ")";

    public static final String REF_VALUE = "refValue";

    /**
     * Same text as TYPE; both are "type".
     */
    public static final String KEY_VALUE = "type";

    public static final String ENABLED_VALUE = "enabled";

    public static final String CHECKED = "checked";

    public static final String UNCHECKED = "unchecked";

    public static final String LBL_CHANGE_HISTORY = "lbl.changeHistory";

    public static final String DATE_FORMAT = "format.date";

    public static final String DATETIME_FORMAT = "format.datetime";

    public static final String MAX_LENGTH = "ui.grid.data.maxlength";

    public static final String LABEL = "Label";

    public static final String DROPDOWN = "Dropdown";

    public static final String BUTTON = "Button";

    public static final String RADIO = "Radio";

    public static final String RADIO_GROUP = "RadioGroup";

    public static final String CHECKBOX = "Checkbox";

    public static final String TEXTAREA = "Textarea";

    public static final String DATE = "Date";

    public static final String HYPERLINK = "Hyperlink";

    public static final String IMAGE = "Image";

    public static final String HIDDEN = "Hidden";

    public static final String ATTACH = "Attach";

    public static final String TEXT = "Text";

    public static final String DATETIME = "Datetime";

    public static final String SELECTION = "selection";

    public static final String HCLGROUP = "HclGroup";

    public static final String TYPE = "type";

    public static final String FORMAT = "format";

    /**
     * needGenHistory compares tracking settings to this value, ignoring case.
     */
    public static final String OPTION_ALL = "all";

    public static final String OPTION_NONE = "NONE";

    public static final long TYPE_REVISION = 0;

    public static final long TYPE_VERSION = 1;

    private HistoryConstants() {
    }

}
