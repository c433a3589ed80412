/*
 * Rewrites a statement's SQL just before it is prepared, removing select-list columns that map to
 * fields listed as denied. intercept reads a denied-field collection and an entity name from a Map
 * parameter object, upper-cases the SQL, turns line breaks into spaces, and passes it to
 * getDeniedFiledsSql. That method builds a table-to-alias map once. Then, for each denied field
 * the entity definition knows, it cuts that column's alias-qualified select item out with a regex.
 * Finally it removes the comma left before FROM. The result is written back into the BoundSql
 * before the invocation proceeds.
 */
package com.core.cbx.mybatis.plugin;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.ReflectUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

/**
 * Description: DeniedFieldsFilteringInterceptor use to filter the custom fields
 * that user cannot access.
 * </p>
 */
@Intercepts({@Signature(type = StatementHandler.class, method = "prepare", args = Connection.class)})
public class DeniedFieldsFilteringInterceptor implements Interceptor {

    // Field of RoutingStatementHandler that holds the concrete handler; it is read by reflection.
    private static final String ATTR_DELEGATE = "delegate";
    
    private static final String ATTR_DIALECT = "dialect";
    
    // Key of the entity name in the parameter map; that name loads the definition mapping field
    // ids to columns and tables.
    private static final String ATT_ENTITY_NAME = "entityName";
    
    private static final String ATTR_SQL = "sql"; 
    
    // Only a Collection stored under this key triggers the rewrite.
    private static final String ATTR_DENIED_FIELDS = "deniedFields";

    // Finds table and alias pairs after FROM, JOIN or a comma; the lookahead keeps a keyword from
    // being taken as a table name, so 'FROM X T' yields X mapped to T.
    private static final String REGEX_TABLE_ALIAS = "[FROM|JOIN]*(,|, | )(?!FROM\\b|JOIN\\b)"
            + "[A-Z0-9_]+\\s[A-Z0-9_]+";

    // Template whose placeholder becomes ALIAS.COLUMN; the alternatives consume a trailing comma,
    // an ' AS ' alias or a space, or stop just before ' FROM' so the last select item can match
    // too.
    private static final String REGEX_COLUMN_FIELD = "{ALIAS.COLUMN}(,|, | AS | (?!FROM\\b)|(?= FROM\\b))[A-Z0-9_',]*";

    // Matches a comma followed by spaces and FROM, which is what remains when the last select item
    // has been cut.
    private static final String REGEX_FROM = ",[ ]+FROM";

    @Override
    public Object intercept(Invocation invocation) throws Throwable {

        RoutingStatementHandler statement = (RoutingStatementHandler) invocation.getTarget();
        // The cast assumes the delegate is a prepared-statement handler.
        PreparedStatementHandler handler =  (PreparedStatementHandler)ReflectUtil.getFieldValue(statement, ATTR_DELEGATE);
        BoundSql boundSql = statement.getBoundSql();  
        String sql = boundSql.getSql(); 
        boolean sqlUpdated = false;     
        // A non-Map or null parameter object leaves the SQL untouched.
        Object paramObj = handler.getParameterHandler().getParameterObject();

        if (paramObj != null && paramObj instanceof Map) {
            Map params = (Map) paramObj;
            Object deniedFieldsObj = params.get(ATTR_DENIED_FIELDS);
            String entityName = (String) params.get(ATT_ENTITY_NAME);

            if (deniedFieldsObj != null && deniedFieldsObj instanceof Collection) {
                // The patterns expect upper case and single-line text, so the whole statement is
                // upper-cased and its line breaks become spaces.
                sql = StringUtils.upperCase(sql);
                sql = StringUtils.replace(sql, "\n", " ");
                sql = StringUtils.replace(sql, "\r", " ");
                sql = getDeniedFiledsSql(sql, entityName, (Collection<String>) deniedFieldsObj);
                // This is set even for an empty collection, so the upper-cased, flattened SQL is
                // written back in that case too.
                sqlUpdated = true;
            }

        }
        if(sqlUpdated){
            // BoundSql offers no setter for its SQL, so the field is written by reflection.
            ReflectUtil.setFieldValue(boundSql, ATTR_SQL, sql);
        }
        return invocation.proceed();

    }

