/*
 * Turns a domain entity graph into rows for per-module reporting tables and writes those rows
 * through MyBatis mappers. toReportingEntities looks up the reporting table definitions for the
 * top-level entity's module. It maps each definition's columns from the entity, then recurses into
 * qualifying referenced entities and child collections, tagging every row with the top-level
 * document id. saveReportingEntities clears every reporting table of that module for the document
 * id, then deletes each row by SID and inserts it again. Table definitions and generated delete
 * statements are kept in the shared GenericCacheManager, keyed by domain and module.
 */
package com.core.cbx.data.reporting;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.reporting.entity.ReportingEntity;
import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;
import com.core.cbx.data.reporting.entity.ReportingFieldDefinition;
import com.core.cbx.data.reporting.mapper.ReportingEntityDefinitionMapper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.jdbc.SqlBuilder;

public final class ReportingModel {

    public static final String RESOURCE_NAME_REPORTING = "reporting";

    private static final CNTLogger LOGGER = LogFactory.getLogger(ReportingModel.class);

    /**
     * Cache region for the per-domain, per-module array of document-level DELETE statements built
     * by buildDeleteSql(String, String).
     */
    private static final String CACHE_NAME_REPORTING_DELETE_SQL = "reportingDeleteSql";

    /**
     * Cache region holding, per "domainId.module" key, a map from entity name to its reporting
     * table definition.
     */
    private static final String CACHE_NAME_REPORTING_ENTITY_DEF = "reportingEntityDef";

    private ReportingModel() {

    }

    /**
     * Returns the reporting table definition for one entity in one module, or null when the module
     * has none for that entity name. All definitions of the domain and module are loaded together
     * and indexed by entity name, so one database read serves every entity of the module; e.g.
     * domain "D1" and module "po" share cache key "D1.po". When the cache manager is not
     * initiated, nothing is cached and each call reloads from the database. If two definitions
     * share an entity name, the later one in the loaded list wins.
     */
    public static ReportingEntityDefinition getReportingEntityDefinition(String domainId, String module,
            String entityName) throws DataException {

        String cacheKey = domainId + "." + module;

        Map<String, ReportingEntityDefinition> entityDefMap = null;

        if (GenericCacheManager.getInstance().isInitiated()) {
            entityDefMap = (Map<String, ReportingEntityDefinition>) GenericCacheManager.getInstance()
                    .get(CACHE_NAME_REPORTING_ENTITY_DEF, cacheKey);
        }

        if (entityDefMap == null) {
            entityDefMap = new HashMap<String, ReportingEntityDefinition>();
            for (ReportingEntityDefinition entityDef : getReportingEntityDefinitions(domainId, module)) {
                entityDefMap.put(entityDef.getEntityName(), entityDef);
            }

            if (GenericCacheManager.getInstance().isInitiated()) {
                GenericCacheManager.getInstance().put(CACHE_NAME_REPORTING_ENTITY_DEF, cacheKey, entityDefMap);
            }

        }
        return entityDefMap.get(entityName);
    }

    /**
     * Opens its own connection rather than taking the caller's, and closes it in finally on every
     * path; any failure is rethrown as DataException code "000001".
     */
    public static List<ReportingEntityDefinition> getReportingEntityDefinitions(String domainId, String module)
            throws DataException {
        Connection conn = null;

        try {
            conn = DaoFactory.getInstance().getConnection();
            return getReportingEntityDefinitionMapper(conn).getReportingEntityDefinitions(domainId, module);
        } catch (Exception e) {
            throw new DataException("000001",
                    "Failed to load reporting entity definition", e);
        } finally {
            DBUtility.close(conn);
        }

    }

    /**
     * Returns null for a null entity, otherwise the flat list of reporting rows for the entity and
     * everything it pulls in, using the entity's own id as the document id and the module of its
     * entity name as the reporting module.
     */
    public static List<ReportingEntity> toReportingEntities(DynamicEntity entity) throws DataException {
        if (entity == null) {
            return null;
        }
        String module = EntityDefManager.getModuleCodeByEntityName(entity.getEntityName());
        return toReportingEntities(module, entity, entity.getId());
    }

