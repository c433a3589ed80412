/*
 * Signals an attempt to process an approval that is not in an approval stage. Each constructor
 * swaps a null id for DEFAULT_EVENT_ID and passes the rest to the ApprovalException constructor
 * with the same parameters. The type id is inherited from ApprovalException.
 */
package com.core.cbx.approval.exception;

import org.apache.commons.lang.StringUtils;

/**
 * 결재진행 중인 인스턴스가 아닌 결재안을 처리하려고 할 때 발생하는 예외 클래스
 */

public class NotApprovalStageException extends ApprovalException {
    
    private static final long serialVersionUID = -4094070267598081272L;

    /**
     * Same default as ApprovalException, so a null id ends up as the same event id either way.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public NotApprovalStageException(String id) {
        // For example, new NotApprovalStageException(null) carries "000001", while an empty id
        // stays empty.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public NotApprovalStageException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public NotApprovalStageException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public NotApprovalStageException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public NotApprovalStageException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public NotApprovalStageException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public NotApprovalStageException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public NotApprovalStageException(String id, Object[] messageArgs, String description, Throwable e) {
        // Arguments after the id are forwarded untouched.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

}
