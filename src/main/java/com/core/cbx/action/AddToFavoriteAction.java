/*
 * Saves a Favorite entity for the current user and reports RESULT_SUCCESS. For the favodoc type
 * only, it first looks for an entry with the same user, navigation module and reference ID; if one
 * exists it reports RESULT_EXISTING and saves nothing. Entries of other types are added again even
 * when they repeat. The new entry's seq is one above the user's highest seq for that type and
 * navigation module, so it lands at the end. Data errors are turned into ActionException by the
 * shared handler.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.AddToFavorite;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import org.apache.commons.lang.ObjectUtils;

public class AddToFavoriteAction extends BaseAction<AddToFavorite> implements Transactional {

    @Override
    protected void process(AddToFavorite actionContext) throws ActionException {
        DynamicEntity favorite = null;
        try {
            // The match ignores case, and a null type never matches, so that case always creates a
            // new row.
            if ("favodoc".equalsIgnoreCase(actionContext.getType())) {
                favorite = getExisting(actionContext.getType(), actionContext.getNaviModuleId(),
                        actionContext.getRefId());
                if (favorite != null) {
                    actionContext.setResult("result", AddToFavorite.RESULT_EXISTING);
                    return;
                }
            }

            favorite = DynamicEntityModel.createDynamicEntity("Favorite");
            // If the highest stored seq is 4, the new one is 5. With no entries getMaxSeq returns
            // 0, so the first entry gets 1.
            favorite.put("seq", getMaxSeq(actionContext.getType(), actionContext.getNaviModuleId()) + 1);
            favorite.put("type", actionContext.getType());
            favorite.put("naviModuleId", actionContext.getNaviModuleId());
            favorite.put("label", actionContext.getLabel());
            favorite.put("refId", actionContext.getRefId());
            favorite.put("refModuleId", actionContext.getRefModuleId());
            favorite.put("docVersion", actionContext.getDocVersion());
            favorite.put("remarks", actionContext.getRemarks());
            // getExisting and getMaxSeq both filter on createUser, which keeps each user's
            // favorites and their numbering separate.
            favorite.put("createUser", AuthenticationUtil.getUser().getUsername());
            favorite.put("createUserName", AuthenticationUtil.getUser().getDisplayUsername());
            favorite.put("createdOn", DateTime.now());
            DynamicEntityModel.saveEntity(favorite);

            actionContext.setResult("result", AddToFavorite.RESULT_SUCCESS);
        }
        catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

    /**
     * The lookup filters on user, type, navigation module and reference ID. The caller treats a
     * null result as meaning no duplicate exists.
     */
    private DynamicEntity getExisting(String type, String naviModuleId, String refId) throws DataException {
        EntityDefinition favoriteDef = EntityDefManager.getLatestEntityDefinition("Favorite");
        Criterion criterion = new Criterion(favoriteDef.getEntityName(), favoriteDef.getEntityVersion());
        criterion.addRestriction(Restriction.eq("createUser", AuthenticationUtil.getUser().getUsername()));
        criterion.addRestriction(Restriction.eq("type", type));
        criterion.addRestriction(Restriction.eq("naviModuleId", naviModuleId));
        criterion.addRestriction(Restriction.eq("refId", refId));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * The rows are sorted by seq in descending order, so the row read back is the one with the
     * highest seq in that user, type and navigation module group.
     */
    private int getMaxSeq(String type, String naviModuleId) throws DataException {
        EntityDefinition favoriteDef = EntityDefManager.getLatestEntityDefinition("Favorite");
        Criterion criterion = new Criterion(favoriteDef.getEntityName(), favoriteDef.getEntityVersion());
        criterion.addRestriction(Restriction.eq("createUser", AuthenticationUtil.getUser().getUsername()));
        criterion.addRestriction(Restriction.eq("naviModuleId", naviModuleId));
        criterion.addRestriction(Restriction.eq("type", type));
        criterion.addOrder(Order.desc("seq"));
        DynamicEntity favoriteEnt = DynamicEntityModel.findUniqueBy(criterion, true);
        if (favoriteEnt != null) {
            // seq is converted through its string form, so any stored numeric type whose text is a
            // plain integer parses.
            return Integer.valueOf(ObjectUtils.toString(favoriteEnt.get("seq")));
        }
        return 0;
    }
}
