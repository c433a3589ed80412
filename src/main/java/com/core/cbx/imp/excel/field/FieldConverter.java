/*
 * The contract for per-column cell converters. The caller passes shared import state and the
 * current workbook, sheet, row, cell and entity through the setters, then calls process, which
 * writes the cell's value into the entity.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;
import com.core.cbx.imp.excel.RefKeyField;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public interface FieldConverter {
	public void process();

	public void setMsgLogger(MessageLogger messageLogger);

	public void setRefEntityMap(Map<String, DynamicEntity> refEntityMap);
	
	public void setNotFoundRefKeyFields(List<RefKeyField> notFoundRefKeyFields);
	
	public void setRefEntityFields(List<RefKeyField> refEntityFields);
	
	public void setWorkbook(Workbook workbook);

	public void setSheet(Sheet sheet);

	public void setRow(Row row);

	public void setCell(Cell cell);

	public void setEntity(DynamicEntity entity);
	
	/**
	 * This may not be the entity given to setEntity, because DbKeyFieldConverter replaces it with
	 * a database record.
	 */
	public DynamicEntity getEntity();

	public void setCancelEntityMap(Map<DynamicEntity, DynamicEntity> cancelEntityMap);
}
