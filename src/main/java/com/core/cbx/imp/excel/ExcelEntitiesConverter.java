/*
 * Reads import rows from an xlsx workbook into DynamicEntity objects. convert calls
 * extractEntities, which picks the RAW_DATA sheet, walks each table on it, and turns each row
 * marked "A" into an entity by handing each cell to a FieldConverter chosen by
 * FieldConverterFactory. The converters share refEntityMap, notFoundRefKeyFields, refEntityFields
 * and depResolver with this class. After all tables are read, references that could not be
 * resolved row by row are linked and cancel entities are swapped in. convert then keeps only the
 * main entities and sorts them by the dependencies recorded along the way.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.AbstractImportFileEntitiesConverter;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.ImportTaskTimer;
import com.core.cbx.imp.excel.field.FieldConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * convert EntityImportItem Excel file to DynamicEntity objects
 */
public class ExcelEntitiesConverter extends AbstractImportFileEntitiesConverter  {


    private final CNTLogger logger = LogFactory.getLogger(getClass());

    // let the convert remember the reference key entity
    private final Map<String, DynamicEntity> refEntityMap = new HashMap<String, DynamicEntity>();
    /**
     * References a converter could not resolve while its row was processed; they are resolved in
     * assignBackNotFoundRefKeyFields.
     */
    private final List<RefKeyField> notFoundRefKeyFields = new ArrayList<RefKeyField>();
    /**
     * Collects dependencies between entities, both from the converters and from
     * assignBackNotFoundRefKeyFields; its comparator orders the list that convert returns.
     */
    private final DependencyResolver depResolver = new DependencyResolver();
    /**
     * Entity fields that hold a reference key; replaceCancelEntities revisits them to swap in
     * cancel entities.
     */
    private final List<RefKeyField> refEntityFields = new ArrayList<RefKeyField>();

    /**
     * Default sheet name; when a module is given, "RAW_DATA_" plus the module is tried first.
     */
    private static final String WORKSHEET_RAW_DATA = "RAW_DATA";
    /**
     * Row action codes read from a table's first column; any other value maps to
     * ROW_ACTION_UNKNOWN, and only ADD produces an entity.
     */
    private static final int ROW_ACTION_UNKNOWN = -1;
    private static final int ROW_ACTION_ADD = 1;
    private static final int ROW_ACTION_UPDATE = 2;
    private static final int ROW_ACTION_DELETE = 3;
    private static final String ROW_ACTION_CODE_ADD = "A";
    private static final String ROW_ACTION_CODE_UPDATE = "U";
    private static final String ROW_ACTION_CODE_DELETE = "D";


    /**
     * Convert xLsx file to a list of entities. The 'module' indicates to import from which worksheet.
     * If not specified (blank) then import from the "RAW_DATA" (default).
     *
     * @param file
     * @param module
     * @return list of entities, or return empty-list if any error throwns.
     */
    @Override
    public List<DynamicEntity> convert(File file, String module) {
        // Stays empty when extraction throws, so the caller gets an empty list and the error text
        // is in msgLogger.
        List<DynamicEntity> mainEntities = new ArrayList<DynamicEntity>();
        try {
            List<DynamicEntity> excelEntities = extractEntities(file, module);
            for (DynamicEntity entity : excelEntities) {
                // Entities that are not main entities are left out of the returned list.
                if(EntityDefManager.isMainEntity(entity.getEntityName())) {
                    mainEntities.add(entity);
                }
            }
            // sort them by dependencies
            Collections.sort(mainEntities, depResolver.getEntityComparator());
        } catch (InvalidFormatException e) {
            // Invalid format, I/O and data errors are all logged and swallowed rather than
            // rethrown.
            msgLogger.error("File is not a valid Excel file. ", e);
        } catch (IOException e) {
            msgLogger.error("Fail in opening the Excel file. ", e);
        } catch (DataException e) {
            msgLogger.error("Fail in opening the Excel file. ", e);
        }
        logger.debug("-------- Result ---------");
        logger.debug(msgLogger.getMessage());
        logger.debug("msgLogger.hasError()=" + msgLogger.hasError());
        return mainEntities;
    }

