/*
 * Configuration error type: every constructor hands its arguments to SystemException, putting the
 * default id in place of a null id, and getTypeId reports type code "04".
 */
package com.core.cbx.conf.exception;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

/**
 * Config Exception
 */
public class ConfigException extends SystemException {

    private static final long serialVersionUID = 1L;

    /**
     * Used for a null id, so new ConfigException(null) passes "000001" to the superclass.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public ConfigException(String id) {
        // defaultString replaces only null; an empty id is passed on unchanged.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public ConfigException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public ConfigException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public ConfigException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public ConfigException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public ConfigException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public ConfigException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public ConfigException(String id, Object[] messageArgs, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

    /**
     * ConfigExceptionHandler puts this code into its log model under "type".
     */
    protected String getTypeId() {
        return "04";
    }

}
