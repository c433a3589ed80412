package com.core.cbx.password;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * PasswordPolicyValidator.
 * 
 */
public interface PasswordPolicyValidator {

    /**
     * check if password is policy compliance.
     * 
     * @param user
     *            the user holding the password to be checked
     * @param policy
     *            the password policy
     * @return the validate result
     */
    PasswordValidateResult validate(DynamicEntity user, DynamicEntity policy);
}
