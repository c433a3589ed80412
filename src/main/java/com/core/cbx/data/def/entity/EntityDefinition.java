package com.core.cbx.data.def.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b> The definition of one version of an entity: its tables, its module and its fields. </b>
 * Loaded by EntityDefinitionMapper and cached by EntityDefManager.
 */
public class EntityDefinition {

    private String   entityName;                   // The name of the entity, e.g. "Item".

    private int      entityVersion;                // The version of the definition.

    private String   module;                       // The code of the module the entity belongs to.

    /**
     * The kind of entity; "main" marks the top-level entity of a module.
     */
    private String   type;

    private String   productTableName;             // The table holding the product fields.

    private String   customTableName;              // The table holding the custom fields, if any.

    private String   historyEntityName;            // The entity that records the history of this one.

    private String   refPattern;                   // The pattern of generated reference numbers.

    /**
     * "all", or the number of versions / revisions to track; anything else tracks nothing.
     */
    private String   versionTracking;

    private String   revisionTracking;

    private boolean  systemEntity;                 // Whether the data is shared as system data.

    private boolean  forExternal;                  // Whether the data lives in the working domain.

    /**
     * Starts empty so a lookup on a new definition finds nothing without failing.
     * setFieldDefinitions may still replace it with null.
     */
    private List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

    /**
     * Field definitions by field id, built on first lookup from fieldDefinitions.
     */
    private volatile Map<String, FieldDefinition> fieldDefinitionMap;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(int entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProductTableName() {
        return productTableName;
    }

    public void setProductTableName(String productTableName) {
        this.productTableName = productTableName;
    }

    public String getCustomTableName() {
        return customTableName;
    }

    public void setCustomTableName(String customTableName) {
        this.customTableName = customTableName;
    }

    public String getHistoryEntityName() {
        return historyEntityName;
    }

    public void setHistoryEntityName(String historyEntityName) {
        this.historyEntityName = historyEntityName;
    }

    public String getRefPattern() {
        return refPattern;
    }

    public void setRefPattern(String refPattern) {
        this.refPattern = refPattern;
    }

    public String getVersionTracking() {
        return versionTracking;
    }

    public void setVersionTracking(String versionTracking) {
        this.versionTracking = versionTracking;
    }

    public String getRevisionTracking() {
        return revisionTracking;
    }

    public void setRevisionTracking(String revisionTracking) {
        this.revisionTracking = revisionTracking;
    }

    public boolean isSystemEntity() {
        return systemEntity;
    }

    public void setSystemEntity(boolean systemEntity) {
        this.systemEntity = systemEntity;
    }

    public boolean isForExternal() {
        return forExternal;
    }

    public void setForExternal(boolean forExternal) {
        this.forExternal = forExternal;
    }

    /**
     * The fields in definition order. The list is the one held by this definition.
     */
    public List<FieldDefinition> getFieldDefinitions() {
        // Fields added to this list after the first lookup are not seen by getFieldDefinition. Its
        // map is rebuilt only after setFieldDefinitions.
        return fieldDefinitions;
    }

    public void setFieldDefinitions(List<FieldDefinition> fieldDefinitions) {
        this.fieldDefinitions = fieldDefinitions;
        // Drops the cached map so the next lookup rebuilds it from the new list.
        this.fieldDefinitionMap = null;
    }

    /**
     * Returns the field with the given id, or null when the entity has no such field. The lookup
     * map is built from the field list on first use.
     */
    public FieldDefinition getFieldDefinition(String fieldId) {
        // The volatile field is read once into a local. A concurrent reset to null between the
        // check and the get cannot then cause a NullPointerException.
        Map<String, FieldDefinition> map = fieldDefinitionMap;
        if (map == null) {
            map = new HashMap<String, FieldDefinition>();
            // A null list gives an empty map, so every lookup returns null.
            if (fieldDefinitions != null) {
                for (FieldDefinition fieldDef : fieldDefinitions) {
                    // With duplicate field ids, the later field in the list wins.
                    map.put(fieldDef.getFieldId(), fieldDef);
                }
            }
            // Published only once it is complete. Two threads may both build a map, but the maps
            // hold the same entries, so either one can be kept.
            fieldDefinitionMap = map;
        }
        return map.get(fieldId);
    }
}
