/*
 * Records which navigation entry a user wants as the default for a navigation module. It finds the
 * single UserNaviDefault for the current username and module, or creates one, and sets its
 * defaultNaviEntryId. It then runs the lock, save and unlock worker actions on it in that order.
 * The record is returned as "result", and a DataException is passed to ActionExceptionHandler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ViewSetAsDefault;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

public class ViewSetAsDefaultAction extends BaseAction<ViewSetAsDefault> implements Transactional {

	@Override
	protected void process(ViewSetAsDefault actionContext) throws ActionException {
		try {
			String username = AuthenticationUtil.getUser().getUsername();
			String naviModuleId = actionContext.getNaviModuleId();

			Criterion criterion = new Criterion("UserNaviDefault");
			// Both username and module must match, so each user keeps at most one default per
			// module, and other users' choices are never touched.
			criterion.addRestriction(Restriction.and(Restriction.eq("naviModuleId", naviModuleId), Restriction.eq("username", username)));

			DynamicEntity userNaviDefault = DynamicEntityModel.findUniqueBy(criterion, false);

			// Keys are set only on a new record; an existing one keeps them and only its entry id
			// changes.
			if (userNaviDefault == null) {
				userNaviDefault = DynamicEntityModel.createDynamicEntity("UserNaviDefault");
				userNaviDefault.put("naviModuleId", naviModuleId);
				userNaviDefault.put("username", username);
			}
			userNaviDefault.put("defaultNaviEntryId", actionContext.getNaviEntryId());

			{
				LockDocWorkerAction lockDoc = new LockDocWorkerAction(userNaviDefault);
				lockDoc.execute();
			}

			{
				SaveDocWorkerAction saveDoc = new SaveDocWorkerAction(userNaviDefault);
				saveDoc.execute();
			}

			{
				UnlockDocWorkerAction unlockDoc = new UnlockDocWorkerAction(userNaviDefault);
				unlockDoc.execute();
			}

			actionContext.setResult("result", userNaviDefault);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

}
