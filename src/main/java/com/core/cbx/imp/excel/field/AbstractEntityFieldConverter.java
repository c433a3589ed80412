/*
 * Resolves a cell's text to an existing record of the target entity definition. getTargetEntity
 * splits the column id on underscores. A single part matches the value against id or refNo. With
 * more parts, the second part names either a field of the target to match, or "RefKey" for a
 * record created elsewhere in the worksheet, which this base class only reports as not found and
 * subclasses override. Database queries are limited to the user's domain, the working hub domain
 * and latest versions. The cell, entity and msgLogger set through the inherited setters must be in
 * place first.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEntityFieldConverter extends AbstractFieldConverter {
	protected EntityDefinition targetEntityDef;
	/**
	 * When false, a lookup that finds nothing returns null without logging; an undefined field id
	 * is still reported.
	 */
	protected boolean logEntityNotFoundError = true;
	
	public AbstractEntityFieldConverter(EntityDefinition targetEntityDef) {
		this.targetEntityDef = targetEntityDef;
	}
	
	protected DynamicEntity getTargetEntity(String colId, String fieldValue) throws DataException {
		// For example, "supplier" gives one part and an id or refNo lookup, while "supplier_code"
		// gives ["supplier", "code"] and a lookup by the code field; split drops empty tokens, so
		// "supplier__code" splits the same way.
		String[] fieldIds = StringUtils.split(colId, "_");
		
		DynamicEntity targetEntity = null;
		if (fieldIds.length == 1) {
			targetEntity = this.findByIdOrRefNo(colId, fieldValue);
		} else {
			targetEntity = this.findByOtherFields(colId, fieldIds, fieldValue);
		}

		return targetEntity;
	}

	protected DynamicEntity findByOtherFields(String colId, String[] fieldIds, String fieldValue)
			throws DataException {
		
		// Only the second part is used here, so "vendor_code_name" matches on code alone;
		// "vendor_RefKey" calls findFromRefEntityMap("vendor", value).
		String targetEntityFieldId = fieldIds[1];
		DynamicEntity targetEntity;
		if (StringUtils.equals(targetEntityFieldId, "RefKey")) {
			targetEntity = this.findFromRefEntityMap(fieldIds[0], fieldValue);
		} else {
			targetEntity = this.findByTargetEntityField(colId, targetEntityFieldId, fieldValue);
		}
		return targetEntity;
	}

	private DynamicEntity findByTargetEntityField(String colId, String targetEntityFieldId, String fieldValue)
			throws DataException {
		
		// An unknown field id is reported whatever logEntityNotFoundError says, and no query is
		// run.
		FieldDefinition targetEntityFieldDef = targetEntityDef.getFieldDefinition(targetEntityFieldId);
		if (targetEntityFieldDef == null) {
			msgLogger.error(entity, null, String.format("Field: %1$s is not defined in entity: %2$s", 
					targetEntityFieldId, targetEntityDef.getEntityName()));
			error(String.format("Field: %1$s is not defined in entity: %2$s", 
					targetEntityFieldId, targetEntityDef.getEntityName()));

			return null;
		} 

		Criterion criterion = new Criterion(targetEntityDef);
		criterion.addRestriction(Restriction.eq(targetEntityFieldId, fieldValue));
		criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
		criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
		criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
		
		DynamicEntity targetEntity = DynamicEntityModel.findUniqueBy(criterion, true);						
		// With logging off, a null result falls through to the final return, so the result is null
		// either way.
		if (targetEntity == null) {
			if (logEntityNotFoundError) {
				msgLogger.error(entity, colId, 
						String.format("Cannot find the record in DB by field: %1$s with value %2$s", 
								msgLogger.getFieldLabel(targetEntityFieldDef.getEntityName(), targetEntityFieldId), fieldValue));
				
				error(String.format("Cannot find the record in DB by field: %1$s with value %2$s", 
								msgLogger.getFieldLabel(targetEntityFieldDef.getEntityName(), targetEntityFieldId), fieldValue));
				
				return null;
			}
		}
		
		return targetEntity;
	}

	/**
	 * This base version has no worksheet lookup, so it always returns null and only logs when
	 * logEntityNotFoundError is true.
	 */
	protected DynamicEntity findFromRefEntityMap(String fieldId, String refKey) {
		
		if (logEntityNotFoundError) {
			msgLogger.error(entity, fieldId, String.format("Cannot find the reference entity in worksheet. fieldValue = %1$s", refKey));
			error(String.format("Cannot find the reference entity in worksheet. fieldValue = %1$s", refKey));
		}

		return null;
	}

	private DynamicEntity findByIdOrRefNo(String colId, String idOrRefNo) throws DataException {
		Criterion criterion = new Criterion(targetEntityDef);
		criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
		criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
		criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
		
		// Entities without a refNo field are matched on id alone, and a note is logged at the
		// cell's row and column; otherwise a value matches either the id or the refNo.
		if (targetEntityDef.getFieldDefinition("refNo") == null) {
			msgLogger.log(cell.getRowIndex(), cell.getColumnIndex(), 
					"Cannot find the refNo in the entity: " + targetEntityDef.getEntityName());
			criterion.addRestriction(Restriction.eq("id", idOrRefNo));
		} else {
			criterion.addRestriction(Restriction.or(
					Restriction.eq("id", idOrRefNo),
					Restriction.eq("refNo", idOrRefNo)
					));
		}

		DynamicEntity targetEntity = DynamicEntityModel.findUniqueBy(criterion, true);
		if (targetEntity == null && logEntityNotFoundError) {
			msgLogger.error(entity, colId, String.format("Cannot find the entity in DB. Value=%1$s", idOrRefNo));
			error(String.format("Cannot find the entity in DB. Value=%1$s", idOrRefNo));
			
			return null;
		}
		return targetEntity;
	}
}