    /**
     * Opens the file, reads one sheet and collects an entity for each add row of each table. The
     * post passes run only after every table is read, because a reference may point to a row in
     * any table.
     */
    private List<DynamicEntity> extractEntities(File file, String module) throws IOException, InvalidFormatException, DataException {
        List<DynamicEntity> list = new ArrayList<DynamicEntity>();
        InputStream inp = null;
        try {
            inp = new FileInputStream(file);
            // The workbook is cast to XSSFWorkbook because tables and pictures are read through
            // the XSSF API.
            Workbook wb = WorkbookFactory.create(inp);
            XSSFWorkbook xssfWorkBook = (XSSFWorkbook) wb;
            // Pictures from every sheet are indexed once per file and shared by every row's
            // context.
            PictureRetriever pictureRetriever = new PictureRetriever(xssfWorkBook);

            // read the raw data worksheet
            XSSFSheet xssfSheet = null;
            // For example, module "PO" tries the sheet "RAW_DATA_PO"; a blank module or a missing
            // sheet falls back to "RAW_DATA".
            if(StringUtils.isNotBlank(module)) {
                xssfSheet = xssfWorkBook.getSheet(WORKSHEET_RAW_DATA + "_" + module);
            }
            if (xssfSheet == null) {
                // try to read the default raw data sheet
                xssfSheet = xssfWorkBook.getSheet(WORKSHEET_RAW_DATA);
            }
            // If neither sheet exists, the error is logged and an empty list is returned without
            // running the post passes.
            if (xssfSheet == null) {
                msgLogger.error("'" + WORKSHEET_RAW_DATA + "' sheet not exist or no raw data being defined. Please check.");
                return list;
            }

            // iterate all the tables inside the RAW_DATA worksheet
            List<XSSFTable> tables = xssfSheet.getTables();
            // Table layout: the entity name sits two rows above the table's top-left cell, the top
            // row holds the column ids, and the first column holds the row action.
            for (XSSFTable table : tables) {
                ImportTaskTimer.getInstance().check();
                String tableName = table.getName();
                logger.debug("tableName=" + tableName);
                CellReference start = table.getStartCellReference();
                CellReference end = table.getEndCellReference();
                String entityName = getEntityName(xssfSheet, start);
                EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
                logger.debug("entityName=" + entityName);
                // Built once per table; it maps column index to column id in both directions so
                // converters can find sibling columns of the same row.
                BidiMap colIdxColIdMap = getColIdxColIdMap(xssfSheet, start, end);

                // iterate all the rows inside this table
                for (int i = start.getRow() + 1; i <= end.getRow(); i++) { // starts from the next row of columnId
                    // getRow returns null for a row that was never written; such a row is skipped.
                    Row row = xssfSheet.getRow(i);
                    if (row == null) {
                        continue;
                    }
                    // A fresh context is made for each row, although only the row differs between
                    // rows of one table.
                    ConverterContext context = new ConverterContext();
                    context.workbook = wb;
                    context.sheet = xssfSheet;
                    context.row = row;
                    context.entityDef = entityDef;
                    context.colIdxColIdMap = colIdxColIdMap;
                    context.pictureRetriever = pictureRetriever;
                    // Null for rows not marked "A", which are left out.
                    DynamicEntity entity = retrieveEntity(context, start, end);
                    if (entity != null) {
                        list.add(entity);
                    }
                }
            }
        } finally {
            // closeQuietly ignores a null stream, so this line is safe to reach even when opening
            // the file failed.
            IOUtils.closeQuietly(inp);
        }
        // assign back the _RefKey field which cannot be found in the first time
        assignBackNotFoundRefKeyFields();
        // assign the refEntity with cancelEntity back
        replaceCancelEntities();
        return list;
    }


