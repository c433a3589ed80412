/*
 * Validates a string field: a null value is judged only by the mandatory flag, and other values
 * must be Strings within the definition's length limits.
 */
package com.core.cbx.data.validator;

import com.core.cbx.data.def.entity.FieldDefinition;

/**
 * String Validator.
 * 
 */
public class StringValidator extends AbstractValidator {

	/**
	 * @param fieldDef Definition of String field.
	 */
	public StringValidator(FieldDefinition fieldDef) {
		super(fieldDef);
	}

	/** {@inheritDoc} */
	@Override
	public boolean validate(Object fieldValue) {
		if (null == fieldValue) {
			return checkMandatory(fieldValue);
		} else {
			// checkLength ignores values that are not Strings, so the type check in front is what
			// rejects them.
			return checkDataType(fieldValue) && checkLength(fieldValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean checkDataType(Object fieldValue) {
		if ((null != fieldValue) && !(fieldValue instanceof String)) {
			return false;
		}

		return true;
	}

}
