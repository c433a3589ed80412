/*
 * Redeems a registration token and records its IP against the token's user. It looks up the
 * RegisterToken by token and deletes it if it has expired. Otherwise it appends a UserRegIp record
 * to the user's "regIps" collection, fills default status and audit fields, saves the user and
 * deletes the token. Any DataException along the way is rethrown as ActionException "014003".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UserRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.service.LSCService;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class UserRegisterIpAction extends BaseAction<UserRegisterIp> implements Transactional {

	private final LSCService service = LSCService.getInstance();

	@Override
	protected void process(UserRegisterIp actionContext) throws ActionException {
		try {
			Criterion c = new Criterion("RegisterToken");

			c.addRestriction(Restriction.eq("token", actionContext.getToken()));

			DynamicEntity regInfo = DynamicEntityModel.findUniqueBy(c, false);
			// No token matching the context's token fails with "014001".
			if (regInfo == null) {
				throw new ActionException("014001");
			} else {
				DateTime expiry = regInfo.getDateTime("expireTime");
				// compareTo below zero means the expiry is earlier than now. For example, an
				// expireTime one minute in the past gives a negative result, so the token is
				// deleted and "014002" is thrown.
				if (expiry.compareTo(DateTime.now()) < 0) {
					DynamicEntityModel.deleteEntity(regInfo);
					throw new ActionException("014002");
				} else {
					DynamicEntity user = DynamicEntityModel.getFullEntity("User", regInfo.getEntity("userId").getId());
					DynamicEntity userIp = DynamicEntityModel.createDynamicEntity("UserRegIp");
					userIp.put("userId", user.getId());
					userIp.put("regIp", regInfo.getString("regIp"));
					userIp.put("regTime", DateTime.now());

					Collection<DynamicEntity> userIps = user.getEntityCollection("regIps");
					// A user with no "regIps" gets an empty list here, so the size check sees 0
					// and the later add has a collection to go into.
					if (userIps == null) {
						userIps = new ArrayList<DynamicEntity>();
						user.put("regIps", userIps);
					}

					// verify number of ip
					if (this.service.checkUserRegIpsLimit(user.getString("domainId"), userIps.size())) {
						throw new ActionException("014003");
					}

					user.getEntityCollection("regIps").add(userIp);

					setDefaultStatus(user);
					updateSystemInfo(user);

					DynamicEntityModel.saveEntity(user);

					// The token is deleted only after the user save, so each successful redemption
					// uses it up.
					DynamicEntityModel.deleteEntity(regInfo);
				}
			}
		} catch (DataException e) {
			throw new ActionException("014003", e);
		}
	}

	/**
	 * Fills "active" and "draft" only where the fields are null and leaves any existing status
	 * unchanged.
	 */
	private void setDefaultStatus(DynamicEntity doc) {
		if (doc.get("docStatus") == null) {
			doc.putValue("docStatus", "active");
		}
		if (doc.get("editingStatus") == null) {
			doc.putValue("editingStatus", "draft");
		}
	}

	/**
	 * createdOn is set only when missing, but updatedOn is refreshed on every call. createUser is
	 * taken from the entity's own "loginId" only when it is empty, while updateUser is overwritten
	 * from "loginId" each time.
	 */
	private static void updateSystemInfo(DynamicEntity entity) {
		// set createdOn
		if (entity.getDateTime("createdOn") == null) {
			entity.putValue("createdOn", DateTime.now());
		}

		// set updatedOn
		entity.putValue("updatedOn", DateTime.now());

		if (entity != null) {
			if (StringUtils.isEmpty(entity.getString("createUser"))) {
				entity.putValue("createUser", entity.getString("loginId"));
			}
			entity.putValue("updateUser", entity.getString("loginId"));
		}
	}
}
