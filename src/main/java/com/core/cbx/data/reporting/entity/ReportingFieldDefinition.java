package com.core.cbx.data.reporting.entity;

import java.io.Serializable;

/**
 * One column of a reporting table. Its value comes from the first of customClass, formula or
 * mappingField that is set; a column with none of them only receives the document id when it
 * is the document id column.
 */
public class ReportingFieldDefinition implements Serializable {

    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String columnName;

    /**
     * Field id of the entity whose value is copied into the column.
     */
    private String mappingField;

    /**
     * Expression evaluated against the entity.
     */
    private String formula;

    /**
     * Checked first: when it is set, formula and mappingField are not used for this column.
     */
    private String customClass;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getCustomClass() {
        return customClass;
    }

    public void setCustomClass(String customClass) {
        this.customClass = customClass;
    }
}
