package com.core.cbx.data.reporting.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a reporting table: the column values taken from one entity of a document.
 */
public class ReportingEntity {

    /**
     * Domain and table are fixed at construction; the document id and entity name are set
     * afterwards.
     */
    private final String domainId;

    private final String tableName;

    private String docId;

    private String entityName;

    /**
     * Column name to value, kept in the order the columns were added.
     */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public ReportingEntity(String domainId, String tableName) {
        this.domainId = domainId;
        this.tableName = tableName;
    }

    /**
     * Sets the value of a column; adding the same column again replaces its value.
     */
    public void addField(String columnName, Object value) {
        // Replacing a value keeps the column at the position where it was first added.
        this.fields.put(columnName, value);
    }

    public Map<String, Object> getFields() {
        // This is the live map, so changes made through it alter this row.
        return this.fields;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getDocId() {
        return this.docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
