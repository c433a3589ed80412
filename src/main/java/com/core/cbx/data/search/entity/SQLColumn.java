/*
 * Describes one column in a generated SQL statement: a data type code, a nullability flag, the
 * column name, its alias and a case-sensitivity mode, with the table alias inherited from
 * SQLStatementElement. Equality and hashing combine the inherited alias check with the column's
 * own fields and leave case sensitivity out, so two columns that differ only in that mode compare
 * equal.
 */
package com.core.cbx.data.search.entity;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SQLColumn extends SQLStatementElement {
	/**
	 * Codes held in dataType; the constructors and setDataType store any int without checking it
	 * against these.
	 */
	public static final int TYPE_UNDEFINED = 0;
	public static final int TYPE_INT       = 1;
	public static final int TYPE_STRING    = 2;
	public static final int TYPE_DATE      = 3;
	public static final int TYPE_DATETIME  = 4;

    public static final String STRING_INT      = "INT";
    public static final String STRING_STRING   = "STRING";
    public static final String STRING_DATE     = "DATE";
    public static final String STRING_DATETIME = "DATETIME";

	/**
	 * Codes held in caseSensitivity; the no-argument and five-argument constructors both default
	 * it to CASE_SENSITIVE_NONE.
	 */
	public static final int CASE_SENSITIVE_NONE  = 0;
	public static final int CASE_SENSITIVE_UPPER = 1;
	public static final int CASE_SENSITIVE_LOWER = 2;
	public static final int CASE_INSENSITIVE     = 3;

	private int dataType;
	private boolean isNull;
	private String column;
	private String columnAlias;
	private int caseSensitivity;

	public SQLColumn() {
	    // Leaves table alias, column and column alias null, dataType 0 (TYPE_UNDEFINED) and isNull
	    // false.
	    super(null);
	    this.caseSensitivity = CASE_SENSITIVE_NONE;
    }

	public SQLColumn(int dataType, boolean isNull, String column, String columnAlias, String tableAlias) {
	    this(dataType, isNull, column, columnAlias, tableAlias, CASE_SENSITIVE_NONE);
    }

	public SQLColumn(int dataType, boolean isNull, String column, String columnAlias, String tableAlias, int caseSensitivity) {
		super(tableAlias);
		this.dataType = dataType;
		this.isNull = isNull;
		this.column = column;
		this.columnAlias = columnAlias;
		this.caseSensitivity = caseSensitivity;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
	    this.column = column;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
	    this.columnAlias = columnAlias;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
	    this.dataType = dataType;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setIsNull(boolean isNull) {
	    this.isNull = isNull;
	}

	public void setCaseSensitivity(int caseSensitivity) {
	    this.caseSensitivity = caseSensitivity;
    }

	public int getCaseSensitivity() {
	    return this.caseSensitivity;
    }

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		boolean equal = false;
		if (obj instanceof SQLColumn) {
		    SQLColumn sqlColumn = (SQLColumn)obj;
			// super.equals matches the table aliases; StringUtils.equals is null-safe, so two null
			// aliases or two null names count as equal.
			if (super.equals(obj) && StringUtils.equals(columnAlias, sqlColumn.getColumnAlias())
					&& StringUtils.equals(column, sqlColumn.getColumn())
					&& dataType == sqlColumn.getDataType() && isNull == sqlColumn.isNull()) {
				equal = true;
			}
		}

		return equal;
	}

	public int hashCode() {
		// Uses the same seeds as the superclass but leaves out the table alias, so columns equal
		// under equals still hash alike, while columns differing only by table alias collide.
		return new HashCodeBuilder(17, 37).append(getColumnAlias()).append(
				getColumn()).append(getDataType()).append(isNull())
				.toHashCode();
	}

	public String toString() {
		return "SQLColumn : dataType=" + dataType + " isNull=" + isNull + " column=" + column + " columnAlias=" + columnAlias + " caseSensitivity="
        + caseSensitivity + " tableAlias=" + tableAlias;
	}
}
