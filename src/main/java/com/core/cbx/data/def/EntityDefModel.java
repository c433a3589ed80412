package com.core.cbx.data.def;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.def.entity.FieldType;
import com.core.cbx.data.exception.DataException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <b> Rules over field types and entity definitions. </b>
 * A field type may carry a suffix after "_" (e.g. "date_x" or "entity_x"); only the part before
 * the first "_" decides the kind, so "entity_x" is an entity type and "entity-link" is not.
 */
public final class EntityDefModel {

    /**
     * Type of the top-level entity of a module.
     */
    public static final String ENTITY_TYPE_MAIN = "main";

    private static final String TYPE_SUFFIX_SEPARATOR = "_";

    /**
     * Field types whose value is a referenced entity.
     */
    private static final String[] ENTITY_TYPES = {FieldType.PREFIX_ENTITY_TYPE, FieldType.PREFIX_ENTITY_COPIED_TYPE,
        FieldType.PREFIX_ENTITY_DYNAMIC_TYPE};

    /**
     * Field types whose value is a collection of entities.
     */
    private static final String[] CHILDREN_TYPES = {FieldType.PREFIX_COLLECTION_TYPE,
        FieldType.PREFIX_SELECTION_TYPE};

    private static final String[] TEXT_TYPES = {FieldType.PREFIX_STRING_TYPE, FieldType.PREFIX_CLOB_TYPE};

    /**
     * Date types that also hold the time of day.
     */
    private static final String[] TIMESTAMP_TYPES = {FieldType.PREFIX_TIMESTAMP_TYPE,
        FieldType.PREFIX_DATETIME_TYPE};

    /**
     * Custom fields are numbered per kind: custText1, custCodelist2, custHcl3, ...
     */
    private static final Pattern CUSTOM_FIELD_ID = Pattern.compile("cust[A-Z][a-zA-Z]*?[0-9]+");

    /**
     * The value cached beside a custom field: custCodelist1Name, custHcl1FullLineage.
     */
    private static final Pattern CUSTOM_CACHE_FIELD_ID = Pattern.compile("cust[A-Z][a-zA-Z]*?[0-9]+(Name|FullLineage)");

    private EntityDefModel() {
    }

    /**
     * The kind of a field type: the text before the first "_", or the whole type.
     */
    private static String getBaseType(final String fieldType) {
        // substringBefore gives the whole string when there is no "_" and null for null, e.g.
        // "date_x" gives "date" and "date" stays "date".
        return StringUtils.substringBefore(fieldType, TYPE_SUFFIX_SEPARATOR);
    }

    private static boolean isBaseType(final String fieldType, final String baseType) {
        // A null type is never any kind.
        return fieldType != null && StringUtils.equals(getBaseType(fieldType), baseType);
    }

    private static boolean isBaseTypeIn(final String fieldType, final String[] baseTypes) {
        return fieldType != null && ArrayUtils.contains(baseTypes, getBaseType(fieldType));
    }

    /**
     * entity, entity-copied and entity-dynamic; not entity-link, whose value is only an id.
     */
    public static boolean isEntityType(final String fieldType) {
        return isBaseTypeIn(fieldType, ENTITY_TYPES);
    }

