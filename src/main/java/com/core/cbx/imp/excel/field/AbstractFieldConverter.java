/*
 * Holds the import context shared by all cell converters. The caller sets it per cell through the
 * setters: the workbook, sheet, row and cell being read, the entity being built, and maps and
 * lists shared across the whole import. Subclasses read these fields in process(). debug and error
 * prefix messages with the cell's spreadsheet reference, so cell must be set before either is
 * called.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.imp.MessageLogger;
import com.core.cbx.imp.excel.RefKeyField;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public abstract class AbstractFieldConverter implements FieldConverter {
	/**
	 * %1$s is the column letters, %2$s the one-based row number and %3$s the message; column index
	 * 2 on row index 4 gives "[Cell C5]".
	 */
	private static final String ERROR_MESSAGE = "ERROR:[Cell %1$s%2$s]: %3$s";
	private static final String DEBUG_MESSAGE = "DEBUG:[Cell %1$s%2$s]: %3$s";
	
	protected final CNTLogger logger = LogFactory.getLogger(getClass());

	protected MessageLogger msgLogger;

	/**
	 * Keyed by the key cell's text and shared across converters: DbKeyFieldConverter adds entries
	 * and EntityFieldConverter reads them for RefKey columns.
	 */
	protected Map<String,DynamicEntity> refEntityMap;
	protected List<RefKeyField> notFoundRefKeyFields;
	protected Workbook workbook;
	
	protected Sheet sheet;
	protected Row row;
	protected Cell cell;
	
	protected DynamicEntity entity;
	protected List<RefKeyField> refEntityFields;
	/**
	 * Maps a row's new entity to the canceled database record it stands for, filled in by
	 * DbKeyFieldConverter.
	 */
	protected Map<DynamicEntity, DynamicEntity> cancelEntityMap;

	@Override
	public void setMsgLogger(MessageLogger msgLogger) {
		this.msgLogger = msgLogger;
	}
	
	@Override
	public void setRefEntityMap(Map<String, DynamicEntity> refEntityMap) {
		this.refEntityMap = refEntityMap;
	}

	@Override
	public void setNotFoundRefKeyFields(List<RefKeyField> notFoundRefKeyFields) {
		this.notFoundRefKeyFields = notFoundRefKeyFields;
	}
	
	@Override
	public void setEntity(DynamicEntity entity) {
		this.entity = entity;
	}

	@Override
	public void setWorkbook(Workbook workbook) {
		this.workbook = workbook;
	}

	@Override
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	@Override
	public void setRow(Row row) {
		this.row = row;
	}

	@Override
	public void setCell(Cell cell) {
		this.cell = cell;
	}

	@Override
	public DynamicEntity getEntity() {
		return entity;
	}

	protected void debug(String message) {
		logger.debug(String.format(DEBUG_MESSAGE, 
				CellReference.convertNumToColString(cell.getColumnIndex()), 
				cell.getRowIndex() + 1, message));
	}

	protected void error(String message) {
		logger.error("ERROR", String.format(ERROR_MESSAGE,
				CellReference.convertNumToColString(cell.getColumnIndex()), 
				cell.getRowIndex() + 1, message));
	}
	
	/**
	 * Passes the exception along, so its stack trace is logged with the cell-prefixed message.
	 */
	protected void error(Exception e) {
		logger.error("ERROR", String.format(ERROR_MESSAGE,
				CellReference.convertNumToColString(cell.getColumnIndex()), 
				cell.getRowIndex() + 1, e.getMessage()), e);
	}

	public void setRefEntityFields(List<RefKeyField> refEntityFields) {
		this.refEntityFields = refEntityFields;
	}
	
	@Override
	public void setCancelEntityMap(Map<DynamicEntity, DynamicEntity> cancelEntityMap) {
		this.cancelEntityMap = cancelEntityMap;
	}
}
