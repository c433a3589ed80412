package com.core.cbx.data.provider;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.util.CntToSqlTypeEnum;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SqlBuilder;

/**
 * SQL provider of {@link com.core.cbx.data.mapper.DynamicEntityMapper}.
 * <p>
 * Table and column names come from the entity definitions (and, for many-to-many links, from the
 * field definition values the caller passes); every value is a bind parameter. A mapper method
 * with a single entity parameter binds the entity itself, so "#{price}" reads entity.get("price");
 * a method with {@code @Param} arguments binds the parameter map.
 * </p>
 * SqlBuilder keeps its state per thread, so each method builds and reads one statement before
 * another one starts.
 */
public class DynamicEntityProvider {

    /** The key column shared by the product and custom tables. */
    private static final String COLUMN_ID = "ID";

    /**
     * Field ids as the entity knows them, not the column names the definitions map them to.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_REVISION = "revision";

    /**
     * Insert the product fields of a new entity into its product table.
     *
     * @param entity the new entity
     * @return the INSERT statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getInsertProductFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);

        // BEGIN clears what an earlier statement left in this thread's builder; without it, that
        // statement's clauses would leak into this one.
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(entityDef.getProductTableName());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            // Custom fields go through getInsertCustomFieldsSQL, so each persistent field is
            // written to exactly one of the two tables.
            if (isPersistentField(fieldDef) && fieldDef.isProductField()) {
                SqlBuilder.VALUES(fieldDef.getColumnName(), getValueParameter(entity, fieldDef));
            }
        }
        return SqlBuilder.SQL();
    }

    /**
     * Insert the custom fields of a new entity into its custom table. The custom row carries the
     * id, the domain and the entity name besides the custom fields.
     *
     * @param entity the new entity
     * @return the INSERT statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getInsertCustomFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);

        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(entityDef.getCustomTableName());
        // The custom row takes the same id as the product row, so both rows of one entity share
        // their ID key.
        SqlBuilder.VALUES(COLUMN_ID, "#{id, jdbcType=CHAR}");
        SqlBuilder.VALUES("DOMAIN_ID", "#{domainId, jdbcType=NVARCHAR}");
        SqlBuilder.VALUES("REF_ENTITY_NAME", "#{entityName, jdbcType=NVARCHAR}");
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            // An entity with no custom fields still gets a custom row holding only the id, domain
            // and entity name.
            if (isPersistentField(fieldDef) && !fieldDef.isProductField()) {
                SqlBuilder.VALUES(fieldDef.getColumnName(), getValueParameter(entity, fieldDef));
            }
        }
        return SqlBuilder.SQL();
    }

    /**
     * Update the product table row of a modified entity. Only the modified product fields are
     * written, and the revision always is, so fields never loaded (or denied) keep their stored
     * values.
     *
     * @param entity the modified entity
     * @return the UPDATE statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getUpdateProductFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);
        Set<String> modifiedFields = entity.getModifiedValueMap().keySet();

        SqlBuilder.BEGIN();
        SqlBuilder.UPDATE(entityDef.getProductTableName());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            // The id is the WHERE key and is never set. The revision is set even when unmodified,
            // which also keeps the SET list non-empty when only custom fields changed, as long as
            // the definition has a persistent revision field.
            if (isPersistentField(fieldDef) && fieldDef.isProductField() && !FIELD_ID.equals(fieldId)
                    && (modifiedFields.contains(fieldId) || FIELD_REVISION.equals(fieldId))) {
                SqlBuilder.SET(fieldDef.getColumnName() + " = " + getValueParameter(entity, fieldDef));
            }
        }
        SqlBuilder.WHERE(COLUMN_ID + " = #{id, jdbcType=CHAR}");
        return SqlBuilder.SQL();
    }

    /**
     * Update the custom table row of a modified entity with its modified custom fields. The caller
     * only runs it when at least one custom field was modified.
     *
     * @param entity the modified entity
     * @return the UPDATE statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getUpdateCustomFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);
        Set<String> modifiedFields = entity.getModifiedValueMap().keySet();

        SqlBuilder.BEGIN();
        SqlBuilder.UPDATE(entityDef.getCustomTableName());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            // The statement relies on the caller's guarantee of at least one modified custom
            // field; with none, no SET clause is added.
            if (isPersistentField(fieldDef) && !fieldDef.isProductField()
                    && modifiedFields.contains(fieldDef.getFieldId())) {
                SqlBuilder.SET(fieldDef.getColumnName() + " = " + getValueParameter(entity, fieldDef));
            }
        }
        SqlBuilder.WHERE(COLUMN_ID + " = #{id, jdbcType=CHAR}");
        return SqlBuilder.SQL();
    }

    /**
     * Delete the product table row of an entity.
     *
     * @param entity the entity
     * @return the DELETE statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getDeleteProductFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);

        SqlBuilder.BEGIN();
        // This removes only the product row; removing an entity completely also takes
        // getDeleteCustomFieldsSQL.
        SqlBuilder.DELETE_FROM(entityDef.getProductTableName());
        SqlBuilder.WHERE(COLUMN_ID + " = #{id, jdbcType=CHAR}");
        return SqlBuilder.SQL();
    }

    /**
     * Delete the custom table row of an entity.
     *
     * @param entity the entity
     * @return the DELETE statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getDeleteCustomFieldsSQL(final DynamicEntity entity) throws DataException {
        EntityDefinition entityDef = getEntityDefinition(entity);

        SqlBuilder.BEGIN();
        SqlBuilder.DELETE_FROM(entityDef.getCustomTableName());
        SqlBuilder.WHERE(COLUMN_ID + " = #{id, jdbcType=CHAR}");
        return SqlBuilder.SQL();
    }

    /**
     * Insert one link row of a many-to-many collection. The table and the columns are those of the
     * field definition (referTable, keyColumn, lookupColumn); the two ids are bound with the SQL
     * types of the id fields of both entities.
     *
     * @param params referTable, keyColumn, keyColumnFieldType, keyColumnValue, lookupColumn,
     *            lookupColumnFieldType, lookupColumnValue
     * @return the INSERT statement
     */
    public String getInsertMany2ManyChildrenIdsSQL(final Map<String, Object> params) {
        SqlBuilder.BEGIN();
        // Table and column names from the params go into the statement text; only the two ids are
        // bind parameters.
        SqlBuilder.INSERT_INTO((String) params.get("referTable"));
        SqlBuilder.VALUES((String) params.get("keyColumn"), "#{keyColumnValue, jdbcType="
                + CntToSqlTypeEnum.forCode((String) params.get("keyColumnFieldType")) + "}");
        SqlBuilder.VALUES((String) params.get("lookupColumn"), "#{lookupColumnValue, jdbcType="
                + CntToSqlTypeEnum.forCode((String) params.get("lookupColumnFieldType")) + "}");
        return SqlBuilder.SQL();
    }

