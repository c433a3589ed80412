/*
 * Resolves a cell's full lineage path to an HclNode in the user's working domain, narrowed to the
 * Hcl named hclName when one is found, and stores the node on the row entity under the field's id.
 * A blank cell leaves the field untouched.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class HclNodeFieldConverter extends AbstractFieldConverter {
	private final FieldDefinition fieldDef;
	private final String hclName;
	
	public HclNodeFieldConverter(FieldDefinition fieldDef, String hclName) {
		this.fieldDef = fieldDef;
		this.hclName = hclName;
	}
	
	@Override
	public void process() {
		String fullLineage = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isBlank(fullLineage)) {
			return;
		}
		
		DynamicEntity hclNode = null;
		try {
			String hclId = null;
			// If hclName is blank or no Hcl has that name, the node search is not narrowed by hcl
			// at all.
			if (StringUtils.isNotBlank(hclName)) {
				Criterion criterion = new Criterion("Hcl");
				criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId()));
				criterion.addRestriction(Restriction.eq("name", hclName));
				DynamicEntity hcl = DynamicEntityModel.findUniqueBy(criterion, false);
				if (hcl != null) {
					hclId = hcl.getId();
				}
			}
			
			Criterion criterion = new Criterion("HclNode");
			criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUserWorkingDomainId()));
			criterion.addRestriction(Restriction.eq("fullLineage", fullLineage));
			if (hclId != null) {
				// An and() around a single restriction works the same as the eq restriction alone.
				criterion.addRestriction(Restriction.and(
						Restriction.eq("hclId", hclId)
						));				
			}
			hclNode = DynamicEntityModel.findUniqueBy(criterion, false);
		} catch (DataException e) {
			// A failed query returns before any value is stored.
			msgLogger.error("Error in finding HCL Node entity", e);
			error(e);
			return;
		}
		
		// A node that is not found is reported, but the put below still runs, so the field is set
		// to null.
		if (hclNode == null) {
			msgLogger.error(entity, fieldDef.getFieldId(), 
					String.format("Cannot found the hclNode. Lineage=%1$s, Hcl=%2$s", fullLineage, hclName));
			
			error(String.format("Cannot found the hclNode. Lineage=%1$s, Hcl=%2$s", fullLineage, hclName));
		}
		entity.putValue(fieldDef.getFieldId(), hclNode);
	}
}
