package com.core.cbx.data.entity;

import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.convert.ConverterFactory;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * HashMap based {@link DynamicEntity}. Serializable, so it can be stored by the serialization
 * manager and exported; every value it holds must be serializable too.
 * <p>
 * Two entities are equal when they have the same entity name and the same non-empty id; an
 * entity without an id is only equal to itself.
 */
public class DynamicEntityImp extends HashMap<String, Object> implements DynamicEntity {

    /**
     * Stored entities are read back with this value. Changing it makes existing serialized
     * entities unreadable.
     */
    private static final long serialVersionUID = 1L;

    private static final String FIELD_ID = "id";
    private static final String FIELD_REF_NO = "refNo";
    private static final String FIELD_DOMAIN_ID = "domainId";
    private static final String FIELD_HUB_DOMAIN_ID = "hubDomainId";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_REVISION = "revision";
    /**
     * Mirrors the entityVersion property as a Long field value.
     */
    private static final String FIELD_ENTITY_VERSION = "entityVersion";
    private static final String FIELD_IS_FOR_REFERENCE = "isForReference";

    private String entityName;

    private Integer entityVersion;

    private boolean newEntity;

    private boolean modifiedEntity;

    private boolean deletedEntity;

    private boolean fullEntity;

    /**
     * False while the entity is built or loaded; puts are tracked only once it is true.
     */
    private boolean initiated;

    private HashMap<String, Object> originalValueMap = new HashMap<String, Object>();

    private HashMap<String, Object> modifiedValueMap = new HashMap<String, Object>();

    public DynamicEntityImp() {
        // Without an entity name, no field definition is read. Values are then never converted,
        // and equality compares a null name.
        super();
    }

    /**
     * Also used by the mybatis result mapping, with the entityName and entityVersion columns.
     */
    public DynamicEntityImp(String entityName, Integer entityVersion) {
        super();
        this.entityName = entityName;
        // Goes through the setter so the entityVersion field value is set as well.
        setEntityVersion(entityVersion);
    }

    // ----------------------------------------------------------------- identity

    @Override
    public String getEntityName() {
        return this.entityName;
    }

    @Override
    public Integer getEntityVersion() {
        return this.entityVersion;
    }

    @Override
    public void setEntityVersion(Integer entityVersion) {
        this.entityVersion = entityVersion;
        // kept as a field value too, so the entity's rows store the version they are read back with
        if (entityVersion != null) {
            // super.put skips tracking and conversion. For example, version 3 is stored as 3L.
            super.put(FIELD_ENTITY_VERSION, Long.valueOf(entityVersion.longValue()));
        }
    }

    @Override
    public String getId() {
        return getString(FIELD_ID);
    }

    @Override
    public void setId(String id) {
        // Changing the id changes equals and hashCode. An entity held in a hash set or used as a
        // map key must not get a new id.
        put(FIELD_ID, id);
    }

    @Override
    public String getReference() {
        return getString(FIELD_REF_NO);
    }

    @Override
    public String getDomainId() {
        return getString(FIELD_DOMAIN_ID);
    }

    @Override
    public void setDomainId(String domainId) {
        put(FIELD_DOMAIN_ID, domainId);
    }

    @Override
    public String getHubDomainId() {
        return getString(FIELD_HUB_DOMAIN_ID);
    }

    @Override
    public void setHubDomainId(String hubDomainId) {
        put(FIELD_HUB_DOMAIN_ID, hubDomainId);
    }

    @Override
    public Long getVersion() {
        return getLong(FIELD_VERSION);
    }

    @Override
    public void setVersion(Long version) {
        put(FIELD_VERSION, version);
    }

    @Override
    public Long getRevision() {
        // A missing or null revision reads as 0.
        return getLong(FIELD_REVISION, Long.valueOf(0L));
    }

    @Override
    public void setRevision(Long revision) {
        put(FIELD_REVISION, revision);
    }

    @Override
    public boolean isForReference() {
        // The default makes booleanValue safe when the field is missing.
        return getBoolean(FIELD_IS_FOR_REFERENCE, Boolean.FALSE).booleanValue();
    }

