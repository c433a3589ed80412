/*
 * Saves two views under a temporary system login. The first is a labels view whose base-criterion
 * option keeps only label ids beginning "lbl.editingStatus.". The second is a view over AclDoc
 * rows, together with a field-deny rule on their domain id. Each test first logs in through the
 * Login action. The helpers load a view by name with LoadViewDefinitionByName and list its rows
 * with ListDataView, reading the label column in row order. The tests cover re-sorting, saving
 * under a new or taken name, advanced-search mapped fields, a denied field and an unknown name.
 * Teardown deletes what the class created and then clears the access-object and system ACL caches.
 */
package com.core.cbx.action;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.ListDataView;
import com.core.cbx.action.actionContext.LoadViewDefinitionByName;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.SaveViewDefinitionByName;
import com.core.cbx.action.actionContext.UpdateSorting;
import com.core.cbx.action.actionContext.ViewSetAsDefault;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A system view over the labels, loaded by name, listed, re-sorted and saved as the user's own view.
 */
public class ViewActionsTest {

    /**
     * Set as the system user's password in setUp and used by login() before every test.
     */
    private static final String PASSWORD = "view-actions-test-password";
    /**
     * Each view name below also appears in the View restriction of tearDown; a new name must be
     * added there or its view stays behind.
     */
    private static final String VIEW_NAME = "actionsViewsLabels";
    private static final String MY_VIEW_NAME = "actionsViewsMyLabels";
    private static final String OTHER_VIEW_NAME = "actionsViewsOtherLabels";
    /**
     * Used only as the navigation module of the default set in the first test; tearDown deletes
     * UserNaviDefault rows by this value.
     */
    private static final String NAVI_MODULE = "actionsViewsModule";
    private static final String SEARCH_VIEW_NAME = "actionsViewsSearchedLabels";
    /** A view of module acldoc over the documents of a domain, whose condition reads their domain id. */
    private static final String DOC_VIEW_NAME = "actionsViewsAclDocs";

    /**
     * The AclDoc saved in setUp, kept so that tearDown can delete that exact entity.
     */
    private static DynamicEntity doc;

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
            // The listed rows come from this mapper query, and ListDataView reads them through the
            // view's columns.
            view.put("queryId", "com.core.cbx.view.mapper.ViewQueryMapper.listLabels");
            view.put("createUser", ViewModel.SYSTEM_ID);
            // Only two visible columns; list() reads the "label" column, and mappedField names the
            // query column each one comes from.
            view.put("columns", Arrays.asList(column("labelId", "L.LABEL_ID", 1), column("label", "L.LABEL", 2)));
            DynamicEntity sorting = DynamicEntityModel.createDynamicEntity("ViewSorting");
            sorting.put("fieldId", "label");
            sorting.put("sortingType", "asc");
            // A single ascending sort on label, giving the order "Confirmed", "Draft", "Pending"
            // that the first test expects.
            sorting.put("sortingSeq", 1L);
            view.put("sortings", new ArrayList<DynamicEntity>(Arrays.asList(sorting)));
            DynamicEntity option = DynamicEntityModel.createDynamicEntity("ViewOption");
            option.put("optionName", ViewModel.OPTION_BASE_CRITERION);
            // The base criterion narrows the labels to ids with this prefix, which the tests
            // expect to yield exactly three rows.
            option.put("optionText", "labelId BEGINWITH 'lbl.editingStatus.'");
            view.put("options", Arrays.asList(option));
            DynamicEntityModel.saveEntity(view);

