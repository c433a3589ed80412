/*
 * Picks the view definition the current user should see for a named system view. It loads the
 * latest PersonalizeView whose baseView is that view, checking the cache before the database. It
 * keeps the rules whose members include the user, either directly or through a Group, and returns
 * the view of the kept rule with the smallest priority value. It returns null when the view name
 * is unknown, no rule matches, or an ActionException occurs.
 */
package com.core.cbx.util;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.view.ViewDefinitionCacheManager;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Personalize View Check Utility
 */
public final class PersonalizeViewUtil {
	private static final CNTLogger logger = LogFactory.getLogger(PersonalizeViewUtil.class);

	private PersonalizeViewUtil() {

	}

	/**
	 * Find the view definition of the highest priority personalize view rule
	 * that applies to the current user.
	 * 
	 * @param viewName
	 * @return the preferred view definition, or null if none applies
	 * @throws DataException
	 */
	public static ViewDefinition findPreferredViewDefinition(String viewName) throws DataException {
		String currentUserId = AuthenticationUtil.getUser().getId();
		DynamicEntity personalizeView = null;
		ViewDefinition viewDef = null;

		try {
			DynamicEntity viewEnt = ViewModel.getSystemViewEntityByName(viewName);
			if (viewEnt == null) {
				// An unknown view name yields null before any rule lookup.
				return null;
			}

			String viewId = viewEnt.getId();
			// Passes true for loadChild, so the personalizeViewRules collection read below comes
			// with the entity.
			personalizeView = getPersonalizeViewByBaseViewId(viewId, true);

			List<DynamicEntity> personalizeViewRules = getAvailablePersonalizeViewRules(personalizeView, currentUserId);

			// Also covers a missing PersonalizeView, since the rule lookup then returns an empty
			// list.
			if (CollectionUtils.isEmpty(personalizeViewRules)) {
				logger.debug("Not exist corresponding personalize view rule.");
				return null;
			}

			DynamicEntity matchedRule = getHighestPriorityPersonalizeViewRule(personalizeViewRules);
			// The matched rule's "view" reference supplies the id of the definition to return.
			String matchedViewId = matchedRule.getEntity("view").getId();
			viewDef = ViewModel.getViewDefinitionById(matchedViewId);

		} catch (ActionException e) {
			// The exception is logged and swallowed; viewDef is still null, so the caller gets
			// null.
			logger.error(e.getId(), "Exception occurred while find preferred view definition", e);
		}

		return viewDef;
	}

	/**
	 * Keeps rules in their collection order; a null PersonalizeView or an empty rule set gives an
	 * empty list, never null.
	 */
	private static List<DynamicEntity> getAvailablePersonalizeViewRules(DynamicEntity personalizeView, String userId)
			throws DataException {
		boolean isMatchedRule;
		List<DynamicEntity> matchedRules = new ArrayList<DynamicEntity>();
		if (personalizeView != null) {
			Collection<DynamicEntity> personalizeViewRules = personalizeView.getEntityCollection("personalizeViewRules");
			if (CollectionUtils.isNotEmpty(personalizeViewRules)) {
				for (DynamicEntity e : personalizeViewRules) {
					isMatchedRule = isRuleMatched(e, userId);

					if (isMatchedRule) {
						matchedRules.add(e);
					}
				}
			}
		}

		return matchedRules;
	}

	/**
	 * A rule matches as soon as any member's "ref" applies to the user; the remaining members are
	 * not checked.
	 */
	private static boolean isRuleMatched(DynamicEntity personalizeViewRule, String userId) throws DataException {
		boolean isMatchedRule = false;

		Collection<DynamicEntity> appliedUserGroups = personalizeViewRule.getEntityCollection("members");
		if (CollectionUtils.isNotEmpty(appliedUserGroups)) {
			DynamicEntity refEntity;
			for (DynamicEntity f : appliedUserGroups) {
				refEntity = f.getEntity("ref");
				if (isAppliedToCurrentUser(refEntity, userId)) {
					isMatchedRule = true;
					break;
				}
			}
		}

		return isMatchedRule;
	}

	/**
	 * Group refs are resolved through group membership; any other entity matches only when its id
	 * equals the user id.
	 */
	private static boolean isAppliedToCurrentUser(DynamicEntity entity, String userId) throws DataException {
		if (entity == null) {
			return false;
		}

		String entityName = entity.getEntityName();

		if (StringUtils.equals("Group", entityName)) {
			return UserUtil.isGroupUser(entity.getId(), userId);
		}

		return StringUtils.equals(entity.getId(), userId);
	}

	private static DynamicEntity getPersonalizeViewByBaseViewId(String baseViewId, boolean loadChild)
			throws DataException {

		DynamicEntity personalizeView = null;
		// get from cache by baseViewId
		personalizeView = ViewDefinitionCacheManager.getPersonalizeViewByBaseViewId(baseViewId);

		// On a cache miss, the query is restricted to baseView equal to the id and isLatest true;
		// findUniqueBy expects at most one such row.
		if (null == personalizeView) {
			Criterion criterion = new Criterion("PersonalizeView");
			criterion.addRestriction(Restriction.eq("baseView", baseViewId));
			criterion.addRestriction(Restriction.eq("isLatest", true));

			personalizeView = DynamicEntityModel.findUniqueBy(criterion, loadChild);

			// The result is stored in the cache even when the query found nothing.
			ViewDefinitionCacheManager.putPersonalizeView(baseViewId, personalizeView);

			logger.debug("PersonalizeViewUtil.getPersonalizeViewByBaseViewId(): Get PersonalizeView By BaseViewId From DB:" + baseViewId);
		} else {
			logger.debug("PersonalizeViewUtil.getPersonalizeViewByBaseViewId(): Get PersonalizeView By BaseViewId From Cache:" + baseViewId);
		}

		return personalizeView;
	}

	/**
	 * Sorts the given list in place by ascending priority, with null priorities last. For example,
	 * priorities 5, null, 2 become 2, 5, null, and the rule with priority 2 is returned. The
	 * caller guarantees the list is non-empty.
	 */
	private static DynamicEntity getHighestPriorityPersonalizeViewRule(List<DynamicEntity> personalizeViewRules) {

		Collections.sort(personalizeViewRules, new Comparator<DynamicEntity>() {
			@Override
			public int compare(DynamicEntity o1, DynamicEntity o2) {
				Long s1 = o1.getLong("priority");
				Long s2 = o2.getLong("priority");

				if (s1 == null && s2 == null) {
					return 0;
				}

				if (s1 == null) {
					return 1;
				} else if (s2 == null) {
					return -1;
				} else {
					return s1.compareTo(s2);
				}
			}
		});

		return personalizeViewRules.get(0);
	}
}
