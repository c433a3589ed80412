/*
 * Checks CellValueUtils against cells of an in-memory HSSF workbook, with a fresh row at index 4
 * made for each test. getCellValue gives String, Double or Boolean by cell type, the cached result
 * for a formula, and null for blank, error or null cells; getStringCellValue drops a zero
 * fraction. getBooleanValue takes text or numbers, and getCellLocation gives an A1-style address.
 */
package com.core.cbx.imp.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;

public class CellValueUtilsTest {

    private Row row;

    @Before
    public void setUp() {
        // POI rows are zero-based, so index 4 is the fifth row; that is why the cell in column 2
        // reads as C5.
        row = new HSSFWorkbook().createSheet().createRow(4);
    }

    @Test
    public void cellValueFollowsCellType() {
        Cell text = row.createCell(0);
        text.setCellValue("abc");
        Cell number = row.createCell(1);
        number.setCellValue(12.5);
        Cell bool = row.createCell(2);
        bool.setCellValue(true);
        Cell formula = row.createCell(3);
        formula.setCellFormula("1+1");
        // On a formula cell, setCellValue stores the cached result, which getCellValue is expected
        // to return as 2.0.
        formula.setCellValue(2);

        assertEquals("abc", CellValueUtils.getCellValue(text));
        assertEquals(Double.valueOf(12.5), CellValueUtils.getCellValue(number));
        assertEquals(Boolean.TRUE, CellValueUtils.getCellValue(bool));
        assertEquals(Double.valueOf(2), CellValueUtils.getCellValue(formula));
        assertNull(CellValueUtils.getCellValue(row.createCell(4, CellType.BLANK)));
        assertNull(CellValueUtils.getCellValue(null));
    }

    @Test
    public void numbersBecomeTextWithoutNeedlessFraction() {
        Cell number = row.createCell(0);
        number.setCellValue(12.0);

        assertEquals("12", CellValueUtils.getStringCellValue(number));
        assertEquals("0.5", CellValueUtils.getStringValue(0.5d));
        assertNull(CellValueUtils.getStringCellValue(null));
    }

    @Test
    public void booleanValueFromTextAndNumbers() {
        assertEquals(Boolean.TRUE, CellValueUtils.getBooleanValue("Yes"));
        assertEquals(Boolean.TRUE, CellValueUtils.getBooleanValue("1"));
        assertEquals(Boolean.FALSE, CellValueUtils.getBooleanValue("abc"));
        // Any nonzero number counts as true here: 2.0 gives TRUE and 0.0 gives FALSE.
        assertEquals(Boolean.TRUE, CellValueUtils.getBooleanValue(2.0d));
        assertEquals(Boolean.FALSE, CellValueUtils.getBooleanValue(0.0d));
    }

    @Test
    public void errorCellGivesNoValue() {
        Cell error = row.createCell(0);
        // The cell holds the DIV0 error code, which both getters turn into null.
        error.setCellErrorValue(FormulaError.DIV0.getCode());

        assertNull(CellValueUtils.getCellValue(error));
        assertNull(CellValueUtils.getStringCellValue(error));
    }

    @Test
    public void cellLocationIsColumnLetterAndOneBasedRow() {
        assertEquals("C5", CellValueUtils.getCellLocation(row.createCell(2)));
    }
}