    /**
     * Builds one entity from a row whose action cell is "A". Each column to the right of the
     * action column is converted in order into the same entity, unless a converter replaces it.
     */
    private DynamicEntity retrieveEntity(ConverterContext context, CellReference start, CellReference end) throws DataException {
        EntityDefinition entityDef = context.entityDef;
        Row row = context.row;
        BidiMap colIdxFieldIdMap = context.colIdxColIdMap;
        PictureRetriever pictureRetriever = context.pictureRetriever;
        // Read from the table's first column.
        int rowAction = getRowAction(row, start);
        if (rowAction != ROW_ACTION_ADD) {
            // only add a new entity 
            return null;
        }
        DynamicEntity entity = createEntity(entityDef);
        // POI row indexes are 0-based, so row index 4 is stored as "5", the row number shown in
        // Excel.
        entity.put("_RawRow", String.valueOf(row.getRowNum() + 1)); // for error display purpose
        // retrieve each field
        for (int j = start.getCol() + 1; j <= end.getCol(); j++) {
            String colId = (String) colIdxFieldIdMap.get(j);  // colId e.g. StaffInfo1, StaffInfo2, StaffInfo3_code, StaffInfo3_desc
            // check the cell format
            if (StringUtils.isBlank(colId)) {
                // Columns whose header cell is blank are skipped.
                continue;
            }
            Cell cell = row.getCell(j);
            // Cells never written in this row are skipped, which leaves that field at the entity's
            // default value.
            if (cell == null) {
                continue;
            }
            // convert the colId to FieldConverter
            FieldConverter fieldConverter = FieldConverterFactory.getFieldConveter(entityDef, colId,
                    row, colIdxFieldIdMap, msgLogger, pictureRetriever, depResolver);
            // Null means the column's leading id is not a field of the entity; such a column is
            // only logged.
            if (fieldConverter == null) {
                logger.debug("Cell " + CellValueUtils.getCellLocation(cell) + ": Cannot find the corrsponding field converter. entity=" + entityDef.getEntityName() + ", colId=" + colId);
                continue;
            }

            // do conversion
            fieldConverter.setMsgLogger(msgLogger);
            // All shared state is wired before process(). The lists and maps passed here are the
            // same instances the post passes read afterwards.
            fieldConverter.setRefEntityMap(refEntityMap);
            fieldConverter.setNotFoundRefKeyFields(notFoundRefKeyFields);
            fieldConverter.setWorkbook(context.workbook);
            fieldConverter.setSheet(context.sheet);
            fieldConverter.setRow(context.row);
            fieldConverter.setCell(cell);
            fieldConverter.setEntity(entity);
            fieldConverter.setRefEntityFields(refEntityFields);
            fieldConverter.setCancelEntityMap(cancelEntityMap);
            fieldConverter.process();
            // Identity comparison: only a different object counts as a replacement.
            if (entity != fieldConverter.getEntity()) {
                entity = fieldConverter.getEntity(); // the converter replaced the entity; stop processing this row
                break;
            }

        }
        return entity;
    }

