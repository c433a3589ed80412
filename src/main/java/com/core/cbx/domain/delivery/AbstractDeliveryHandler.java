/*
 * Provides a template for sending and receiving documents between domains. The final send and
 * receive methods call the subclass hooks processSend and processRecieve. Unless
 * isSaveDocTransaction returns false, they then save DocTransaction records: one per recipient
 * marked FROM on send, and one per delivered document marked TO on receive. While records are
 * saved, the current user is set as the temp user and is cleared in finally. A SystemException
 * triggers a logout of any system temp login and is rethrown wrapped. Two per-instance caches are
 * built lazily from getDeliveryHandleParams and then reused, so later changes to those parameters
 * are not seen.
 */
package com.core.cbx.domain.delivery;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDeliveryHandler implements DeliveryHandler {

    /**
     * Written as the channel of every transaction record saved here.
     */
    private static final String CHANNEL_INTERNAL = "INTERNAL";

    /**
     * Null until the first getUnReferencedFieldDefIds call, after which the cached list is
     * returned.
     */
    protected List<String> unRefFieldDefIds;

    /**
     * Null until the first getSyncParams call; maps a field definition ID to its synchronizeMode
     * value.
     */
    protected Map<String, Object> syncParams;

    @Override
    public final DeliveryDocument send(DynamicEntity document, List<String> recipientList) throws SystemException {
        // processSend runs before the try, so its exceptions propagate unwrapped and no record is
        // saved.
        DeliveryDocument result = processSend(document, recipientList);
        if (isSaveDocTransaction()) {
            try {
                // 设置当前用户
                AuthenticationUtil.setTempUser(AuthenticationUtil.getUser());
                // 保存文档收发记录
                saveDocTransaction(document, recipientList, "FROM");
            } catch (SystemException e) {
                // Ends a system temp login before rethrowing, so the failure does not leave it
                // active.
                if (AuthenticationUtil.isSystemTempLogin()) {
                    AuthenticationUtil.systemTempLogout();
                }
                // Wraps with a null message and keeps the original exception as the cause.
                throw new SystemException(null, e);
            } finally {
                // 清除当前用户
                AuthenticationUtil.destroyTempUser();
            }
        }
        return result;
    }

    @Override
    public final void receive(DeliveryDocument deliveryDoc) throws SystemException {
        // Unlike send, the hook runs inside the try, so its failures are also wrapped, and the
        // temp user is set before it runs.
        try {
            // 设置当前用户
            AuthenticationUtil.setTempUser(AuthenticationUtil.getUser());
            // 接收文档
            processRecieve(deliveryDoc);
            if (isSaveDocTransaction()) {
                // 保存文档收发记录
                for (DynamicEntity receivedDoc : deliveryDoc.getDeliveredDocuments()) {
                    // The sender comes from the DTO and the recipient is each received document's
                    // own domain.
                    saveDocTransaction(receivedDoc, deliveryDoc.getSenderDomainId(), receivedDoc.getDomainId(), "TO");
                }
            }
        } catch (SystemException e) {
            if (AuthenticationUtil.isSystemTempLogin()) {
                AuthenticationUtil.systemTempLogout();
            }
            throw new SystemException(null, e);
        } finally {
            // 清除当前用户
            AuthenticationUtil.destroyTempUser();
        }

    }

    /**
     * 发送文档
     * 
     * @param document 文档
     * @param recipientList 接收者
     * @return 文档传输DTO
     * @throws SystemException
     */
    protected abstract DeliveryDocument processSend(DynamicEntity document, List<String> recipientList)
            throws SystemException;

    /**
     * 处理接收回来的文档
     * 
     * @param deliveryDoc 文档传输DTO
     */
    protected abstract void processRecieve(DeliveryDocument deliveryDoc) throws SystemException;

    /**
     * 保存文档收发记录
     * 
     * @param doc
     * @param recipientList
     * @param direction
     * @throws DataException
     */
    protected static void saveDocTransaction(DynamicEntity doc, List<String> recipientList, String direction)
            throws DataException {
        // Saves one record per list entry, so an empty list saves nothing and a duplicate ID saves
        // two records; the sender is always the current user's domain.
        for (String recipientDomainId : recipientList) {
            String senderDomainId = AuthenticationUtil.getUserCurrentDomainId();
            saveDocTransaction(doc, senderDomainId, recipientDomainId, direction);
        }
    }

    /**
     * 保存文档收发记录
     * 
     * @param doc
     * @param senderDomainId
     * @param recipientDomainId
     * @param direction
     * @throws DataException
     */
    private static void saveDocTransaction(DynamicEntity doc, String senderDomainId, String recipientDomainId,
            String direction)
            throws DataException {
        // 添加收发记录
        DynamicEntity docTransaction = DynamicEntityModel.createDynamicEntity("DocTransaction");
        // Every record gets a fresh UUID, so repeated sends add rows instead of updating one.
        docTransaction.setId(UUIDGenerator.getUUID());
        docTransaction.setDomainId("/");
        docTransaction.put("docId", doc.getId()); // 文档ID
        docTransaction.put("transactionDirection", direction); // 发收方向
        docTransaction.put("transactionFrom", senderDomainId); // 发收单位
        docTransaction.put("transactionTo", recipientDomainId); // 收件单位
        docTransaction.put("transactionChannel", CHANNEL_INTERNAL); // 渠道
        docTransaction.put("transactionRef", doc.get("refNo")); // 收发编号
        docTransaction.put("transactionRefType", doc.getEntityName()); // 收发编号类型
        docTransaction.put("transactionVersion", doc.getVersion()); // 版本
        // 保存
        DynamicEntityModel.saveEntity(docTransaction);
    }

    /**
     * Overriding this to return false skips the records in both send and receive.
     */
    protected boolean isSaveDocTransaction() {
        return true;
    }

    /**
     * 获取不建立关联关系（传输文档存储）的字段定义ID
     * 
     * @return
     * 
     * @throws SystemException
     */
    @SuppressWarnings("unchecked")
    protected List<String> getUnReferencedFieldDefIds() throws SystemException {
        // The field is assigned before the null check, so after that exception a later call
        // returns the empty list without throwing.
        if (unRefFieldDefIds == null) {
            unRefFieldDefIds = new ArrayList<String>();
            // 获取传输参数
            Map<String, Object> params = getDeliveryHandleParams();
            if (params == null) {
                throw new SystemException("Delivery handle parameters should not be null.");
            }
            // 获取不建立关联关系（设置不需要引用）的字段定义ID
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (StringUtils.equals(param.getKey(), "$docHeader")) {
                    // 文档头部字段不需要设置是否需要引用
                    continue;
                }
                // Only HashMap values count, and the presence of the isForReference key is enough,
                // so isForReference=false still adds the field.
                if (param.getValue() instanceof HashMap) {
                    HashMap<String, Object> forRefrenceParam = (HashMap<String, Object>) param.getValue();
                    if (forRefrenceParam.containsKey("isForReference")) {
                        unRefFieldDefIds.add(param.getKey());
                    }
                }
            }
        }
        return unRefFieldDefIds;
    }

    /**
     * 获取各字段的同步模式参数
     * 
     * @return
     * 
     * @throws SystemException
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getSyncParams() throws SystemException {
        if (syncParams == null) {
            syncParams = new HashMap<String, Object>();
            // 获取传输参数
            Map<String, Object> params = getDeliveryHandleParams();
            if (params == null) {
                throw new SystemException("Delivery handle parameters should not be null.");
            }
            // 获取设置了同步模式的字段
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Unlike getUnReferencedFieldDefIds, $docHeader is not skipped here, so a header
                // entry with synchronizeMode is included.
                if (param.getValue() instanceof HashMap) {
                    Map<String, Object> syncMap = (HashMap<String, Object>) param.getValue();
                    if (syncMap.containsKey("synchronizeMode")) {
                        syncParams.put(param.getKey(),
                                syncMap.get("synchronizeMode")); // 同步标识
                    }
                }
            }
        }
        return syncParams;
    }

    /**
     * 获取传输参数
     * 
     * @return
     */
    protected abstract Map<String, Object> getDeliveryHandleParams();
}
