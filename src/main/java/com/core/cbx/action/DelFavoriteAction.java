/*
 * Deletes a favorite by its id. For saved-search favorites it also deletes the View whose id is
 * stored in the favorite's refId field.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.DelFavorite;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.commons.lang.ObjectUtils;

/**
 * Implement the business logic of {@link DelFavorite}.
 * 
 */
public class DelFavoriteAction extends BaseAction<DelFavorite> implements Transactional {
    /**
     * Type value that marks a favorite as a saved search; GenFavoriteNameAction declares the same
     * value.
     */
    public static final String FAVO_TYPE_SEARCH = "favosearch";

    @Override
    protected void process(DelFavorite actionContext) throws ActionException {
        try {
            DynamicEntity favorite = actionContext.getFavorite();
            // The favorite is deleted first and its view second, and a failure in either step goes
            // to the shared handler.
            DynamicEntityModel.deleteEntity("Favorite", favorite.getId());
            // It will delete the view when the type is "favosearch".
            if (FAVO_TYPE_SEARCH.equals(favorite.get("type"))) {
                // ObjectUtils.toString turns a null refId into an empty string rather than
                // throwing.
                DynamicEntityModel.deleteEntity("View", ObjectUtils.toString(favorite.get("refId")));
            }
        } catch (Exception e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

    @Override
    protected void preAuthorize(DelFavorite actionContext) throws ActionException {
    }

    @Override
    protected void postAuthorize(DelFavorite actionContext) throws ActionException {
    }

}
