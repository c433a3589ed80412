package com.core.cbx.validation;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

/**
 * The Class ValidationException.
 */
public class ValidationException extends SystemException {
    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 248954234897025438L;

    /**
     * The Constant DEFAULT_EVENT_ID.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     */
    public ValidationException(final String id) {
        // A null id falls back to DEFAULT_EVENT_ID, so the superclass never receives null. Only
        // null is replaced; an empty string is passed through unchanged.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param messageArgs the message args
     */
    public ValidationException(final String id, final Object[] messageArgs) {
        // Every constructor applies the same null-id default, so each overload behaves
        // consistently whichever one a caller picks.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param description the description
     */
    public ValidationException(final String id, final String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param messageArgs the message args
     * @param description the description
     */
    public ValidationException(final String id, final Object[] messageArgs, final String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param e the e
     */
    public ValidationException(final String id, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param messageArgs the message args
     * @param e the e
     */
    public ValidationException(final String id, final Object[] messageArgs, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param description the description
     * @param e the e
     */
    public ValidationException(final String id, final String description, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    /**
     * Instantiates a new validation exception.
     * 
     * @param id the id
     * @param messageArgs the message args
     * @param description the description
     * @param e the e
     */
    public ValidationException(final String id, final Object[] messageArgs, final String description, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

    /**
     * Gets the type id.
     * 
     * @return the type id
     */
    @Override
    protected String getTypeId() {
        // This fixed type id marks validation errors in SystemException. Changing it would change
        // how callers using this id classify these exceptions.
        return "08";
    }

}