    /**
     * Delete one link row of a many-to-many collection.
     *
     * @param params referTable, keyColumn, lookupColumn, keyColumnValue, lookupColumnValue
     * @return the DELETE statement
     */
    public String getDeleteMany2ManyChildrenIdsSQL(final Map<String, Object> params) {
        SqlBuilder.BEGIN();
        SqlBuilder.DELETE_FROM((String) params.get("referTable"));
        // SqlBuilder joins the two WHERE clauses with AND, so only the row linking exactly these
        // two ids is removed.
        SqlBuilder.WHERE(params.get("keyColumn") + " = #{keyColumnValue}");
        SqlBuilder.WHERE(params.get("lookupColumn") + " = #{lookupColumnValue}");
        return SqlBuilder.SQL();
    }

    /**
     * Select the ids linked to one parent in a many-to-many link table.
     *
     * @param params referTable, keyColumn, lookupColumn, parentId
     * @return the SELECT statement
     */
    public String getMany2ManyChildrenIdsSQL(final Map<String, Object> params) {
        SqlBuilder.BEGIN();
        // One row per linked child, holding only its id.
        SqlBuilder.SELECT((String) params.get("lookupColumn"));
        SqlBuilder.FROM((String) params.get("referTable"));
        SqlBuilder.WHERE(params.get("keyColumn") + " = #{parentId}");
        return SqlBuilder.SQL();
    }

