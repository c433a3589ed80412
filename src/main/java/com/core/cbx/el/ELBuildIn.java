/*
 * Supplies static helper functions for expressions: checks of the current user's HCL node
 * coverage, membership tests over lists of maps, a percent-wildcard pattern match, and date
 * arithmetic. Only isOrChildOfUserHclNodes reads shared state, the user returned by
 * AuthenticationUtil.getUser(), and it may query HclNode entities through DynamicEntityModel.
 * isAllOf and isAnyOf build on isOneOf, while the date helpers pass a null date straight back as
 * null.
 */
package com.core.cbx.el;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.RegularUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.user.CntUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * This class contains all state-less functions that can be used in the expression.
 * All functions must be static.
 */
public final class ELBuildIn {

    private static final CNTLogger LOGGER = LogFactory.getLogger(ELBuildIn.class);

    private ELBuildIn() {
    }

    public static boolean matchedUserHclNodes(List<DynamicEntity> list, String hclFieldPath) throws ExpressionException {
        LOGGER.debug("isOrChildOfUserHclNodes(list, hclNode)");
        return false;
    }


    /**
     * Checks run in a fixed order: no user gives false, then a domain mismatch gives true before
     * the node is even looked at, then a null node or a user without HCL nodes gives false. A
     * String argument is treated as an HclNode id and loaded from storage, where a missing row or
     * a DataException gives false. A DynamicEntity argument must already be an HclNode.
     */
    public static boolean isOrChildOfUserHclNodes(Object hclNodeObj)

            throws ExpressionException {
        CntUser user = AuthenticationUtil.getUser();
        if (user == null) {
            LOGGER.debug("user is null");
            return false;
        }
        // a user working outside their own domain matches every node
        if (!StringUtils.equals(user.getDomainId(), user.getWorkingDomainId())) {
            return true;
        }

        if (hclNodeObj == null) {
            LOGGER.debug("hclNodeId is null");
            return false;
        }
        Collection<DynamicEntity> userHclNodes = user.getUserHclNodes();
        if (CollectionUtils.isEmpty(userHclNodes)) {
            LOGGER.debug("userHclNodes is empty. i.e. Not assigned any user nodes for current user.");
            return false;
        }

        DynamicEntity entityNode = null;
        if (hclNodeObj instanceof String) {
            String hclNodeId = (String) hclNodeObj;
            try {
                Criterion criterion = new Criterion("HclNode");
                criterion.addRestriction(Restriction.eq("id", hclNodeId));
                entityNode = DynamicEntityModel.findUniqueBy(criterion, false);
                if (entityNode == null) {
                    LOGGER.debug("Cannot find the entity hclNode with ID = " + hclNodeId);
                    return false;
                }
            } catch (DataException e) {
                LOGGER.info("Fail to find the entity hclNode with ID = " + hclNodeId, e);
                return false;
            }
        } else if (hclNodeObj instanceof DynamicEntity) {
            entityNode = (DynamicEntity) hclNodeObj;
            if (!StringUtils.equals(entityNode.getEntityName(), "HclNode")) {
                LOGGER.info("Entity is not an HclNode");
                return false;
            }
        }

        for (DynamicEntity userNode : userHclNodes) {
            // Null entries in the user's node collection are skipped rather than ending the
            // search, so the remaining nodes are still compared.
            if (userNode == null) {
                LOGGER.info("Cannot found the corresponding HCL node in user's hclNodes collection.Possible reason: CNT_USER_CAHCE_HCL_NODE.HCL_NODE_ID is not found in CNT_HCL_NODE.ID");
                continue;
            }
            if (StringUtils.equals(entityNode.getId(), userNode.getId())) {
                LOGGER.debug("entity node[" + entityNode.getId() + "] is matched user's owned nodes.");
                return true;
            } else if (StringUtils.indexOf(entityNode.getString("lineage"), userNode.getId()) > -1) {
                LOGGER.debug("entity node[" + entityNode.getId() + "] is child of user's owned nodes.");
                return true;
            }


        }
        LOGGER.debug("Cannot found any matched user nodes for hclNodeObj=" + hclNodeObj);

        return false;
    }

