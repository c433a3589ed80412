/*
 * Computes a user's data-level access right on one document from two rule sets for an access
 * object: the user's own rules and the default rules held by AclHelper. Each set is reduced to its
 * strongest rule with RuleUtil, allowing for deny rules, and the weaker of the two results is
 * returned, so neither set alone can grant more than the other allows. A missing rule on either
 * side gives DATA_DENY.
 */
package com.core.cbx.security.acl;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

public class DataAuthorizer {
	private final CNTLogger logger = LogFactory
			.getLogger(DataAuthorizer.class);

	public AccessRight authorize(DynamicEntity doc, String accessObjId)
			throws AuthorizationException {
		CntUser user = AuthenticationUtil.getUser();
		AclHelper aclHelper = new AclHelper();
		Rule result = null;
		try {
			AccessObjRule accessObjRule = user.getAccesObjRule(accessObjId);
			AccessObjRule defaultAccessObjRule = aclHelper
					.getDefaultAccessObjRule(accessObjId);
			Rule[] dataRules = null == accessObjRule ? null
					: accessObjRule.dataRules;
			Rule[] defaultDataRules = null == defaultAccessObjRule ? null
					: defaultAccessObjRule.dataRules;
			// Both sets are evaluated on the wildcard resource "*", so data rights apply to the
			// whole document, not per field.
			Rule defaultRule = RuleUtil.maxAccessRightWithDeny(user, doc,
					defaultDataRules, "*");
			Rule aclRule = RuleUtil.maxAccessRightWithDeny(user, doc, dataRules,
					"*");
			// Either side missing, whether from no rule object, no data rules or no matching rule,
			// denies outright.
			if ((defaultRule == null) || (aclRule == null)) {
				this.logger.debug("Access Object ID: " + accessObjId
						+ ", Default Rule NULL? " + (null == defaultRule));
				this.logger.debug("Access Object ID: " + accessObjId
						+ ", User Rule NULL? " + (null == aclRule));
				this.logger.debug("[Access Right]: "
						+ AccessRight.DATA_DENY);

				return AccessRight.DATA_DENY;
			}
			this.logger.debug("Access Object ID: " + accessObjId
					+ ", Default Rule : " + defaultRule.getAccessRight());

			this.logger.debug("Access Object ID: " + accessObjId
					+ ", User Rule : " + aclRule.getAccessRight());

			// Taking the minimum caps the user's own grant at what the default allows.
			result = RuleUtil.minAccessRight(defaultRule, aclRule);
		} catch (DataException e) {
			throw new AuthorizationException("000005",
					"Exception occur when do data authorization !", e);
		}
		AccessRight accessRight = null == result ? AccessRight.DATA_DENY
				: result.getAccessRight();
		this.logger.debug("[Access Right]: " + accessRight);
		return accessRight;
	}

	public boolean hasDataAccessRight(DynamicEntity doc, String accessObjId,
			AccessRight accessRight) throws AuthorizationException {
		AccessRight grantedAccessRight = authorize(doc, accessObjId);
		// Passes when the granted level number is not greater than the required one, so a smaller
		// level counts as the stronger right.
		return grantedAccessRight.getLevel() <= accessRight.getLevel();
	}
}
