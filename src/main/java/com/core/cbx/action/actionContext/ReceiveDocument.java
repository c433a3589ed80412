/*
 * Wraps a delivery document for the receive action and hands its inner document entity to the base
 * context. It defines a "status" result key, with 1 meaning success and 2 meaning failure.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;

/**
 * 接收文档操作
 */
public class ReceiveDocument extends BaseActionContext {

	/**
	 * 操作状态结果KEY
	 */
	public static final String RESULT_STATUS = "status";
	/**
	 * 操作成功
	 */
	public static final int STATUS_SUCCESSFUL = 1;
	/**
	 * 操作失败
	 */
	public static final int STATUS_FAILED = 2;
	
	private DeliveryDocument document;
	
	/**
	 * 构造操作
	 * @param document 文档对象
	 */
	public ReceiveDocument(DeliveryDocument document) {
		// A null delivery document throws NullPointerException here, because getDocument is called
		// before the field is set.
		super(document.getDocument());
		this.document = document;
	}
	/**
	 * 获得文档实体
	 * @return 文档实体
	 */
	public DeliveryDocument getDocument() {
		return document;
	}

}
