package com.core.cbx.data.search;

/**
 * One ORDER BY item. propertyName is mutable so a view mapping can rename it; callers clone before
 * renaming.
 */
public class Order {
    public static final int NULLS_DEFAULT = 0;
    public static final int NULLS_FIRST = 1;
    public static final int NULLS_LAST = 2;

    private final boolean ascending;
    private String propertyName;
    private final int nullPos;

    /**
     * nullPos is not checked. Any value other than NULLS_FIRST or NULLS_LAST renders like
     * NULLS_DEFAULT, with no NULLS clause, leaving null placement to the database.
     */
    protected Order(boolean ascending, String propertyName, int nullPos) {
        this.ascending = ascending;
        this.propertyName = propertyName;
        this.nullPos = nullPos;
    }

    /**
     * Constructs an instance of Order with ascending and null-position set to default
     *
     * @param propertyName
     *            - the property to order by
     * @return an ascending Order instance
     */
    public static Order asc(String propertyName) {
        return new Order(true, propertyName, NULLS_DEFAULT);
    }

    /**
     * Constructs an instance of Order with ascending and nulls first
     *
     * @param propertyName
     *            - the property to order by
     * @return an ascending Order instance
     */
    public static Order ascNullsFirst(String propertyName) {
        return new Order(true, propertyName, NULLS_FIRST);
    }

    /**
     * Constructs an instance of Order with ascending and nulls last
     *
     * @param propertyName
     * @return an ascending Order instance
     */
    public static Order ascNullsLast(String propertyName) {
        return new Order(true, propertyName, NULLS_LAST);
    }

    /**
     * Constructs an instance of Order with descending and set null-position to default
     *
     * @param propertyName
     *            - the property to order by
     * @return a descending Order instance
     */
    public static Order desc(String propertyName) {
        return new Order(false, propertyName, NULLS_DEFAULT);
    }

    /**
     * Constructs an instance of Order with descending and nulls first
     *
     * @param propertyName
     * @return a descending Order instance
     */
    public static Order descNullsFirst(String propertyName) {
        return new Order(false, propertyName, NULLS_FIRST);
    }

    /**
     * Constructs an instance of Order with descending and nulls last
     *
     * @param propertyName
     * @return descending Order instance
     */
    public static Order descNullsLast(String propertyName) {
        return new Order(false, propertyName, NULLS_LAST);
    }

    /**
     * Returns the property name for the order by
     *
     * @return the property name
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sets the property name for the order by
     *
     * @param propertyName
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getNullPos() {
        return nullPos;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Example: descNullsLast("name") gives "name DESC NULLS LAST", and asc("code") gives "code
        // ASC". A null property name is appended as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(getPropertyName());
        sb.append(isAscending() ? " ASC" : " DESC");
        if (getNullPos() == NULLS_FIRST) {
            sb.append(" NULLS FIRST");
        } else if (getNullPos() == NULLS_LAST) {
            sb.append(" NULLS LAST");
        }
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // Builds a new instance rather than calling super.clone(), so renaming the copy leaves
        // this one unchanged.
        return new Order(ascending, propertyName, nullPos);
    }

}
