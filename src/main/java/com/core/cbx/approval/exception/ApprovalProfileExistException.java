/*
 * Signals that an approval profile being created already exists. Its constructors mirror
 * ApprovalException one for one, each substituting DEFAULT_EVENT_ID for a null id. The parent
 * repeats that substitution, so the id that reaches SystemException is never null. The type id is
 * inherited from ApprovalException.
 */
package com.core.cbx.approval.exception;

import org.apache.commons.lang.StringUtils;

/**
 * ApprovalProfile 생성 중 동일한 ApprovalProfile이 이미 존재할 때 발생하는 예외 클래스
 */
public class ApprovalProfileExistException extends ApprovalException {
    
    private static final long serialVersionUID = -7152342864755555185L;
    
    /**
     * Same value as the parent's default, so substituting here or in the parent yields the same
     * id.
     */
    private static final String DEFAULT_EVENT_ID = "000001";

    public ApprovalProfileExistException(String id) {
        // For example, new ApprovalProfileExistException(null) carries the id "000001"; an empty
        // string is kept as is.
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID));
    }

    public ApprovalProfileExistException(String id, Object[] messageArgs) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs);
    }

    public ApprovalProfileExistException(String id, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description);
    }

    public ApprovalProfileExistException(String id, Object[] messageArgs, String description) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description);
    }

    public ApprovalProfileExistException(String id, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), e);
    }

    public ApprovalProfileExistException(String id, Object[] messageArgs, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, e);
    }

    public ApprovalProfileExistException(String id, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), description, e);
    }

    public ApprovalProfileExistException(String id, Object[] messageArgs, String description, Throwable e) {
        super(StringUtils.defaultString(id, DEFAULT_EVENT_ID), messageArgs, description, e);
    }

}
