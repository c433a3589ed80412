package com.core.cbx.domain.delivery;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;

import java.util.List;

/**
 * 文档传输处理器接口
 */
public interface DeliveryHandler {

    /** 传输处理器处理类型（SEND）：发送 */
    public static final int TYPE_SEND = 0;
    
    /** 传输处理器处理类型（RECEIVE）：接收 */
    public static final int TYPE_RECEIVE = 1;
    
    /**
     * 发送文档
     * 
     * @param document 即将发送的文档对象
     * @param recipientList 接收方列表
     * @throws SystemException
     */
    public DeliveryDocument send(DynamicEntity document, List<String> recipientList) throws SystemException;

    /**
     * 接收文档
     * 
     * @param deliveryDoc 文档传输DTO
     * @throws SystemException
     */
    public void receive(DeliveryDocument deliveryDoc) throws SystemException;
    
}
