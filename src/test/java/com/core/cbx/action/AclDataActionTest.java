/*
 * Seeds the ACL data once under a temporary system login, then checks through ActionDispatcher
 * what each login may save, load and list. The seed is two conditions, an access object for module
 * acldoc with three group rules, a user with no group and one AclDoc per region. The seeded ids
 * sit in static fields that the tests only read. Each test logs in first and the @After method
 * logs out, so no session carries over from one test to the next. The helpers run an action and
 * read its docEntity or resultSet result.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.ListEntities;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.action.exception.ActionDenyException;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.security.acl.AccessRight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data access rules on the non-system document AclDoc (module acldoc), through the dispatcher: the
 * default group of "/" may reach every AclDoc, the ADMINISTRATORS group of system only those of
 * region EAST; access needs both, so system works on EAST documents only and a user of no group
 * on none.
 */
public class AclDataActionTest {

    private static final String PASSWORD = "acl-data-test-password";

    private static final String NO_RULE_USER = "aclDataNoRuleUser";

    /**
     * Ids of the documents saved straight through DynamicEntityModel in setUp, not through the
     * dispatcher, so no data rule is checked when they are saved.
     */
    private static String eastId;

    private static String westId;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // The finally block ends the temporary login even if a save throws, so later logins start
        // without it.
        AuthenticationUtil.systemTempLogin();
        try {
            // The "$ANY" condition is looked up, not created; the default group's rule uses it so
            // that the rule places no limit on which AclDoc it reaches.
            String anyId = DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId();
            DynamicEntity east = DynamicEntityModel.createDynamicEntity("Condition");
            east.put("domainId", "/");
            east.put("name", "aclDataEast");
            east.put("expression", "entity.region = 'EAST'");
            east.put("docStatus", "active");
            DynamicEntityModel.saveEntity(east);
            DynamicEntity denied = DynamicEntityModel.createDynamicEntity("Condition");
            denied.put("domainId", "/");
            denied.put("name", "aclDataDenied");
            // This condition matches on the exact name, so only a document named "acl-data denied
            // east" falls under the deny rule.
            denied.put("expression", "entity.name = 'acl-data denied east'");
            denied.put("docStatus", "active");
            DynamicEntityModel.saveEntity(denied);

            String defaultGroupId = DynamicEntityModel.findUniqueEntityBy("Group", "name", "$DEFAULT_GROUP", false).getId();
            String adminGroupId = DynamicEntityModel.findUniqueEntityBy("Group", "name", "ADMINISTRATORS", false).getId();
            DynamicEntity accessObject = DynamicEntityModel.createDynamicEntity("AccessObject");
            accessObject.put("domainId", "/");
            accessObject.put("objectId", "acldoc");
            accessObject.put("objectVersion", 1);
            accessObject.put("objectType", "entity");
            accessObject.put("name", "ACL data document");
            // Each rule stores the level of its AccessRight, not the enum itself; see groupRule.
            accessObject.put("ruleData", Arrays.asList(
                    groupRule(defaultGroupId, anyId, AccessRight.DATA_DELETABLE),
                    groupRule(adminGroupId, east.getId(), AccessRight.DATA_EDITABLE),
                    groupRule(adminGroupId, denied.getId(), AccessRight.DATA_DENY)));
            DynamicEntityModel.saveEntity(accessObject);

            DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
            user.put("domainId", "/");
            user.put("loginId", NO_RULE_USER);
            user.put("userName", "No Data Rule");
            user.put("docStatus", "active");
            user.put("defaultWorkingDomainId", "/");
            DynamicEntityModel.saveEntity(user);

            eastId = seedDoc("acl-data seeded east", "EAST");
            westId = seedDoc("acl-data seeded west", "WEST");
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // The cache is cleared only after every rule is saved, so the first login reads the new
        // access object.
        AclHelper.clearSystemACLCache();
        // Set after the temporary login ends; both test logins use this one password.
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        LoginTestSupport.setPlainPassword(NO_RULE_USER, PASSWORD);
    }

    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void aUserWhoseGroupHasARuleSavesLoadsAndFindsTheDocument() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        DynamicEntity doc = run(new NewDoc("AclDoc"));
        doc.putValue("name", "acl-data new east");
        doc.putValue("region", "EAST");
        // SaveDoc leaves the saved document under docEntity, and its id is used to load it again.
        String id = run(new SaveDoc(doc)).getId();

