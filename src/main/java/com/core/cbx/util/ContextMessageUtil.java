/*
 * Builds a one-line text describing the running service action. A HashMap collects the action id
 * taken from the context's class name, the current user's id when a user is logged in, and the
 * reference object's id, type and version when the context has one. The map's toString is
 * returned.
 */
package com.core.cbx.util;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Context message utility class.
 * 
 * 
 */
public final class ContextMessageUtil {

    /**
     * Build context message for Service Action.
     * 
     * @param actionContext
     *            actionContext
     * @return context message
     * @throws DataException
     *             DataException
     */
    public static String buildServiceActionContextMessage(ActionContext actionContext)
            throws DataException {
        Map<String, Object> contextMessage = new HashMap<String, Object>();

        // Action Info
        String actionId = StringUtils.uncapitalize(actionContext.getClass().getSimpleName());
        // The action id is the context's simple class name with a lowercase first letter, so a
        // class SaveDocAction gives "saveDocAction".
        contextMessage.put("actionId", actionId);

        // User Info
        CntUser cntUser = AuthenticationUtil.getUser();
        // Without a logged-in user, the userId key is left out rather than set to null.
        if (cntUser != null) {
            contextMessage.put("userId", cntUser.getAttribute("id"));
        }
        
        // Reference info
        ReferenceInfo refInfo = actionContext.getReferenceInfo();
        if (refInfo != null) {
            contextMessage.put("refObjectId", refInfo.getObjectId());
            contextMessage.put("refObjectType", refInfo.getObjectType());
            contextMessage.put("refObjectVersion", refInfo.getObjectVersion());
        }
        // HashMap.toString gives "{key=value, ...}" with no fixed key order.
        return contextMessage.toString();
    }

    /**
     * Protected constructor.
     */
    protected ContextMessageUtil() {
    }

}