    public static boolean isEntityLinkFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_ENTITY_LINK_TYPE);
    }

    public static boolean isEntityDynamicFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_ENTITY_DYNAMIC_TYPE);
    }

    /**
     * collection or selection.
     */
    public static boolean isChildrenType(final String fieldType) {
        return isBaseTypeIn(fieldType, CHILDREN_TYPES);
    }

    public static boolean isCollectionFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_COLLECTION_TYPE);
    }

    public static boolean isSelectionFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_SELECTION_TYPE);
    }

    public static boolean isLookupFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_LOOKUP_TYPE);
    }

    /**
     * string or clob.
     */
    public static boolean isTextType(final String fieldType) {
        return isBaseTypeIn(fieldType, TEXT_TYPES);
    }

    public static boolean isIntegerFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_INTEGER_TYPE);
    }

    public static boolean isDecimalFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_DECIMAL_TYPE);
    }

    /**
     * date only; the types holding a time of day are timestamp types.
     */
    public static boolean isDateFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_DATE_TYPE);
    }

    /**
     * timestamp or datetime.
     */
    public static boolean isTimestampFieldType(final String fieldType) {
        return isBaseTypeIn(fieldType, TIMESTAMP_TYPES);
    }

    public static boolean isBooleanFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_BOOLEAN_TYPE);
    }

    public static boolean isBlobFieldType(final String fieldType) {
        return isBaseType(fieldType, FieldType.PREFIX_BLOB_TYPE);
    }

    /**
     * Whether the data type (not the field type) is codelist.
     */
    public static boolean isCodelistDataType(final String dataType) {
        // Data types follow the same suffix rule as field types.
        return isBaseType(dataType, FieldType.PREFIX_CODELIST_DATA_TYPE);
    }

    /**
     * Whether the entity type is "main".
     */
    public static boolean isMainEntity(final String entityType) {
        // Exact comparison; the "_" suffix rule of field types does not apply here.
        return StringUtils.equals(ENTITY_TYPE_MAIN, entityType);
    }

    /**
     * Whether the field id names a numbered custom field, e.g. custText1 or custCodelist2.
     */
    public static boolean isCustomFieldId(final String fieldId) {
        // matches() must cover the whole id: "custText1" and "custCodelist12" match, while "cust1"
        // (no capital letter after cust) and "custCodelist1Name" (text after the digits) do not.
        return fieldId != null && CUSTOM_FIELD_ID.matcher(fieldId).matches();
    }

    /**
     * Whether the field id names the cached value of a custom field, e.g. custCodelist1Name or
     * custHcl1FullLineage.
     */
    public static boolean isCustomCacheField(final String fieldId) {
        // The suffix must follow the digits and end the id: "custCodelist1Name" matches,
        // "custCodelist1" and "custCodelist1NameX" do not.
        return fieldId != null && CUSTOM_CACHE_FIELD_ID.matcher(fieldId).matches();
    }

    public static EntityDefinition getEntityDefinition(final String entityName, final int entityVersion)
            throws DataException {
        // The int is boxed to a non-null Integer, so this never falls back to the latest version.
        return EntityDefManager.getEntityDefinition(entityName, entityVersion);
    }

    /**
     * The fields of entity types (see isEntityType), in definition order.
     */
    public static List<FieldDefinition> getEntityFieldDefinitions(final EntityDefinition entityDef) {
        final List<FieldDefinition> result = new ArrayList<FieldDefinition>();
        // entityDef must not be null.
        for (final FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (isEntityType(fieldDef.getFieldType())) {
                result.add(fieldDef);
            }
        }
        return result;
    }

    /**
     * The collection and selection fields, in definition order.
     */
    public static List<FieldDefinition> getChildrenFieldDefinitions(final EntityDefinition entityDef) {
        final List<FieldDefinition> result = new ArrayList<FieldDefinition>();
        for (final FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (isChildrenType(fieldDef.getFieldType())) {
                result.add(fieldDef);
            }
        }
        return result;
    }

    /**
     * The ids of the collection and selection fields.
     */
    public static List<String> getChildrenNames(final EntityDefinition entityDef) {
        final List<String> result = new ArrayList<String>();
        for (final FieldDefinition fieldDef : getChildrenFieldDefinitions(entityDef)) {
            result.add(fieldDef.getFieldId());
        }
        return result;
    }

    /**
     * The ids of the fields stored in the custom table, i.e. those that are not product fields.
     */
    public static List<String> getCustomFieldIds(final EntityDefinition entityDef) {
        final List<String> result = new ArrayList<String>();
        for (final FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (!fieldDef.isProductField()) {
                result.add(fieldDef.getFieldId());
            }
        }
        return result;
    }

    /**
     * Whether the field is a collection kept through a refer (join) table.
     */
    public static boolean isManyToManyCollection(final String entityName, final Integer entityVersion,
            final String fieldId) throws DataException {
        final FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(entityName, entityVersion, fieldId);
        // False when the field is not defined; needs both a collection or selection type and a
        // non-empty refer table.
        return fieldDef != null && isChildrenType(fieldDef.getFieldType())
                && StringUtils.isNotEmpty(fieldDef.getReferTable());
    }
}
