/*
 * Proposes a default name for a new saved-search favorite. The view's title is translated into the
 * current user's locale, then suffixed with a sequence number in brackets. That number comes from
 * counting the user's existing search favorites whose label matches the translated title.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GenFavoriteName;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implement the business logic of {@link GenFavoriteName}.
 * 
 */
public class GenFavoriteNameAction extends BaseAction<GenFavoriteName> {
    /**
     * Favorite type values; only FAVO_TYPE_SEARCH takes part in the counting query.
     */
    public static final String FAVO_TYPE_SEARCH = "favosearch";
    public static final String FAVO_TYPE_DOC = "favodoc";
    public static final String FAVO_TYPE_REPORT = "favoreport";

    @Override
    public void process(GenFavoriteName actionContext) throws ActionException {
        ViewDefinition view = actionContext.getView();
        String viewTitle = view.getTitle();
        String viewLabel = LabelManager.getInstance().getLabel(viewTitle, AuthenticationUtil.getUser().getCurrentLocale());
        int sequence;
        try {
            sequence = getSequence(viewLabel);
        } catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
        // For example, the label "Orders" with two matching favorites gives "Orders (3)".
        String favoriteName = viewLabel + " (" + String.valueOf(sequence) + ")";
        actionContext.setResult("result", favoriteName);
    }

    /**
     * Queries the latest Favorite definition for favosearch entries created by the current
     * username whose label is a like match on the prefix. It returns the match count plus one, or
     * 1 when nothing matches.
     */
    private int getSequence(String prefix) throws DataException {
        int seq = 1;
        EntityDefinition favoriteDef = EntityDefManager.getLatestEntityDefinition("Favorite");
        Criterion criterion = new Criterion(favoriteDef.getEntityName(), favoriteDef.getEntityVersion());
        criterion.addRestriction(Restriction.and(Restriction.eq("type", FAVO_TYPE_SEARCH),
                Restriction.eq("createUser", AuthenticationUtil.getUser().getUsername()), Restriction.like("label", prefix)));
        List<DynamicEntity> favorites = DynamicEntityModel.findEntities(criterion, false);
        if (CollectionUtils.isNotEmpty(favorites)) {
            // Count plus one; for example, four matches give 5.
            seq = favorites.size() + 1;
        }
        return seq;
    }

    @Override
    protected void preAuthorize(GenFavoriteName actionContext) throws ActionException {

    }

    @Override
    protected void postAuthorize(GenFavoriteName actionContext) throws ActionException {

    }

}
