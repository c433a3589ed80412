/*
 * Once for the class, it logs in as system, records the hub's current domain, and seeds what
 * approval relies on. That is a root setting mapping Vendor contacts through vendorContacts,
 * mapping rules with inheritance profiles for Vendor to Domain and VendorContact to User, a
 * vendors domain group owned by the hub, and a hub data list type with one item. Each test makes a
 * vendor with one contact, raises a request with the worker action, and runs
 * ProcessExternalAccessRequest through the dispatcher. Results are read back by find and full
 * under a temporary system login, which reaches rows of the new spoke domain. tearDown deletes the
 * setting and reloads the configuration.
 */
package com.core.cbx.domain.externalAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.helper.MasterActionHelper;
import com.core.cbx.action.workerAction.RequestExternalAccessWorkerAction;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.master.MasterProfileModel;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.acl.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * External access requests of a vendor processed through the dispatcher by a logged-in user of the
 * hub domain: an approved request sets up a spoke domain for the vendor with its administrator
 * user, made from the vendor's contact through data mapping rules.
 */
public class ProcessExternalAccessRequestActionTest {

    /**
     * Set as the system user's password in setUp right before the Login.
     */
    private static final String PASSWORD = "external-access-test-password";

    private static String hubDomainId;

    private static DynamicEntity setting;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // The domain current after login is the hub; vendors, the data list type and the group
        // owner use it.
        hubDomainId = AuthenticationUtil.getUserCurrentDomainId();

        setting = DynamicEntityModel.createDynamicEntity("DomainAttribute");
        setting.put("domainId", "/");
        setting.put("key", "system.external.contactMapping");
        setting.put("value", "Vendor:vendorContacts");
        DynamicEntityModel.saveEntity(setting);
        // Reloads the configuration so the saved setting applies; tearDown reloads again after
        // deleting it.
        SystemConfigManager.getInstance().init();

        // The fields are "source:destination" pairs, so businessName feeds both the domain id and
        // the domain name.
        mappingRule("vendorToDomain", "Vendor", "Domain", "businessName:domainId", "businessName:name");
        // firstName is mapped twice, to firstName and to userName.
        mappingRule("vendorContactToUser", "VendorContact", "User", "loginId:loginId", "email:email",
                "firstName:firstName", "firstName:userName");

        // A domain group of category vendors owned by the hub; the last test shows approval
        // failing for a category with no such group.
        DynamicEntity group = DynamicEntityModel.createDynamicEntity("DomainGroup");
        group.setDomainId("/");
        group.put("name", "AR2_VENDORS");
        group.put("category", "vendors");
        group.put("ownerDomain", hubDomainId);
        DynamicEntityModel.saveEntity(group);