            // Runs inside the same temporary system login, so the doc view, the document and the
            // deny rule are saved with the labels view.
            saveDocViewDenyingTheDomainId();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // the user's stored rules are rebuilt at the next login
        AclHelper.clearSystemACLCache();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Ends the session left open by the last test's login before switching to the temporary
        // system login.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            // Selects by entity: View rows by every view name of this class, AdvancedSearch by the
            // search view name, UserNaviDefault by the navigation module.
            for (String entityName : new String[] {"View", "UserNaviDefault", "AdvancedSearch"}) {
                Criterion criterion = new Criterion(entityName);
                criterion.addRestriction("View".equals(entityName)
                        ? Restriction.in("name", new String[] {VIEW_NAME, MY_VIEW_NAME, MY_VIEW_NAME + "Copy", OTHER_VIEW_NAME,
                            SEARCH_VIEW_NAME, DOC_VIEW_NAME})
                        : "AdvancedSearch".equals(entityName) ? Restriction.eq("name", SEARCH_VIEW_NAME)
                        : Restriction.eq("naviModuleId", NAVI_MODULE));
                for (DynamicEntity entity : DynamicEntityModel.findEntities(criterion, false)) {
                    // Deletes each match by its id, so zero matches simply does nothing.
                    DynamicEntityModel.deleteEntity(entityName, entity.getId());
                }
            }
            // The deny rule was saved only inside this AccessObject's ruleFieldDeny list, so the
            // AccessObject is deleted by its name.
            delete("AccessObject", Restriction.eq("name", DOC_VIEW_NAME));
            DynamicEntityModel.deleteEntity(doc);
            // Drops the cached access objects so the deleted deny rule is not read from the cache
            // later.
            GenericCacheManager.getInstance().remove("accessObjectCache");
            AclHelper.clearSystemACLCache();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Before
    public void login() throws Exception {
        // A fresh login before every test; the class only logs out in tearDown.
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @Test
    public void aUserListsAViewSortsItAndSavesItAsHisOwn() throws Exception {
        ViewDefinition view = load(VIEW_NAME);
        assertEquals(Arrays.asList("Confirmed", "Draft", "Pending"), list(view));

        // The arrays are read in parallel: field "label", direction "desc", sequence 1. The test
        // then lists the same view object and expects the reversed order, so the action changes
        // the view passed to it.
        UpdateSorting sort = new UpdateSorting(view, new String[] {"label"}, new String[] {"desc"}, new long[] {1});
        ActionDispatcher.execute(sort);
        assertEquals(Arrays.asList("Pending", "Draft", "Confirmed"), list(view));

        // Saves the re-sorted view under the user's own name. It is then read back through
        // ViewModel for the current username to show that the "desc" sorting was stored.
        SaveViewDefinitionByName save = new SaveViewDefinitionByName(view, MY_VIEW_NAME);
        ActionDispatcher.execute(save);
        assertEquals(SaveViewDefinitionByName.RESULT_SUCCESS, save.getResultValue("result"));
        ViewDefinition mine = ViewModel.getViewDefinitionByName(MY_VIEW_NAME, AuthenticationUtil.getUser().getUsername());
        assertNotNull(mine);
        assertEquals("desc", mine.getSortings().get(0).getSortingType());
        assertEquals(Arrays.asList("Pending", "Draft", "Confirmed"), list(mine));

        // Sets the saved view as the default of NAVI_MODULE. The result is an entity whose
        // defaultNaviEntryId must equal the view's id.
        ViewSetAsDefault setDefault = new ViewSetAsDefault(NAVI_MODULE, mine.getId());
        ActionDispatcher.execute(setDefault);
        assertEquals(mine.getId(), ((DynamicEntity) setDefault.getResultValue("result")).getString("defaultNaviEntryId"));
    }

    @Test
    public void savingUnderATakenNameAsksBeforeOverwriting() throws Exception {
        ViewDefinition view = load(VIEW_NAME);
        SaveViewDefinitionByName first = new SaveViewDefinitionByName(view, OTHER_VIEW_NAME);
        ActionDispatcher.execute(first);
        assertEquals(SaveViewDefinitionByName.RESULT_SUCCESS, first.getResultValue("result"));

        // A freshly loaded copy saved under the name taken by the first save does not save; it
        // returns the overwrite warning instead.
        SaveViewDefinitionByName again = new SaveViewDefinitionByName(load(VIEW_NAME), OTHER_VIEW_NAME);
        ActionDispatcher.execute(again);
        assertEquals(SaveViewDefinitionByName.RESULT_SHOW_OVERWRITE_WARNING, again.getResultValue("result"));

        SaveViewDefinitionByName overwrite = new SaveViewDefinitionByName(load(VIEW_NAME), OTHER_VIEW_NAME);
        // With overwrite set, the same save succeeds. The count of one View named OTHER_VIEW_NAME
        // shows that it replaced the earlier row rather than adding a second one.
        overwrite.setOverWrite(true);
        ActionDispatcher.execute(overwrite);
        assertEquals(SaveViewDefinitionByName.RESULT_SUCCESS, overwrite.getResultValue("result"));
        Criterion criterion = new Criterion("View");
        criterion.addRestriction(Restriction.eq("name", OTHER_VIEW_NAME));
        assertEquals(1, DynamicEntityModel.findEntities(criterion, false).size());
    }

    @Test
    public void savingACopyLeavesTheLoadedSystemViewAsItWas() throws Exception {
        ViewDefinition view = load(VIEW_NAME);
        // The id is kept before saving the copy. Reloading by the system name must give back the
        // same id and name, so the save did not rename or take over that view.
        String systemViewId = view.getId();
        ActionDispatcher.execute(new SaveViewDefinitionByName(view, MY_VIEW_NAME + "Copy"));

        ViewDefinition again = load(VIEW_NAME);
        assertEquals(systemViewId, again.getId());
        assertEquals(VIEW_NAME, again.getName());
    }

    /** A search field of the view's advanced search is matched against each of its mapped fields. */
    @Test
    public void anAdvancedSearchFieldSearchesItsMappedFields() throws Exception {
        DynamicEntity searchColumn = DynamicEntityModel.createDynamicEntity("AdvancedSearchColumn");
        searchColumn.put("fieldId", "anyText");
        // The one search field anyText maps to two view fields, given as a comma-separated list.
        searchColumn.put("mappedField", "labelId,label");
        DynamicEntity search = DynamicEntityModel.createDynamicEntity("AdvancedSearch");
        search.put("name", SEARCH_VIEW_NAME);
        search.put("columns", Arrays.asList(searchColumn));
        DynamicEntityModel.saveEntity(search);
        DynamicEntity view = DynamicEntityModel.findUniqueEntityBy("View", "name", VIEW_NAME, true);
        // Starts from the stored labels view passed through resetViewEntityToNew, then gives it
        // its own name and links the advanced search saved above.
        view = ViewModel.resetViewEntityToNew(view);
        view.put("name", SEARCH_VIEW_NAME);
        view.put("createUser", ViewModel.SYSTEM_ID);
        view.put("advancedSearchId", search.getId());
        // One branch compares anyText with a label text and the other with a label id. The test
        // expects "Draft" and "Pending" in ascending label order, so each branch matches through a
        // different mapped field.
        view.put("searchCriterion", "(anyText = 'Draft') OR (anyText = 'lbl.editingStatus.pending')");
        DynamicEntityModel.saveEntity(view);
        assertEquals(Arrays.asList("Draft", "Pending"), list(load(SEARCH_VIEW_NAME)));
    }

    /** A field the user may not see leaves the select list of a view's query, not the condition that uses it. */
    @Test
    @SuppressWarnings("unchecked")
    public void aViewWhoseConditionUsesADeniedFieldStillListsItsRows() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("productTable", "CNT_ACL_DOC");
        // The parameters passed to the doc view's query: the table to read and the domain of the
        // documents.
        params.put("domainId", "/");
        ListDataView list = new ListDataView(load(DOC_VIEW_NAME), params);
        ActionDispatcher.execute(list);
        List<DynamicEntity> rows = (List<DynamicEntity>) list.getResultValue("result");
        assertEquals(1, rows.size());
        // One row is still listed even though the condition reads the denied domainId, but the row
        // carries no domainId value.
        assertNull(rows.get(0).get("domainId"));
    }

