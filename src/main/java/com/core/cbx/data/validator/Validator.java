package com.core.cbx.data.validator;

/**
 * The interface of all Validators.
 *
 * <p>Validator Class hierarchy:
 * <pre>
 * Validator[Interface] &lt;-- AbstractValidator(Abstract) &lt;-- ...&lt;all kinds of field type validators&gt;...
 * </pre>
 * 
 */
public interface Validator {
    /**
     * Validate the value with the definition.
     *
     * @param fieldValue The value of the field.
     * @return true if value matches definition, otherwise false.
     *         The errorMsg & errorId are given accordingly.
     */
    boolean validate(Object fieldValue);

    /**
     * Get the error message after validation.
     *
     * @return error message.
     */
    String getErrorMsg();

    /**
     * Get the error i18n id after validation.
     *
     * @return i18n id.
     */
    String getErrorId();
}
