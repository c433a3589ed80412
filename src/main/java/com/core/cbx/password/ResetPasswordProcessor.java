/*
 * Resets a user's password. It first checks that the two entries match, then looks up the user by
 * login id and the password policy for the user's domain. When no session is logged in, it also
 * needs a ResetPassword record that matches the user, is active and is still within the policy's
 * reset interval. Validation and saving are then handed to SavePasswordProcessor. Only when that
 * succeeds is the reset record marked inactive, so its code can't be used again.
 */
package com.core.cbx.password;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ResetPasswordProcessor implements PasswordProcessor
{
    protected static final CNTLogger LOGGER = LogFactory.getLogger(ResetPasswordProcessor.class);
    
    private final String verifyCode;
    
    private final String loginId;
    
    private final String pwd;
    
    private final String confirmPwd;
    
    public ResetPasswordProcessor(String verifyCode, String loginId, String pwd, String confirmPwd)
    {
        this.verifyCode = verifyCode;
        this.loginId = loginId;
        this.pwd = pwd;
        this.confirmPwd = confirmPwd;
    }
    
    public PasswordValidateResult process(Map<String, Object> context)
            throws ActionException
    {
        PasswordValidateResult result = PasswordValidateResult.SUCCESS;
        try
        {
            // This is checked before any lookup, so a mismatch returns without touching storage;
            // two nulls count as equal.
            if (!StringUtils.equals(pwd, confirmPwd))
            {
                result = PasswordValidateResult.ERROR_CONFIRM_PASSWORD_NOT_EQUAL;
                return result;
            }
            
            //查询用户信息
            DynamicEntity resetPassword = null;
            Criterion cUser = new Criterion("User");
            Restriction loginIdRes = Restriction.eq("loginId", loginId);
            cUser.addRestriction(loginIdRes);
            DynamicEntity user = DynamicEntityModel.findUniqueBy(cUser, true);
            
            //查询密码策略
            DynamicEntity policy = user == null ? null : PasswordModel.getPasswordPolicy(
                    user.getDomainId());
            
            // A logged-in caller skips the verify-code checks entirely; only a reset made without
            // a login has to present a valid code.
            if (!AuthenticationUtil.checkLogin())
            {
                if (user == null)
                {
                    result = PasswordValidateResult.ERROR_USER_NOT_EXISTS;
                    return result;
                }
                resetPassword = DynamicEntityModel.findUniqueEntityBy(
                        "ResetPassword",
                        "id", verifyCode, false);
                // The record must belong to this user, so a valid code issued for another user is
                // rejected the same way as a missing one.
                if (resetPassword == null
                        || !StringUtils.equals(user.getId(), resetPassword.getString("userId")))
                {
                    result = PasswordValidateResult.ERROR_RESET_PASSWORD_NOT_EXISTS;
                    return result;
                }
                Long expireTime = policy.getLong("resetInterval");
                DateTime createdOn = resetPassword.getDateTime("createdOn");
                DateTime now = DateTime.now();
                
                // Integer division truncates to whole minutes: 1859 seconds gives 30, which still
                // passes a resetInterval of 30, since only a larger value counts as expired.
                Long interval = (now.numSecondsFrom(createdOn) / 60L);
                if (!StringUtils.equals("active",
                        resetPassword.getString("docStatus"))
                        || interval > expireTime)
                {
                    result = PasswordValidateResult.ERROR_RESET_PASSWORD_EXPIRED;
                    return result;
                }
            }
            // Both values are put on the entity so the save processor can check them against the
            // policy.
            user.putValue("password", pwd);
            user.putValue("confirmPassword", confirmPwd);
            
            PasswordProcessor saveProcessor = new SavePasswordProcessor(user,
                    policy);
            result = saveProcessor.process(context);
            
            // resetPassword is only set on the path without a login, so a reset made while logged
            // in leaves no record to update.
            if (resetPassword != null
                    && ObjectUtils.equals(PasswordValidateResult.SUCCESS, result))
            {
                //设置已使用
                resetPassword.putValue("docStatus",
                        "inactive");
                DynamicEntityModel.saveEntity(resetPassword);
            }
            
            return result;
        }
        catch (DataException e)
        {
            // The wrapped exception keeps the data error's id, so callers see the same error
            // identifier.
            throw new ActionException(e.getId(), e);
        }
    }
    
}
