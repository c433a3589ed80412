/*
 * Loads users for Spring Security. It looks up the User by login id with a named mapper query and
 * requires exactly one match. It then loads the full entity, recomputes its locked flag from the
 * password policy, and builds a CntUser with its stored default working domain applied. When
 * nobody is logged in, or a backend process is running, the work runs under a temporary system
 * login. A DataException is rethrown as a SystemRuntimeException.
 */
package com.core.cbx.security.user;

import com.core.cbx.common.exception.SystemRuntimeException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.password.PasswordModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CntUserService implements UserDetailsService {

	private static final String MAPPER_USER_FINDD_BY_LOGIN_DOMAIN = "com.core.cbx.system.data.mapper.UserMapper.findUserIdByLoginIdAndDomainId";

	@Override
	public CntUser loadUserByUsername(String username){
		try {
			// The lookups below need a logged-in context, so one is supplied when the caller has
			// none.
			if(!AuthenticationUtil.checkLogin() || AuthorizationUtil.isBackendProcess()) {
				AuthenticationUtil.systemTempLogin();
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("loginId", username);
			List<DynamicEntity> users = DynamicEntityModel.findByQuery(MAPPER_USER_FINDD_BY_LOGIN_DOMAIN, params);
			// No match and more than one match are both reported as UsernameNotFoundException, so
			// an ambiguous login id is refused.
			if(users == null || users.size() == 0){
				throw new UsernameNotFoundException("Can't find such a user : " + username);
			}
			if(users.size() > 1){
				throw new UsernameNotFoundException("More than 1 user found : " + username);
			}
			String userId = users.get(0).getId();
			DynamicEntity userEntity = DynamicEntityModel.getFullEntity("User", userId);
			if(null == userEntity){
				throw new UsernameNotFoundException("Can't find such a user : " + username);
			}

			// Runs before the CntUser is built, so the account-non-locked flag passed to Spring
			// reflects the latest failed-login count.
			lockAccount(userEntity);

			CntUser cntUser = new CntUser(userEntity);
			// Loads the ACL and HCL data for the stored domain; a null value selects the home
			// domain.
			cntUser.setWorkingDomainId(userEntity.getString("defaultWorkingDomainId"));
			return cntUser;
		} catch (DataException e) {
			throw new SystemRuntimeException("05000001", "DataException occur when loading a user. ", e);
		} finally {
			// Ends the temporary login started above: not logged in, or a backend process
			if(!AuthenticationUtil.checkLogin() || AuthorizationUtil.isBackendProcess()){
				AuthenticationUtil.systemTempLogout();
			}
		}
	}

	private void lockAccount(DynamicEntity userEntity) throws DataException {
		// The account is locked when the count of failed logins reaches the policy's maxAttempts.
		// With maxAttempts 5, five failures lock it and four leave it unlocked. The entity is
		// saved only when the flag changes, and a stored null counts as a change.
		DynamicEntity policy = PasswordModel.getPasswordPolicy(userEntity.getDomainId());

		Long maxAttempts = policy.getLong("maxAttempts");
		Boolean isLocked = PasswordModel.getLoginFailedEntities(userEntity, policy).size() >= maxAttempts;
		Boolean oldValue = userEntity.getBoolean("accountLocked");

		if (!isLocked.equals(oldValue)) {
			userEntity.putValue("accountLocked", isLocked);
			DynamicEntityModel.saveEntity(userEntity);
		}
	}

}