    // Recursive conversion; module and docId are those of the top-level entity
    private static List<ReportingEntity> toReportingEntities(String module, DynamicEntity entity, String docId)
            throws DataException {
        // An empty list, not null, is returned for a null entity or one with no reporting
        // definition, so the recursive calls below can addAll the result directly.
        List<ReportingEntity> results = new ArrayList<ReportingEntity>();

        if (entity != null) {
            // The entity's own definition, at its stored version, drives which reference and child
            // fields are walked below.
            EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                    entity.getEntityVersion());
            String domainId = entity.getString("domainId");
            // Looked up under the top-level module, not the entity's own, so a referenced or child
            // entity only produces a row if the top-level module defines a table for it.
            ReportingEntityDefinition rEntityDef = ReportingModel.getReportingEntityDefinition(domainId, module,
                    entity.getEntityName());

            if (rEntityDef != null) {
                LOGGER.debug("Process entity " + entity.getEntityName() + ", id: " + entity.getId());
                // One row per entity; the row's table and domain come from the reporting
                // definition rather than from the entity.
                ReportingEntity re = new ReportingEntity(rEntityDef.getDomainId(), rEntityDef.getTableName());
                re.setDocId(docId);
                re.setEntityName(entity.getEntityName());

                // Column value precedence: a custom class yields null, then a formula, then a
                // direct field mapping. A column with none of these gets the document id only when
                // it is the definition's document-id column, and otherwise stays null. Null-valued
                // columns are still added here and are dropped later by buildInsertSql.
                for (ReportingFieldDefinition rFieldDef : rEntityDef.getFieldDefinitions()) {
                    Object fieldValue = null;
                    if (StringUtils.isNotEmpty(rFieldDef.getCustomClass())) {
                        // TODO: Implement custom field class
                        fieldValue = null;
                    } else if (StringUtils.isNotEmpty(rFieldDef.getFormula())) {
                        // Formulas are evaluated against the current entity, not the top-level
                        // document; an exception leaves the column null and is only logged.
                        ExpressionContext ctx = new ExpressionContext(entity);
                        try {
                            fieldValue = CoreEL.evaluate(rFieldDef.getFormula(), ctx);
                        } catch (Exception e) {
                            // Formula fail does not stop the reporting flow
                            LOGGER.info("Failed to retrieve value by formula: " + rFieldDef.getFormula());
                        }

                    } else if (StringUtils.isNotEmpty(rFieldDef.getMappingField())) {
                        fieldValue = entity.get(rFieldDef.getMappingField());
                    } else {
                        if (StringUtils.equals(rFieldDef.getColumnName(), rEntityDef.getDocIdColumnName()))
                            fieldValue = docId;
                    }

                    re.addField(rFieldDef.getColumnName(), fieldValue);
                }
                results.add(re);

                // Attachment entities are leaves: their file content is read and stored, and their
                // own reference and child fields are not walked.
                if (StringUtils.equals(entity.getEntityName(), "Attachment")) {
                    // Handle attachment content blob
                    InputStream data = null;
                    try {
                        // The file manager is chosen by the attachment's "protocol" value and
                        // resolves its "filePath". If no stream comes back, the content column is
                        // absent from the row. The column name is derived from "fileContent" by
                        // the word-splitting helper and then upper-cased.
                        FileManager fileManager = FileManagerFactory.getInstance()
                                .getFileManager(entity.getString("protocol"));
                        data = fileManager.resolveFile(entity.getString("filePath"));
                        if (data != null)
                            re.addField(
                                    CharacterUtil.separateWordsByCapitalLetterWithUnderscore("fileContent")
                                            .toUpperCase(),
                                    IOUtils.toByteArray(data));
                    } catch (Exception e) {
                        // Any load failure is logged and the row is kept without content; the
                        // stream is closed in finally either way.
                        LOGGER.info("Failed to load attachment BLOB: ", e);
                    } finally {
                        IOUtils.closeQuietly(data);
                    }
                } else {
                    // Handle Parent Object
                    // Parent Object is included as part of the reporting object when
                    // 1. It exists in the same domain (e.g. not user, role, etc)
                    // 2. It is an attachment or image, or a managed field of the same module

                    for (FieldDefinition fieldDef : EntityDefModel.getEntityFieldDefinitions(entityDef)) {

                        // Only fields currently holding a DynamicEntity are followed; nulls and
                        // plain values fail the instanceof check and are skipped.
                        Object obj = entity.get(fieldDef.getFieldId());
                        if (!(obj instanceof DynamicEntity))
                            continue;

                        DynamicEntity headerEntity = (DynamicEntity) obj;
                        if (headerEntity != null && StringUtils.equals(domainId,
                                headerEntity.getString("domainId"))) {
                            String eModule = EntityDefManager.getModuleCodeByEntityName(headerEntity.getEntityName());

                            boolean isAttachment = StringUtils.equals(headerEntity.getEntityName(),
                                    "Attachment");
                            boolean isImage = StringUtils.equals(headerEntity.getEntityName(),
                                    "Image");

                            // Example: with top-level module "po", a managed reference to an
                            // entity of module "po" in the same domain is included and a
                            // non-managed one is not. An Attachment or Image in the same domain is
                            // included whatever its module.
                            if (isAttachment || isImage
                                    || (fieldDef.getManaged() && StringUtils.equals(module, eModule))) {
                                // Recursion keeps the top-level module and document id, so nested
                                // rows are saved and cleared together with the document.
                                List<ReportingEntity> headers = toReportingEntities(module, headerEntity, docId);
                                results.addAll(headers);
                            }
                        }
                    }

                    // Handle Children Object
                    // Children Object is included as part of the reporting object unless
                    // it belongs to another module that has reporting enabled on its own

                    for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {

                        // The latest definition of the looked-up entity type is used, not a
                        // versioned one.
                        EntityDefinition childEntityDef = EntityDefManager
                                .getLatestEntityDefinition(fieldDef.getEntityLookup());
                        String childModule = childEntityDef.getModule();

                        // Check if the child entity should generate reporting
                        // Not System Entity
                        if (!childEntityDef.isSystemEntity()) {
                            // Entity Field & Line Item Field (Same Module)
                            if (!StringUtils.equals(childModule, entityDef.getModule())) {
                                // Separate Entity & Reporting Enabled
                                if (getReportingModules(domainId).contains(childModule)) {
                                    // A child of another module that has reporting enabled in this
                                    // domain is skipped, since that module produces its own rows;
                                    // children of system entities and same-module children are
                                    // always walked.
                                    continue;
                                }

                            }
                        }

                        Collection<DynamicEntity> children = entity
                                .getEntityCollection(fieldDef.getFieldId());
                        // A null or empty collection contributes nothing.
                        if (CollectionUtils.isNotEmpty(children)) {
                            for (DynamicEntity child : children) {
                                results.addAll(toReportingEntities(module, child, docId));
                            }
                        }
                    }
                }

            } else {
                LOGGER.debug("Not found reporting entity definition. module: " + module + ", entity name: "
                        + entity.getEntityName());
            }
        }

