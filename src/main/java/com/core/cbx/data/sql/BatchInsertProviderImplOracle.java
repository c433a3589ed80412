/*
 * Builds Oracle batch INSERT statements for a collection of dynamic entities: one into the
 * entity's custom table for non-product fields, one into its product table for product fields.
 * Each public method gets the SQL from a private builder, strips the leading INSERT keyword and
 * returns it with the untouched collection under the keys "sql" and "entities". Each builder reads
 * the entity definition of the first entity only, so every column and placeholder comes from that
 * one definition. The builders use MyBatis SqlBuilder's per-thread state, so BEGIN must run before
 * the clauses and SQL() must come last on the same thread.
 */
package com.core.cbx.data.sql;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.CntToSqlTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SqlBuilder;

/** Batch Insert Provider for Oracle Database
 *
 */
class BatchInsertProviderImplOracle extends BatchInsertProvider {

    /*key for sql in the returning map */
    private static final String KEY_SQL = "sql";

    /*key for data object in the returning map*/
    private static final String KEY_ENTITIES = "entities";

    /**
     * Prefix removed from the generated statement, so the returned SQL starts at " INTO ...".
     */
    private static final String KEY_INSERT = "INSERT";

    @Override
    public Map<String, Object> provideBatchInsertProductFieldsParams(
            final Collection<? extends DynamicEntity> entities) throws DataException {

        Map<String, Object> params = new HashMap<String, Object>();
        String sql = getBatchInsertProductFieldSql(entities);
        // If the collection is empty the builder returns "", and substringAfter of "" also yields
        // "", so the map then holds an empty SQL string.
        sql = StringUtils.substringAfter(sql, KEY_INSERT);
        params.put(KEY_SQL, sql);
        params.put(KEY_ENTITIES, entities);
        return params;
    }

    @Override
    public Map<String, Object> provideBatchInsertCustomFieldsParams(
            final Collection<? extends DynamicEntity> entities) throws DataException {

        Map<String, Object> params = new HashMap<String, Object>();
        String sql = getBatchInsertCustomFieldSql(entities);
        sql = StringUtils.substringAfter(sql, KEY_INSERT);
        params.put(KEY_SQL, sql);
        params.put(KEY_ENTITIES, entities);
        return params;
    }

    /*
     * generate the SQL statement for inserting entity custom fields for Oracle
     * Database
     */
    private String getBatchInsertCustomFieldSql(final Collection<? extends DynamicEntity> entities)
            throws DataException {

        // An empty or null collection returns "" before SqlBuilder is touched, which leaves any
        // thread-local builder state alone.
        if (CollectionUtils.isEmpty(entities)) {
            return "";
        }

        // Only the first element decides the entity name and version, and so the table and columns
        // for the whole batch.
        DynamicEntity entity = entities.iterator().next();
        String entityName = entity.getEntityName();
        Integer entityVersion = entity.getEntityVersion();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);

        // Resets the thread-local builder, so clauses from an earlier unfinished build on this
        // thread are not mixed in.
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(entityDef.getCustomTableName());

