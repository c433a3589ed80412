package com.core.cbx.domain.delivery;

import static org.junit.Assert.assertEquals;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.ReceiveDocument;
import com.core.cbx.action.actionContext.SendDocument;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.domain.delivery.entity.DeliveryDocument;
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

    private static final String SPOKE = "DLV_SPOKE";

    private static DynamicEntity profile;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // Setup writes as the system user; the spoke user logs in only inside the test.
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity domain = DynamicEntityModel.createDynamicEntity("Domain");
            // The domain's id equals its domainId, so SPOKE serves both as the user's domainId and
            // in the assertions.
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
            // The user belongs to SPOKE but works in the hub; the document saved in the test still
            // takes SPOKE as its domain.
            user.put("defaultWorkingDomainId", "/");
            DynamicEntityModel.saveEntity(user);

            profile = DynamicEntityModel.createDynamicEntity("NotificationProfile");
            profile.put("domainId", "/");
            profile.put("profileName", "Delivery received");
            // Module and delivery action must match the hub's receive of a CostedDoc; the
            // subject's ${doc.refNo} gives "Received DLV-1".
            profile.put("moduleId", "costedDoc");
            profile.put("deliveryAction", "receiveDocument");
            profile.put("subject", "Received ${doc.refNo}");
            profile.put("inboxEnabled", Boolean.TRUE);
            DynamicEntityModel.saveEntity(profile);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        LoginTestSupport.setPlainPassword("dlv.sender", PASSWORD);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Ends the spoke user's session before the system login that deletes the profile; the
        // domain and user stay.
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
        assertEquals(SPOKE, doc.getDomainId());

        SendDocument send = new SendDocument(doc);
        ActionDispatcher.execute(send);
        assertEquals(SendDocument.STATUS_SUCCESSFUL, send.getResultValue(SendDocument.RESULT_STATUS));
        assertEquals(Arrays.asList("/"), send.getDocument().getRecipientList());
        // The copy and its notification live in the hub, so they are read as the system user.
        AuthenticationUtil.systemTempLogin();
        try {
            List<DynamicEntity> copies = find("CostedDoc", "title", "delivered");
            assertEquals(2, copies.size());
            // Two rows carry the title, the original and the copy; the copy is whichever has the
            // other id.
            DynamicEntity copy = copies.get(StringUtils.equals(copies.get(0).getId(), doc.getId()) ? 1 : 0);
            assertEquals("/", copy.getDomainId());
            assertEquals("DLV-1", copy.getString("refNo"));
            List<DynamicEntity> notifications = find("Notification", "refDocId", copy.getId());
            assertEquals(1, notifications.size());
            assertEquals("/", notifications.get(0).getDomainId());
            assertEquals("Received DLV-1", notifications.get(0).getString("subject"));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        DeliveryDocument delivery = new DeliveryDocument(doc);
        delivery.setSenderDomainId(SPOKE);
        // A recipient other than the hub; receiving copies the document into that domain.
        delivery.getRecipientList().add("DLV_OTHER");
        ReceiveDocument receive = new ReceiveDocument(delivery);
        ActionDispatcher.execute(receive);
        assertEquals(ReceiveDocument.STATUS_SUCCESSFUL, receive.getResultValue(ReceiveDocument.RESULT_STATUS));
        assertEquals("DLV_OTHER", delivery.getDeliveredDocuments().get(0).getDomainId());
    }

    private static List<DynamicEntity> find(String entityName, String field, Object value) throws Exception {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq(field, value));
        return DynamicEntityModel.findEntities(criterion, false);
    }
}