    /**
     * Create a {@link DynamicEntity} object based on the entity name
     *
     * @param entityDef
     * @return a new entity with all default fields
     * @throws DataException
     */
    private DynamicEntity createEntity(EntityDefinition entityDef)
            throws DataException {
        // Starts from the model's default entity for this name, then only fills in fields that
        // have no value yet.
        DynamicEntity entity = DynamicEntityModel.createDefaultEntity(entityDef.getEntityName());
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())
                    || EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
                // put an empty child collection to avoid NPE when processing
                // rows
                if (entity.getEntityCollection(fieldDef.getFieldId()) == null) {
                    entity.putValue(fieldDef.getFieldId(), new ArrayList<DynamicEntity>());
                }
            }

        }
        return entity;
    }


    /**
     * For each recorded reference field, the referenced entity is looked up by key. If
     * cancelEntityMap has an entry for that entity, the field is set to the mapped entity instead.
     * A missing key is only logged at debug level.
     */
    private void replaceCancelEntities() {
        for (RefKeyField refKeyField : refEntityFields) {
            String fieldId = refKeyField.getFieldId();
            DynamicEntity entity = refKeyField.getEntity();
            String refKey = refKeyField.getRefKey();
            DynamicEntity refEntity = refEntityMap.get(refKey);
            if (refEntity == null) {
                logger.debug(String.format("Cannot find the reference entity for %1$s.%2$s, key=%3$s", entity.getEntityName(), fieldId, refKey));
                continue;
            }
            DynamicEntity cancelEntity = cancelEntityMap.get(refEntity);
            if (cancelEntity == null) {
                continue;
            }
            entity.put(fieldId, cancelEntity);
        }
    }


    /**
     * assign back to all the entity fields those is not found in the first time.
     */
    @SuppressWarnings("unchecked")
    private void assignBackNotFoundRefKeyFields() throws DataException {
        // Runs after every row has been read, so refEntityMap now holds the keys from all tables.
        for (RefKeyField refKeyField : notFoundRefKeyFields) {
            DynamicEntity entity = refKeyField.getEntity();
            String fieldId = refKeyField.getFieldId();
            String refKey = refKeyField.getRefKey();
            DynamicEntity refEntity = refEntityMap.get(refKey);
            if (refEntity == null) {
                msgLogger.error(
                        entity, refKeyField.getFieldId(),
                        String.format("Cannot find the reference entity for %1$s.%2$s, key=%3$s", entity.getEntityName(),
                                fieldId, refKey));
                // The first unresolved key logs an error and ends the pass, so entries after it
                // are not linked.
                return;
            }
            // "_RefKey" makes the entity a child of the referenced entity; any other field id
            // stores the referenced entity as that field's value.
            if (StringUtils.equals(fieldId, "_RefKey")) {
                // assign the entity to its parentEntity's collection
                DynamicEntity parentEntity = refEntity;
                // Children are attached only to parents created by this import; when the parent
                // already exists, the entry is skipped.
                if (!parentEntity.isNewEntity()) {
                    continue;
                }
                EntityDefinition parentEntityDef = EntityDefManager.getEntityDefinition(parentEntity.getEntityName(), parentEntity.getEntityVersion());
                List<FieldDefinition> fieldDefs = EntityDefModel.getChildrenFieldDefinitions(parentEntityDef);
                for (FieldDefinition fieldDef : fieldDefs) {
                    // The child goes into the first child field whose lookup entity matches the
                    // child's entity name; if no field matches, it is attached nowhere.
                    if (StringUtils.equals(fieldDef.getEntityLookup(), entity.getEntityName())) {
                        Collection<DynamicEntity> children = parentEntity.getEntityCollection(fieldDef.getFieldId());
                        if (children == null) {
                            children = new ArrayList<DynamicEntity>();
                            parentEntity.putValue(fieldDef.getFieldId(), children);
                        }
                        children.add(entity);
                        break;
                    }
                }
            } else {
                // associated to its parent using the field
                entity.putValue(fieldId, refEntity);
                // Records that entity depends on refEntity; the sort in convert uses this.
                depResolver.addDependency(entity, refEntity);
            }
        }
    }


    /**
     * The match ignores case, so "a" and "A" both mean add; a blank or any other value gives
     * ROW_ACTION_UNKNOWN.
     */
    private int getRowAction(Row row, CellReference start) {
        Cell rowActionCell = row.getCell(start.getCol());
        String rowAction = CellValueUtils.getStringCellValue(rowActionCell);
        if (StringUtils.equalsIgnoreCase(rowAction, ROW_ACTION_CODE_ADD)) {
            return ROW_ACTION_ADD;
        }
        if (StringUtils.equalsIgnoreCase(rowAction, ROW_ACTION_CODE_UPDATE)) {
            return ROW_ACTION_UPDATE;
        }
        if (StringUtils.equalsIgnoreCase(rowAction, ROW_ACTION_CODE_DELETE)) {
            return ROW_ACTION_DELETE;
        }
        return ROW_ACTION_UNKNOWN;

    }

    /**
     * Get a map of (columnIdx, columnId) for the current table
     * e.g. (1, StudentID),  (3, IPPS_ID), (4, StudentName)
     *
     * @param sheet
     * @param start
     * @param end
     * @return
     */
    private BidiMap getColIdxColIdMap(Sheet sheet, CellReference start, CellReference end) {
        // Includes the action column, so the map also holds the index start.getCol() with whatever
        // header that column has.
        BidiMap colIdxColIdMap = new DualHashBidiMap();
        Row r = sheet.getRow(start.getRow());
        for (int j = start.getCol(); j <= end.getCol(); j++) {
            Cell cell = r.getCell(j);
            String colId = CellValueUtils.getStringCellValue(cell);
            // Keys are Integer indexes. Callers look up an id with an autoboxed int, and look up
            // an index by id with getKey.
            colIdxColIdMap.put(j, colId);
        }
        return colIdxColIdMap;
    }

    /**
     * Get the entity name from the entityName row of a Table region
     *
     * @param sheet
     * @param start
     * @return
     */
    private String getEntityName(Sheet sheet, CellReference start) {
        // for entityName and its description, column is start column,
        // row is startRow - 2
        int row = start.getRow() - 2;
        int col = start.getCol();
        // For example, a table whose top-left cell is on row 5 reads its entity name from row 3 of
        // the same column.
        Cell cell = sheet.getRow(row).getCell(col);
        return CellValueUtils.getStringCellValue(cell);
    }


    /**
     * Context object for field converter
     */
    private static class ConverterContext {
        /**
         * A per-row bundle for retrieveEntity; its public fields are set directly after
         * construction.
         */
        public EntityDefinition entityDef;
        public Workbook workbook;
        public Sheet sheet;
        public Row row;
        public BidiMap colIdxColIdMap;
        public PictureRetriever pictureRetriever;

    }


}