        return results;
    }

    /**
     * Reads the comma-separated "system.reporting.module" setting for the domain and splits it
     * into module codes; consulted during conversion to decide whether a child collection is
     * skipped.
     */
    public static List<String> getReportingModules(String domainId) {

        String modules = SystemConfigManager.getInstance().getConfigValue("system.reporting.module", domainId);
        return CharacterUtil.splitToArrayList(modules, ",");

    }

    /**
     * Replaces the stored reporting rows of one document. Every row is taken to share the first
     * row's domain, document id and module, so the list should come from a single
     * toReportingEntities call. The list must not be null; an empty list does nothing. The
     * connection is the caller's and is neither committed nor closed here. Any failure is wrapped
     * in DataException code "000001".
     */
    public static void saveReportingEntities(Connection conn, List<ReportingEntity> reportingEntites)
            throws DataException {

        if (reportingEntites.size() == 0)
            return;

        String module = EntityDefManager.getModuleCodeByEntityName(reportingEntites.get(0).getEntityName());
        String domainId = reportingEntites.get(0).getDomainId();
        String docId = reportingEntites.get(0).getDocId();
        try {

            // First pass clears every reporting table of the module for this document id,
            // including tables for which no row is being written, so rows no longer produced by
            // the entity are removed.
            String[] deleteSql = buildDeleteSql(domainId, module);
            for (String sql : deleteSql) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("sql", sql);
                params.put("id", docId);
                getDynamicEntityMapper(conn).execDelete(params);
            }

            for (ReportingEntity rEntity : reportingEntites) {
                Map<String, Object> params = new HashMap<String, Object>();
                // The row's column values become the bind parameters for both statements below;
                // only the "sql" entry is overwritten between them, so the insert binds the same
                // values.
                params.putAll(rEntity.getFields());

                // Deleting by SID before inserting means a row whose SID is already stored is
                // replaced rather than duplicated; the row's fields must carry an "SID" value for
                // this match.
                String delSql = buildDeleteSql(rEntity);
                params.put("sql", delSql);
                getDynamicEntityMapper(conn).execDelete(params);

                String sql = buildInsertSql(rEntity);
                params.put("sql", sql);
                getDynamicEntityMapper(conn).execInsert(params);

            }

        } catch (Exception e) {
            throw new DataException("000001", "saveReportingEntities()", e);
        }

    }

    /**
     * Builds one "DELETE FROM table WHERE docIdColumn = #{id}" per reporting definition of the
     * domain and module, and caches the array under "domainId-module".
     */
    private static String[] buildDeleteSql(String domainId, String module) throws DataException {
        
        String cacheKey = domainId + "-" + module;
        String[] sql = (String[]) GenericCacheManager.getInstance().get(CACHE_NAME_REPORTING_DELETE_SQL, cacheKey);
        if (sql == null) {

            List<ReportingEntityDefinition> rEntityDefs = getReportingEntityDefinitions(domainId, module);
            sql = new String[rEntityDefs.size()];
            for (int i = 0; i < rEntityDefs.size(); i++) {
                ReportingEntityDefinition rEntityDef = rEntityDefs.get(i);
                StringBuffer sb = new StringBuffer();
                sb.append("DELETE FROM ").append(rEntityDef.getTableName()).append(" WHERE ")
                        .append(rEntityDef.getDocIdColumnName()).append(" = #{").append("id").append("}");
                // Stored in reverse order of the definitions
                sql[rEntityDefs.size() - i - 1] = sb.toString();
            }

            GenericCacheManager.getInstance().put(CACHE_NAME_REPORTING_DELETE_SQL, cacheKey, sql);
        }
        
        return sql;
    }

    /**
     * Row-level delete keyed on the SID column, whose value is bound from the row's own fields.
     */
    private static String buildDeleteSql(ReportingEntity rEntity) throws DataException {
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ").append(rEntity.getTableName()).append(" WHERE SID = #{").append("SID").append("}");
        return sb.toString();
    }

    /**
     * Builds an INSERT listing only columns whose value is non-null, each bound by name; e.g.
     * fields {SID=5, NAME=null, DOC_ID="x"} give columns SID and DOC_ID only. MyBatis SqlBuilder
     * keeps its statement in thread-local state, so BEGIN must come first, and SQL() returns the
     * statement and resets that state.
     */
    private static String buildInsertSql(ReportingEntity rEntity) throws DataException {
        if (rEntity == null)
            return null;

        String sql = null;
        SqlBuilder.BEGIN();
        SqlBuilder.INSERT_INTO(rEntity.getTableName());
        for (Map.Entry<String, Object> entry : rEntity.getFields().entrySet()) {
            if (entry.getValue() != null)
                SqlBuilder.VALUES(entry.getKey(), "#{" + entry.getKey() + "}");
        }

        sql = SqlBuilder.SQL();
        return sql;

    }

    private static ReportingEntityDefinitionMapper getReportingEntityDefinitionMapper(Connection conn)
            throws DataException {
        return DaoFactory.getMapper(conn, ReportingEntityDefinitionMapper.class);
    }

    private static DynamicEntityMapper getDynamicEntityMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, DynamicEntityMapper.class);
    }

}
