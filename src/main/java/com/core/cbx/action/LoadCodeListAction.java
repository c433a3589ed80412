/*
 * Loads the code-list items for a field's selection list. It finds the field definition on the
 * current entity, then reads the book name and match-date field. For ordinary fields these come
 * from the definition's data1 and data2; for custom field ids they come from the custom field
 * definition, or the task template field for "CpmTask". Items are loaded for the user's working
 * domain, matched on a date, with the caller's restriction. Each missing input logs a warning and
 * sets a null "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadCodeList;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.CpmTaskTemplManager;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Action to load the code list entities.
 * 
 */
public class LoadCodeListAction extends BaseAction<LoadCodeList> {

	// Logger
	private static final CNTLogger LOGGER = LogFactory.getLogger(LoadCodeListAction.class);

	/**
	 * A match-date field starting with this prefix is read from the main entity with the prefix
	 * removed.
	 */
	private static final String MAIN_ENTITY_PREFIX = "main.";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void process(LoadCodeList actionContext) throws ActionException {
		List<DynamicEntity> codelistItems = null;
		try {
			String fieldId = actionContext.getFieldId();
			DynamicEntity mainEntity = actionContext.getMainEntity();
			DynamicEntity currentEntity = actionContext.getCurrentEntity();
			// Without the current entity neither the field definition nor the entity name can be
			// looked up.
			if (currentEntity == null) {
		        LOGGER.warn("", "Current entity should be passed to LoadCodeListAction!");
		        actionContext.setResult("result", codelistItems);
		        return;
			}
			
			Restriction restriction = actionContext.getRestriction();

			FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(currentEntity.getEntityName(), currentEntity.getEntityVersion(), fieldId);
			if (fieldDef == null) {
		        LOGGER.warn("", "Cannot find the field definition of " + fieldId + "!");
		        actionContext.setResult("result", codelistItems);
		        return;
			}
			
			boolean isCustomFieldId = EntityDefModel.isCustomFieldId(fieldId);
	        String domainId = AuthenticationUtil.getUserWorkingDomainId();
	        String entityName = currentEntity.getEntityName();
	        DynamicEntity customFieldDefItem = null;
	        if(isCustomFieldId){
	        	// Custom definitions are looked up in the entity's hub domain, falling back to the
	        	// user's working domain when that is blank; the final load still uses the user's
	        	// working domain.
	        	String workingDomainId = StringUtils.defaultIfBlank(currentEntity.getHubDomainId(), AuthenticationUtil.getUserWorkingDomainId());
	        	if(StringUtils.equals("CpmTask", entityName)){
	        		// CpmTask custom fields are defined on the task template, located by the
	        		// entity's taskId.
	        		String taskId = currentEntity.getString("taskId");
	        		customFieldDefItem = CpmTaskTemplManager.getCpmTaskTemplField(workingDomainId, taskId, fieldId);
	        	}else{
	        		customFieldDefItem = CustomFieldDefManager.getCustomFieldDefItem(workingDomainId, entityName, fieldId);
	        	}
	        	
	        	if (customFieldDefItem == null) {
	        		LOGGER.warn("", "Cannot find the field CustomFieldDef of" + fieldId + "!");
	        		actionContext.setResult("result", codelistItems);
	        		return;
	        	}
	        }
	        
	        String bookName = null;
	        if(isCustomFieldId){
        		bookName = CustomFieldDefManager.getCustomFieldDefItemAttr(customFieldDefItem, "bookName");
        	}else{
        		bookName = fieldDef.getData1();
        	}
			if (StringUtils.isEmpty(bookName)) {
				LOGGER.warn("", "Code list book name in field definition of field " + fieldId + " is null, cannot process restriving the code list items!");
		        actionContext.setResult("result", codelistItems);
		        return;
			}

			String matchDateField = null;
			if(isCustomFieldId){
				matchDateField = CustomFieldDefManager.getCustomFieldDefItemAttr(customFieldDefItem, "matchDateFieldId");
			}else{
				matchDateField = fieldDef.getData2();
			}
			
			DateTime matchDate = null;
			// Example: "main.deliveryDate" reads "deliveryDate" from the main entity, while
			// "shipDate" reads from the current entity. A "main." field with no main entity leaves
			// matchDate null.
			if (StringUtils.isNotEmpty(matchDateField)) {
				if (mainEntity != null && matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
					matchDate = (DateTime) mainEntity.get(StringUtils.substringAfter(matchDateField, MAIN_ENTITY_PREFIX));
				} else if (currentEntity != null && !matchDateField.startsWith(MAIN_ENTITY_PREFIX)) {
					matchDate = (DateTime) currentEntity.get(matchDateField);
				}
			} else {
				// With no match-date field configured, items are matched against the current time.
				matchDate = DateTime.now();
			}

			codelistItems = CodelistManager.loadCodelistItemByRestriction(bookName, domainId, matchDate, restriction, false);
			actionContext.setResult("result", codelistItems);
		} catch (DataException e) {
			// Data errors from any lookup above are translated through ActionExceptionHandler.
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void preAuthorize(LoadCodeList actionContext) throws ActionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void postAuthorize(LoadCodeList actionContext) throws ActionException {
	}

}
