/*
 * Rewrites every SELECT just before it is prepared by passing its SQL through a fixed chain of
 * injectors. intercept collapses whitespace and builds one shared map holding the row bounds, the
 * configured dialect and the parameter object. A first injector reads the SQL without changing it;
 * each remaining injector then receives the previous one's output. The final text is written back
 * into the BoundSql, while other statement types pass through untouched. The dialect comes from
 * setProperties, which MyBatis calls with the plugin's configured properties.
 */
package com.core.cbx.mybatis.plugin;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.mybatis.dialect.Dialect;
import com.core.cbx.mybatis.plugin.sql.CustomFieldSqlInjector;
import com.core.cbx.mybatis.plugin.sql.DeniedFieldsSqlInjector;
import com.core.cbx.mybatis.plugin.sql.PaginationSqlInjector;
import com.core.cbx.mybatis.plugin.sql.SelectCountSqlInjector;
import com.core.cbx.mybatis.plugin.sql.SelectFieldsSqlInjector;
import com.core.cbx.mybatis.plugin.sql.TableAliasParseInjector;
import com.core.cbx.mybatis.plugin.sql.TableAliasSqlInjector;
import com.core.cbx.util.ReflectUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.executor.statement.PreparedStatementHandler;
import org.apache.ibatis.executor.statement.RoutingStatementHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.RowBounds;

/**
 * Description: StatementInterceptor <br>
 * Used to do the interceptor of mapper <br>. 
 * </p>
 */
@Intercepts({ @Signature(
        type = StatementHandler.class, method = "prepare", args = {Connection.class}) })
public class StatementInterceptor implements Interceptor {

    /**
     * <code>LOGGER</code> this is logger for this interceptor.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(StatementInterceptor.class);

    // Field of RoutingStatementHandler that holds the concrete handler, read by reflection.
    private static final String ATTR_DELEGATE = "delegate";

    private static final String ATTR_SQL = "sql";

    // Collapses runs of spaces, line feeds and carriage returns into one space; tabs are not
    // included.
    private static final String REGEX_BLANK_CHAR = "[ \\n\\r]+";

    /**
     * <code>dialect</code> the database dialect, created from the "dialect" property
     */
    private Dialect dialect;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        String beforeSql = null;
        RoutingStatementHandler statement = (RoutingStatementHandler) invocation.getTarget();
        PreparedStatementHandler handler = (PreparedStatementHandler) ReflectUtil.getFieldValue(statement, ATTR_DELEGATE);
        // The mapped statement is read from the delegate only to learn the command type.
        MappedStatement ms = (MappedStatement) ReflectUtil.getFieldValue(handler, "mappedStatement");
        // Only SELECT statements are rewritten and timed.
        if (ms.getSqlCommandType() == SqlCommandType.SELECT) {
            
            long t1=DateTime.now().getMilliseconds(TimeZone.getDefault());
            
            try {
                // Row bounds come from the handler field whose name is the same constant used as
                // their map key.
                RowBounds rowBounds = (RowBounds) ReflectUtil.getFieldValue(handler, InteceptorConstants.KEY_ROW_BOUNDS);
                BoundSql boundSql = statement.getBoundSql();
                String sql = boundSql.getSql();
                beforeSql = sql;
                // Every injector sees single-spaced, trimmed SQL.
                sql = sql.replaceAll(REGEX_BLANK_CHAR, " ");
                sql = StringUtils.trim(sql);
                Map<String, Object> injectParams = new HashMap<String, Object>();
                injectParams.put(InteceptorConstants.KEY_ROW_BOUNDS, rowBounds);
                injectParams.put(InteceptorConstants.KEY_DIALECT, dialect);
                // the map of parameter object of method.
                // a plain copy: MyBatis' parameter maps throw on the optional keys the injectors read
                Object paramObj = handler.getParameterHandler().getParameterObject();
                // A parameter object that is not a Map is stored as it is.
                injectParams.put(InteceptorConstants.KEY_PARAM_OBJ, paramObj instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) paramObj) : paramObj);

                // not update any variable here. for get all table alias.
                new TableAliasParseInjector().inject(sql, injectParams);
                
                // Order matters: each injector receives the previous one's SQL and the same
                // injectParams map, so anything one stores there is visible to those after it, and
                // pagination runs last.
                sql = new CustomFieldSqlInjector().inject(sql, injectParams);
                sql = new SelectCountSqlInjector().inject(sql, injectParams);
                sql = new SelectFieldsSqlInjector().inject(sql, injectParams);
                sql = new DeniedFieldsSqlInjector().inject(sql, injectParams);
                sql = new TableAliasSqlInjector().inject(sql, injectParams);
                sql = new PaginationSqlInjector().inject(sql, injectParams);
                
                // BoundSql has no setter for its SQL, so the rewritten text is set by reflection.
                ReflectUtil.setFieldValue(boundSql, ATTR_SQL, sql);
            } catch (Exception e) {
                // On any failure the original SQL and the parameters are logged at debug level and
                // the error is rethrown as a DataException, so the statement is never prepared.
                LOGGER.debug("Sql before interceptor: " + beforeSql);
                LOGGER.debug("Parameters: "
                        + handler.getParameterHandler().getParameterObject());
                throw new DataException("000001", "Error during process SQL script"
                        , e);
            }
            
            // The elapsed time covers only the rewrite, not execution, and is logged only when the
            // rewrite succeeds.
            t1 = DateTime.now().getMilliseconds(TimeZone.getDefault())-t1;
            LOGGER.debug("StatementInterceptor.intercept() used: "+t1+"ms");
            
        }

        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // The property must name a class with a public no-argument constructor; a missing property
        // or any creation failure becomes an IllegalArgumentException.
        String dialectClass = properties.getProperty(InteceptorConstants.KEY_DIALECT);
        try {
            dialect = (Dialect) Class.forName(dialectClass).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create dialect instance by dialect class:"
                    + dialectClass, e);
        }
    }

}