    // ----------------------------------------------------------------- values

    /**
     * Once the entity is initiated, a value different from the current one (a missing field
     * counts as null) marks the entity modified and the field changed. Setting a field back to its original value removes it from
     * the changed fields.
     */
    @Override
    public Object put(String fieldId, Object value) {
        if (!this.initiated) {
            // Before setInitiated, values are converted to the field type and nothing is tracked.
            return super.put(fieldId, toFieldType(fieldId, value));
        }
        // After setInitiated, the value is stored as given, without conversion.
        Object oldValue = super.put(fieldId, value);
        // Putting null on a missing field adds the key with a null value but tracks nothing.
        if (isSameValue(oldValue, value)) {
            return oldValue;
        }
        // For example, status "A" set to "B" records original "A" and modified "B". Then "C" keeps
        // original "A" and modified "C". Then "A" removes the field from both maps.
        if (!this.originalValueMap.containsKey(fieldId)) {
            this.originalValueMap.put(fieldId, oldValue);
            this.modifiedValueMap.put(fieldId, value);
        } else if (isSameValue(this.originalValueMap.get(fieldId), value)) {
            this.originalValueMap.remove(fieldId);
            this.modifiedValueMap.remove(fieldId);
        } else {
            this.modifiedValueMap.put(fieldId, value);
        }
        // Also reached when a field is set back to its original value. The entity stays modified
        // even when every change is undone.
        this.modifiedEntity = true;
        return oldValue;
    }

    /**
     * Values read from the database come as JDBC types: a number of an integer or boolean field is
     * kept as Long or Boolean, and a date of a date or timestamp field as DateTime, as callers cast
     * them. Other values, and fields without a definition, are kept as they are.
     */
    private Object toFieldType(String fieldId, Object value) {
        // Only BigDecimal and Date values need conversion. Without an entity name there is no
        // definition to read.
        if (this.entityName == null || !(value instanceof BigDecimal || value instanceof Date)) {
            return value;
        }
        FieldDefinition fieldDef;
        try {
            fieldDef = EntityDefManager.getFieldDefinition(this.entityName, this.entityVersion, fieldId);
        } catch (DataException e) {
            return value;
        }
        if (fieldDef == null) {
            return value;
        }
        String fieldType = fieldDef.getFieldType();
        if (value instanceof Date) {
            // java.sql.Timestamp is a Date, so it matches too. A Date in a field of another type
            // is kept as it is.
            return EntityDefModel.isDateFieldType(fieldType) || EntityDefModel.isTimestampFieldType(fieldType)
                    ? DateTime.forInstant(((Date) value).getTime(), TimeZone.getDefault()) : value;
        }
        if (EntityDefModel.isIntegerFieldType(fieldType) || EntityDefModel.isBooleanFieldType(fieldType)) {
            return ConverterFactory.getInstance().getConverter(fieldDef).doConvert(value);
        }
        return value;
    }

