/*
 * Loads the access objects of the logged-in user by running the named query
 * "retrieveUserAccessObjects" with that user's id. Results are kept for getUserAccessObjects,
 * which returns an empty list until execute succeeds.
 */
package com.core.cbx.action.workerAction;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RetrieveUserAccessObjectsWorkerAction implements WorkerAction {

	private List<DynamicEntity> userAccessObjects = new ArrayList<DynamicEntity>();

	@Override
	public void execute() throws ActionException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();

			// Try to consume query
			String userId = AuthenticationUtil.getUser().getId();
			params.put("userId", userId);
			// Replaces the initial empty list with the query result. A data failure becomes action
			// error 000002.
			userAccessObjects = DynamicEntityModel.findByQuery("retrieveUserAccessObjects", params);
		} catch (DataException e) {
			throw new ActionException("000002", "Failed to load user access modules");
		}
	}

	public List<DynamicEntity> getUserAccessObjects() {
		return this.userAccessObjects;
	}

}
