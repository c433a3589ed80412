/*
 * Signals that the current user may not process the approval. Each constructor swaps a null id for
 * DEFAULT_EVENT_ID and forwards the remaining arguments to the matching ApprovalException
 * constructor. The type id comes from ApprovalException.
 */
package com.core.cbx.approval.exception;

import org.apache.commons.lang.StringUtils;

/**
 * 해당 결재안을 처리할 수 있는 권한이 없을 때 발생하는 예외 클래스
 */
public class NotApproverException extends ApprovalException {
    
    private static final long serialVersionUID = -4094070267598081272L;

    /**
     * Equals the parent's default, so the parent's own null check never changes the id passed from
     * here.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public NotApproverException(String id) {
        // Only a null id is replaced; an empty string is kept.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public NotApproverException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public NotApproverException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public NotApproverException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public NotApproverException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public NotApproverException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public NotApproverException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public NotApproverException(String id, Object[] messageArgs, String description, Throwable e) {
        // Message arguments, description and cause are forwarded as given.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

}
