/*
 * Copies a row reference from the cell into the entity's _RefRow value as text.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.imp.excel.CellValueUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The class of field converter for "refrow" field.
 * 
 */
public class RefRowFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() {
		Object cellValue = CellValueUtils.getCellValue(cell);
		if (cellValue == null) {
			return;
		}
		String lineNum = "";
		if (cellValue instanceof Double) {
			Double d = (Double) cellValue;
			// Numeric cells are truncated to a whole number, so 12.0 and 12.9 both give "12".
			lineNum = Integer.toString(d.intValue());
		} else {
			lineNum = CellValueUtils.getStringValue(cellValue);
		}
		// A blank reference leaves _RefRow unset.
		if (StringUtils.isBlank(lineNum)) {
			return;
		}
		entity.put("_RefRow", lineNum);
	}
}
