package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;

import java.util.ArrayList;
import java.util.List;

/**
 * ActionRestriction defines the restriction of the data query in action.
 */
public final class ActionRestriction {

    /**
     * This wraps the data-layer Restriction so that actions build queries without handling
     * DataException for simple operators.
     */
    private final Restriction restriction;

    /**
     * Creates an ActionRestriction object with a given restriction.
     * 
     * @param re The restriction.
     */
    private ActionRestriction(Restriction re) {
        this.restriction = re;
    }

    /**
     * Creates "propertyName == value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.eq("isLatest", true)</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "equal" restriction.
     */
    public static ActionRestriction eq(String propertyName, Object value) {
        // Each factory delegates one-to-one to Restriction. Null handling for propertyName or
        // value is whatever Restriction does.
        return new ActionRestriction(Restriction.eq(propertyName, value));
    }

    /**
     * Creates "propertyName != value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.ne("conclusionStatus", "new")</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "not equal" restriction.
     */
    public static ActionRestriction ne(String propertyName, Object value) {
        return new ActionRestriction(Restriction.ne(propertyName, value));
    }

    /**
     * Creates "propertyName like value" restriction.
     *
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "like" restriction.
     */
    public static ActionRestriction like(String propertyName, Object value) {
        return new ActionRestriction(Restriction.like(propertyName, value));
    }

    /**
     * Creates "propertyName > value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.gt("publishTime", new Date())</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "greater than" restriction.
     */
    public static ActionRestriction gt(String propertyName, Object value) {
        return new ActionRestriction(Restriction.gt(propertyName, value));
    }

    /**
     * Creates "propertyName < value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.lt("publishTime", new Date())</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "less than" restriction.
     */
    public static ActionRestriction lt(String propertyName, Object value) {
        return new ActionRestriction(Restriction.lt(propertyName, value));
    }

    /**
     * Creates "propertyName >= value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.ge("publishTime", new Date())</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "greater than or equal" restriction.
     */
    public static ActionRestriction ge(String propertyName, Object value) {
        return new ActionRestriction(Restriction.ge(propertyName, value));
    }

    /**
     * Creates "propertyName <= value" restriction.
     * 
     * Example:
     * <code>ActionRestriction.le("publishTime", new Date())</code>.
     * 
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "less than or equal" restriction.
     */
    public static ActionRestriction le(String propertyName, Object value) {
        return new ActionRestriction(Restriction.le(propertyName, value));
    }

    /**
     * Creates "{value1, value2, ..., valueN} contains propertyName" restriction.
     * 
     * Example:
     * <code>
     * Object[] values = {"new", "processing"};
     * ActionRestriction conclusionStatusRestriction = ActionRestriction.in("conclusionStatus", values);
     * </code>
     *
     * @param propertyName Property name of the restriction.
     * @param value The value for the restriction.
     * @return ActionRestriction with "in" restriction.
     */
    public static ActionRestriction in(String propertyName, Object[] value) {
        // The value array is passed straight through as given.
        return new ActionRestriction(Restriction.in(propertyName, value));
    }

    /**
     * Creates "propertyName == null" restriction.
     * 
     * Example:
     * <code>ActionRestriction.isNull("failedReason");</code>
     *
     * @param propertyName Property name of the restriction.
     * @return ActionRestriction with "is null" restriction.
     */
    public static ActionRestriction isNull(String propertyName) {
        return new ActionRestriction(Restriction.isNull(propertyName));
    }

    /**
     * Creates "propertyName != null" restriction.
     * 
     * Example:
     * <code>ActionRestriction.isNotNull("failedReason");</code>
     *
     * @param propertyName Property name of the restriction.
     * @return ActionRestriction with "is not null" restriction.
     */
    public static ActionRestriction isNotNull(String propertyName) {
        return new ActionRestriction(Restriction.isNotNull(propertyName));
    }

    /**
     * Creates "{restriction1 || restriction2 || ... || restrictionN}" restriction.
     * 
     * Example:
     * <code>
     * ActionRestriction conclusionStatusRestriction = ActionRestriction.eq("conclusionStatus", "new");
     * ActionRestriction alertActionRestriction = ActionRestriction.gt("alertAction", 5);
     * ActionRestriction orRestriction = ActionRestriction.or(conclusionStatusRestriction,
     *     alertActionRestriction);
     * </code>
     * 
     * @param restrictions Restrictions in the restriction.
     * @return ActionRestriction with the restrictions joined by "or".
     * @throws ActionException
     */
    public static ActionRestriction or(ActionRestriction... restrictions) throws ActionException {
        // The varargs array may be empty, which gives an empty list here. Whether that is allowed
        // is decided by Restriction.or.
        List<Restriction> res = new ArrayList<Restriction>();

        for (ActionRestriction re : restrictions) {
            // A null element throws NullPointerException here, before Restriction sees the list.
            res.add(re.restriction);
        }

        try {
            // Only the composite operators can throw DataException, so only they declare
            // ActionException.
            return new ActionRestriction(Restriction.or(res));
        } catch (DataException e) {
            throw new ActionException("010001", "Faild to add or restriction in ActionRetriction", e);
        }
    }

    /**
     * Creates "{restriction1 && restriction2 && ... && restrictionN}" restriction.
     * 
     * Example:
     * <code>
     * ActionRestriction conclusionStatusRestriction = ActionRestriction.eq("conclusionStatus", "new");
     * ActionRestriction alertActionRestriction = ActionRestriction.gt("alertAction", 5);
     * ActionRestriction andRestriction = ActionRestriction.and(conclusionStatusRestriction,
     *     alertActionRestriction);
     * </code>
     * 
     * @param restrictions Restrictions in the restriction.
     * @return ActionRestriction with the restrictions joined by "and".
     * @throws ActionException
     */
    public static ActionRestriction and(ActionRestriction... restrictions) throws ActionException {
        // Built the same way as or. An empty argument list is passed through as an empty list.
        List<Restriction> res = new ArrayList<Restriction>();

        for (ActionRestriction re : restrictions) {
            res.add(re.restriction);
        }

        try {
            // A DataException from Restriction.and is wrapped with code "010001", keeping it as
            // the cause.
            return new ActionRestriction(Restriction.and(res));
        } catch (DataException e) {
            throw new ActionException("010001", "Faild to add and restriction in ActionRetriction", e);
        }
    }

    /**
     * Gets the Restriction of the ActionRestriction.
     * 
     * @return The Restriction of the ActionRestriction.
     */
    public Restriction getRestriction() {
        return this.restriction;
    }
}
