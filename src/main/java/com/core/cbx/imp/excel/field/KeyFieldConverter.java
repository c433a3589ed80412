package com.core.cbx.imp.excel.field;

import com.core.cbx.imp.excel.CellValueUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The class of field converter for child support
 * 
 */
public class KeyFieldConverter extends AbstractFieldConverter {

	@Override
	public void process() {
		// A non-empty key registers this row's entity so later rows can refer to it; a repeated
		// key replaces the earlier entity.
		String key = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isEmpty(key)) {
			return;
		}
		refEntityMap.put(key, entity);
	}
}
