/*
 * Checks a new password against the user's password policy and, if every check passes, records it
 * on the user. process first requires password and confirmPassword to match. It then runs the
 * length, prohibited-character and quality validators in that order and returns the first result
 * that is not SUCCESS. For non-admin changes it also runs the minimum-lifetime and history
 * validators and appends the password to the history. Finally it stamps the modification time, may
 * clear the change-required flag, and when saving is enabled it encodes the password and saves the
 * user, rethrowing DataException as ActionException.
 */
package com.core.cbx.password;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.acl.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class SavePasswordProcessor implements PasswordProcessor
{
    private final DynamicEntity user;
    
    private final DynamicEntity policy;
    
    private boolean isSaveToDB = true;
    
    // 判断管理员是否进行操作，默认为false
    private boolean isAdminOperate = false;
    
    public SavePasswordProcessor(DynamicEntity user, boolean isSaveToDB, boolean isAdminOperate)
    {
        this.user = user;
        this.isSaveToDB = isSaveToDB;
        this.isAdminOperate = isAdminOperate;
        // The policy is looked up by the user's domain id, so users in different domains can get
        // different rules.
        this.policy = PasswordModel.getPasswordPolicy(user.getDomainId());
    }
    
    /**
     * This constructor keeps the field defaults, so the password is saved to the database and the
     * admin-only checks are still applied.
     */
    public SavePasswordProcessor(DynamicEntity user, DynamicEntity policy)
    {
        this.user = user;
        this.policy = policy;
    }
    
    @Override
    public PasswordValidateResult process(Map<String, Object> context)
            throws ActionException
    {
        PasswordValidateResult result = PasswordValidateResult.SUCCESS;
        try
        {
            String pwd = user.getString("password");
            String confirmPwd = user.getString("confirmPassword");
            
            // StringUtils.equals treats two nulls as equal, so a missing password and a missing
            // confirmation pass this step.
            if (!StringUtils.equals(pwd, confirmPwd))
            {
                return PasswordValidateResult.ERROR_CONFIRM_PASSWORD_NOT_EQUAL;
            }
            
            PasswordPolicyValidator validator = new PasswordLengthValidator();
            result = validator.validate(this.user, this.policy);
            if (PasswordValidateResult.SUCCESS != result)
            {
                return result;
            }
            
            validator = new ProhibitCharacterValidator();
            result = validator.validate(this.user, this.policy);
            if (PasswordValidateResult.SUCCESS != result)
            {
                return result;
            }
            
            validator = new PasswordQualityValidator();
            result = validator.validate(this.user, this.policy);
            if (PasswordValidateResult.SUCCESS != result)
            {
                return result;
            }
            
            if (!isAdminOperate)
            {
                // 管理员操作密码不做此验证
                validator = new MinimumLifetimeValidator();
                result = validator.validate(this.user, this.policy);
                if (PasswordValidateResult.SUCCESS != result)
                {
                    return result;
                }
                
                validator = new PasswordHistoryValidator();
                result = validator.validate(this.user, this.policy);
                if (PasswordValidateResult.SUCCESS != result)
                {
                    return result;
                }
                
                // The history is built only after PasswordHistoryValidator passes, so the new
                // password is checked against earlier entries before it is added.
                buildPasswordHistory();
            }
            
            //更新密码修改时间
            user.putValue("passwordModifiedDate", DateTime.now());
            
            //如果用户选择在下一次登陆时更换密码，在修改密码后将“用户要求更改密码”置为false
            Boolean flag = (Boolean)context.get("resetPasswordModified");
            // BooleanUtils.isTrue is false for null, so an absent context key leaves
            // passwordModified unchanged.
            if (BooleanUtils.isTrue(flag))
            {
                user.putValue("passwordModified", false);
            }
            
            if (isSaveToDB)
            {
                // Both password fields are overwritten with the value encoded by login id, so only
                // the encoded form is saved.
                String encodePwd = UserUtil.encodePassword(user.getString("loginId"),
                        user.getString("password"));
                user.putValue("password", encodePwd);
                user.putValue("confirmPassword", encodePwd);
                DynamicEntityModel.saveEntity(user);
            }
            
            return result;
        }
        catch (DataException e)
        {
            throw new ActionException(e.getId(), e);
        }
    }
    
    /**
     * Keeps at most historySize live entries. When the list already holds that many or more, it
     * sorts newest first, marks every entry from index historySize-1 onward as deleted, and then
     * appends the new one. For example, with historySize 3 and 4 entries, indices 2 and 3 are
     * deleted, 2 remain, and the new entry makes 3.
     */
    private void buildPasswordHistory()
            throws DataException
    {
        List<DynamicEntity> history = (List<DynamicEntity>)user.getEntityCollection(
                "userPassword");
        Long configNum = policy.getLong("historySize");
        
        // A null or zero historySize turns history tracking off, and no entry is added.
        if (configNum == null || (configNum != null && 0 == configNum))
        {
            return;
        }

        if (history == null)
        {
            history = new ArrayList<DynamicEntity>();
        }
        
        int size = history.size();
        if (size >= configNum)
        {
            //按历史记录的保存时间排序，最新的在前
            if (size > 1)
            {
                Collections.sort(history, new Comparator<DynamicEntity>()
                {
                    @Override
                    public int compare(DynamicEntity arg0, DynamicEntity arg1)
                    {
                        DateTime createdTime0 = arg0.getDateTime(
                                "createdOn");
                        DateTime createdTime1 = arg1.getDateTime(
                                "createdOn");
                        // A later createdOn sorts first, which puts the oldest entries at the end
                        // of the list where the deletion loop starts.
                        if (createdTime0.gt(createdTime1))
                        {
                            return -1;
                        }
                        else
                        {
                            return 1;
                        }
                    }
                });
            }
            
            //删除时间较早的历史记录
            for (int i = configNum.intValue() - 1; i < history.size(); i++)
            {
                history.get(i).setDeletedEntity();
            }
        }
        
        // The history entry is linked to the user through parentId and stores the password in its
        // encoded form, not as plain text.
        DynamicEntity newHistory = DynamicEntityModel.createDynamicEntity(
                "UserPassword");
        newHistory.putValue("parentId", user.getId());
        newHistory.putValue("password",
                UserUtil.encodePassword(user.getString("loginId"),
                        user.getString("password")));
        
        history.add(newHistory);
    }
    
}
