/*
 * Base exception for errors during approval processing, built on SystemException. Each constructor
 * replaces a null event id with DEFAULT_EVENT_ID and then hands the id, optional message
 * arguments, description and cause to the matching parent constructor. getTypeId supplies the type
 * id the parent asks for.
 */
package com.core.cbx.approval.exception;

import com.core.cbx.common.exception.SystemException;

import org.apache.commons.lang.StringUtils;

/**
 * 결재 로직 실행 중 발생하는 모든 에러에 대한 예외 클래스 
 */
public class ApprovalException extends SystemException {
    
    private static final long serialVersionUID = -4094070267598081272L;
    
    /**
     * Used as the event id whenever a caller passes null for id.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public ApprovalException(String id) {
        // defaultString replaces only null; an empty id is passed on unchanged.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public ApprovalException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public ApprovalException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public ApprovalException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public ApprovalException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public ApprovalException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public ApprovalException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public ApprovalException(String id, Object[] messageArgs, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

    /**
     * @see com.core.cbx.common.exception.SystemException#getTypeId()
     */
    @Override
    protected String getTypeId() {
        // None of the subclasses in this package override this, so they all report this same type
        // id.
        return "09";
    }
    
}