        List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
        // These three fixed columns are written only to the custom table; the product builder has
        // no such columns.
        SqlBuilder.VALUES("ID", "#{e.id, jdbcType=CHAR}");
        SqlBuilder.VALUES("DOMAIN_ID", "#{e.domainId, jdbcType=NVARCHAR}");
        SqlBuilder.VALUES("REF_ENTITY_NAME", "#{e.entityName, jdbcType=NVARCHAR}");
        for (int i = 0, fieldDefsLength = fieldDefs.size(); i < fieldDefsLength; i++) {
            FieldDefinition fieldDef = fieldDefs.get(i);
            String fieldName = fieldDef.getFieldId();
            String fieldType = fieldDef.getFieldType();
            String columnType = fieldDef.getColumnType();

            // skip fields without column type, children type fields and product fields
            if (StringUtils.isEmpty(columnType) || EntityDefModel.isChildrenType(fieldType)
                    || fieldDef.isProductField()) {
                continue;
            }

            String columnName = fieldDef.getColumnName();
            String sqlType = CntToSqlTypeEnum.forCode(fieldType);
            // For an entity-typed field holding DynamicEntity objects, a field "vendor" with SQL
            // type T becomes "#{e.vendor.id, jdbcType=T}", so only the referenced entity's id is
            // bound.
            if (this.isEntityType(fieldDef, entities)) {
                // entity type, fetch id value
                SqlBuilder.VALUES(columnName,
                        new StringBuilder().append("#{e.").append(fieldName).append(".").append("id")
                                .append(", jdbcType=").append(sqlType).append("}").toString());
            } else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                // codelist type, fetch code value
                SqlBuilder.VALUES(columnName,
                        new StringBuilder().append("#{e.").append(fieldName).append(".").append("code")
                                .append(", jdbcType=").append(sqlType).append("}").toString());
            } else {
                // Any other field binds its own value directly as "#{e.<fieldId>,
                // jdbcType=<type>}".
                SqlBuilder.VALUES(columnName, "#{e." + fieldName + ", jdbcType=" + sqlType + "}");
            }

        }
        // SQL() renders the statement in the form "INSERT INTO table (cols) VALUES (vals)", with
        // columns in definition order.
        return SqlBuilder.SQL();
    }

    /*
     * generate the SQL statement for inserting entity product fields for Oracle
     * Database
     */
    private String getBatchInsertProductFieldSql(final Collection<? extends DynamicEntity> entities) throws DataException {

        if (CollectionUtils.isEmpty(entities)) {
            return "";
        }

        DynamicEntity entity = entities.iterator().next();
        String entityName = entity.getEntityName();
        Integer entityVersion = entity.getEntityVersion();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);

        SqlBuilder.BEGIN();
        // The same steps as the custom builder, but this one targets the product table.
        SqlBuilder.INSERT_INTO(entityDef.getProductTableName());

        List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
        for (int i = 0, fieldDefsLength = fieldDefs.size(); i < fieldDefsLength; i++) {
            FieldDefinition fieldDef = fieldDefs.get(i);
            String fieldType = fieldDef.getFieldType();
            String columnType = fieldDef.getColumnType();

            // skip fields without column type, children type fields and
            // non-product fields
            if (StringUtils.isEmpty(columnType) || EntityDefModel.isChildrenType(fieldType)
                    || !fieldDef.isProductField()) {
                continue;
            }

            String columnName = fieldDef.getColumnName();
            String fieldName = fieldDef.getFieldId();
            String sqlType = CntToSqlTypeEnum.forCode(fieldType);
            if (this.isEntityType(fieldDef, entities)) {
                // entity type, fetch id value
                SqlBuilder.VALUES(columnName,
                        new StringBuilder().append("#{e.").append(fieldName).append(".").append("id")
                                .append(", jdbcType=").append(sqlType).append("}").toString());
            } else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                // codelist type, fetch code value
                SqlBuilder.VALUES(columnName,
                        new StringBuilder().append("#{e.").append(fieldName).append(".").append("code")
                                .append(", jdbcType=").append(sqlType).append("}").toString());
            } else {
                SqlBuilder.VALUES(columnName, "#{e." + fieldName + ", jdbcType=" + sqlType + "}");
            }
        }
        return SqlBuilder.SQL();
    }

    /*Helper method to check an entity field is Entity Type or not*/
    private boolean isEntityType(final FieldDefinition fieldDef, Collection<? extends DynamicEntity> entities)
            throws DataException {
        // Only fields whose declared type is an entity type are examined; every other field
        // returns false here.
        if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
            // Scans the batch in iteration order, so the first entity with a non-null value for
            // this field decides for all of them.
            for (DynamicEntity e : entities) {
                Object fieldObj = e.get(fieldDef.getFieldId());
                if (fieldObj != null) {
                    // the first non-null value decides whether it holds an entity object
                    return fieldObj instanceof DynamicEntity;
                }
            }
        }
        // Also reached when every entity holds null for the field, so an all-null entity field is
        // bound as a plain value.
        return false;
    }

}
