/*
 * Base for statement parts that carry a table alias; equality and hash code depend on that alias
 * alone.
 */
package com.core.cbx.data.search.entity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class SQLStatementElement {
	protected String tableAlias;

	public SQLStatementElement(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		boolean equal = false;
		if (obj instanceof SQLStatementElement) {
		    SQLStatementElement sqlStmtElment = (SQLStatementElement)obj;
			// Null-safe: two null aliases match, and any subclass instance with the same alias
			// passes this check.
			if (StringUtils.equals(sqlStmtElment.getTableAlias(), tableAlias)) {
				equal = true;
			}
		}

		return equal;
	}

	/**
	 * calculate the hash code
	 *
	 * @return the hash code
	 */
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(getTableAlias())
				.toHashCode();
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String toString() {
		// Lists every field by reflection, including those a subclass declares.
		return ToStringBuilder.reflectionToString(this);
	}
}
