/*
 * Saves a view definition as a named Favorite view of the current user. If a view of that name
 * already exists, the caller gets an overwrite warning unless overwriting was requested; with
 * overwrite, a stored view with a different id is deleted and the given view is saved as new. The
 * entity is locked around the save, then reloaded and returned as a new view definition.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.SaveViewDefinitionByName;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.action.workerAction.LoadDocWorkerAction;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Save the view definition by view name given.
 */
public class SaveViewDefinitionByNameAction extends
		BaseAction<SaveViewDefinitionByName> implements Transactional {
	
	@Override
	protected void postAuthorize(SaveViewDefinitionByName actionContext)
			throws ActionException {
	}

	@Override
	protected void process(SaveViewDefinitionByName actionContext)
			throws ActionException {
		ViewDefinition viewDefinition = actionContext.getViewDefinition();
		// Copies the current view searching into the search criterion so it is stored with the
		// view.
		viewDefinition.setSearchCriterion(viewDefinition.getViewSearching());
		DynamicEntity viewEntity = viewDefinition.getEntity();
		// A view without a base view id takes its own id as base; an existing value is kept.
		if(StringUtils.isEmpty(ObjectUtils.toString(viewEntity.get("baseViewId")))) {
			viewEntity.put("baseViewId", viewEntity.getId());
		}
		String name = actionContext.getName();
		boolean isOverwrite = actionContext.isOverWrite();
		String userId = ObjectUtils.toString(AuthenticationUtil.getUser()
				.getUsername());

		try {
			ViewDefinition dbViewDefinition = ViewModel
					.getViewDefinitionByName(name, userId);

			// No view of this name for this user yet, so the entity is reset to be inserted as a
			// new record.
			if (dbViewDefinition == null) {
				// New view is to be saved..
				ViewModel.resetViewEntityToNew(viewEntity);
			} else {
				// Without the overwrite flag nothing is saved; the warning result lets the caller
				// ask the user and retry.
				if (!isOverwrite) {
					actionContext.setResult("result",
							SaveViewDefinitionByName.RESULT_SHOW_OVERWRITE_WARNING);
					return;
				}
				// Same name but a different view: the stored one is deleted and this one saved as
				// new. If the ids match, the existing record is updated in place.
				if (!StringUtils.equals(dbViewDefinition.getId(), viewDefinition.getId())) {
					// The view needed to be deleted and saved as new..
					DynamicEntityModel.deleteEntity(dbViewDefinition.getEntity());
					ViewModel.resetViewEntityToNew(viewEntity);
				}
			}
			viewEntity.put("name", name);
			viewEntity.put("createUser", userId);
			viewEntity.put("createUserName", AuthenticationUtil.getUser().getUsername());
			viewEntity.put("viewType", "Favorite");
			
			lockDoc(viewEntity);
			try {
				SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(viewEntity);
				saveDocWorkerAction.execute();
				DynamicEntity savedEntity = saveDocWorkerAction.getEntity();
				LoadDocWorkerAction loadDocWorkerAction = new LoadDocWorkerAction(savedEntity);
				loadDocWorkerAction.execute();
				// Returns the reloaded entity rather than the one passed in, so the result
				// reflects the stored state.
				DynamicEntity loadedEntity = loadDocWorkerAction.getEntity();
				ViewDefinition returnViewDefinition = new ViewDefinition(loadedEntity);
				actionContext
						.setResult("result", SaveViewDefinitionByName.RESULT_SUCCESS);
				actionContext.setResult("viewDefinition", returnViewDefinition);
			} finally {
				unlockDoc(viewEntity);
			}
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}
	
	private boolean lockDoc(DynamicEntity doc) throws ActionException {
		LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
		lockWorker.execute();
		return lockWorker.isResult();
	}
	
	private void unlockDoc(DynamicEntity doc) throws ActionException {
		UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
		unlockWorker.execute();
	}

}
