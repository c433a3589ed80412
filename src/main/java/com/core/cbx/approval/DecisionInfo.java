/*
 * Holds the signature data of one approver's approve or reject decision: two identifiers fixed at
 * construction, plus a comment, a reject reason and a map of extra fields that callers fill in
 * before the decision is stored.
 */
package com.core.cbx.approval;

import java.util.HashMap;
import java.util.Map;

/**
 * 결재자가 승인/반려 시 서명정보를 가지고 있는 클래스
 *
 */
public class DecisionInfo {
    
    private final String aprvStageApproverId;

    private final String userId;
    
    private String comment;
    
    private String rejectReason;
    
    /**
     * Starts as an empty map, so getCustomFields returns non-null unless setCustomFields was given
     * null.
     */
    private Map<String, Object> customFields = new HashMap<String, Object>();

    public DecisionInfo(String aprvStageApproverId, String userId) {
        this.aprvStageApproverId = aprvStageApproverId;
        this.userId = userId;
    }
    
    public String getAprvStageApproverId() {
        return aprvStageApproverId;
    }
    
    public String getComment() {
        return comment;
    }

    public String getRejectReason() {
        return rejectReason;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    /**
     * 서명완료 시 함께 저장하고 싶은 커스텀 정보를 담는 맵을 반환한다.
     */
    public Map<String, Object> getCustomFields() {
        // Returns the live map rather than a copy, so entries a caller puts into it become part of
        // this object.
        return customFields;
    }

    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

}
