package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Delete favorite action context
 *
 */
public class DelFavorite extends BaseActionContext {

	private final DynamicEntity favorite;

	/**
	 * Constructor
	 *
	 * @param favorite
	 */
	public DelFavorite(DynamicEntity favorite) {
		// Runs under the "system" identity, with no document reference.
		super("system", "system", 1);
		this.favorite = favorite;
	}

	/**
	 * Get favorite
	 * @return
	 */
	public DynamicEntity getFavorite() {
		return this.favorite;
	}

	/**
	 * set favorite id
	 * @param favoId
	 */
	public void setFavoId(String favoId) {
		// Writes straight into the held entity, so a null favourite would fail here.
		this.favorite.setId(favoId);
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		return null;
	}
}
