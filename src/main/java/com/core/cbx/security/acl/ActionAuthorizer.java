package com.core.cbx.security.acl;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.List;

public class ActionAuthorizer {
	
	private final CNTLogger logger = LogFactory.getLogger(ActionAuthorizer.class);	
	/**
	 * Check the authorization of each of the given actions against the specified doc entity
	 * 
	 * @param doc	The doc entity that is used to check the authorization.
	 * @param accessObjId	The access object ID.
	 * @param actionIds	 A list of action IDs to be checked.
	 * @return An ACL object holding the granted actions.
	 * @throws AuthorizationException
	 */
	public ActionAclObject authorize(DynamicEntity doc, String accessObjId,  List<String> actionIds) throws AuthorizationException {
		List<String> grantedActions = new ArrayList<String>();
		for (String actionId : actionIds) {
			if(AccessRight.ACTION_ALLOW.equals(authorize(doc, accessObjId, actionId))){
				grantedActions.add(actionId);
			}
		}		
		return new ActionAclObject(grantedActions);
	}
	
	/**
	 * Get the access right of specified actionId
	 * @param doc
	 * @param accessObjId
	 * @param actionId
	 * @throws AuthorizationException
	 */
	public AccessRight authorize(DynamicEntity doc,  String accessObjId, String actionId) throws AuthorizationException {
		// Assumes an authenticated user. A null user throws NullPointerException before the try
		// block.
		CntUser user = AuthenticationUtil.getUser();

		Rule result = null;
		
		AclHelper aclHelper = new AclHelper();	
		
		try {
			
			AccessObjRule accessObjRule = user.getAccesObjRule(accessObjId);
			AccessObjRule defaultAccessObjRule = aclHelper.getDefaultAccessObjRule(accessObjId);
			
			Rule[] defaultRules = null == defaultAccessObjRule ? null : defaultAccessObjRule.actionRules;
			Rule[] advanRules = null == accessObjRule ? null : accessObjRule.actionRules;
																								
			// Both the domain default rule and the user's own rule must match the action. If
			// either is missing, the action is denied, so neither rule set can grant an action
			// alone.
			Rule defaultRule = RuleUtil.minAccessRight(user, doc, defaultRules, actionId);
				
			Rule advanRule = RuleUtil.minAccessRight(user, doc, advanRules, actionId);
			
			if(null == advanRule || null == defaultRule){
				logger.debug("Access Object ID: " + accessObjId + ", Action ID " + actionId +  ", Default Rule NULL? : " + (null == defaultRule));
				logger.debug("Access Object ID: " + accessObjId + ", Action ID " + actionId +  ", Advan Rule NULL? : " + (null == advanRule));
				logger.debug("[Access Right]: " + AccessRight.ACTION_DENY);
				return AccessRight.ACTION_DENY;
			}
			
			// The final right is the more restrictive of the two matched rules.
			result = RuleUtil.minAccessRight(defaultRule, advanRule);
			
			logger.debug("Access Object ID: " + accessObjId + ", Action ID " + actionId +  ", Default RULE : " + defaultRule.getAccessRight());
			logger.debug("Access Object ID: " + accessObjId + ", Action ID " + actionId +  ", Advan RULE : " + advanRule.getAccessRight());
			
		}catch(DataException e){
			
			// Only DataException is wrapped. Runtime exceptions from rule evaluation propagate
			// unchanged.
			throw new AuthorizationException("000002", "Exception occur when doing action authorization !", e);
			
		}
		
		AccessRight accessRight =  null == result ? AccessRight.ACTION_DENY : result.getAccessRight();		
		logger.debug("[Access Right]: " + accessRight);
		return accessRight;	
	}
}
