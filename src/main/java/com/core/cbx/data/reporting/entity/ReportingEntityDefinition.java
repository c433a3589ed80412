/*
 * Holds one entity's reporting table: its domain and module, table name, document id column and
 * column definitions. It is a plain bean filled field by field through its setters, and it can be
 * serialized as a whole.
 */
package com.core.cbx.data.reporting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Reporting table definition of one entity of a module in a domain, loaded by
 * ReportingEntityDefinitionMapper and cached by ReportingModel.
 */
public class ReportingEntityDefinition implements Serializable {

    /**
     * Fixed at 1, so the serialization version does not come from the default computed from the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String domainId;

    private String module;

    private String entityName;

    private String tableName;

    /**
     * Column of the reporting table that holds the id of the top-level document.
     */
    private String docIdColumnName;

    /**
     * Starts as an empty list, so a definition with no columns reads as empty, not null, until
     * setFieldDefinitions replaces the list.
     */
    private List<ReportingFieldDefinition> fieldDefinitions = new ArrayList<ReportingFieldDefinition>();

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDocIdColumnName() {
        return docIdColumnName;
    }

    public void setDocIdColumnName(String docIdColumnName) {
        this.docIdColumnName = docIdColumnName;
    }

    /**
     * Returns the held list itself, so adding to or removing from it changes this definition.
     */
    public List<ReportingFieldDefinition> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<ReportingFieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
    }
}