    /**
     * Get denied field sql
     * 
     * @param sql
     * @param entityName
     * @param deniedFields
     * @return
     * @throws DataException
     */
    private String getDeniedFiledsSql(String sql, String entityName,
            Collection<String> deniedFields) throws DataException {
        String localSql = new String(sql);
        // A null or empty collection returns the SQL unchanged and skips alias parsing and
        // refinement.
        boolean hasDeniedFields = !CollectionUtils.isEmpty(deniedFields);
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        FieldDefinition fieldDef = null;

        if (hasDeniedFields) {
            // Aliases are parsed once, before any field is removed, and every field's removal uses
            // the same map.
            Map<String, String> tableAlias = this.getTableAlias(localSql);
            for (Iterator<String> it = deniedFields.iterator(); it.hasNext();) {
                String fieldId = it.next();
                // Field ids unknown to the entity definition are skipped without error.
                if (entityDef.getFieldDefinition(fieldId) != null) {
                    fieldDef = entityDef.getFieldDefinition(fieldId);
                    localSql = this.filterDeniedFields(localSql, entityDef, fieldDef, tableAlias);
                }
            }
            // Runs once, after all removals, to clear any comma left before FROM.
            localSql = this.refineSql(localSql);
        }

        return localSql;
    }

    /**
     * Get all table alias from SQL
     * 
     * @param sql
     * @return
     */
    private Map<String, String> getTableAlias(String sql) {
        Map<String, String> tableAlias = new HashMap<String, String>();

        String regex = REGEX_TABLE_ALIAS;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sql);
        boolean result = matcher.find();

        if (result) {
            do {
                String word = matcher.group();
                // These strip the keyword or comma prefix that the pattern includes in the match.
                word = StringUtils.replace(word, "FROM ", "");
                word = StringUtils.replace(word, "JOIN ", "");
                word = StringUtils.replace(word, ", ", "");
                word = StringUtils.replace(word, ",", "");

                // The table name is everything before the last space and the alias everything
                // after, so 'X T' maps X to T; a table that appears twice keeps its last alias.
                String tableName = StringUtils.substringBeforeLast(word, " ");
                String alias = StringUtils.substringAfterLast(word, " ");
                tableAlias.put(tableName, alias);
                result = matcher.find();
            } while (result);
        }
        return tableAlias;
    }

    /**
     * Filter denied fields
     * 
     * @param sql
     * @param entityDef
     * @param fieldDef
     * @param tableAliasMap
     * @return
     * @throws DataException
     */
    private String filterDeniedFields(String sql, EntityDefinition entityDef,
            FieldDefinition fieldDef, Map<String, String> tableAliasMap) throws DataException {
        String localSql = new String(sql);
        // Product fields live in the entity's product table and all other fields in its custom
        // table, so the column is qualified with that table's alias.
        boolean isProductField = fieldDef.isProductField();
        String tableName = "";
        if (isProductField) {
            tableName = entityDef.getProductTableName();
        } else {
            tableName = entityDef.getCustomTableName();
        }

        String tableAlias = tableAliasMap.get(tableName);

        // A missing alias aborts the whole statement with a DataException instead of leaving the
        // column in place.
        if (StringUtils.isEmpty(tableAlias)) {
            throw new DataException("050002", "Failed to get the table alias");
        }

        // Example: with alias T and column C1, 'SELECT T.C1, T.C2 FROM X T' yields the match
        // 'T.C1,'. If C2 were denied instead, the match is 'T.C2' before ' FROM', leaving 'T.C1,
        // FROM', which refineSql turns into 'T.C1 FROM'.
        String ACTUAL_REGEX_COLUMN_FILED = StringUtils.replace(REGEX_COLUMN_FIELD,
                "{ALIAS.COLUMN}", tableAlias + "." + fieldDef.getColumnName());
        
        String regex = ACTUAL_REGEX_COLUMN_FILED;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(localSql);
        boolean result = matcher.find();

        if (result) {
            do {
                String word = matcher.group();
                // replace removes every occurrence of the matched text, while the matcher keeps
                // scanning the string it was created on.
                localSql = StringUtils.replace(localSql, word, "");
                result = matcher.find();
            } while (result);
        }

        return localSql;
    }

    /**
     * Filter ',' before 'FROM'
     * 
     * @param sql
     * @return
     */
    private String refineSql(String sql) {
        String localSql = new String(sql);
        String regex = REGEX_FROM;
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(localSql);
        boolean result = matcher.find();

        if (result) {
            do {
                String word = matcher.group();
                // Each distinct match is replaced everywhere it occurs with a single ' FROM'.
                localSql = StringUtils.replace(localSql, word, " FROM");
                result = matcher.find();
            } while (result);
        }

        return localSql;

    }

    @Override
    public Object plugin(Object target) {
        // Wraps the target so that intercept runs for the prepare calls declared in @Intercepts.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // NOTE : this method is required. Do nothing here.
    }

}
