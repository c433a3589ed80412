/*
 * Delivery-specific system exception whose constructors mirror the parent's and substitute a
 * default event id when the id argument is null.
 */
package com.core.cbx.domain.delivery.exception;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

public class DeliveryException extends SystemException {

    private static final long serialVersionUID      = 1L;
    /**
     * Substituted by StringUtils.defaultString only when the id argument is null. Any non-null id
     * reaches the parent unchanged.
     */
    private static final String                     DEFAULT_EVENT_ID = "000001";

    public DeliveryException(String id) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public DeliveryException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public DeliveryException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public DeliveryException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    /**
     * The chaining constructors pass the cause on to the parent, and each one applies the same
     * null-id default.
     */
    public DeliveryException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public DeliveryException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public DeliveryException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public DeliveryException(String id, Object[] messageArgs, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

    @Override
    protected String getTypeId() {
        return "11";
    }

}
