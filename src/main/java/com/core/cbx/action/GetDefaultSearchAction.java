/*
 * Finds the DefaultSearch record for the context's view in the user's current domain and stores
 * whatever the unique lookup returns as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.GetDefaultSearch;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

public class GetDefaultSearchAction extends BaseAction<GetDefaultSearch> {

    private static final String STATUS_ACTIVE = "active";

    @Override
    protected void process(GetDefaultSearch actionContext) throws ActionException {
        final String viewId = actionContext.getViewId();
        final String domainId = AuthenticationUtil.getUserCurrentDomainId();
        try {
            final Criterion c = new Criterion("DefaultSearch");
            final Restriction viewIdR = Restriction.eq("view", viewId);
            final Restriction domainIdR = Restriction.eq("domainId", domainId);
            final Restriction docStatus = Restriction.eq("docStatus", STATUS_ACTIVE);
            // The three equality conditions are combined into one conjunction, so a record must
            // match the view, the domain and active status together.
            c.addRestriction(Restriction.and(viewIdR, domainIdR, docStatus));

            final DynamicEntity ent = DynamicEntityModel.findUniqueBy(c, true);

            actionContext.setResult("result", ent);
        } catch (final DataException e) {
            // The DataException's own id is reused as the action error id, and the view and domain
            // are added to the message.
            throw new ActionException(e.getId(),
                    "Can't get DefaultSearch with viewId=" + viewId + " and domainId=" + domainId, e);
        }
    }
}