        DynamicEntity loaded = load(id);
        assertEquals("acl-data new east", loaded.getString("name"));
        loaded.putValue("name", "acl-data edited east");
        run(new SaveDoc(loaded));
        assertEquals("acl-data edited east", load(id).getString("name"));

        // Only inclusion is checked, because other EAST documents saved by tests in this class may
        // be listed too.
        assertTrue(searchIds().containsAll(Arrays.asList(id, eastId)));
    }

    @Test
    public void aDocumentTheRuleConditionExcludesIsNeitherFoundLoadedNorSaved() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // The WEST document fails the ADMINISTRATORS group's EAST condition, so a search leaves it
        // out even though the default group's rule would reach it.
        assertFalse(searchIds().contains(westId));
        assertLoadFails(westId);

        DynamicEntity doc = run(new NewDoc("AclDoc"));
        doc.putValue("name", "acl-data new west");
        doc.putValue("region", "WEST");
        try {
            ActionDispatcher.execute(new SaveDoc(doc));
            fail("saved a document outside the data rule");
        } catch (ActionDenyException e) {
            // A denied save must leave the entity new, showing nothing was stored.
            assertTrue(doc.isNewEntity());
        }
    }

    @Test
    public void aDenyRuleOutweighsTheRuleThatAllowsTheDocument() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        DynamicEntity doc = run(new NewDoc("AclDoc"));
        // This name matches the deny condition while region EAST matches the editable rule, so
        // both rules apply and the save must still be refused.
        doc.putValue("name", "acl-data denied east");
        doc.putValue("region", "EAST");
        try {
            ActionDispatcher.execute(new SaveDoc(doc));
            fail("saved a document a deny rule matches");
        } catch (ActionDenyException e) {
            assertTrue(doc.isNewEntity());
        }
    }

    @Test
    public void aUserWithoutADataRuleFindsAndLoadsNothing() throws Exception {
        ActionDispatcher.execute(new Login(NO_RULE_USER, PASSWORD));
        // Both seeded documents exist, yet the list comes back empty for this user.
        assertTrue(searchIds().isEmpty());
        assertLoadFails(eastId);
    }

    private static DynamicEntity groupRule(String groupId, String conditionId, AccessRight accessRight)
            throws Exception {
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("MemberRuleData");
        rule.put("domainId", "/");
        rule.put("memberId", groupId);
        rule.put("memberType", 2L);
        rule.put("conditionId", conditionId);
        rule.put("accessRight", accessRight.getLevel());
        return rule;
    }

    private static String seedDoc(String name, String region) throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("AclDoc");
        doc.put("domainId", "/");
        doc.put("hubDomainId", "/");
        doc.put("name", name);
        doc.put("region", region);
        DynamicEntityModel.saveEntity(doc);
        return doc.getId();
    }

    private static DynamicEntity run(ActionContext context) throws Exception {
        ActionDispatcher.execute(context);
        // NewDoc, SaveDoc and LoadDoc all leave their document under docEntity, so one cast serves
        // all three.
        return (DynamicEntity) context.getResultValue("docEntity");
    }

    private static DynamicEntity load(String id) throws Exception {
        return run(new LoadDoc(id, 1, "acldoc"));
    }

    /**
     * fail throws an AssertionError, which is not an ActionException, so a successful load is not
     * swallowed by the catch below.
     */
    private static void assertLoadFails(String id) throws Exception {
        try {
            load(id);
            fail("loaded a document the user has no data rule for");
        } catch (ActionException expected) {
            // not found within the user's rules, or denied when held in the entity cache
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> searchIds() throws Exception {
        ListEntities list = new ListEntities("AclDoc");
        // Every seeded document sits in domain "/", so with this restriction only the data rules
        // decide which documents come back.
        list.setRestriction(ActionRestriction.eq("domainId", "/"));
        ActionDispatcher.execute(list);
        List<String> ids = new ArrayList<String>();
        for (DynamicEntity doc : (List<DynamicEntity>) list.getResultValue("resultSet")) {
            ids.add(doc.getId());
        }
        return ids;
    }
}
