/*
 * Tests document delivery between a spoke domain, DLV_SPOKE, created under "/" in setUp, and the
 * hub "/". setUp saves the domain, a sender user of it whose default working domain is "/", and a
 * hub NotificationProfile for costedDoc receives, all under a temporary system login. tearDown
 * deletes only the profile. Tests log in as the sender, save a CostedDoc and run a delivery
 * action, then check copies and notifications with find, each query wrapped in a temporary system
 * login and logout.
 */
package com.core.cbx.domain.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.DeactivateDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.ReceiveDocument;
import com.core.cbx.action.actionContext.SendDocument;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user of a spoke domain working in the hub "/" sends a document through the dispatcher: the hub
 * gets its copy and the notification of the hub's receive profile for the module; a document
 * received for another domain is copied there.
 */
public class DeliveryActionsTest {

    private static final String PASSWORD = "delivery-test-password";

    /**
     * Used both as the domain record's id and as its domainId, so documents saved by the sender
     * carry this value.
     */
    private static final String SPOKE = "DLV_SPOKE";

    private static DynamicEntity profile;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
            domain.setId(SPOKE);
            domain.put("domainId", SPOKE);
            domain.put("name", "Delivery spoke");
            domain.put("parentId", "/");
            DynamicEntityModel.saveEntity(domain);

            DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
            user.put("domainId", SPOKE);
            user.put("loginId", "dlv.sender");
            user.put("userName", "Delivery sender");
            user.put("docStatus", "active");
            // The sender belongs to the spoke but works in the hub "/".
            user.put("defaultWorkingDomainId", "/");
            DynamicEntityModel.saveEntity(user);

            profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
            profile.put("domainId", "/");
            profile.put("profileName", "Delivery received");
            profile.put("moduleId", "costedDoc");
            profile.put("deliveryAction", "receiveDocument");
            // The subject is a template over the document; after the send it reads "Received
            // DLV-1".
            profile.put("subject", "Received ${doc.refNo}");
            profile.put("inboxEnabled", Boolean.TRUE);
            DynamicEntityModel.saveEntity(profile);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // The password is set after the user record exists.
        LoginTestSupport.setPlainPassword("dlv.sender", PASSWORD);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Ends the sender login first; the profile is then deleted under a temporary system login.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntityModel.deleteEntity(profile);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    public void aSentDocumentReachesTheHubWithItsNotificationAndAReceivedOneItsDomain() throws Exception {
        ActionDispatcher.execute(new Login("dlv.sender", PASSWORD));
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("CostedDoc");
        doc.put("refNo", "DLV-1");
        doc.put("title", "delivered");
        DynamicEntityModel.saveEntity(doc);
        // The saved document takes the sender's own domain, not the working domain "/".
        assertEquals(SPOKE, doc.getDomainId());

        SendDocument send = new SendDocument(doc);
        ActionDispatcher.execute(send);
        assertEquals(SendDocument.STATUS_SUCCESSFUL, send.getResultValue(SendDocument.RESULT_STATUS));
        // The hub "/" is the only recipient.
        assertEquals(Arrays.asList("/"), send.getDocument().getRecipientList());
        AuthenticationUtil.systemTempLogin();
        try {
            List<DynamicEntity> copies = find("CostedDoc", "title", "delivered");
            // The title matches both the original and the hub copy; the next line picks the one
            // whose id differs from the original's.
            assertEquals(2, copies.size());
            DynamicEntity copy = copies.get(StringUtils.equals(copies.get(0).getId(), doc.getId()) ? 1 : 0);
            assertEquals("/", copy.getDomainId());
            assertEquals("DLV-1", copy.getString("refNo"));
            // The notification points at the hub copy, sits in the hub domain and has its subject
            // filled in from the copy's refNo.
            List<DynamicEntity> notifications = find("Notification", "refDocId", copy.getId());
            assertEquals(1, notifications.size());
            assertEquals("/", notifications.get(0).getDomainId());
            assertEquals("Received DLV-1", notifications.get(0).getString("subject"));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        // A delivery built by hand for recipient DLV_OTHER tests receiving directly; the first
        // delivered document must be in that domain.
        DeliveryDocument delivery = new DeliveryDocument(doc);
        delivery.setSenderDomainId(SPOKE);
        delivery.getRecipientList().add("DLV_OTHER");
        ReceiveDocument receive = new ReceiveDocument(delivery);
        ActionDispatcher.execute(receive);
        assertEquals(ReceiveDocument.STATUS_SUCCESSFUL, receive.getResultValue(ReceiveDocument.RESULT_STATUS));
        assertEquals("DLV_OTHER", delivery.getDeliveredDocuments().get(0).getDomainId());
    }

    @Test
    public void aStatusChangeOfADocumentLockedByAnotherUserDeliversNothing() throws Exception {
        AuthenticationUtil.systemTempLogin();
        // The broadcast setting names CostedDoc. It is saved under system login, then
        // configuration is reloaded so the delivery code sees it.
        DynamicEntity broadcast = DynamicEntityModel.createDynamicEntity("DomainAttribute");
        try {
            broadcast.put("domainId", "/");
            broadcast.put("key", "system.domain.delivery.broadcastDeliveryEntity");
            broadcast.put("value", "CostedDoc");
            DynamicEntityModel.saveEntity(broadcast);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        SystemConfigManager.getInstance().init();
        try {
            ActionDispatcher.execute(new Login("dlv.sender", PASSWORD));
            DynamicEntity doc = DynamicEntityModel.createDynamicEntity("CostedDoc");
            doc.put("refNo", "DLV-2");
            doc.put("title", "locked by another");
            doc.put("editingStatus", "draft");
            DynamicEntityModel.saveEntity(doc);
            // The document is locked under another session's id, so the sender's deactivation
            // meets a lock it does not hold.
            assertTrue(DocLockManager.lock(doc.getId(), "costedDoc", "d0c4c7105e0a4b7f8e9a1b2c3d4e5f60", "other-session"));

            DeactivateDoc deactivate = new DeactivateDoc(doc);
            ActionDispatcher.execute(deactivate);

            // The deactivation fails on the lock and returns CODE_FAIL_LOCK.
            assertEquals(DeactivateDoc.CODE_FAIL_LOCK, deactivate.getResultValue(DeactivateDoc.KEY_RETURN_CODE));
            AuthenticationUtil.systemTempLogin();
            try {
                // Only the original exists, so the failed status change delivered no copy.
                assertEquals(1, find("CostedDoc", "title", "locked by another").size());
            } finally {
                AuthenticationUtil.systemTempLogout();
            }
        } finally {
            // The broadcast row is always removed and configuration is reloaded, so other tests
            // run without broadcast delivery.
            AuthenticationUtil.systemTempLogin();
            try {
                DynamicEntityModel.deleteEntity(broadcast);
            } finally {
                AuthenticationUtil.systemTempLogout();
            }
            SystemConfigManager.getInstance().init();
        }
    }

    /**
     * Returns every entity of the name whose field equals the value; callers count the results and
     * pick among them.
     */
    private static List<DynamicEntity> find(String entityName, String field, Object value) throws Exception {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq(field, value));
        return DynamicEntityModel.findEntities(criterion, false);
    }
}
