/*
 * Rejects a password that matches a stored one from the user's userPassword list. The candidate is
 * encoded with the login id through UserUtil and compared as a string against the first
 * historySize entries.
 */
package com.core.cbx.password;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.acl.UserUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * PasswordHistoryValidator.
 *
 */
public class PasswordHistoryValidator implements PasswordPolicyValidator {

	@Override
	public PasswordValidateResult validate(DynamicEntity user, DynamicEntity policy) {
		PasswordValidateResult result = PasswordValidateResult.SUCCESS;
		String pwd = user.getString("password");
		String encodedPwd = UserUtil.encodePassword(user
				.getString("loginId"), pwd);
		Long historySize = policy.getLong("historySize",
				(long)0);
		@SuppressWarnings("unchecked")
		List<DynamicEntity> history = (List<DynamicEntity>) user
				.get("userPassword");
		// 校验密码与历史纪录的一致性
		if (CollectionUtils.isNotEmpty(history)) {
			// Only the first min(historySize, list size) entries are checked. Example: historySize
			// 5 with 3 entries checks 3, and the default of 0 checks none.
			int size = historySize > history.size() ? history.size()
					: historySize.intValue();
			for (int i = 0; i < size; i++) {
				DynamicEntity en = history.get(i);
				String p = en.getString("password");
				// StringUtils.equals is null-safe, so an entry without a password does not throw
				// and only matches a null encoding.
				if (StringUtils.equals(encodedPwd, p)) {
					result = PasswordValidateResult.ERROR_HISTORY;
					return result;
				}
			}
		}
		return result;
	}
}
