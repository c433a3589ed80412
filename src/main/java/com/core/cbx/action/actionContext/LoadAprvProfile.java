package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * 加载审批堆栈信息操作
 */
public class LoadAprvProfile extends BaseActionContext {
	
	/**
	 * Both fields stay changeable through their setters, so the ID and the entity name can change
	 * after construction.
	 */
	private String docId;
	private String docEntityName;
	
    /**
     * 构造操作
     * @param docId 实体ID
     * @param docEntityName 实体名称
     */
	public LoadAprvProfile(String docId, String docEntityName) {
        // Same fixed base arguments as the other system-level contexts in this package.
        super("system", "system", 1);
        this.docId = docId;
        this.docEntityName = docEntityName;
	}
	
	/** 
	 * 主实体Id
	 * @return docId 主实体ID
	 */
	public String getDocId() {
		return docId;
	}
	/** 
	 * 设置主实体ID
	 * @param docId 文档Id
	 */
	public void setDocId(String docId) {
		this.docId = docId;
	}

	/**
	 * 获得实体名称
	 * @return docEntityName 实体名称
	 */
	public String getDocEntityName() {
		return docEntityName;
	}
	
	/**
	 * 设置实体名称
	 * @param docEntityName 实体名称
	 */
	public void setDocEntityName(String docEntityName) {
		this.docEntityName = docEntityName;
	}
	

}
