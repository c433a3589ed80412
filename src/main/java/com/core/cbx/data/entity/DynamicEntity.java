package com.core.cbx.data.entity;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * A record of any entity defined by an entity definition: a map of field id to value, plus the
 * entity name and definition version, and the state flags used when the record is saved.
 * <p>
 * Field values are plain values (String, Long, BigDecimal, Boolean, DateTime, byte[]), another
 * DynamicEntity for entity (header) fields, or a Collection of DynamicEntity for child
 * collection fields.
 * <p>
 * Change tracking: an entity starts not initiated, so values put while it is built or loaded
 * are not tracked. After {@link #setInitiated()}, every put that changes a value marks the entity
 * modified and records the field in the modified value map, with its first value kept in the
 * original value map. {@link #clearModifiedFlag()} makes the current values the new baseline.
 */
public interface DynamicEntity extends Map<String, Object> {

    // ----------------------------------------------------------------- identity

    String getEntityName();

    /**
     * May be null when the entity was created without a version.
     */
    Integer getEntityVersion();

    void setEntityVersion(Integer entityVersion);

    /**
     * @return the "id" field
     */
    String getId();

    void setId(String id);

    /**
     * @return the "refNo" field
     */
    String getReference();

    /**
     * @return the "domainId" field
     */
    String getDomainId();

    void setDomainId(String domainId);

    /**
     * @return the "hubDomainId" field
     */
    String getHubDomainId();

    void setHubDomainId(String hubDomainId);

    /**
     * @return the "version" field, null when not set
     */
    Long getVersion();

    /**
     * Stored as given, so null clears the version.
     */
    void setVersion(Long version);

    /**
     * @return the "revision" field, 0 when not set
     */
    Long getRevision();

    void setRevision(Long revision);

    /**
     * @return the "isForReference" field, false when not set
     */
    boolean isForReference();

    // ----------------------------------------------------------------- values

    /**
     * Puts a value converted to the type of the field definition. Fields without a definition
     * get the value as it is.
     */
    void putValue(String fieldId, Object value);

    String getString(String fieldId);

    String getString(String fieldId, String defaultValue);

    Long getLong(String fieldId);

    Long getLong(String fieldId, Long defaultValue);

    Boolean getBoolean(String fieldId);

    Boolean getBoolean(String fieldId, Boolean defaultValue);

    BigDecimal getBigDecimal(String fieldId);

    BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue);

    DateTime getDateTime(String fieldId);

    DateTime getDateTime(String fieldId, DateTime defaultValue);

    byte[] getByteArray(String fieldId);

    /**
     * @return the value of an entity field, null when the field holds no entity
     */
    DynamicEntity getEntity(String fieldId);

    /**
     * @return the value of a child collection field
     */
    Collection<DynamicEntity> getEntityCollection(String fieldId);

    // ----------------------------------------------------------------- state

    boolean isNewEntity();

    /**
     * Sets the new flag. Only clearModifiedFlag resets it.
     */
    void setNewEnity();

    boolean isModifiedEntity();

    /**
     * Sets the flag without recording any field in the original or modified value map.
     */
    void setModifiedEntity();

    boolean isDeletedEntity();

    /**
     * No method of this interface clears this flag, not even clearModifiedFlag.
     */
    void setDeletedEntity();

    /**
     * Starts change tracking.
     */
    void setInitiated();

    /**
     * Clears the new and modified flags and the original and modified value maps, so the
     * current values become the unchanged state. The deleted flag is kept.
     */
    void clearModifiedFlag();

    /**
     * @return whether this entity, or any entity in its fields (children, headers), at any depth,
     *         is new, modified or deleted
     */
    boolean isFullEntityModified();

    /**
     * @return whether the entity was loaded or saved with all its fields
     */
    boolean isFullEntity();

    /**
     * Headers and copies start with this flag false.
     */
    void setFullEntity(boolean fullEntity);

    /**
     * @return the values of the changed fields since the last baseline; the live map
     */
    Map<String, Object> getModifiedValueMap();

    /**
     * @return the values that the changed fields had before their first change; the live map
     */
    Map<String, Object> getOriginalValueMap();

    /**
     * @return a new entity holding the non-collection fields with their original values
     */
    DynamicEntity getOriginalHeader();

    /**
     * @return a new entity holding the non-collection fields with their current values
     */
    DynamicEntity getCurrentHeader();

    // ----------------------------------------------------------------- copies

    /**
     * @return a deep copy with the same id, flags and values; child collections are copied,
     *         entity fields are shared
     */
    DynamicEntity clone();

    /**
     * @return a new entity (no id, no revision) with the same values; children are copied as new
     *         entities, entity fields are shared
     */
    DynamicEntity copy();

    /**
     * Like {@link #copy()}, but managed entity fields are copied too, so the archived copy keeps
     * its own dependent entities.
     *
     * @throws DataException when the entity definition cannot be read
     */
    DynamicEntity copyForArchive() throws DataException;
}
