package com.core.cbx.inheritance.entity;

/**
 * One field-level mapping; how mappedValue is read depends on type, and aggregationType picks one
 * of the AG_TYPE values.
 */
public class FieldMappingRule {

    /**
     * Has the same value as TYPE_FIELD.
     */
    public static final String TYPE = "Field";

    public static final String TYPE_CONSTANT = "Constant";
    public static final String TYPE_SRC_PARENT = "SourceParent"; // Copy source parent LID
    public static final String TYPE_DST_PARENT = "DestinationParent"; // Update destination parent LID
    public static final String TYPE_DEFAULT = "Default"; // Used for CLU, copy source field value if same data type
    public static final String TYPE_FIELD = "Field";
    public static final String TYPE_FORMULA = "Formula";

    public static final String AG_TYPE_SUM = "sum";
    public static final String AG_TYPE_AVERAGE = "average";
    public static final String AG_TYPE_DISTINCT = "distinct";
    public static final String AG_TYPE_FIRST = "first";
    public static final String AG_TYPE_LAST = "last";
    public static final String AG_TYPE_COUNT = "count";

    public static final String PATH_SEPARATOR = ".";

    private String parentSectionMappingId;

    private String mappingFieldId;
    private String mappingFieldName;

    private String type;
    //its value involves constant, source parent LID, field id, etc
    // if TYPE is equal to Field, mappedValue could include fieldId only
    // if TYPE is equal to Formula, mappedValue could include mixed content
    private String mappedValue;

    private String destinationFieldId;
    private String destinationFieldName;

    private String destinationFieldType;

    private String aggregationType;

    // true, this field will be mapped but don't be viewed on UI
    // false,  this field will be mapped and will be viewed on UI
    private boolean automatic;

    public String getParentSectionMappingId() {
        return parentSectionMappingId;
    }

    public void setParentSectionMappingId(String parentSectionMappingId) {
        this.parentSectionMappingId = parentSectionMappingId;
    }

    public String getMappingFieldId() {
        return mappingFieldId;
    }

    public String getMappingFieldName() {
        return mappingFieldName;
    }

    /**
     * Also derives mappingFieldName as the part after the last separator, for example "a.b.qty"
     * gives "qty"; an id without a separator, or null, is used as the name unchanged.
     */
    public void setMappingFieldId(String mappingFieldId) {
        this.mappingFieldId = mappingFieldId;
        this.mappingFieldName = mappingFieldId;
        if (mappingFieldId != null && mappingFieldId.contains(PATH_SEPARATOR)) {
            this.mappingFieldName = mappingFieldId.substring(mappingFieldId.lastIndexOf(PATH_SEPARATOR)+1);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMappedValue() {
        return mappedValue;
    }

    public void setMappedValue(String mappedValue) {
        this.mappedValue = mappedValue;
    }

    public String getDestinationFieldId() {
        return destinationFieldId;
    }

    public String getDestinationFieldName() {
        return destinationFieldName;
    }

    /**
     * Also derives destinationFieldName the same way, for example "header.items.price" gives
     * "price".
     */
    public void setDestinationFieldId(String destinationFieldId) {
        this.destinationFieldId = destinationFieldId;
        this.destinationFieldName = destinationFieldId;
        if (destinationFieldId != null && destinationFieldId.contains(PATH_SEPARATOR)) {
            this.destinationFieldName = destinationFieldId.substring(destinationFieldId.lastIndexOf(PATH_SEPARATOR)+1);
        }
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public String getDestinationFieldType() {
        return destinationFieldType;
    }

    public void setDestinationFieldType(String destinationFieldType) {
        this.destinationFieldType = destinationFieldType;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public String getAggregationType() {
        return aggregationType;
    }
}
