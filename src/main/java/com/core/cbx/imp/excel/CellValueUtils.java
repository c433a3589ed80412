package com.core.cbx.imp.excel;

import java.math.BigDecimal;

import org.apache.commons.lang.BooleanUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellReference;

/**
 * Reads plain Java values out of Excel cells for the field converters.
 * <p>
 * A cell gives a String, a Double (numbers and dates alike, since Excel stores dates as numbers),
 * a Boolean, or null for a missing, blank or error cell. Formula cells give their cached result.
 */
public final class CellValueUtils {

	/**
	 * Holds static helpers only, so no instance is ever created.
	 */
	private CellValueUtils() {
	}

	/**
	 * @param cell the cell, may be null
	 * @return the cell value as String, Double or Boolean; null for a null, blank or error cell
	 */
	public static Object getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType cellType = cell.getCellType();
		// The formula itself is not evaluated here; the result Excel saved with the file is used.
		if (cellType == CellType.FORMULA) {
			// An errored formula keeps ERROR as its cached type and falls to the default branch,
			// giving null.
			cellType = cell.getCachedFormulaResultType();
		}
		switch (cellType) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			// A date cell also lands here as its serial number, not as a date object.
			return Double.valueOf(cell.getNumericCellValue());
		case BOOLEAN:
			return Boolean.valueOf(cell.getBooleanCellValue());
		default:
			// BLANK and ERROR (e.g. #DIV/0!) cells carry no usable value.
			return null;
		}
	}

	/**
	 * @param cell the cell, may be null
	 * @return the cell value as text, see {@link #getStringValue(Object)}; null when the cell has
	 *         no value
	 */
	public static String getStringCellValue(Cell cell) {
		return getStringValue(getCellValue(cell));
	}

	/**
	 * Turns a cell value into text. Numbers are written without a needless fraction or exponent, so
	 * a key typed as 12 (read as 12.0) gives "12" and 0.5 gives "0.5".
	 * 
	 * @param value a value from {@link #getCellValue(Cell)}
	 * @return the text, or null for null
	 */
	public static String getStringValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Double) {
			// BigDecimal.valueOf goes through Double.toString, so 12.0 gives "12" and 1.0E10 gives
			// "10000000000" instead of "1E+10".
			return BigDecimal.valueOf((Double) value).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	/**
	 * Turns a cell value into a Boolean: a Boolean as it is, a number as true unless it is 0, and
	 * text as true for "true", "t", "yes", "y", "on" or "1" (any case), otherwise false.
	 * 
	 * @param value a value from {@link #getCellValue(Cell)}
	 * @return the Boolean, or null for null
	 */
	public static Boolean getBooleanValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			// NaN is not equal to 0, so a NaN value gives true.
			return Boolean.valueOf(((Number) value).doubleValue() != 0);
		}
		String text = value.toString().trim();
		// BooleanUtils does not take "1" as true, so it is checked first. The trim lets " yes "
		// count.
		if ("1".equals(text)) {
			return Boolean.TRUE;
		}
		return Boolean.valueOf(BooleanUtils.toBoolean(text));
	}

	/**
	 * @param cell the cell
	 * @return the cell address as users see it, e.g. "C5" for column index 2, row index 4
	 */
	public static String getCellLocation(Cell cell) {
		// The indexes are zero based and the cell must not be null. No sheet name is added.
		return new CellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString();
	}
}
