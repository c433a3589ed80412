/*
 * Checks related-document lookups and dashboard counts against data saved for this class. Under a
 * temporary system login, setUp saves a label View with one column, a NaviModule with one
 * dashboard entry opening that view, two RuleUi rules on the "navi" access object giving the
 * ADMINISTRATOR role the module and its entry, and a RelatedDocProfile of the lookup module
 * pointing at the view. Each test logs in, clears the ACL cache and logs in again so the new rules
 * apply. tearDown removes the rules by their uiId prefix and deletes the module, profile, cached
 * counts and view.
 */
package com.core.cbx.action;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.ClearSystemACLCache;
import com.core.cbx.action.actionContext.GetDashboardQueryCount;
import com.core.cbx.action.actionContext.GetRelatedDocView;
import com.core.cbx.action.actionContext.ListRelatedDocProfiles;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A navigation entry over a view of the labels, shown on the dashboard and named by a related
 * document profile of the lookup module: the profiles and views related to a lookup book, and the
 * entry's count, refreshed and then read back with all counts.
 */
public class RelatedDocDashboardActionsTest {

    private static final String PASSWORD = "related-dashboard-test-password";
    private static final String VIEW_NAME = "actionsHistRelatedLabels";
    private static final String MODULE_ID = "actionsHistModule";
    private static final String ENTRY_ID = "actionsHistLabels";

    /**
     * Set in setUp, then compared by the profile test and deleted in tearDown.
     */
    private static String profileId;
    private static List<DynamicEntity> addedRules = new ArrayList<DynamicEntity>();

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
            view.put("name", VIEW_NAME);
            view.put("title", "Labels");
            view.put("moduleId", "label");
            // The view lists labels through this mapper query, and its single column maps the
            // field "label" to L.LABEL.
            view.put("queryId", "com.core.cbx.view.mapper.ViewQueryMapper.listLabels");
            view.put("createUser", ViewModel.SYSTEM_ID);
            DynamicEntity column = DynamicEntityModel.createDynamicEntity("ViewColumn");
            column.put("fieldId", "label");
            column.put("mappedField", "L.LABEL");
            column.put("columnType", "Text");
            column.put("visible", Boolean.TRUE);
            column.put("columnSeq", 1L);
            view.put("columns", Arrays.asList(column));
            DynamicEntityModel.saveEntity(view);

            DynamicEntity module = DynamicEntityModel.createDynamicEntity("NaviModule");
            // A fixed id lets tearDown delete the module by MODULE_ID.
            module.setId(MODULE_ID);
            module.put("domainId", "/");
            module.put("label", "Related and dashboard");
            module.put("seq", 99);
            DynamicEntity entry = DynamicEntityModel.createDynamicEntity("NaviEntry");
            entry.put("domainId", "/");
            entry.put("naviEntryId", ENTRY_ID);
            entry.put("type", "Entry");
            entry.put("seq", 1);
            // The entry opens the new view. showInDashboard makes it appear among the entries that
            // GetDashboardQueryCount returns.
            entry.put("viewName", VIEW_NAME);
            entry.put("showInDashboard", Boolean.TRUE);
            module.put("entries", Arrays.asList(entry));
            DynamicEntityModel.saveEntity(module);

            // the administrator role shows the module and its entry
            String roleId = DynamicEntityModel.findUniqueEntityBy("Role", "name", "ADMINISTRATOR", false).getId();
            String anyId = DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId();
            String naviId = DynamicEntityModel.findUniqueEntityBy("AccessObject", "objectId", "navi", false).getId();
            DynamicEntity accessObject = DynamicEntityModel.getFullEntity("AccessObject", naviId);
            // The existing rules are copied into a mutable list so the new ones are added to them,
            // not put in their place.
            List<DynamicEntity> rules = new ArrayList<DynamicEntity>(accessObject.getEntityCollection("ruleUi"));
            // The two ids are "ui.actionsHistModule" for the module and
            // "ui.actionsHistModule.actionsHistLabels" for its entry.
            for (String uiId : new String[] {"ui." + MODULE_ID, "ui." + MODULE_ID + "." + ENTRY_ID}) {
                DynamicEntity rule = DynamicEntityModel.createDynamicEntity("RuleUi");
                rule.put("domainId", "/");
                rule.put("roleId", roleId);
                rule.put("conditionId", anyId);
                rule.put("uiId", uiId);
                rule.put("accessRight", 1);
                rules.add(rule);
                addedRules.add(rule);
            }
            accessObject.put("ruleUi", rules);
            DynamicEntityModel.saveEntity(accessObject);

