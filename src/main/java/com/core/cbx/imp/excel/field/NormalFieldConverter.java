package com.core.cbx.imp.excel.field;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.imp.excel.CellValueUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * The class of field converter for plain cell values, converting date,
 * boolean and text fields as needed
 * 
 */
public class NormalFieldConverter extends AbstractFieldConverter {

	private final FieldDefinition fieldDef;

	public NormalFieldConverter(FieldDefinition fieldDef) {
		this.fieldDef = fieldDef;
	}

	@Override
	public void process() {
		Object value = CellValueUtils.getCellValue(cell);
		if (value == null) {
			return;
		}
		String fieldType = fieldDef.getFieldType();
		// Excel stores dates as numeric serial values, so a Double in a date field is turned into
		// a Java date; other value types pass through unchanged.
		if (EntityDefModel.isDateFieldType(fieldType) && value instanceof Double) {
			value = DateUtil.getJavaDate((Double) value);
		}
		// NOTE: convert the cell value to a boolean for boolean fields
		if (EntityDefModel.isBooleanFieldType(fieldType)) {
			value = CellValueUtils.getBooleanValue(value);
		}
		// NOTE: discard blank value for fields with TEXT type
		if (EntityDefModel.isTextType(fieldType)) {
			// Blank text leaves the existing field value as it is instead of overwriting it with
			// an empty string.
			if (StringUtils.isBlank(CellValueUtils.getStringValue(value))) {
				return;
			}
			value = CellValueUtils.getStringValue(value);
		}
		entity.putValue(fieldDef.getFieldId(), value);
	}
}
