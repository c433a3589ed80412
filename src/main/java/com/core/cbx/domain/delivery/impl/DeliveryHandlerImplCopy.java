/*
 * Delivers an entity by copying it. On send it makes a delivery copy, notifies the sender's
 * domain, wraps the copy with sender and recipient data and calls the inherited receive. On
 * receive it copies the entity into each recipient domain, synchronizes and saves it, saves any
 * extra entities the synchronization parameters list, records the result and notifies that domain.
 * Notification profiles are looked up per module and action, with a fallback to the root domain.
 */
package com.core.cbx.domain.delivery.impl;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.SynchronizationModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.domain.delivery.AbstractDeliveryHandler;
import com.core.cbx.domain.delivery.DeliveryModel;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.master.MasterProfileModel;
import com.core.cbx.notification.NotificationModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.NotificationProfileMapper;
import com.core.cbx.util.UrlUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class DeliveryHandlerImplCopy extends AbstractDeliveryHandler {

    /**
     * Root domain id. It is the fallback domain for profile lookups and the domain of the named
     * master-update profile.
     */
    public static final String ROOT_DOMAIN_ID               = "/";
    /**
     * Built once in the static block and returned as the same instance by getDeliveryHandleParams,
     * so all callers share one map.
     */
    private static final Map<String, Object> DELIVERY_HANDLE_PARAMS    = new HashMap<>();
    private static final String              ACTION_ID_SEND            = "sendDocument";
    private static final String              ACTION_ID_RECEIVE         = "receiveDocument";

    static {

        // doc header
        Map<String, Object> docHeaderParams = new HashMap<>();
        docHeaderParams.put("synchronizeMode", 1);
        DELIVERY_HANDLE_PARAMS.put("$docHeader", docHeaderParams);
    }

    @Override
    protected DeliveryDocument processSend(DynamicEntity document, List<String> recipientList)
        throws SystemException {

        /* create doc copy.(need copy creator, domain id) */
        DynamicEntity copy = DynamicEntityModel.copyForDelivery(document, getUnReferencedFieldDefIds());

        /* notify user */
        String profileId = this.getNotificationProfileId(TYPE_SEND,
            EntityDefManager.getModuleCodeByEntityName(document.getEntityName()));
        // The send profile is resolved from the module of the document's entity. When the lookup
        // returns null, the sender is not notified.
        if (StringUtils.isNotEmpty(profileId)) {
            getLog()
                .debug("Process notification for sending. domain: " + AuthenticationUtil.getUserCurrentDomainId());
            // The notification concerns the original document, not the copy, and goes to users of
            // the sender's current domain.
            processNotification(document, profileId, AuthenticationUtil.getUserCurrentDomainId());
        }

        // The delivery document wraps the copy, so the receive step works on the copy rather than
        // on the caller's entity.
        DeliveryDocument deliveryDoc = new DeliveryDocument(copy);
        deliveryDoc.setSenderDomainId(AuthenticationUtil.getUserCurrentDomainId());
        deliveryDoc.setSenderUserId(AuthenticationUtil.getUser().getId());
        deliveryDoc.setRecipientList(recipientList);

        /* copy document to recipient domain and create synchronization list */
        this.receive(deliveryDoc);

        // Returned after receive(deliveryDoc) has run on it, so any entries that step added to its
        // delivered list are included.
        return deliveryDoc;
    }

    @Override
    protected void processRecieve(DeliveryDocument deliveryDoc)
        throws SystemException {

        String notificationProfileId = null;

        getLog().debug("processing entity receiving...");
        // Master entities use a fixed root-domain profile found by name. When that profile is
        // absent the id becomes an empty string, which skips notification below just as a null
        // module lookup does.
        if (MasterProfileModel.isMasterEntity(deliveryDoc.getDocument())) {
            DynamicEntity profile = getNotificationProfile("System Notification - Receive Master Update");
            notificationProfileId = profile != null ? profile.getId() : "";
        } else {
            /* notify user */
            notificationProfileId = this.getNotificationProfileId(TYPE_RECEIVE,
                EntityDefManager.getModuleCodeByEntityName(deliveryDoc.getDocument().getEntityName()));
        }

        // Synchronized results are appended in place to the delivery document's own list, one per
        // recipient, in recipient order.
        List<DynamicEntity> receivedDocs = deliveryDoc.getDeliveredDocuments();
        for (String recipientDomainId : deliveryDoc.getRecipientList()) {
            /* copy document to recipient domain */
            DynamicEntity doc = deliveryDoc.getDocument();
            // Each recipient gets a fresh copy of the same source entity. With an empty recipient
            // list nothing is copied, saved or notified.
            DynamicEntity newDoc = DeliveryModel.copyDocToRecipient(doc, recipientDomainId, getUnReferencedFieldDefIds());

            // Hook for subclasses, called after copying and before synchronization. It does
            // nothing here.
            preprocessSynchronizeReceivedDoc(deliveryDoc, newDoc);

            /* synchronization */
            Map<String, Object> params = getExtraSyncParams(doc, newDoc);
            // params serves as both input and output. After synchronization it goes to
            // saveUnmanagedModifiedEntities, which saves any list left under
            // $unmanagedModifiedEntities, and only after syncDoc itself is saved.
            DynamicEntity syncDoc = SynchronizationModel.synchronizeDocument(newDoc, recipientDomainId, params);
            DynamicEntityModel.saveEntity(syncDoc);
            saveUnmanagedModifiedEntities(params);

            receivedDocs.add(syncDoc);

            if (StringUtils.isNotEmpty(notificationProfileId)) {
                getLog().debug("Start to process notification for receiving... domain: " + recipientDomainId);
                processNotification(syncDoc, notificationProfileId, recipientDomainId);
            }
        }
    }

    protected void preprocessSynchronizeReceivedDoc(DeliveryDocument deliveryDocument, DynamicEntity doc)
        throws SystemException {
        //do nothing
    }

    /**
     * notify recipient
     */
    protected void processNotification(DynamicEntity doc, String profileId, String recipient)
        throws DataException {

        // user recipients
        List<DynamicEntity> users = retrieveUsersByDomain(recipient);

        Map<String, Object> params = new HashMap<>();
        // Every user found in the recipient domain is passed as a notification recipient.
        params.put("userRecipients", users);
        params.put("domainId", recipient);
        // The hub domain defaults to the caller's working domain. For master entities it is
        // replaced by the recipient domain, and the master profile type is added.
        params.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());

        if (MasterProfileModel.isMasterEntity(doc)) {
            params.put("hubDomainId", recipient);
            getLog().debug("Set master profile type for master entity: " + doc.getEntityName());
            params.put("masterProfileType", MasterProfileModel.getMasterProfileType(doc));
        }
        // URL parameters are added last, so any key they share with the entries above overwrites
        // them.
        params.putAll(UrlUtil.buildURLParams(doc));

        NotificationModel.sendNotification(profileId, doc, params);
    }

    protected String getNotificationProfileId(int deliveryType, String module) {

        String deliveryAction = deliveryType == TYPE_SEND ? ACTION_ID_SEND : ACTION_ID_RECEIVE;
        Connection conn = null;
        List<String> profileIds = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            NotificationProfileMapper mapper = DaoFactory.getMapper(conn, NotificationProfileMapper.class);

            // Profiles of the caller's working domain take priority. Root-domain profiles are
            // queried only when that query returns none.
            profileIds = mapper.getNotificationProfileIdForDelivery(AuthenticationUtil.getUserWorkingDomainId(),
                module, deliveryAction);

            if (CollectionUtils.isEmpty(profileIds)) {
                getLog().info("Try to get profile id from root domain.");
                profileIds = mapper.getNotificationProfileIdForDelivery(ROOT_DOMAIN_ID, module, deliveryAction);
            }

        } catch (Exception e) {
            // Lookup errors are logged and swallowed, so a failure leads to a null result unless
            // ids were already retrieved.
            getLog().error("ERROR", "Fail to get profile id. module=" + module, e);
        } finally {
            DBUtility.close(conn);
        }

        // A null or empty result gives null, and the callers' isNotEmpty checks treat that as no
        // notification.
        if (CollectionUtils.isEmpty(profileIds)) {
            return null;
        }

        if (profileIds.size() > 1) {
            getLog().info("More than 1 profile id were found, the 1st one will be returned." + profileIds);
        }

        getLog().debug("Get notification profile id: " + profileIds.get(0));

        // With several matches, the first in the mapper's order is used. For example, [p1, p2]
        // returns p1.
        return profileIds.get(0);
    }

    protected DynamicEntity getNotificationProfile(String profileName)
        throws DataException {

        Criterion criterion = new Criterion("NotificationProfile");

        criterion.addRestriction(Restriction.eq("domainId", ROOT_DOMAIN_ID));
        criterion.addRestriction(Restriction.eq("profileName", profileName));

        // Searches only the root domain. A null result becomes an empty id in processRecieve.
        return DynamicEntityModel.findUniqueBy(criterion, false);
    }

    /**
     * user by domain id
     */
    private List<DynamicEntity> retrieveUsersByDomain(String domainId)
        throws DataException {

        // build filter
        Criterion criterion = new Criterion("User");
        criterion.addRestriction(Restriction.eq("domainId", domainId));

        // Returns all users whose domainId equals the given domain, with no further filter.
        return DynamicEntityModel.findEntities(criterion, false);
    }

    @Override
    protected Map<String, Object> getDeliveryHandleParams() {
        return DELIVERY_HANDLE_PARAMS;
    }

    private CNTLogger getLog() {
        return LogFactory.getLogger(DeliveryHandlerImplCopy.class);
    }

    private Map<String, Object> getExtraSyncParams(DynamicEntity doc, DynamicEntity newDoc)
        throws SystemException {

        // The map comes from the inherited getSyncParams. It gains $deliveryType here and is then
        // handed to synchronization and to saveUnmanagedModifiedEntities.
        Map<String, Object> syncParams = getSyncParams();

        // external domain delivery when the hub domain stays the same, cross domain otherwise
        int deliveryType = StringUtils.equals(doc.getHubDomainId(), newDoc.getHubDomainId())
            ? SynchronizationModel.TYPE_EXTERNAL_DOMAIN_DELIVERY
            : SynchronizationModel.TYPE_CROSS_DOMAIN_DELIVERY;

        getLog().debug(new StringBuilder("deliveryType: ").append(deliveryType).append(". ")
            .append("Deduced by: [doc hub domain ID: ").append(doc.getHubDomainId()).append("],")
            .append(" [received doc hub domain ID: ").append(newDoc.getHubDomainId()).append("]").toString());

        // Example: a source and copy that both have hub domain H give external-domain delivery,
        // while H against K gives cross-domain delivery. StringUtils.equals counts two nulls as
        // equal.
        syncParams.put("$deliveryType", deliveryType);
        return syncParams;
    }

    @SuppressWarnings("unchecked")
    private void saveUnmanagedModifiedEntities(Map<String, Object> params)
        throws DataException {

        // The unchecked cast assumes a list of DynamicEntity. A missing key or an empty list saves
        // nothing.
        List<DynamicEntity> unmanagedModifiedEntities = (List<DynamicEntity>) params.get("$unmanagedModifiedEntities");

        if (CollectionUtils.isNotEmpty(unmanagedModifiedEntities)) {
            getLog().debug("Saving unmanaged modified List...");
            for (DynamicEntity entity : unmanagedModifiedEntities) {
                DynamicEntityModel.saveEntity(entity);
            }
        }
    }

}
