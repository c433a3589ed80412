/*
 * Checks the password length against the policy's minLength and optional maxLength, with the
 * minimum checked first.
 */
package com.core.cbx.password;

import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.StringUtils;

/**
 * PasswordLengthValidator.
 *
 */
public class PasswordLengthValidator implements PasswordPolicyValidator {

    @Override
    public PasswordValidateResult validate(DynamicEntity user, DynamicEntity policy) {
        String pwd = user.getString("password");
        Long maxLength = policy.getLong("maxLength");
        Long minLength = policy.getLong("minLength");
        // StringUtils.length gives 0 for a null password, so it fails any positive minimum.
        int length = StringUtils.length(pwd);
        PasswordValidateResult result = PasswordValidateResult.SUCCESS;
        // 校验字符串长度
        if (length < minLength) {
            result = PasswordValidateResult.ERROR_MIN_LENGTH;
        } else if (maxLength != null && length > maxLength) {
            result = PasswordValidateResult.ERROR_MAX_LENGTH;
        }
        return result;
    }
}
