/*
 * One step that rewrites an SQL string using values from a shared parameter map.
 */
package com.core.cbx.mybatis.plugin.sql;

import com.core.cbx.data.exception.DataException;

import java.util.Map;

public interface SqlInjector
{

	public String inject(String sql, Map<String, Object> parameters) throws DataException;

}
