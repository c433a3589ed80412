/*
 * Picks the FieldConverter for one column id of a table. Reserved ids (_Key, ids starting with
 * _DbKey, _RefKey, _RefRow) map to fixed converters. For any other id, the part before the first
 * underscore is looked up as a field of the entity, and the field's type and data type choose the
 * converter in a fixed order, with NormalFieldConverter as the fallback. It returns null when the
 * id is blank or names no field, which retrieveEntity treats as "skip this column". The class has
 * only static members and cannot be instantiated.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.DependencyResolver;
import com.core.cbx.imp.MessageLogger;
import com.core.cbx.imp.excel.field.CodelistFieldConverter;
import com.core.cbx.imp.excel.field.DbKeyFieldConverter;
import com.core.cbx.imp.excel.field.DummyFieldConverter;
import com.core.cbx.imp.excel.field.EntityFieldConverter;
import com.core.cbx.imp.excel.field.EntityLinkFieldConverter;
import com.core.cbx.imp.excel.field.FieldConverter;
import com.core.cbx.imp.excel.field.HclNodeFieldConverter;
import com.core.cbx.imp.excel.field.ImageFieldConverter;
import com.core.cbx.imp.excel.field.KeyFieldConverter;
import com.core.cbx.imp.excel.field.NormalFieldConverter;
import com.core.cbx.imp.excel.field.RefKeyFieldConverter;
import com.core.cbx.imp.excel.field.RefRowFieldConverter;
import com.core.cbx.imp.excel.field.SelectionFieldConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

/**
 * Factory class to determine to which FieldConverter the fieldId belows
 */
public final class FieldConverterFactory {

	
	/**
	 * System fields
	 */
	private static final List<String> SYS_FIELDS = new ArrayList<String>((Arrays.asList(new String[] {
			"docStatus", "version", "revision", "refNo", "createdOn",
			"createUser", "updatedOn", "updateUser", "status",
			"editingStatus", "integrationStatus", "integrationNote",
			"integrationSource" })));
    /**
     * Config key; only the value "true", in any case, lets the listed system fields be imported.
     */
    private static final String DOMAIN_ATTRIBUTE_OVERRIDE_SYSTEM_FIELDS = "import.overrideSystemFields";
	
	private static final CNTLogger LOGGER = LogFactory.getLogger(FieldConverterFactory.class);
	
	private FieldConverterFactory() {
	
	}

	/**
	 * Get the right FieldConverter instance by the fieldId. 
	 * @param entityDef
	 * @param colId
	 * @param row
	 * @param colIdxColIdMap
	 * @param msgLogger
	 * @param pictureRetriever
	 * @param depResolver
	 * @return
	 */
	public static FieldConverter getFieldConveter(EntityDefinition entityDef, String colId, Row row, BidiMap colIdxColIdMap, 
			MessageLogger msgLogger, PictureRetriever pictureRetriever, DependencyResolver depResolver) {
		// Read on every call rather than cached here.
		String configValue = SystemConfigManager.getInstance().getConfigValue(DOMAIN_ATTRIBUTE_OVERRIDE_SYSTEM_FIELDS);
		if (StringUtils.isBlank(colId)) {
			return null;
		}
		// accept system fields for importing when configValue of import.overrideSystemField is true
		if(isSystemField(colId)) {
			// Unless the config value equals "true" ignoring case, a system field column gets a
			// DummyFieldConverter; with "true" it falls through to the field lookup below.
			if(!StringUtils.equalsIgnoreCase(configValue, "true") || StringUtils.isBlank(configValue)) {
				return new DummyFieldConverter();
			}
		}
		if(StringUtils.equals(colId, "_Key")) {
			return new KeyFieldConverter();
		}
        // A prefix match, so any column id starting with "_DbKey" is handled here, while the other
        // reserved ids need an exact match.
        if(StringUtils.startsWith(colId, "_DbKey")) {
            return new DbKeyFieldConverter(entityDef,colId,colIdxColIdMap);
        }
		if(StringUtils.equals(colId, "_RefKey")) {
			return new RefKeyFieldConverter();
		}
		if(StringUtils.equals(colId, "_RefRow")) {
			return new RefRowFieldConverter();
		}
		// The underscore is the separator, so "StaffInfo3_code" gives "StaffInfo3" and "code", and
		// fieldIds[0] is the field that is looked up.
		String[] fieldIds = StringUtils.split(colId, "_");
		String fieldId = fieldIds[0];
		
		FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
		if(fieldDef == null) {
			return null;
		}
		
		// special cased converters
		if(EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
			return new SelectionFieldConverter(fieldDef, colId, depResolver);
		}
		if(EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
			return new CodelistFieldConverter(fieldDef);
		}
        if(EntityDefModel.isEntityLinkFieldType(fieldDef.getFieldType())) {
        	try {
        		EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup());
                return new EntityLinkFieldConverter(fieldDef,targetEntityDef,colId);    
        	} catch (DataException e) {
        		// If the target definition cannot be loaded, the warning is logged and the field
        		// falls through to the checks below.
        		LOGGER.warn("INFO", "Error in creating the EntityLinkFieldConverter", e);
        	}
        }
		if(EntityDefModel.isEntityType(fieldDef.getFieldType())) {
			String targetEntityName = fieldDef.getEntityLookup();
			if("HclNode".equals(targetEntityName)) {
				// Only the bare field id column is converted; longer ids such as "<field>_hcl" get
				// a dummy converter.
				if(fieldIds.length > 1) {
					return new DummyFieldConverter();
				}
				String hclName = null;
				// The hierarchy name comes from the sibling column "<fieldId>_hcl" in the same
				// row, found by a reverse lookup in the bidirectional map; without that column,
				// hclName stays null.
				Integer hclIdx = (Integer)colIdxColIdMap.getKey(fieldId + "_hcl");
				if(hclIdx != null) {
					Cell hclCell = row.getCell(hclIdx);
					hclName = CellValueUtils.getStringCellValue(hclCell);
				}
				return new HclNodeFieldConverter(fieldDef, hclName);
			} else if("Image".equals(targetEntityName)) {
				return new ImageFieldConverter(fieldDef, pictureRetriever);
			}
        	try {
        		EntityDefinition targetEntityDef = EntityDefManager.getLatestEntityDefinition(fieldDef.getEntityLookup());
                return new EntityFieldConverter(fieldDef,targetEntityDef,colId,depResolver);
        	} catch (DataException e) {
        		// If loading the target definition fails, the field falls through to
        		// NormalFieldConverter.
        		LOGGER.warn("INFO", "Error in creating the EntityFieldConverter", e);
        	}
		}
		
		return new NormalFieldConverter(fieldDef);
	}


	/**
	 * Check the fieldId is a system field or not
	 * @param fieldId
	 * @return
	 */
	private static boolean isSystemField(String fieldId) {
		// An exact, case-sensitive match against SYS_FIELDS.
		return SYS_FIELDS.contains(fieldId);
	}
	
}