        DynamicEntity listType = DynamicEntityModel.createDynamicEntity("DataListType");
        listType.setDomainId(hubDomainId);
        listType.put("name", "ar2 vendor grades");
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("DataListTypeItem");
        item.put("fieldId", "grade");
        // One item with fieldId "grade"; the approval test expects this type and its item in the
        // spoke domain.
        listType.put("dataListTypeItems", new ArrayList<DynamicEntity>(Arrays.asList(item)));
        DynamicEntityModel.saveEntity(listType);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DynamicEntityModel.deleteEntity(setting);
        SystemConfigManager.getInstance().init();
        AuthenticationUtil.logout();
    }

    /** A rule of root fields "source:destination" from one entity to another, and its profile. */
    private static void mappingRule(String actionId, String source, String destination, String... fields)
            throws Exception {
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("DataMappingRule");
        rule.setDomainId("/");
        rule.put("dmrName", "ar2 " + actionId);
        rule.put("dmrVersion", 1L);
        rule.put("sourceEntityName", source);
        rule.put("sourceEntityVersion", 1L);
        rule.put("destinationEntityName", destination);
        rule.put("destinationEntityVersion", 1L);
        rule.put("status", 1L);
        List<DynamicEntity> rules = new ArrayList<DynamicEntity>();
        DynamicEntity root = DynamicEntityModel.createDynamicEntity("FieldMappingRule");
        // The root rule gets its id before saving because each field rule refers to it through
        // parentSectionMappingRuleId.
        root.setId(UUIDGenerator.getUUID());
        root.put("mappingType", "Section");
        root.put("sourceFieldId", "$Root");
        root.put("destinationFieldId", "$Root");
        rules.add(root);
        // Each string is split at the colon into source and destination field, both typed as
        // string with the value taken from the field; a string without a colon throws at index 1.
        for (String field : fields) {
            DynamicEntity fieldRule = DynamicEntityModel.createDynamicEntity("FieldMappingRule");
            fieldRule.put("mappingType", "Field");
            fieldRule.put("parentSectionMappingRuleId", root.getId());
            fieldRule.put("sourceFieldId", field.split(":")[0]);
            fieldRule.put("destinationFieldId", field.split(":")[1]);
            fieldRule.put("destinationFieldType", "string");
            fieldRule.put("mappedValueType", "Field");
            rules.add(fieldRule);
        }
        rule.put("fieldMappingRules", rules);
        DynamicEntityModel.saveEntity(rule);

        // The profile finds its rule by dmrName and dmrVersion, which have to equal those given to
        // the rule above.
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("DataInheritanceProfile");
        profile.setDomainId("/");
        profile.put("actionId", actionId);
        profile.put("sourceEntityName", source);
        profile.put("destinationEntityName", destination);
        profile.put("dmrName", "ar2 " + actionId);
        profile.put("dmrVersion", 1L);
        DynamicEntityModel.saveEntity(profile);
    }

    private static DynamicEntity vendor(String businessName, String loginId) throws Exception {
        DynamicEntity vendor = DynamicEntityModel.createDynamicEntity("Vendor");
        vendor.setDomainId(hubDomainId);
        vendor.put("businessName", businessName);
        // The hub vendor has profileType 0, while its copy in the spoke domain is expected to have
        // 1.
        vendor.put("profileType", 0L);
        DynamicEntity contact = DynamicEntityModel.createDynamicEntity("VendorContact");
        contact.put("firstName", "Ada");
        contact.put("loginId", loginId);
        contact.put("email", loginId + "@vendor.test");
        vendor.put("vendorContacts", new ArrayList<DynamicEntity>(Arrays.asList(contact)));
        DynamicEntityModel.saveEntity(vendor);
        // Returns the full reload, so the contacts collection is the stored one.
        return DynamicEntityModel.getFullEntity("Vendor", vendor.getId());
    }

    private static DynamicEntity request(DynamicEntity vendor) throws Exception {
        RequestExternalAccessWorkerAction worker = new RequestExternalAccessWorkerAction(
                ExternalAccessModel.resolveToAccessCategory(vendor.getEntityName()), vendor);
        worker.execute();
        // "new-process" is the result when the worker raises a new request.
        assertEquals("new-process", worker.getResult());
        return worker.getRequest();
    }

    private static ProcessExternalAccessRequest process(String actionType, DynamicEntity request) throws Exception {
        ProcessExternalAccessRequest process = new ProcessExternalAccessRequest(actionType, request);
        ActionDispatcher.execute(process);
        return process;
    }

    /** Reads across domains, as the system does. */
    private static List<DynamicEntity> find(String entityName, String field, Object value) throws Exception {
        // The finally ends the temporary login even when the query throws.
        AuthenticationUtil.systemTempLogin();
        try {
            Criterion criterion = new Criterion(entityName);
            criterion.addRestriction(Restriction.eq(field, value));
            return DynamicEntityModel.findEntities(criterion, false);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    private static DynamicEntity full(String entityName, String id) throws Exception {
        AuthenticationUtil.systemTempLogin();
        try {
            // Returns null for an id with no row, which the assertNull checks on unmade domains
            // use.
            return DynamicEntityModel.getFullEntity(entityName, id);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    public void anApprovedRequestSetsUpTheVendorsDomainWithItsAdministrator() throws Exception {
        DynamicEntity vendor = vendor("Ar2 Trading Co.", "ar2.ada");
        DynamicEntity request = request(vendor);
        assertEquals("pending", request.getString("status"));

        ProcessExternalAccessRequest approve = process("approve", request);
        assertEquals("processed", approve.getResultValue("result"));

        // The id the approval is expected to give the spoke domain for business name "Ar2 Trading
        // Co.".
        String spokeDomainId = "AR2_TRADING_CO";
        DynamicEntity stored = full("ExternalAccessRequest", request.getId());
        assertEquals("approved", stored.getString("status"));
        assertEquals(spokeDomainId, stored.getString("externalDomainId"));
        assertEquals("new", stored.getString("externalDomainType"));
        assertEquals("Ar2 Trading Co.", full("Domain", spokeDomainId).getString("name"));

        List<DynamicEntity> users = find("User", "loginId", "ar2.ada");
        assertEquals(1, users.size());
        assertEquals(spokeDomainId, users.get(0).getDomainId());
        assertEquals("ar2.ada@vendor.test", users.get(0).getString("email"));
        // The new domain gets an ADMIN role, an ADMINISTRATORS group holding the new user, and one
        // user access rule.
        assertEquals("ADMIN", find("Role", "domainId", spokeDomainId).get(0).getString("name"));
        DynamicEntity administrators = find("Group", "domainId", spokeDomainId).get(0);
        assertEquals("ADMINISTRATORS", administrators.getString("name"));
        assertTrue(UserUtil.isGroupUser(administrators.getId(), users.get(0).getId()));
        assertEquals(1, find("UserAcsRule", "domainId", spokeDomainId).size());

        // the vendor's copy in its own domain, the party-domain link and the hub's domain group
        DynamicEntity copy = find("Vendor", "domainId", spokeDomainId).get(0);
        // The vendor's copy in the spoke domain has profileType 1, against 0 on the hub vendor.
        assertEquals(Long.valueOf(1L), copy.getLong("profileType"));
        // The contact is copied under the vendor copy and sits in the spoke domain too.
        assertEquals(spokeDomainId, find("VendorContact", "parentId", copy.getId()).get(0).getDomainId());
        AuthenticationUtil.systemTempLogin();
        try {
            assertEquals(spokeDomainId, ExternalAccessModel.getExternalDomain(vendor).getId());
            // The only owner domain of the spoke for category vendors is the hub, through the
            // group saved in setUp.
            assertEquals(Arrays.asList(hubDomainId), MasterProfileModel.listOwnerDomains("vendors", spokeDomainId));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }

        // the hub's data list types come along with their items
        List<DynamicEntity> listTypes = find("DataListType", "domainId", spokeDomainId);
        DynamicEntity grades = null;
        // Picks the list type by name and reloads it in full so its items are present, since the
        // spoke may hold other list types.
        for (DynamicEntity listType : listTypes) {
            if ("ar2 vendor grades".equals(listType.getString("name"))) {
                grades = full("DataListType", listType.getId());
            }
        }
        assertNotNull(grades);
        assertEquals(1, grades.getEntityCollection("dataListTypeItems").size());
    }

    @Test
    public void aRejectedRequestIsClosedAndOnlyPendingOnesAreProcessed() throws Exception {
        DynamicEntity request = request(vendor("Ar2 Rejected Vendor", "ar2.rejected"));
        assertEquals("processed", process("reject", request).getResultValue("result"));
        assertEquals("rejected", full("ExternalAccessRequest", request.getId())
                .getString("status"));

        DynamicEntity again = full("ExternalAccessRequest", request.getId());
        // A request that is already rejected comes back "invalid" on approval and no domain is
        // made.
        assertEquals("invalid", process("approve", again).getResultValue("result"));
        assertNull(full("Domain", "AR2_REJECTED_VENDOR"));
    }

    @Test
    public void aRepeatedRequestUpdatesThePendingOneAndIsApprovedOnce() throws Exception {
        DynamicEntity vendor = vendor("Ar2 Repeated Vendor", "ar2.repeated");
        // Both editingStatus and the category setting are set before applyUpdate, which in this
        // test raises requests for the vendor.
        vendor.put("editingStatus", "confirmed");
        DynamicEntity category = DynamicEntityModel.createDynamicEntity("DomainAttribute");
        category.put("domainId", "/");
        category.put("key", MasterProfileModel.SYSTEM_EXTERNAL_CATEGORY);
        category.put("value", "vendors");
        DynamicEntityModel.saveEntity(category);
        SystemConfigManager.getInstance().init();
        try {
            MasterActionHelper.applyUpdate(vendor);
            vendor.put("businessName", "Ar2 Repeated Vendor Ltd");
            // The second update, with a new business name, changes the one pending request instead
            // of adding another.
            MasterActionHelper.applyUpdate(vendor);

            List<DynamicEntity> requests = find("ExternalAccessRequest", "externalPartyId", vendor.getId());
            assertEquals(1, requests.size());
            DynamicEntity request = full("ExternalAccessRequest", requests.get(0).getId());
            assertEquals("pending", request.getString("status"));
            assertEquals("Ar2 Repeated Vendor Ltd", request.getString("referenceName"));

            assertEquals("processed", process("approve", request).getResultValue("result"));
            // An update after approval adds no request, and the single one stays approved.
            MasterActionHelper.applyUpdate(vendor);
            requests = find("ExternalAccessRequest", "externalPartyId", vendor.getId());
            assertEquals(1, requests.size());
            assertEquals("approved", requests.get(0).getString("status"));
        } finally {
            // Deletes the category setting and reloads the configuration even if an assert failed.
            DynamicEntityModel.deleteEntity(category);
            SystemConfigManager.getInstance().init();
        }
    }

    @Test
    public void withoutADomainGroupOfTheCategoryNothingIsSetUp() throws Exception {
        DynamicEntity request = request(vendor("Ar2 Groupless Vendor", "ar2.groupless"));
        // The category is changed only in memory, to one with no domain group in the hub, so the
        // approval throws ActionException.
        request.put("accessCategory", "custs");
        try {
            process("approve", request);
            fail("approved a request whose category has no domain group in the hub");
        } catch (ActionException e) {
            // The failed approval leaves no domain, no user, and the stored request still pending.
            assertNull(full("Domain", "AR2_GROUPLESS_VENDOR"));
            assertTrue(find("User", "loginId", "ar2.groupless").isEmpty());
            assertEquals("pending", full("ExternalAccessRequest", request.getId())
                    .getString("status"));
        }
    }
}
