/*
 * Extends the save-and-confirm flow for CPM task documents. Validation first runs the inherited
 * checks, then adds a mandatory check for each field of the document's task template that is both
 * enabled and mandatory, and fails when the combined error list is not empty. Processing updates
 * the task status on the document before the inherited processing runs, then reports return code
 * 0.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveAndConfirm;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.CpmUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.ValidationModel;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Saves and commits CPM task document
 */
public class SaveCpmTaskAction extends SaveAndConfirmAction implements Transactional {

	@SuppressWarnings("unchecked")
	@Override
	protected void validate(SaveAndConfirm actionContext) throws ActionException {
		// The inherited validation may leave errors under validationError, which are read back
		// next and extended with the template checks below.
		super.validate(actionContext);
		try {
			List<ValidationError> errors = (List<ValidationError>) actionContext.getResultValue("validationError");
			// A missing or empty list is replaced with a fresh one so the template checks below
			// have a list to append to.
			if (CollectionUtils.isEmpty(errors)) {
				errors = new ArrayList<ValidationError>();
			}
			
			// Do manually add all mandatory validations from cpm task temp field config and the system can't deduce it out.
			DynamicEntity doc = actionContext.getDoc();
			String cpmTaskTemplId = doc.getString("taskTemplId");
			DynamicEntity cpmTaskTempl = DynamicEntityModel.getFullEntity("CpmTaskTempl", cpmTaskTemplId);
			Collection<DynamicEntity> cpmTaskTemplFields = cpmTaskTempl.getEntityCollection("cpmTaskTemplFields");
			if (CollectionUtils.isNotEmpty(cpmTaskTemplFields)) {
				for (DynamicEntity cpmTaskTemplField : cpmTaskTemplFields) {
					boolean enabled = cpmTaskTemplField.getBoolean("enabled");
					boolean mandatoryField = cpmTaskTemplField.getBoolean("mandatory");
					// Fields that are disabled, or enabled but optional, add no check.
					if (enabled && mandatoryField) {
						String fieldId = cpmTaskTemplField.getString("fieldId");
						String fieldPath = "entity." + fieldId;
						MandatoryValidator validator = new MandatoryValidator();
						validator.setEntityName(doc.getEntityName());
						validator.setFieldId(fieldId);
						validator.setFieldPath(fieldPath);
						validator.setMainEntity(doc);
						
						// Strips the leading prefix, e.g. fieldPath entity.remarks gives
						// trimmedPath remarks.
						String trimmedPath = StringUtils.substringAfter(fieldPath, ".");
						Map<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("LABEL_FIELD_ID", fieldId);
						long maxError = 0;
						ValidationModel.validate(doc, errors, false, maxError, validator, fieldId, fieldPath, trimmedPath, parameters);
					}
				}
			}
			
			// Any error, from the inherited checks or the template checks, is stored back in the
			// result and aborts the action.
			if (!CollectionUtils.isEmpty(errors)) {
				actionContext.setResult("validationError", errors);
				throw new ActionException(StringUtils.substring(VALIDATION_ERROR_ID, 2),
						"The document does not pass validation.");
			}
		} catch (DataException e) {
			throw new ActionException("013001", e);
		} catch (ValidationException e) {
			throw new ActionException("013001", e);
		}
	}
	
	@Override
	protected void process(SaveAndConfirm actionContext) throws ActionException {
		// The status change comes first so the inherited processing works with the updated status.
		CpmUtil.changeTaskStatus(actionContext.getDoc());
		super.process(actionContext);
		actionContext.setResult("RETURN_CODE", "0");
		return;
	}
}
