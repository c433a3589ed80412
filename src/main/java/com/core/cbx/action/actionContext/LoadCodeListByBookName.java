/*
 * Asks for every code definition under a named book, optionally limited to one domain.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;

/**
 * 获得指定的账簿下的所有定义
 */
public class LoadCodeListByBookName extends BaseActionContext {
    
    
    /** 账簿 */
    private final String bookName;
    /** 域  */
    private final String domainId;
    
    
    /**
     * 构造操作
     * @param bookName 账簿名称
     * @param domainId 域ID
     */
	public LoadCodeListByBookName(String bookName, String domainId) {
        super("system", "system", 1);
        this.bookName = bookName;
        this.domainId = domainId;
	}
	
    /**
     * 构造操作
     * @param bookName 账簿名称
     */
	public LoadCodeListByBookName(String bookName) {
        super("system", "system", 1);
        this.bookName = bookName;
        // The field is final, so it must be set to null explicitly; null here means no domain was
        // given.
        this.domainId = null;
	}

    public String getBookName() {
        return bookName;
    }

    public String getDomainId() {
        return domainId;
    }

}
