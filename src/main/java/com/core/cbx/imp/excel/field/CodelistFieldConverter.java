/*
 * Turns a code in a cell into a codelist item entity and stores it on the row entity under the
 * field's id. The book comes from the field definition's data1 or, when that is blank, from the
 * "bookName" attribute of the custom field definition in the working domain. A blank cell leaves
 * the field untouched.
 */
package com.core.cbx.imp.excel.field;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.excel.CellValueUtils;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.StringUtils;

public class CodelistFieldConverter extends AbstractFieldConverter {
	private final FieldDefinition fieldDef;

	public CodelistFieldConverter(FieldDefinition fieldDef) {
		this.fieldDef = fieldDef;
	}
	
	@Override
	public void process() {
		String code = CellValueUtils.getStringCellValue(cell);
		if (StringUtils.isBlank(code)) {
			return;
		}
		
		// Reads the cell again itself; null covers a missing book, a missing item and a failed
		// lookup.
		DynamicEntity codelist = getTargetEntity();
		if (codelist == null) {
			msgLogger.error(entity, fieldDef.getFieldId(), 
							String.format("Cannot find the codelist: %1$s in book: %2$s", 
									code, fieldDef.getData1()));
			error(String.format("Cannot find the codelist: %1$s in book: %2$s", 
							code, fieldDef.getData1()));
			
			return;
		}
		entity.putValue(fieldDef.getFieldId(), codelist);
	}
	
	public DynamicEntity getTargetEntity() {
		try {
			String code = CellValueUtils.getStringCellValue(cell);
			
			String bookName = fieldDef.getData1(); 
			// The custom field definition is consulted only when data1 is blank; if it gives no
			// book name either, only a debug line is written and null is returned.
			if (StringUtils.isBlank(bookName)) {
				DynamicEntity customDefItem = CustomFieldDefManager.getCustomFieldDefItem(
						AuthenticationUtil.getUserWorkingDomainId(), fieldDef.getEntityName(), fieldDef.getFieldId());
	
				if (customDefItem != null) {
					bookName = CustomFieldDefManager.getCustomFieldDefItemAttr(customDefItem, "bookName");
				}
				
				if (StringUtils.isBlank(bookName)) {
					debug("Bookname of CustomCodelist is not defined in the custom codelist yet.");
					
					return null;
				}
			}
			
			// The item is loaded as of the current time in the user's working domain.
			return CodelistManager.loadCodelistItem(bookName, AuthenticationUtil.getUserWorkingDomainId(), DateTime.now(), code);
		} catch (DataException e) {
			// After this, process also reports the code as not found, so one failure gives two
			// messages.
			msgLogger.error("Error in getting target entity", e);
			error(e);
			
			return null;
		}
	}
}