    /**
     * The SELECT of a search criterion. The criterion renders its own statement from the entity
     * definitions.
     *
     * @param params criterion
     * @return the SELECT statement
     * @throws DataException when the criterion cannot be rendered
     */
    public String getSQLByCriterion(final Map<String, Object> params) throws DataException {
        Criterion criterion = (Criterion) params.get("criterion");
        // The criterion renders its own statement; this thread's SqlBuilder state is neither read
        // nor reset here.
        return criterion.toSQL();
    }

    /**
     * Lock the product table row of an entity at the revision the caller loaded. No row is
     * returned when the row is gone or holds another revision.
     *
     * @param params entityName, id, revision
     * @return the SELECT ... FOR UPDATE statement
     * @throws DataException when the entity definition cannot be read
     */
    public String getLockEntitySQL(final Map<String, Object> params) throws DataException {
        String entityName = (String) params.get("entityName");
        // The latest definition is used because the params carry no entity version.
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        if (entityDef == null) {
            throw new DataException(null, "Not found entity definition: " + entityName);
        }
        FieldDefinition revisionDef = entityDef.getFieldDefinition(FIELD_REVISION);

        SqlBuilder.BEGIN();
        SqlBuilder.SELECT(COLUMN_ID);
        SqlBuilder.FROM(entityDef.getProductTableName());
        SqlBuilder.WHERE(COLUMN_ID + " = #{id}");
        // Both conditions are ANDed, so a revision changed by another writer since loading yields
        // no row instead of a lock.
        SqlBuilder.WHERE(revisionDef.getColumnName() + " = #{revision}");
        // FOR UPDATE is appended to the finished text because the builder has no clause for it;
        // the row stays locked until the transaction ends.
        return SqlBuilder.SQL() + " FOR UPDATE";
    }

    /*
     * The definition of the entity's own version.
     */
    private static EntityDefinition getEntityDefinition(final DynamicEntity entity) throws DataException {
        // The entity's own version, not the latest, so tables and columns are those of that
        // version.
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                entity.getEntityVersion());
        if (entityDef == null) {
            throw new DataException(null, "Not found entity definition: " + entity.getEntityName() + "[ver: "
                    + entity.getEntityVersion() + "]");
        }
        return entityDef;
    }

    /*
     * Fields stored in a column of the entity's own tables: those with a column type, except
     * child collections.
     */
    private static boolean isPersistentField(final FieldDefinition fieldDef) {
        // A field with no column type has no column here, and child collections are not columns of
        // this row either.
        return StringUtils.isNotEmpty(fieldDef.getColumnType())
                && !EntityDefModel.isChildrenType(fieldDef.getFieldType());
    }

    /*
     * The bind parameter of a field: an entity value binds its id, a codelist entity binds its
     * code, any other value binds itself, e.g. "#{vendor.id, javaType=java.lang.Object, jdbcType=CHAR}";
     * the handler goes by the value, not by the entity's getter (entityVersion is an Integer there,
     * a Long among the values).
     */
    private static String getValueParameter(final DynamicEntity entity, final FieldDefinition fieldDef) {
        String fieldId = fieldDef.getFieldId();
        String property = fieldId;
        // This goes by the runtime value, not the field type, so a field holding a plain id string
        // binds that string directly. The codelist check comes first, so a codelist entity binds
        // its code even when its field type is an entity type.
        if (entity.get(fieldId) instanceof DynamicEntity) {
            if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                property = fieldId + ".code";
            } else if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
                property = fieldId + ".id";
            }
        }
        // The jdbcType follows the field type even when the bound value is a nested id or code.
        return "#{" + property + ", javaType=java.lang.Object, jdbcType="
                + CntToSqlTypeEnum.forCode(fieldDef.getFieldType()) + "}";
    }
}
