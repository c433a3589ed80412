package com.core.cbx.password;

/**
 * PasswordValidateResult.
 *
 */
public enum PasswordValidateResult {
    /**
     * success: success.
     */
    SUCCESS("success", "lbl.pwd.result.success"),
    /**
     * error_min_length: error min length.
     */
    ERROR_MIN_LENGTH("errorMinLength", "lbl.pwd.result.error.minLength"),
    /**
     * error_max_length: error max length.
     */
    ERROR_MAX_LENGTH("errorMaxLength", "lbl.pwd.result.error.maxLength"),
    /**
     * error_quality: error quality.
     */
    ERROR_QUALITY("errorQuality", "lbl.pwd.result.error.quality"),
    /**
     * error_prohibit_char: contains prohibit char.
     */
    ERROR_PROHIBIT_CHAR("errorProhibitChar", "lbl.pwd.result.error.quality"),
    /**
     * error_history.
     */
    ERROR_HISTORY("errorHistory", "lbl.pwd.result.error.quality"),
    /**
     * error_min_lifetime: min_lifetime.
     */
    ERROR_MIN_LIFETIME("errorMinLifetime", "lbl.pwd.result.error.minLifetime"),
    /**
     * error_user_not_exists: user not exists.
     */
    ERROR_USER_NOT_EXISTS("errorUserNotExists", "lbl.pwd.result.error.userNotExists"),

    /**
     * error_user_not_has_email: user has no email.
     */
    ERROR_USER_NOT_HAS_EMAIL("errorUserNotHasEmail", "lbl.pwd.result.error.notHasEmail"),

    /**
     * error_confirm_password_not_equal.
     */
    ERROR_CONFIRM_PASSWORD_NOT_EQUAL("errorConfirmPasswordNotEqual", "lbl.pwd.result.error.confirmNotEqual"),

    /**
     * error_reset_password_not_exists;
     */
    ERROR_RESET_PASSWORD_NOT_EXISTS("errorResetPasswordNotExists", "lbl.pwd.result.error.resetPasswordNotExists"),
    /**
     * error_reset_password_expired;
     */
    ERROR_RESET_PASSWORD_EXPIRED("errorResetPasswordExpired", "lbl.pwd.result.error.resetPasswordExpired");

    /**
     * password validate result code.
     */
    private String code;
    /**
     * password validate label key in resource.
     */
    private String labelKey;

    /**
     * Constructor.
     *
     * @param code
     *     result code
     * @param labelKey
     *     password validate label key in resource
     */
    PasswordValidateResult(final String code, final String labelKey) {
        // The code is the result's identifier, and labelKey is the resource key used for display.
        // Several error results share the quality label.
        this.code = code;
        this.labelKey = labelKey;
    }

    /**
     * get resource label key for password validate result code.
     *
     * @return
     *     the resource label key.
     */
    public String getLabelKey() {
        return labelKey;
    }

    /**
     * get password validate result code.
     *
     * @return
     *     the password validate result code
     */
    public String getCode() {
        return code;
    }

}
