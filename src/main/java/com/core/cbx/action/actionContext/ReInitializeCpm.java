/*
 * Carries the inputs for rebuilding a document's CPM setup from a template: the template ID, the
 * entities to apply it to, and three flags for keeping tasks, applying past events and sending
 * notifications. The three-argument constructor delegates to the full one with keepExistingTasks
 * on and the other two flags off. The template ID is fixed when the object is built, while the
 * entity list and the flags can be changed through setters.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

/**
 * 重新初始化CPM配置的操作
 */
public class ReInitializeCpm extends BaseSystemActionContext {
	
	/** 参数 */
	private final String cpmTemplateId;
    /**
     * Unlike the template ID, these flags are not final, so their setters can change them after
     * the object is built.
     */
    private boolean keepExistingTasks;
    private boolean applyPastEvents;
    private boolean generateNotification;
    
    private List<DynamicEntity> applyEntities;
	/**
	 * 构造操作
	 * @param doc 主实体
	 * @param cpmTemplateId cpm配置ID
	 */
	public ReInitializeCpm(DynamicEntity doc, String cpmTemplateId, List<DynamicEntity> applyEntities, boolean keepExistingTasks, boolean applyPastEvents, boolean generateNotification) {
		super(doc);
		// The list is stored as passed, not copied, so later changes the caller makes to it are
		// seen here.
		this.applyEntities = applyEntities;
        this.cpmTemplateId = cpmTemplateId;
        this.keepExistingTasks = keepExistingTasks;
        this.applyPastEvents = applyPastEvents;
        this.generateNotification = generateNotification;
	}
	/**
	 * 构造操作
	 * @param doc 主实体
	 * @param cpmTemplateId cpm配置ID
	 */
    public ReInitializeCpm(DynamicEntity doc, String cpmTemplateId, List<DynamicEntity> applyEntities) {
        // The defaults are keepExistingTasks true, applyPastEvents false and generateNotification
        // false.
        this(doc, cpmTemplateId, applyEntities, true, false, false);
    }
	/**
	 * CPM配置ID
	 * @return 配置ID
	 */
	public String getCpmTemplateId() {
		return cpmTemplateId;
	}
    /**
     * 生成CPM时是否保留现有任务 
     * @return
     */
    public boolean isKeepExistingTasks() {
        return keepExistingTasks;
    }
    /**
     * 生成CPM时是否以现在为起始点处理历史事件 
     * @return
     */
    public boolean isApplyPastEvents() {
        return applyPastEvents;
    }
    /**
     * 生成CPM后是否产生提示
     * @return
     */
    public boolean isGenerateNotification() {
        return generateNotification;
    }
    /**
     * 生成CPM时是否保留现有任务 
     * @param keepExistingTasks 若为true则生成时保留当前未完成任务 
     */
    public void setKeepExistingTasks(boolean keepExistingTasks) {
        this.keepExistingTasks = keepExistingTasks;
    }
    /**
     * 生成CPM时是否以现在为起始点处理历史事件 
     * @param applyPastEvents 若为true则生成CPM时以历史事件为依据填写任务
     */
    public void setApplyPastEvents(boolean applyPastEvents) {
        this.applyPastEvents = applyPastEvents;
    }
    /**
     * 生成CPM后是否产生提示 
     * @param generateNotification 若为true则生成后产生提示
     */
    public void setGenerateNotification(boolean generateNotification) {
        this.generateNotification = generateNotification;
    }
	/**
	 * 获得可以应用的实体
	 * @return
	 */
    public List<DynamicEntity> getApplyEntities() {
        return applyEntities;
    }
    /**
     * 设置可以应用的实体
     * @param applyEntities
     */
    public void setApplyEntities(List<DynamicEntity> applyEntities) {
        this.applyEntities = applyEntities;
    }
    
}
