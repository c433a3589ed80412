package com.core.cbx.security.acl;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.user.CntUser;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class of Rule.
 *
 */
public final class RuleUtil {
    /**
     * Static helpers only, so the class is never instantiated.
     */
    private RuleUtil() {

    }

    /**
     * Get Rule with Minium Access Right From Two Rules.
     * 
     * @param rule1
     *            Rule1
     * @param rule2
     *            Rule2
     * @return Rule with the Min accessRight.
     */
    public static Rule minAccessRight(Rule rule1, Rule rule2) {
        if (null == rule1 && null == rule2) {
            return null;
        }
        if (null == rule1) {
            return rule2;
        }
        if (null == rule2) {
            return rule1;
        }
        // Uses >=, so equal levels keep rule1. Callers pass the incoming rule first, so on a tie
        // the newer rule wins.
        return rule1.getAccessRight().getLevel() >= rule2.getAccessRight().getLevel() ? rule1
                : rule2;
    }

    /**
     * Get Rule with Maxium Access Right From Two Rules.
     * 
     * @param rule1
     *            Rule1
     * @param rule2
     *            Rule2
     * @return Rule with the Max accessRight.
     */
    public static Rule maxAccessRight(Rule rule1, Rule rule2) {
        if (null == rule1 && null == rule2) {
            return null;
        }
        if (null == rule1) {
            return rule2;
        }
        if (null == rule2) {
            return rule1;
        }
        return rule1.getAccessRight().getLevel() >= rule2.getAccessRight().getLevel() ? rule2
                : rule1;
    }

    /**
     * Get Min Access Right matched on an Array of Rule.
     * 
     * @param user
     *            User
     * @param doc
     *            Document
     * @param rules
     *            Rules
     * @param resourceId
     *            Resource Id
     * @return min accessRight rule matches the search criteria
     */
    public static Rule minAccessRight(CntUser user, DynamicEntity doc,
            Rule[] rules, String resourceId) {
        Rule result = null;
        if (null == rules) {
            return null;
        }
        for (int i = 0; i < rules.length; i++) {
            Rule rule = rules[i];
            if (StringUtils.equals(resourceId, rule.getResourceId())
                    && rule.isMatched(user, doc)) {
                if (null == result) {
                    result = rule;
                } else {
                    result = minAccessRight(rule, result);
                    // The check runs only after a second matching rule is merged. A lone deny rule
                    // still goes through the whole array before it is returned.
                    if (isMinAccessRight(result)) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Max Access Right Matched on an Array of Rule.
     * 
     * @param user
     *            User
     * @param doc
     *            Document
     * @param rules
     *            Rules
     * @param resourceId
     *            Resource Id
     * @return max accessRight rule matches the search criteria
     */
    public static Rule maxAccessRight(CntUser user, DynamicEntity doc,
            Rule[] rules, String resourceId) {
        Rule result = null;
        if (null == rules) {
            return null;
        }
        for (int i = 0; i < rules.length; i++) {
            Rule rule = rules[i];
            if (StringUtils.equals(resourceId, rule.getResourceId())
                    && rule.isMatched(user, doc)) {
                if (null == result) {
                    result = rule;
                } else {
                    result = maxAccessRight(rule, result);
                    if (isMaxAccessRight(result)) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Max Access Right Will Short Cut the progress when a minimum access right
     * (deny or hidden) occurs.
     * 
     * @param user
     *            user
     * @param doc
     *            Document
     * @param rules
     *            Rules
     * @param resourceId
     *            Resource Id
     * @return maxAccessRright while short cut happens when a minimum access
     *         right occurs.
     */
    public static Rule maxAccessRightWithDeny(CntUser user, DynamicEntity doc,
            Rule[] rules, String resourceId) {
        Rule result = null;
        if (null == rules) {
            return null;
        }
        for (int i = 0; i < rules.length; i++) {
            Rule rule = rules[i];
            if (StringUtils.equals(resourceId, rule.getResourceId())
                    && rule.isMatched(user, doc)) {
                if (isMinAccessRight(rule)) {
                    return rule;
                }
                if (null == result) {
                    result = rule;
                } else {
                    result = maxAccessRight(rule, result);
                    if (isMinAccessRight(result)) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Check whether it is max access rights.
     * 
     * @param rule
     *            Rule
     * @return whether it is max access rights, allow or editable or entity
     *         field allow or data deletable
     */
    private static boolean isMaxAccessRight(Rule rule) {
        assert null != rule;
        if (rule.getAccessRight().equals(AccessRight.ACTION_ALLOW)
                || rule.getAccessRight().equals(AccessRight.UI_EDITABLE)
                || rule.getAccessRight().equals(AccessRight.ENTITY_FIELD_ALLOW)
                || rule.getAccessRight().equals(AccessRight.DATA_DELETABLE)) {
            return true;
        }
        return false;
    }

    /**
     * Check whether it is minium acess rights.
     * 
     * @param rule
     *            rule
     * @return true when accessRight is deny or hidden or entity field
     *         deny or data deny, false others
     */
    private static boolean isMinAccessRight(Rule rule) {
        assert null != rule;
        if (rule.getAccessRight().equals(AccessRight.ACTION_DENY)
                || rule.getAccessRight().equals(AccessRight.UI_HIDDEN)
                || rule.getAccessRight().equals(AccessRight.ENTITY_FIELD_DENY)
                || rule.getAccessRight().equals(AccessRight.DATA_DENY)) {
            return true;
        }
        return false;
    }
}