            DynamicEntity profile = DynamicEntityModel.createDynamicEntity("RelatedDocProfile");
            profile.put("domainId", "/");
            profile.put("module", "lookup");
            profile.put("disabled", Boolean.FALSE);
            profile.put("sequence", 1L);
            // viewId holds the saved View entity itself, found again by name.
            profile.put("viewId", DynamicEntityModel.findUniqueEntityBy("View", "name", VIEW_NAME, false));
            DynamicEntityModel.saveEntity(profile);
            profileId = profile.getId();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The test user is logged out before the temporary system login.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            String naviId = DynamicEntityModel.findUniqueEntityBy("AccessObject", "objectId", "navi", false).getId();
            DynamicEntity accessObject = DynamicEntityModel.getFullEntity("AccessObject", naviId);
            List<DynamicEntity> rules = new ArrayList<DynamicEntity>();
            for (DynamicEntity rule : accessObject.getEntityCollection("ruleUi")) {
                // String.valueOf turns a null uiId into "null", so startsWith never throws. Every
                // rule under the module's prefix, including both added in setUp, is dropped and
                // the rest are saved back.
                if (!String.valueOf(rule.getString("uiId")).startsWith("ui." + MODULE_ID)) {
                    rules.add(rule);
                }
            }
            accessObject.put("ruleUi", rules);
            DynamicEntityModel.saveEntity(accessObject);
            DynamicEntityModel.deleteEntity("NaviModule", MODULE_ID);
            DynamicEntityModel.deleteEntity("RelatedDocProfile", profileId);
            // Removes the count cached for the entry by the dashboard test.
            delete("QueryCountCache", Restriction.eq("naviEntryId", ENTRY_ID));
            delete("View", Restriction.eq("name", VIEW_NAME));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Before
    public void login() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // the new navigation rules reach the user at the next login
        ActionDispatcher.execute(new ClearSystemACLCache());
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDocumentGetsTheViewsOfItsModulesRelatedDocProfiles() throws Exception {
        // The book is never saved. Only its module decides which profiles apply.
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("LookupBook");
        book.put("domainId", "/");
        book.put("name", "actionsHistRelatedBook");

        ListRelatedDocProfiles profiles = new ListRelatedDocProfiles(book);
        ActionDispatcher.execute(profiles);
        List<String> profileIds = new ArrayList<String>();
        for (DynamicEntity profile : (List<DynamicEntity>) profiles.getResultValue("result")) {
            profileIds.add(profile.getId());
        }
        // The lookup module is expected to have exactly the profile saved in setUp.
        assertEquals(Arrays.asList(profileId), profileIds);

        GetRelatedDocView views = new GetRelatedDocView(book);
        ActionDispatcher.execute(views);
        List<ViewDefinition> result = (List<ViewDefinition>) views.getResultValue("result");
        assertEquals(1, result.size());
        assertEquals(VIEW_NAME, result.get(0).getName());

        // An empty selection yields no views, unlike the one-argument form above, which returned
        // the profile's view.
        GetRelatedDocView noneSelected = new GetRelatedDocView(book, Collections.<String>emptyList());
        ActionDispatcher.execute(noneSelected);
        assertTrue(((List<ViewDefinition>) noneSelected.getResultValue("result")).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDashboardShowsTheCountLastRefreshedForAnEntry() throws Exception {
        // With an entry id set, the action refreshes that entry's count and returns one entity
        // with count and countLastUpdate.
        GetDashboardQueryCount refresh = new GetDashboardQueryCount();
        refresh.setNaviEntryId(ENTRY_ID);
        ActionDispatcher.execute(refresh);
        DynamicEntity refreshed = (DynamicEntity) refresh.getResultValue("result");
        long count = refreshed.getLong("count").longValue();
        // The label query must find at least one label in the test data.
        assertTrue(count > 0);
        assertNotNull(refreshed.getDateTime("countLastUpdate"));

        // Without an entry id, the result is the list of modules with their entries. The loop
        // keeps the last entry whose id matches.
        GetDashboardQueryCount all = new GetDashboardQueryCount();
        ActionDispatcher.execute(all);
        DynamicEntity shown = null;
        for (DynamicEntity module : (List<DynamicEntity>) all.getResultValue("result")) {
            for (DynamicEntity entry : module.getEntityCollection("entries")) {
                if (ENTRY_ID.equals(entry.getString("naviEntryId"))) {
                    shown = entry;
                }
            }
        }
        assertNotNull(shown);
        // The entry shows the count as a Long equal to the value the refresh produced.
        assertEquals(Long.valueOf(count), shown.get("count"));
    }
}
