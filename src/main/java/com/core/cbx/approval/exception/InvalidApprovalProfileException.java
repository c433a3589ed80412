/*
 * Signals that an approval profile failed validation. Each constructor turns a null id into
 * DEFAULT_EVENT_ID and forwards the remaining arguments unchanged to the ApprovalException
 * constructor with the same parameters. The type id comes from ApprovalException, since this class
 * does not override getTypeId.
 */
package com.core.cbx.approval.exception;

import org.apache.commons.lang.StringUtils;

/**
 * ApprovalProfile 유효성 검사 실패 시 발생하는 예외 클래스.
 */
public class InvalidApprovalProfileException extends ApprovalException {
    
    private static final long serialVersionUID = -413026800094708142L;
    
    /**
     * Matches the parent's default, so a null id gives the same result whichever class replaces
     * it.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public InvalidApprovalProfileException(String id) {
        // Only null is replaced; an empty string id is forwarded unchanged.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public InvalidApprovalProfileException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public InvalidApprovalProfileException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public InvalidApprovalProfileException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public InvalidApprovalProfileException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public InvalidApprovalProfileException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public InvalidApprovalProfileException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public InvalidApprovalProfileException(String id, Object[] messageArgs, String description, Throwable e) {
        // The cause and description are not inspected here; they go straight to the parent
        // constructor.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

}