    /**
     * Goes through {@link #put(String, Object)}, so the values are tracked like single puts.
     */
    @Override
    public void putAll(Map<? extends String, ? extends Object> values) {
        // Each value is converted while the entity is not initiated, and tracked once it is.
        for (Map.Entry<? extends String, ? extends Object> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The value is converted by the converter of the field type. Without an entity name, a
     * field definition or a converter, the value is put as it is.
     *
     * @throws IllegalStateException when the field definition cannot be read
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void putValue(String fieldId, Object value) {
        Object converted = value;
        if (this.entityName != null) {
            FieldDefinition fieldDef;
            try {
                fieldDef = EntityDefManager.getFieldDefinition(this.entityName, this.entityVersion, fieldId);
            } catch (DataException e) {
                // Unlike the conversion during loading, a definition that cannot be read is an
                // error here.
                throw new IllegalStateException("Failed to read field definition " + this.entityName + "."
                        + fieldId, e);
            }
            if (fieldDef != null) {
                Converter converter = ConverterFactory.getInstance().getConverter(fieldDef);
                if (converter != null) {
                    converted = converter.doConvert(value);
                }
            }
        }
        // The converted value goes through put, so it is tracked once the entity is initiated.
        put(fieldId, converted);
    }

    /**
     * A String is returned as it is, a BigDecimal as plain digits, other values by toString.
     */
    @Override
    public String getString(String fieldId) {
        Object value = get(fieldId);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            // Avoids exponent notation. new BigDecimal("1E+3") gives "1000", not "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    @Override
    public String getString(String fieldId, String defaultValue) {
        String value = getString(fieldId);
        return value == null ? defaultValue : value;
    }

    /**
     * Numbers are narrowed or widened to Long and text is parsed; blank text gives null.
     *
     * @throws NumberFormatException for text that is not a whole number
     */
    @Override
    public Long getLong(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // longValue drops the fraction, so 2.9 reads as 2.
            return Long.valueOf(((Number) value).longValue());
        }
        String text = value.toString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Surrounding spaces are ignored, so " 12 " reads as 12.
        return Long.valueOf(text.trim());
    }

    @Override
    public Long getLong(String fieldId, Long defaultValue) {
        Long value = getLong(fieldId);
        return value == null ? defaultValue : value;
    }

    /**
     * Text is read by BooleanUtils ("true", "yes", "on", "y" and "t" are true, in any case), a
     * number is true when it is not zero; blank text gives null.
     */
    @Override
    public Boolean getBoolean(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue drops the fraction, so 0.5 reads as false.
            return Boolean.valueOf(((Number) value).intValue() != 0);
        }
        String text = value.toString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Text that BooleanUtils does not recognise, such as "maybe", reads as false.
        return Boolean.valueOf(BooleanUtils.toBoolean(text.trim()));
    }

    @Override
    public Boolean getBoolean(String fieldId, Boolean defaultValue) {
        Boolean value = getBoolean(fieldId);
        return value == null ? defaultValue : value;
    }

    /**
     * Numbers keep their decimal digits and text is parsed; blank text gives null.
     *
     * @throws NumberFormatException for text that is not a number
     */
    @Override
    public BigDecimal getBigDecimal(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text. A Long 12 gives 12, and a Double 0.1 gives 0.1.
        String text = value.toString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return new BigDecimal(text.trim());
    }

    @Override
    public BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue) {
        BigDecimal value = getBigDecimal(fieldId);
        return value == null ? defaultValue : value;
    }

