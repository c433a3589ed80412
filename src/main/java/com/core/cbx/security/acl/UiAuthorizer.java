/*
 * Works out the current user's UI access for one access object by merging two rule sets: the
 * user's own UI rules and the default UI rules from AclHelper. Rules that match the user and
 * document are grouped by resource id. Duplicates within each set are collapsed. An id found in
 * both sets is then combined once more, and ids found only in the defaults stand alone. Each final
 * rule's level puts its id into a hidden, read-only or editable list, and these lists build a
 * UiAclObject or a NaviAclObject, depending on the public entry point.
 */
package com.core.cbx.security.acl;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthorizationException;
import com.core.cbx.security.user.CntUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UI Resource authorizer.
 */
public class UiAuthorizer {
	/**
	 * Selects which result object the private authorize builds; any value other than
	 * ACL_OBJ_TYPE_NAVI yields a UiAclObject.
	 */
	private static final int ACL_OBJ_TYPE_UI = 1;
	private static final int ACL_OBJ_TYPE_NAVI = 2;

	/**
	 * Authorize for a UI Resource.
	 * 
	 * @param aclObjType AclObjectType.
	 * @param doc
	 *            Document
	 * @param accessObjId
	 *            Object Id
	 * @return Authorized UiAclObject or NaviAclObject
	 * @throws AuthorizationException
	 *             Authorization Exception will be thrown out
	 */
	private AclObject authorize(int aclObjType, DynamicEntity doc,
			String accessObjId) throws AuthorizationException {
		// The user comes from the authentication context, not from a parameter, so the result
		// always reflects the caller's session.
		CntUser user = AuthenticationUtil.getUser();
		AclHelper aclHelper = new AclHelper();
		Map<String, Rule> advanRuleMap = new HashMap<String, Rule>();
		Map<String, Rule> defaultRuleMap = new HashMap<String, Rule>();
		List<String> editableList = new ArrayList<String>();
		List<String> readonlyList = new ArrayList<String>();
		List<String> denyList = new ArrayList<String>();
		try {
			// Either source may return null, and its loop is then skipped; a DataException from
			// either is wrapped below.
			AccessObjRule accessObjRule = user.getAccesObjRule(accessObjId);
			AccessObjRule defaultAccessObjRule = aclHelper
					.getDefaultAccessObjRule(accessObjId);
			Rule[] defaultRules = (null==defaultAccessObjRule) ? null:defaultAccessObjRule.uiRules;
			Rule[] advanRules = null==accessObjRule ? null:accessObjRule.uiRules;
			if (null!=advanRules) {
				for (int i = 0; i < advanRules.length; i++) {
					Rule rule = advanRules[i];
					if (rule.isMatched(user, doc)) {
						// On a duplicate id, RuleUtil.maxAccessRight keeps whichever rule has the
						// lower getLevel() value, and the stored rule on a tie; for example,
						// levels 2 and 5 keep 2.
						if (null != advanRuleMap.get(rule.getResourceId())) {
							advanRuleMap
									.put(rule.getResourceId(),
											RuleUtil.maxAccessRight(rule,
													advanRuleMap.get(rule
															.getResourceId())));
						} else {
							advanRuleMap.put(rule.getResourceId(), rule);
						}
					}
				}
			}
			if (null!=defaultRules) {
				for (int i = 0; i < defaultRules.length; i++) {
					Rule rule = defaultRules[i];
					if (rule.isMatched(user, doc)) {
						if (null != defaultRuleMap.get(rule.getResourceId())) {
							// Here RuleUtil.minAccessRight keeps the rule with the higher or equal
							// level, and the newer rule on a tie.
							defaultRuleMap.put(rule.getResourceId(),
									RuleUtil.minAccessRight(rule,
											defaultRuleMap.get(rule
													.getResourceId())));
						} else {
							defaultRuleMap.put(rule.getResourceId(), rule);
						}
					}
				}
			}
			Iterator<String> advanRuleIterator = advanRuleMap.keySet()
					.iterator();
			while (advanRuleIterator.hasNext()) {
				String key = advanRuleIterator.next();
				Rule rule = advanRuleMap.get(key);
				if (null != defaultRuleMap.get(key)) {
					// An id present in both sets keeps the rule with the higher level, and the
					// user's rule on a tie.
					rule = RuleUtil
							.minAccessRight(rule, defaultRuleMap.get(key));
				}
				// Levels that match none of the three UI rights put the id in no list.
				if (AccessRight.UI_HIDDEN.getLevel() == rule.getAccessRight()
						.getLevel()) {
					denyList.add(rule.getResourceId());
				} else if (AccessRight.UI_READONLY.getLevel() == rule
						.getAccessRight().getLevel()) {
					readonlyList.add(rule.getResourceId());
				} else if (AccessRight.UI_EDITABLE.getLevel() == rule
						.getAccessRight().getLevel()) {
					editableList.add(rule.getResourceId());
				}
				// Removing the id from defaultRuleMap leaves only default-only ids for the next
				// loop. Re-creating the iterator after removing from the map avoids a
				// ConcurrentModificationException, and the loop ends once advanRuleMap is empty.
				advanRuleMap.remove(key);
				defaultRuleMap.remove(key);
				advanRuleIterator = advanRuleMap.keySet().iterator();
			}
			Iterator<String> defaultRuleIterator = defaultRuleMap.keySet()
					.iterator();
			while (defaultRuleIterator.hasNext()) {
				Rule uiRule = defaultRuleMap.get(defaultRuleIterator.next());
				if (AccessRight.UI_HIDDEN.getLevel() == uiRule.getAccessRight()
						.getLevel()) {
					denyList.add(uiRule.getResourceId());
				} else if (AccessRight.UI_READONLY.getLevel() == uiRule
						.getAccessRight().getLevel()) {
					readonlyList.add(uiRule.getResourceId());
				} else if (AccessRight.UI_EDITABLE.getLevel() == uiRule
						.getAccessRight().getLevel()) {
					editableList.add(uiRule.getResourceId());
				}
			}
		} catch (DataException e) {
			throw new AuthorizationException("000003",
					"Exception occur when do UI authorization", e);
		}
		// Navigation uses the editable and hidden lists, while UI objects use the read-only and
		// hidden lists.
		if (aclObjType==ACL_OBJ_TYPE_NAVI) return new NaviAclObject(editableList, denyList);
		return new UiAclObject(readonlyList, denyList);
	}

	/**
	 * Authorize for a UI resource.
	 * 
	 * @param doc
	 *            doc
	 * @param accessObjId
	 *            accessObjId
	 * @return UiAclObject
	 * @throws AuthorizationException
	 *             Auth Exception
	 */
	public UiAclObject authorize(DynamicEntity doc, String accessObjId)
			throws AuthorizationException {
		// The UI type always reaches the UiAclObject branch, so this cast holds.
		return (UiAclObject)authorize(ACL_OBJ_TYPE_UI, doc, accessObjId);
	}

	/**
	 * Authorize for Navigation Item.
	 * @param accessObjId accessObjId
	 * @return NavigationAclObject
	 * @throws AuthorizationException AuthException
	 */
	public NaviAclObject authorizeNavi(String accessObjId) throws AuthorizationException {
		// Navigation has no document, so each rule's isMatched receives null for it.
		return (NaviAclObject)authorize(ACL_OBJ_TYPE_NAVI, null, accessObjId);
	}
}