    @Test
    public void anUnknownViewNameFails() {
        try {
            ActionDispatcher.execute(new LoadViewDefinitionByName("actionsViewsNoSuchView"));
            fail("loaded a view that does not exist");
        } catch (ActionException e) {
            // The error id expected when no view has the name; LoadViewDefinitionById in the
            // favorite tests expects the same id for an unknown id.
            assertEquals("010015", e.getId());
        }
    }

    /** The view of module acldoc, an AclDoc of domain "/", and the rule denying its domainId to the administrators. */
    private static void saveDocViewDenyingTheDomainId() throws Exception {
        DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
        view.put("name", DOC_VIEW_NAME);
        view.put("title", "ACL Documents");
        view.put("moduleId", "acldoc");
        view.put("queryId", "com.core.cbx.system.data.mapper.ActionMapper.listFirstRowByQueryParams");
        view.put("createUser", ViewModel.SYSTEM_ID);
        // The doc view lists only the id column, so domainId is used by the condition alone.
        view.put("columns", Arrays.asList(column("id", "T.ID", 1)));
        DynamicEntityModel.saveEntity(view);
        // The document is kept in the static field so that tearDown can delete it.
        doc = DynamicEntityModel.createDynamicEntity("AclDoc");
        doc.put("domainId", "/");
        doc.put("name", DOC_VIEW_NAME);
        DynamicEntityModel.saveEntity(doc);
        DynamicEntity deny = DynamicEntityModel.createDynamicEntity("RuleFieldDeny");
        deny.put("domainId", "/");
        // The rule applies to the ADMINISTRATOR role under the "$ANY" condition, both looked up by
        // name from stored data.
        deny.put("roleId", DynamicEntityModel.findUniqueEntityBy("Role", "name", "ADMINISTRATOR", false).getId());
        deny.put("conditionId", DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId());
        deny.put("fieldId", "AclDoc.domainId");
        deny.put("accessRight", AccessRight.ENTITY_FIELD_DENY.getLevel());
        DynamicEntity form = DynamicEntityModel.createDynamicEntity("AccessObject");
        form.put("domainId", "/");
        form.put("objectId", "acldoc");
        form.put("objectVersion", 1L);
        // The access object is the form of module acldoc, version 1, in the root domain. It is
        // named like the view so that tearDown can find it by name.
        form.put("objectType", "form");
        form.put("name", DOC_VIEW_NAME);
        form.put("ruleFieldDeny", Arrays.asList(deny));
        DynamicEntityModel.saveEntity(form);
    }

    private static ViewDefinition load(String name) throws Exception {
        // Loads through the dispatcher and returns the "viewDefinition" result value, cast without
        // a check.
        LoadViewDefinitionByName load = new LoadViewDefinitionByName(name);
        ActionDispatcher.execute(load);
        return (ViewDefinition) load.getResultValue("viewDefinition");
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(ViewDefinition view) throws Exception {
        // Lists with no query parameters and keeps each row's label in row order, so callers can
        // assert the sort order.
        ListDataView list = new ListDataView(view);
        ActionDispatcher.execute(list);
        List<String> labels = new ArrayList<String>();
        for (DynamicEntity row : (List<DynamicEntity>) list.getResultValue("result")) {
            labels.add(row.getString("label"));
        }
        return labels;
    }

    private static DynamicEntity column(String fieldId, String mappedField, long seq) throws Exception {
        // Builds one visible Text column; seq sets its position among the view's columns.
        DynamicEntity column = DynamicEntityModel.createDynamicEntity("ViewColumn");
        column.put("fieldId", fieldId);
        column.put("mappedField", mappedField);
        column.put("columnType", "Text");
        column.put("visible", Boolean.TRUE);
        column.put("columnSeq", seq);
        return column;
    }
}
