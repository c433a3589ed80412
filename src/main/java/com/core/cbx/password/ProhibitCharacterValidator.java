package com.core.cbx.password;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ProhibitCharacterValidator implements PasswordPolicyValidator
{
    @Override
    public PasswordValidateResult validate(DynamicEntity user, DynamicEntity policy)
    {
        PasswordValidateResult result = PasswordValidateResult.SUCCESS;
        
        String pwd = user.getString("password");
        
        String prohibitString = policy.getString("prohibitChars");
        // StringUtils.split returns null for null input and drops empty tokens, so a missing or
        // empty policy value skips this loop and ",," adds nothing.
        String[] prohibitArray = StringUtils.split(prohibitString, ",");
        if (prohibitArray != null)
        {
            for (String s : prohibitArray)
            {
                // StringUtils.contains returns false when the password is null, so a null password
                // passes this check.
                if (StringUtils.contains(pwd, s))
                {
                    result = PasswordValidateResult.ERROR_PROHIBIT_CHAR;
                    return result;
                }
            }
        }
        
        // The default of false means the name check runs only when the policy explicitly enables
        // it.
        Boolean isProhibitAccount = policy.getBoolean("accountNameProhibit", false);
        if (isProhibitAccount)
        {
            // 取出FirstName 分割
            List<String> array = new ArrayList<String>();
            String[] temp = StringUtils.split(user.getString("firstName"), " ");
            if (temp != null)
            {
                CollectionUtils.addAll(array, temp);
            }
            
            temp = StringUtils.split(user.getString("lastName"), " ");
            if (temp != null)
            {
                CollectionUtils.addAll(array, temp);
            }
            
            // Each "@" part is split again on "." so that domain labels and dotted name parts are
            // each checked as separate words.
            String[] loginArray = StringUtils.split(user.getString("loginId"), "@");
            if (loginArray != null)
            {
                for (String s : loginArray)
                {
                    temp = StringUtils.split(s, ".");
                    if (temp != null)
                    {
                        CollectionUtils.addAll(array, temp);
                    }
                }
            }
            
            for (String s : array)
            {
                if (StringUtils.contains(pwd, s))
                {
                    result = PasswordValidateResult.ERROR_PROHIBIT_CHAR;
                    return result;
                }
            }
        }
        return result;
    }
    
}
