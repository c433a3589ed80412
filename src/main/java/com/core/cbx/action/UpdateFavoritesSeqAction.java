/*
 * Gives each favorite a seq counting down from the list size and saves only those whose stored seq
 * differs. Any failure goes through the shared exception handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UpdateFavoritesSeq;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Renumbers the favorites in descending order of their position and saves
 * those whose sequence changed.
 */
public class UpdateFavoritesSeqAction extends BaseAction<UpdateFavoritesSeq>
		implements Transactional {

	/**
	 * Both authorization hooks are overridden empty, so neither runs checks for this action.
	 */
	@Override
	protected void postAuthorize(UpdateFavoritesSeq actionContext) throws ActionException {
	}

	@Override
	protected void process(UpdateFavoritesSeq actionContext)
			throws ActionException {
		try {
			for (int i=0;i<actionContext.getFavorites().size();i++) {
				DynamicEntity obj = actionContext
						.getFavorites().get(i);
				// For three favorites, positions 0, 1, 2 get seq 3, 2, 1, so the first in the list
				// has the highest value.
				Long seq=Long.valueOf(actionContext.getFavorites().size() - i);
				// Long.equals is true only for an equal Long, so a seq stored as another number
				// type is always rewritten and saved.
				if(!seq.equals(obj.get("seq"))){
					obj.putValue("seq", seq);
					DynamicEntityModel.saveEntity(obj);
				}				
			}
		} catch (Exception e) {
			throw ActionExceptionHandler.getInstance().handle(e,actionContext);
		}

	}

	@Override
	protected void preAuthorize(UpdateFavoritesSeq actionContext) throws ActionException {
	}
}