    /**
     * Checks whether any object in the list holds the field value under the given attribute.
     *
     * @param fieldValue
     * @param objList
     * @param attribute
     * @return true if one object's attribute equals the field value
     */
    public static boolean isOneOf(String fieldValue, List<Map<String, Object>> objList, String attribute) throws ExpressionException {
        // A null value never matches, even when an object lacks the attribute, because the equals
        // call is made on the field value. An empty objList also gives false.
        if (fieldValue == null) return false;
        for (Map<String, Object> obj : objList) {
            if (fieldValue.equals(obj.get(attribute))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every value taken from listValueObjs must be found by isOneOf. An empty listValueObjs
     * therefore gives true, and any value that is null gives false.
     */
    public static boolean isAllOf(List<Map<String, Object>> listValueObjs, String valueAttribute, List<Map<String, Object>> listObjs, String attribute) throws ExpressionException {
        for (Map<String, Object> valueObj : listValueObjs) {
            // The attribute value is cast to String, so a non-String value fails with a
            // ClassCastException.
            String value = (String) valueObj.get(valueAttribute);
            if (!isOneOf(value, listObjs, attribute)) {
                return false;
            }

        }
        return true;

    }

    /**
     * Stops at the first value that isOneOf finds. An empty listValueObjs gives false.
     */
    public static boolean isAnyOf(List<Map<String, Object>> listValueObjs, String valueAttribute, List<Map<String, Object>> listObjs, String attribute) throws ExpressionException {
        for (Map<String, Object> valueObj : listValueObjs) {
            String value = (String) valueObj.get(valueAttribute);
            if (isOneOf(value, listObjs, attribute)) {
                return true;
            }

        }
        return false;

    }


    public static boolean likes(String fieldValue, String expression) throws ExpressionException {
        // Each % becomes a group that matches any run of characters, newlines included, so "ab%"
        // becomes "ab([\s\S]*)".
        expression = StringUtils.replace(expression, "%", "([\\s\\S]*)");
        if (!StringUtils.startsWith(expression, "%")) {
            expression = "^" + expression;
        }
        if (!StringUtils.endsWith(expression, "%")) {
            expression = expression + "$";
        }
        // A match counts as success when RegularUtil.extract returns a non-empty array.
        if (RegularUtil.extract(expression, fieldValue).length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Java remainder semantics apply: the sign follows the numerator, so mod(-7, 3) is -1. A zero
     * denominator throws ArithmeticException, and a null argument fails on unboxing.
     */
    public static int mod(Integer numerator, Integer denominator) throws ExpressionException {
        return numerator % denominator;
    }

    public static int numDaysFromTo(DateTime from, DateTime to) throws ExpressionException {
        return from.numDaysFrom(to);
    }

    /**
     * The days are added before truncating to the DAY unit, and the truncated value is returned.
     */
    public static DateTime getDate(DateTime aDate, int numOfDays) throws ExpressionException {
        DateTime result = aDate;
        if (result != null) {
            result = result.plusDays(numOfDays);
            result = result.truncate(DateTime.Unit.DAY);
        }
        return result;
    }

    /**
     * Shifts the base date by the given days, hours, minutes and seconds; negative values move backwards.
     *
     * @param aDate Base Date
     * @param numOfDays Num. of Days from Base Date
     */
    public static DateTime getDateTime(DateTime aDate, int numOfDays, int numOfHours, int numOfMinutes, int numOfSeconds) {
        // Adjustments are applied in order: days, hours, minutes, seconds. For each unit the sign
        // picks plus or minus, and the absolute value is passed with DayOverflow.FirstDay. For
        // example, numOfMinutes = -90 calls minus with 90 minutes.
        DateTime result = aDate;
        if (result != null) {
            result = result.plusDays(numOfDays);
            if (numOfHours >= 0) {
                result = result.plus(0, 0, 0, numOfHours, 0, 0, DateTime.DayOverflow.FirstDay);
            } else {
                result = result.minus(0, 0, 0, Math.abs(numOfHours), 0, 0, DateTime.DayOverflow.FirstDay);
            }
            if (numOfMinutes >= 0) {
                result = result.plus(0, 0, 0, 0, numOfMinutes, 0, DateTime.DayOverflow.FirstDay);
            } else {
                result = result.minus(0, 0, 0, 0, Math.abs(numOfMinutes), 0, DateTime.DayOverflow.FirstDay);
            }
            if (numOfSeconds >= 0) {
                result = result.plus(0, 0, 0, 0, 0, numOfSeconds, DateTime.DayOverflow.FirstDay);
            } else {
                result = result.minus(0, 0, 0, 0, 0, Math.abs(numOfSeconds), DateTime.DayOverflow.FirstDay);
            }
        }
        return result;
    }


}