    /**
     * A java.util.Date (or SQL timestamp) is read in the JVM default time zone, text in the form
     * "yyyy-MM-dd HH:mm:ss"; blank text gives null.
     */
    @Override
    public DateTime getDateTime(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof DateTime) {
            return (DateTime) value;
        }
        if (value instanceof Date) {
            return DateTime.forInstant(((Date) value).getTime(), TimeZone.getDefault());
        }
        String text = value.toString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return new DateTime(text);
    }

    @Override
    public DateTime getDateTime(String fieldId, DateTime defaultValue) {
        DateTime value = getDateTime(fieldId);
        return value == null ? defaultValue : value;
    }

    @Override
    public byte[] getByteArray(String fieldId) {
        // Any value that is not a byte[] throws ClassCastException.
        return (byte[]) get(fieldId);
    }

    /**
     * An entity field still holding the key of the entity (not yet retrieved) gives null.
     */
    @Override
    public DynamicEntity getEntity(String fieldId) {
        Object value = get(fieldId);
        // Any value other than a DynamicEntity gives null, not an exception.
        return value instanceof DynamicEntity ? (DynamicEntity) value : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        // The cast is unchecked. The items are not checked to be entities.
        return (Collection<DynamicEntity>) get(fieldId);
    }

    // ----------------------------------------------------------------- state

    @Override
    public boolean isNewEntity() {
        return this.newEntity;
    }

    @Override
    public void setNewEnity() {
        this.newEntity = true;
    }

    @Override
    public boolean isModifiedEntity() {
        return this.modifiedEntity;
    }

    @Override
    public void setModifiedEntity() {
        this.modifiedEntity = true;
    }

    @Override
    public boolean isDeletedEntity() {
        return this.deletedEntity;
    }

    @Override
    public void setDeletedEntity() {
        this.deletedEntity = true;
    }

    @Override
    public void setInitiated() {
        this.initiated = true;
    }

    @Override
    public void clearModifiedFlag() {
        this.newEntity = false;
        this.modifiedEntity = false;
        this.originalValueMap.clear();
        this.modifiedValueMap.clear();
    }

    @Override
    public boolean isFullEntityModified() {
        // Identity, not equals, because two distinct entities with the same id are equal. A
        // HashMap would skip the second one.
        return isFullEntityModified(this, new IdentityHashMap<DynamicEntity, Boolean>());
    }

    /**
     * Walks the entity fields and child collections once per entity, so entities referring to
     * each other do not loop.
     */
    private static boolean isFullEntityModified(DynamicEntity entity, Map<DynamicEntity, Boolean> visited) {
        // An entity seen before adds nothing, since its result counts where it was first reached.
        if (visited.put(entity, Boolean.TRUE) != null) {
            return false;
        }
        if (entity.isNewEntity() || entity.isModifiedEntity() || entity.isDeletedEntity()) {
            return true;
        }
        for (Object value : entity.values()) {
            if (value instanceof DynamicEntity) {
                if (isFullEntityModified((DynamicEntity) value, visited)) {
                    return true;
                }
            } else if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    if (item instanceof DynamicEntity && isFullEntityModified((DynamicEntity) item, visited)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isFullEntity() {
        return this.fullEntity;
    }

    @Override
    public void setFullEntity(boolean fullEntity) {
        this.fullEntity = fullEntity;
    }

    @Override
    public Map<String, Object> getModifiedValueMap() {
        return this.modifiedValueMap;
    }

    @Override
    public Map<String, Object> getOriginalValueMap() {
        return this.originalValueMap;
    }

    @Override
    public DynamicEntity getOriginalHeader() {
        DynamicEntityImp header = getCurrentHeaderImp();
        for (Map.Entry<String, Object> entry : this.originalValueMap.entrySet()) {
            // Fields whose old or current value is a collection are skipped, so the header never
            // holds a child collection.
            if (!(entry.getValue() instanceof Collection) && !(get(entry.getKey()) instanceof Collection)) {
                header.rawPut(entry.getKey(), entry.getValue());
            }
        }
        return header;
    }

    @Override
    public DynamicEntity getCurrentHeader() {
        return getCurrentHeaderImp();
    }

    private DynamicEntityImp getCurrentHeaderImp() {
        DynamicEntityImp header = new DynamicEntityImp(this.entityName, this.entityVersion);
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                // rawPut skips tracking and conversion, so the header starts with no changes.
                header.rawPut(entry.getKey(), entry.getValue());
            }
        }
        // Not full, since child collections are left out.
        header.fullEntity = false;
        // Later puts on the header are tracked against the copied values.
        header.initiated = true;
        return header;
    }

    // ----------------------------------------------------------------- copies

    @Override
    @SuppressWarnings("unchecked")
    public DynamicEntityImp clone() {
        // super.clone copies the map and all flags, but the value maps would still be shared.
        DynamicEntityImp copy = (DynamicEntityImp) super.clone();
        copy.originalValueMap = (HashMap<String, Object>) this.originalValueMap.clone();
        copy.modifiedValueMap = (HashMap<String, Object>) this.modifiedValueMap.clone();
        // setValue changes the values without changing the map's structure, so iterating stays
        // valid.
        for (Map.Entry<String, Object> entry : copy.entrySet()) {
            // An empty collection also matches and is replaced by a new empty list. Any collection
            // type becomes an ArrayList.
            if (isEntityCollection(entry.getValue())) {
                List<DynamicEntity> children = new ArrayList<DynamicEntity>();
                for (Object child : (Collection<?>) entry.getValue()) {
                    children.add(((DynamicEntity) child).clone());
                }
                entry.setValue(children);
            }
        }
        return copy;
    }

    @Override
    public DynamicEntity copy() {
        DynamicEntityImp copy = newCopy();
        for (Map.Entry<String, Object> entry : copy.entrySet()) {
            if (isEntityCollection(entry.getValue())) {
                List<DynamicEntity> children = new ArrayList<DynamicEntity>();
                for (Object child : (Collection<?>) entry.getValue()) {
                    // Each child becomes a new entity without id or revision.
                    children.add(((DynamicEntity) child).copy());
                }
                entry.setValue(children);
            }
        }
        return copy;
    }

    @Override
    public DynamicEntity copyForArchive() throws DataException {
        DynamicEntityImp copy = newCopy();
        for (Map.Entry<String, Object> entry : copy.entrySet()) {
            Object value = entry.getValue();
            if (isEntityCollection(value)) {
                List<DynamicEntity> children = new ArrayList<DynamicEntity>();
                for (Object child : (Collection<?>) value) {
                    children.add(((DynamicEntity) child).copyForArchive());
                }
                entry.setValue(children);
            } else if (value instanceof DynamicEntity && this.entityName != null) {
                // A definition that cannot be read aborts the whole copy with DataException.
                FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(this.entityName,
                        this.entityVersion, entry.getKey());
                if (fieldDef != null && fieldDef.getManaged()) {
                    entry.setValue(((DynamicEntity) value).copyForArchive());
                }
            }
        }
        return copy;
    }

    /**
     * A new, initiated entity with all values of this one except id and revision; child
     * collections are still shared.
     */
    private DynamicEntityImp newCopy() {
        DynamicEntityImp copy = new DynamicEntityImp(this.entityName, this.entityVersion);
        for (Map.Entry<String, Object> entry : entrySet()) {
            copy.rawPut(entry.getKey(), entry.getValue());
        }
        // The id and revision keys stay present with null values instead of being removed.
        copy.rawPut(FIELD_ID, null);
        copy.rawPut(FIELD_REVISION, null);
        // The modified and full flags start false, and the value maps start empty.
        copy.newEntity = true;
        // Changes made to the copy after this are tracked.
        copy.initiated = true;
        return copy;
    }

    private void rawPut(String fieldId, Object value) {
        super.put(fieldId, value);
    }

    private static boolean isEntityCollection(Object value) {
        // An empty collection counts as an entity collection.
        if (!(value instanceof Collection)) {
            return false;
        }
        for (Object item : (Collection<?>) value) {
            if (!(item instanceof DynamicEntity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entities are compared by identity, since their equality depends on the id only; other
     * values by equals.
     */
    private static boolean isSameValue(Object a, Object b) {
        // A distinct entity with the same id, or a new list with equal items, counts as a change.
        // Changing a list in place is not a put and is not tracked.
        if (a instanceof DynamicEntity || b instanceof DynamicEntity || a instanceof Collection
                || b instanceof Collection) {
            return a == b;
        }
        return a == null ? b == null : a.equals(b);
    }

    // ----------------------------------------------------------------- equality

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DynamicEntity)) {
            return false;
        }
        DynamicEntity other = (DynamicEntity) obj;
        String id = getId();
        // An entity with no id or an empty id equals only itself.
        return StringUtils.isNotEmpty(id) && StringUtils.equals(id, other.getId())
                && StringUtils.equals(this.entityName, other.getEntityName());
    }

    @Override
    public int hashCode() {
        String id = getId();
        if (StringUtils.isEmpty(id)) {
            // Matches the identity equality of entities without an id. The hash changes once an id
            // is set.
            return System.identityHashCode(this);
        }
        // For example, entity name hash h and id hash k give 31 * h + k.
        return 31 * (this.entityName == null ? 0 : this.entityName.hashCode()) + id.hashCode();
    }

    @Override
    public String toString() {
        return this.entityName + "[id=" + get(FIELD_ID) + ", " + super.toString() + "]";
    }
}
