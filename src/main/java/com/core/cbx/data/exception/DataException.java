/*
 * Base exception for the data layer. Each constructor forwards its arguments to SystemException
 * and substitutes a default id when the caller passes null. The class reports "01" as its type id.
 * The constructors mirror one another and differ only in whether message arguments, a description
 * and a cause are supplied.
 */
package com.core.cbx.data.exception;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

public class DataException extends SystemException {
    private static final long serialVersionUID = 248954234897025433L;
    /**
     * Fallback id used by every constructor when the given id is null.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public DataException(final String id) {
        // defaultString replaces only null, so an empty id is passed on unchanged.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public DataException(final String id, final String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public DataException(final String id, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public DataException(final String id, final String description, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public DataException(final String id, final Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public DataException(final String id, final Object[] messageArgs, final String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public DataException(final String id, final Object[] messageArgs, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public DataException(final String id, final Object[] messageArgs, final String description, final Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

    /**
     * Overrides the inherited type id hook. DataDenyException and FatalDataException do not
     * override it, so they report "01" too.
     */
    @Override
    protected String getTypeId() {
        return "01";
    }

}
