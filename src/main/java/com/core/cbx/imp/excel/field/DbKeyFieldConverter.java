/*
 * Handles the key column that names the existing record a row stands for. The cell value is looked
 * up with the inherited lookup, with not-found logging off. A found record becomes this
 * converter's entity, unless it is a canceled main entity whose module allows reactivation; then
 * the new entity is paired with it in cancelEntityMap. Either way the cell value is mapped to the
 * resulting entity in refEntityMap, so later RefKey columns resolve to it. Columns with several
 * parts match every named field against the same row's cells.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;

public class DbKeyFieldConverter extends AbstractEntityFieldConverter {
	private static final String ATTR_REACTIVATE_CANCELED_DOC = "import.reactivateCanceledDoc";
	/**
	 * The per-module key is checked first and wins whenever it is set, even to false; the global
	 * key is the fallback.
	 */
	private static final String ATTR_REACTIVATE_CANCELED_DOC_BY_MODULE = "import.%1$s.reactivateCanceledDoc";
	private final String colId;
	private final BidiMap colIdxColIdMap;

	public DbKeyFieldConverter(EntityDefinition entityDef, String colId, BidiMap colIdxColIdMap) {
		super(entityDef);
		// The first character of the column id is dropped, so a column id "Xvendor_code" is looked
		// up as "vendor_code".
		this.colId = colId.substring(1);
		this.colIdxColIdMap = colIdxColIdMap;
		this.logEntityNotFoundError = false;
	}
	
	@Override
	public void process() {
		String fieldValue = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isBlank(fieldValue)) {
			return;
		}
		
		DynamicEntity targetEntity = null;
		try {
			targetEntity = this.getTargetEntity(colId, fieldValue);
		} catch (DataException e) {
			msgLogger.error(entity, colId, e);
			error(e);
			
			return;
		}
		
		if (targetEntity != null) {
			logger.debug("Field " + fieldValue + " found in DB");
			if (this.needReplaceCancelEntity(targetEntity)) {
				cancelEntityMap.put(entity, targetEntity);
			} else {
				// From here getEntity returns the database record instead of the entity passed to
				// setEntity.
				this.entity = targetEntity;
			}
		}
		
		// Blank values return early, so no blank key is stored; when nothing is found, the value
		// maps to the entity passed to setEntity.
		this.refEntityMap.put(fieldValue, this.entity);
	}

	/**
	 * Gives true only for a main entity whose docStatus is "canceled" and whose setting is true;
	 * BooleanUtils treats "true", "on" and "yes" as true and a missing value as false.
	 */
	private boolean needReplaceCancelEntity(DynamicEntity dbEntity) {
		try {
			String entityName = dbEntity.getEntityName();
			if (!EntityDefManager.isMainEntity(entityName)) {
				return false;
			}
			
			if (!StringUtils.equals(dbEntity.getString("docStatus"), "canceled")) {
				return false;
			}
			
			String module = EntityDefManager.getModuleCodeByEntityName(entityName);
			
			SystemConfigManager sysConfig = SystemConfigManager.getInstance();
			String moduleSetting = sysConfig.getConfigValue(String.format(ATTR_REACTIVATE_CANCELED_DOC_BY_MODULE, module));
			if (moduleSetting != null) {
				return BooleanUtils.toBoolean(moduleSetting);
			}
			
			String globalSetting = sysConfig.getConfigValue(ATTR_REACTIVATE_CANCELED_DOC);
			return BooleanUtils.toBoolean(globalSetting);
		} catch (DataException e) {
			return false;
		}
	}

	@Override
	protected DynamicEntity findByOtherFields(String colId, String[] fieldIds, String fieldValue) throws DataException {
		Criterion criterion = new Criterion(targetEntityDef);
		criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
		criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
		criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
		
		//start from 2nd fieldId
		for (int i = 1; i < fieldIds.length; i++) {
			String targetEntityFieldId = fieldIds[i];
			FieldDefinition targetEntityFieldDef = targetEntityDef.getFieldDefinition(targetEntityFieldId);
			if (targetEntityFieldDef == null) {
				msgLogger.error(entity, colId,
						String.format("Field: %1$s is not defined in entity: %2$s", 
								targetEntityFieldId, targetEntityDef.getEntityName()));
				error(String.format("Field: %1$s is not defined in entity: %2$s", 
								targetEntityFieldId, targetEntityDef.getEntityName()));
				return null;
			} else {
				// colIdxColIdMap maps column index to column id, so getKey finds the column index
				// for a field id.
				Integer targetFieldIdx = (Integer) this.colIdxColIdMap.getKey(targetEntityFieldId);
				if (targetFieldIdx == null) {
					msgLogger.error(entity, colId,
							String.format("Field: %1$s is not defined in the row", targetEntityFieldId));
					// Unlike the undefined-field case above, this miss goes only to the message
					// logger.
					return null;
				}
				
				Cell targetCell = this.row.getCell(targetFieldIdx); 
				String targetFieldValue = CellValueUtils.getStringCellValue(targetCell);
				if (StringUtils.isBlank(targetFieldValue)) {
					// An empty cell matches records where that field is null, not every record.
					criterion.addRestriction(Restriction.isNull(targetEntityFieldId));
				} else {
					criterion.addRestriction(Restriction.eq(targetEntityFieldId, targetFieldValue));
				}
			}
		}
		
		return DynamicEntityModel.findUniqueBy(criterion, true);
	}
}
