/*
 * Carries an external access request entity, the action to apply to it (approve or reject) and
 * optional external domain data. The request entity is also passed to the base context as its
 * document. The external domain entity comes only from the three-argument constructor, and the
 * external access domain object is set later through its setter.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.externalAccess.ExternalAccessDomain;

/**
 * 处理外部访问请求操作 
 */
public class ProcessExternalAccessRequest extends BaseActionContext {
    
    /** 审批动作：同意 */
    public final static String ACTION_APPROVE = "approve";
    /** 审批动作：拒绝 */
    public final static String ACTION_REJECT = "reject";
    
    /**
     * String values for the state of an access request.
     */
    public final static String STATUS_APPROVED = "approved";
    public final static String STATUS_PENDING = "pending";
    public final static String STATUS_REJECTED = "rejected";

    /**
     * String codes for how a request was handled.
     */
    public final static String RESULT_INVALID = "invalid";
    public final static String RESULT_NEW_PROCESS = "new-process";
    public final static String RESULT_PROCESSED = "processed";
    public final static String RESULT_PROCESSING = "processing";
    public final static String RESULT_REPROCESS = "re-process";

    private final DynamicEntity accessRequest;
    /**
     * Null unless the three-argument constructor is used.
     */
    private DynamicEntity externalDomain;
    /**
     * Null until setExternalAccessDomain is called.
     */
    private ExternalAccessDomain externalAccessDomain;
    /**
     * The getter's doc gives ACTION_APPROVE or ACTION_REJECT, but the constructor stores any
     * string it is given without checking it.
     */
    private final String actionType;

    
    public ProcessExternalAccessRequest(String actionType, DynamicEntity accessRequest) {
        super(accessRequest);
        this.accessRequest = accessRequest;
        this.actionType = actionType;
    }
    
    public ProcessExternalAccessRequest(String actionType, DynamicEntity accessRequest, DynamicEntity externalDomain) {
        super(accessRequest);
        this.accessRequest = accessRequest;
        this.externalDomain = externalDomain;
        this.actionType = actionType;
    }

    /**
     * 获得外部访问请求实体。
     * @return 外部访问请求实体。
     */
    public DynamicEntity getAccessRequest() {
        return accessRequest;
    }

    /**
     * 外部域实体
     * @return
     */
    public DynamicEntity getExternalDomain() {
        return externalDomain;
    }

    /**
     * 外部访问域对象。
     * @return 外部访问域对象
     */
    public ExternalAccessDomain getExternalAccessDomain() {
        return externalAccessDomain;
    }

    /**
     * 设置外部访问域对象
     * @param externalAccessDomain 外部访问域对象
     */
    public void setExternalAccessDomain(ExternalAccessDomain externalAccessDomain) {
        this.externalAccessDomain = externalAccessDomain;
    }

    /**
     * 这操作类型ACTION_APPROVE,ACTION_REJECT。
     * @return ACTION_APPROVE,ACTION_REJECT
     */
    public String getActionType() {
        return actionType;
    }
    
}
