/*
 * Loads the current user's favorites of the requested type, optionally narrowed to one navigation
 * module, ordered by seq descending. Data errors are translated through ActionExceptionHandler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.LoadFavorites;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Action to load front favorites.
 * 
 */
public class LoadFavoritesAction extends BaseAction<LoadFavorites> {

	@Override
	protected void process(LoadFavorites actionContext) throws ActionException {
		try {
			EntityDefinition favoriteDef = EntityDefManager.getLatestEntityDefinition("Favorite");
			// The criterion is bound to the latest Favorite definition's entity name and version.
			Criterion criterion = new Criterion(favoriteDef.getEntityName(),favoriteDef.getEntityVersion());
			// Matching on the creating user's username limits results to the current user's own
			// favorites.
			criterion.addRestriction(Restriction.and(Restriction.eq("type", actionContext.getType()),
					Restriction.eq("createUser", AuthenticationUtil.getUser().getUsername())));
			// A blank navigation module id returns favorites from all modules.
			if (StringUtils.isNotBlank(actionContext.getNaviModuleId())) {
				criterion.addRestriction(Restriction.eq("naviModuleId", actionContext.getNaviModuleId()));
			}
			criterion.addOrder(Order.desc("seq"));
			List<DynamicEntity> favorites = DynamicEntityModel.findEntities(criterion, false);
			actionContext.setResult("result", favorites);
		} catch (DataException e) {
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		}
	}

	/**
	 * Both authorization hooks are empty overrides, so no checks run here.
	 */
	@Override
	protected void postAuthorize(LoadFavorites actionContext) throws ActionException {
	}

	@Override
	protected void preAuthorize(LoadFavorites actionContext) throws ActionException {
	}

}
