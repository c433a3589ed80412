/*
 * Carries a list of favorite entities to resequence under fixed system base values. The list is
 * stored as given, not copied, and no reference info is returned.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

public class UpdateFavoritesSeq extends BaseActionContext {
	
	private final List<DynamicEntity> favorites;
	public UpdateFavoritesSeq(List<DynamicEntity> favorites) {
		super("system", "system", 1);
		this.favorites = favorites;
	}
	
	public List<DynamicEntity> getFavorites(){
		return this.favorites;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
}
