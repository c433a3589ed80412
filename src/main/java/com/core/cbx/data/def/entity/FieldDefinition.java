package com.core.cbx.data.def.entity;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.UUIDGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <b> The revision of entity field definition. </b>
 */
public class FieldDefinition implements Cloneable {

    /**
     * Generated fresh by the constructor and again by clone, so two instances never share an id
     * unless one is set explicitly.
     */
    private String   id;

    /**
     * Paired with parentId: each FieldDefinition is one revision of the master definition that
     * parentId names.
     */
    private int      revision;

    /**
     * The master definition identifier of this field.
     */
    private String   parentId;

    private String   fieldId;                     // The field id of entity.

    /**
     * The persistence column name of this field.
     */
    private String   columnName;

    private String   reportColumnName;

    /**
     * Defaults to false, so a field is not a product field until the setter says so.
     */
    private boolean  productField          = false;

    private String   fieldType;                    // One of the FieldType values.

    private String   columnType;                   // Persistence column type in database.

    private String   entityLookup;                 // The entity id for entity lookup type.

    private String   entityLookupKey;              // The field id for entity lookup type.

    private String   generator;                    // The generator for this field.

    private String   referTable;                   //  The table for this field's value retrieve.

    private String   keyColumn;                    // The key column in refer table

    private String   lookupColumn;                 // The lookup column in refer table

    private boolean  genReferTable;                 // Whether to generate the refer table

    private String orderBy;                               // Order by for refer table

    private boolean  mandatory;                    // Whether the filed is mandatory

    private int      minLength;                    // The min length for a string or entity field.

    private int      maxLength;                    // The max length for a string or entity field

    private BigDecimal     minValue;                         // The min value for a numeric field.

    private BigDecimal     maxValue;                         // The max value for a numeric field

    private DateTime minDate;                      // The min date for a date field.

    private DateTime maxDate;                      // The max date for a date field

    private String   constantValue;                // The value of constant field.

    private String   uniqueKey;                    // The unique key identifier.

    private String   description;                  // The description of field

    private String   createUser;                   // The user of create the definition

    private DateTime  createdOn;                 // The timestamp  of create the definition

    private String   updateUser;                   // The user of update the definition

    private DateTime  updatedOn;                 // The timestamp  of update the definition

    private String   remarks;                      // Remarks

    /**
     * Not set by the constructor and not reset by clone, so a copy keeps the source's line number
     * until it is changed.
     */
    private int      lineNo;

    private boolean  managed               = false; //Managed or not

    private boolean  needTrack             = false; //Need to track or not

    private String   fieldPath;                     // The path for the field, such as 'Company.Name'.

    private String   dataType;                    // Data type to construct datas.

    /**
     * Held as a plain string with no rules in this class; its meaning rests with the caller.
     */
    private String   data1;                        // Temprory data slot

    private String   data2;                        // Temprory data slot

    private String   entityName;                   // To specify the name of the entity that the field belongs to, which is different to entityLookup.

    private String   entityVersion;                // To specify the version the field belongs to, which is different to entityLookup.

    /**
     * Stored as one comma-separated string, for example "a, b,c"; getTransitiveFieldLists splits
     * it into a list.
     */
    private String   transitiveFields;       // Transitive field ids.

    private String   formula;                   // The formula for generate the value.

    /**
     * Zero by default, and clone copies it unchanged.
     */
    private int trackingLevel = 0;      // Tracking level

    /**
     * Each new instance gets a fresh UUID id and a creation time of now; every other field starts
     * at its Java default or its declared value.
     */
    public FieldDefinition() {
        this.setId(UUIDGenerator.getUUID());
        this.setCreatedOn(DateTime.now());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isProductField() {
        return productField;
    }

    public void setProductField(boolean productField) {
        this.productField = productField;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityLookup() {
        return entityLookup;
    }

    public void setEntityLookup(String entityLookup) {
        this.entityLookup = entityLookup;
    }

    public String getEntityLookupKey() {
        return entityLookupKey;
    }

    public void setEntityLookupKey(String entityLookupKey) {
        this.entityLookupKey = entityLookupKey;
    }

    public String getGenerator() {
        return generator;
    }

    public void setGenerator(String generator) {
        this.generator = generator;
    }

    public String getReferTable() {
        return referTable;
    }

    public void setReferTable(String referTable) {
        this.referTable = referTable;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    public String getLookupColumn() {
        return lookupColumn;
    }

    public void setLookupColumn(String lookupColumn) {
        this.lookupColumn = lookupColumn;
    }

    /**
     * Named get rather than is, unlike isProductField; renaming it would change the bean property
     * accessor that callers use.
     */
    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    public DateTime getMinDate() {
        return minDate;
    }

    public void setMinDate(DateTime minDate) {
        this.minDate = minDate;
    }

    public DateTime getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(DateTime maxDate) {
        this.maxDate = maxDate;
    }

    public String getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public DateTime getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(DateTime createdOn) {
        this.createdOn = createdOn;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public DateTime getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(DateTime updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isGenReferTable() {
        return genReferTable;
    }

    public void setGenReferTable(boolean genReferTable) {
        this.genReferTable = genReferTable;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Reflection prints every field, so the output grows whenever a field is added.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public void setManaged(boolean managed) {
        this.managed = managed;
    }

    /**
     * Uses the get prefix for a boolean, like getNeedTrack and getMandatory.
     */
    public boolean getManaged() {
        return this.managed;
    }

    public void setNeedTrack(boolean needTrack) {
        this.needTrack = needTrack;
    }

    public boolean getNeedTrack() {
        return this.needTrack;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getReportColumnName() {
        return reportColumnName;
    }

    public void setReportColumnName(String reportColumnName) {
        this.reportColumnName = reportColumnName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(String entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getTransitiveFields() {
        return transitiveFields;
    }

    /**
     * Builds a new list on each call, so changes to it do not alter transitiveFields. Each element
     * is trimmed: "a, b ,c" gives [a, b, c].
     */
    public List<String> getTransitiveFieldLists() {
        List<String> results = new ArrayList<>();

        // Empty or null input and blank entries depend on CharacterUtil.splitToArrayList; this
        // loop only trims what it returns.
        for (final String tFieldId : CharacterUtil.splitToArrayList(transitiveFields,",")) {
            // StringUtils.trim returns null for a null element, so a null item would be added as
            // null.
            results.add(StringUtils.trim(tFieldId));
        }

        return results;
    }

    public void setTransitiveFields(String transitiveFields) {
        this.transitiveFields = transitiveFields;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public int getTrackingLevel() {
        return trackingLevel;
    }

    public void setTrackingLevel(int trackingLevel) {
        this.trackingLevel = trackingLevel;
    }

    /**
     * A shallow copy: strings, BigDecimal and DateTime references are shared with the source. Only
     * the id is replaced, so createdOn, revision and parentId keep their source values.
     */
    @Override
    public Object clone() {
        FieldDefinition fieldDef = null;
        try {
            // Cannot fail while the class implements Cloneable, so the catch only covers a change
            // to that declaration.
            fieldDef = (FieldDefinition)super.clone();
            fieldDef.setId(UUIDGenerator.getUUID()); // Reset id
            return fieldDef;
        } catch (CloneNotSupportedException e) {
            // Wrapped as unchecked so the override can leave CloneNotSupportedException out of its
            // signature.
            throw new RuntimeException("error occured when clone field definition",e);
        }
    }
}
