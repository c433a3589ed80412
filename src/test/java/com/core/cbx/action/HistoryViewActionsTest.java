/*
 * Seeds a lookup book with two LookupBookHistory rows, the lookup form access object, two
 * UnifyHistory rows, the two views, a FieldPath that labels the name field under FORM_ID, and a
 * user whose role hides ui.header.name. Each test logs in as system and lists history through
 * ListHistoryView, ListSearchViewHistory or ListUnifyHistoryView; the tests cover important-only
 * filtering, per-document and per-user caching, the domain search history and the unified history;
 * tearDown deletes what setUp saved. The package-private helpers saveViews, saveLookupForm,
 * deleteLookupForm, list and fieldIds are also imported by DocVersionHistoryActionsTest, so
 * changes to their signatures or to the names they save reach both classes.
 */
package com.core.cbx.action;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.ClearSystemACLCache;
import com.core.cbx.action.actionContext.ListHistoryView;
import com.core.cbx.action.actionContext.ListSearchViewHistory;
import com.core.cbx.action.actionContext.ListUnifyHistoryView;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The change history of a lookup book, listed in full and then only its important changes, and the
 * history listed for the lookup books of the user's domain; the unified history of the entities the
 * user can access.
 */
public class HistoryViewActionsTest {

    private static final String PASSWORD = "history-view-test-password";
    /**
     * Change-history view name; saved by saveViews and deleted in tearDown.
     */
    private static final String VIEW_NAME = "actionsHistLookupBookHistory";
    private static final String UNIFY_VIEW_NAME = "actionsHistUnifyHistory";
    /**
     * The form id under which the name field's label and UI path are saved.
     */
    private static final String FORM_ID = "actionsHistLookupBookForm";
    /** A user whose only role hides the name field of the lookup form. */
    private static final String NO_NAME_USER = "actionsHistNoNameUser";

    /**
     * Shared by every test; tests put formId on it before listing.
     */
    private static DynamicEntity book;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            book = DynamicEntityModel.createDynamicEntity("LookupBook");
            book.put("domainId", "/");
            book.put("name", "actionsHistBook");
            // Saved marked as the latest version.
            book.put("isLatest", Boolean.TRUE);
            DynamicEntityModel.saveEntity(book);
            // Replaces the local copy with the stored entity loaded by id; its id then keys the
            // history rows.
            book = DynamicEntityModel.getFullEntity("LookupBook", book.getId());

            // Name is saved at level 2 and description at level 1; the important-only listing
            // later keeps just name.
            DynamicEntityModel.saveEntity(history("name", "Old name", "actionsHistBook", 2L));
            DynamicEntityModel.saveEntity(history("description", null, "A book", 1L));

            // Must come before saveNoNameUser, which finds this form by name to attach its rule.
            saveLookupForm();

            // The unified view test expects the LookupBook row and not the CostSheet row.
            DynamicEntityModel.saveEntity(unifyHistory("LookupBook", "actionsHistBook"));
            DynamicEntityModel.saveEntity(unifyHistory("CostSheet", "actionsHistSheet"));

            saveViews(VIEW_NAME, UNIFY_VIEW_NAME);

            // The name row's labelKey in the first test comes from this path.
            DynamicEntity fieldPath = DynamicEntityModel.createDynamicEntity("FieldPath");
            fieldPath.put("domainId", "/");
            fieldPath.put("formId", FORM_ID);
            fieldPath.put("entityName", "LookupBook");
            fieldPath.put("fieldId", "name");
            fieldPath.put("labelKey", "lbl.lookup.header.name");
            fieldPath.put("uiPath", "lookup.header.name");
            DynamicEntityModel.saveEntity(fieldPath);

            saveNoNameUser();
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
        // the user's stored rules are rebuilt at the next login
        AclHelper.clearSystemACLCache();
        // The password is set only after the user exists and outside the temporary login.
        LoginTestSupport.setPlainPassword(NO_NAME_USER, PASSWORD);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Ends the last test's login before the temporary system login that runs the deletes.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            delete("View", Restriction.in("name", new String[] {VIEW_NAME, UNIFY_VIEW_NAME}));
            // The like restriction matches both unify rows' reference numbers.
            delete("UnifyHistory", Restriction.like("docRefNo", "actionsHist"));
            deleteLookupForm();
            delete("FieldPath", Restriction.eq("formId", FORM_ID));
            // History rows keyed by the book's id go before the book.
            delete("LookupBookHistory", Restriction.eq("parentId", book.getId()));
            DynamicEntityModel.deleteEntity("LookupBook", book.getId());
            // The user is found by login id; its member roles are deleted before the user, and the
            // role, named like the user, last.
            DynamicEntity user = DynamicEntityModel.findUniqueEntityBy("User", "loginId", NO_NAME_USER, false);
            delete("MemberRole", Restriction.eq("parentId", user.getId()));
            DynamicEntityModel.deleteEntity("User", user.getId());
            delete("Role", Restriction.eq("name", NO_NAME_USER));
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Before
    public void login() throws Exception {
        // Each test starts from a fresh system login.
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @Test
    public void aUserListsTheHistoryOfADocumentAndThenItsImportantChanges() throws Exception {
        ViewDefinition view = ViewModel.getViewDefinitionByName(VIEW_NAME);
        // With FORM_ID on the book, the name row is expected to carry the label saved for that
        // form.
        book.put("formId", FORM_ID);

        List<DynamicEntity> all = list(new ListHistoryView(view, book, true));
        // The view sorts by fieldId ascending, so description (index 0) comes before name (index
        // 1).
        assertEquals(Arrays.asList("description", "name"), fieldIds(all));
        assertEquals("lbl.lookup.header.name", all.get(1).getString("labelKey"));

        // A new context with important-only set; of levels 1 and 2, only the level-2 name row
        // remains.
        ListHistoryView important = new ListHistoryView(view, book, true);
        important.setImportantOnly(true);
        assertEquals(Arrays.asList("name"), fieldIds(list(important)));
    }

    @Test
    public void aCachedHistoryIsNotServedForAnotherDocument() throws Exception {
        ViewDefinition view = ViewModel.getViewDefinitionByName(VIEW_NAME);
        // The seeded book yields its two rows first.
        assertEquals(2, list(new ListHistoryView(view, book, true)).size());

        DynamicEntity other = DynamicEntityModel.createDynamicEntity("LookupBook");
        // An unsaved book with an id that has no history rows; its listing must be empty, not the
        // first book's rows.
        other.setId("actionsHistNoHistoryBook");
        assertTrue(list(new ListHistoryView(view, other, false)).isEmpty());
    }

    @Test
    public void aHistoryCachedForOneUserIsNotServedToAUserWhoMayNotSeeOneOfItsFields() throws Exception {
        ViewDefinition view = ViewModel.getViewDefinitionByName(VIEW_NAME);
        book.put("formId", FORM_ID);
        // System sees both fields first.
        assertEquals(Arrays.asList("description", "name"), fieldIds(list(new ListHistoryView(view, book, true))));

        // The new login replaces the system session, and this user's role hides ui.header.name, so
        // only description is listed.
        ActionDispatcher.execute(new Login(NO_NAME_USER, PASSWORD));
        assertEquals(Arrays.asList("description"), fieldIds(list(new ListHistoryView(view, book, false))));
    }

    @Test
    public void theSearchViewHistoryListsTheChangesOfTheDomainsDocuments() throws Exception {
        ViewDefinition view = ViewModel.getViewDefinitionByName(VIEW_NAME);
        // Other books of the domain may add rows, so the check only needs both field ids to be
        // present.
        List<DynamicEntity> rows = list(new ListSearchViewHistory(view, "LookupBook", FORM_ID));
        assertTrue(fieldIds(rows).containsAll(Arrays.asList("description", "name")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theUnifiedHistoryShowsTheChangesOfTheEntitiesTheUserCanAccess() throws Exception {
        // the user's stored rules, and with them its access objects, are rebuilt at the next login
        ActionDispatcher.execute(new ClearSystemACLCache());
        ActionDispatcher.execute(new Login("system", PASSWORD));

        ListUnifyHistoryView list = new ListUnifyHistoryView(ViewModel.getViewDefinitionByName(UNIFY_VIEW_NAME));
        ActionDispatcher.execute(list);
        List<String> refNos = new ArrayList<String>();
        for (DynamicEntity row : (List<DynamicEntity>) list.getResultValue("result")) {
            refNos.add(row.getString("docRefNo"));
        }
        // The LookupBook row is listed and the CostSheet row is not.
        assertTrue(refNos.contains("actionsHistBook"));
        assertFalse(refNos.contains("actionsHistSheet"));
    }

    /** The change history view (sorted by field id) and the unified history view, of module history. */
    static void saveViews(String viewName, String unifyViewName) throws Exception {
        // Only docRefNo is a visible column; the other two are saved hidden.
        DynamicEntity unifyView = DynamicEntityModel.createDynamicEntity("View");
        unifyView.put("name", unifyViewName);
        unifyView.put("title", "All Changes");
        unifyView.put("moduleId", "history");
        unifyView.put("queryId", "com.core.cbx.view.mapper.ViewQueryMapper.listUnifyHistory");
        // Both views are created by the system id.
        unifyView.put("createUser", ViewModel.SYSTEM_ID);
        unifyView.put("columns", Arrays.asList(column("docRefNo", "U.DOC_REF_NO", true, 1),
                column("docEntityName", "U.DOC_ENTITY_NAME", false, 2), column("fieldPath", "FD.FIELD_PATH", false, 3)));
        DynamicEntityModel.saveEntity(unifyView);

        DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
        view.put("name", viewName);
        view.put("title", "Change History");
        view.put("moduleId", "history");
        view.put("queryId", "com.core.cbx.view.mapper.ViewQueryMapper.listDocHistory");
        view.put("createUser", ViewModel.SYSTEM_ID);
        // fieldId, valueAfter and labelKey are visible; uiPath and fieldPath are hidden.
        view.put("columns", Arrays.asList(column("fieldId", "H.FIELD_ID", true, 1), column("valueAfter", "H.VALUE_AFTER", true, 2),
                column("labelKey", "FP.LABEL_KEY", true, 3), column("uiPath", "FP.UI_PATH", false, 4),
                column("fieldPath", "FD.FIELD_PATH", false, 5)));
        // One ascending sort on fieldId, which puts description before name in the assertions of
        // both classes.
        DynamicEntity sorting = DynamicEntityModel.createDynamicEntity("ViewSorting");
        sorting.put("fieldId", "fieldId");
        sorting.put("sortingType", "asc");
        sorting.put("sortingSeq", 1L);
        view.put("sortings", new ArrayList<DynamicEntity>(Arrays.asList(sorting)));
        DynamicEntityModel.saveEntity(view);
    }

    /** The form of the lookup module, whose UI rules hide history rows of hidden sections. */
    static void saveLookupForm() throws Exception {
        DynamicEntity form = DynamicEntityModel.createDynamicEntity("AccessObject");
        form.put("domainId", "/");
        // The access object for the "lookup" form, version 1.
        form.put("objectId", "lookup");
        form.put("objectVersion", 1L);
        form.put("objectType", "form");
        form.put("name", "actionsHistLookupForm");
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("RuleUi");
        rule.put("domainId", "/");
        // The rule belongs to the ADMINISTRATOR role with the $ANY condition, and targets
        // ui.header at access right 1.
        rule.put("roleId", DynamicEntityModel.findUniqueEntityBy("Role", "name", "ADMINISTRATOR", false).getId());
        rule.put("conditionId", DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId());
        rule.put("uiId", "ui.header");
        rule.put("accessRight", 1);
        // The rule is saved together with the form through its ruleUi list.
        form.put("ruleUi", Arrays.asList(rule));
        DynamicEntityModel.saveEntity(form);
    }

    /** A user holding one role, which hides the name of the lookup form (ui.header.name) on every book. */
    private static void saveNoNameUser() throws Exception {
        // The role takes the user's login id as its name; tearDown deletes it by that name.
        DynamicEntity role = DynamicEntityModel.createDynamicEntity("Role");
        role.put("domainId", "/");
        role.put("name", NO_NAME_USER);
        role.put("docStatus", "active");
        DynamicEntityModel.saveEntity(role);
        DynamicEntity user = DynamicEntityModel.createDynamicEntity("User");
        user.put("domainId", "/");
        user.put("loginId", NO_NAME_USER);
        user.put("userName", "No Name");
        user.put("docStatus", "active");
        user.put("defaultWorkingDomainId", "/");
        DynamicEntityModel.saveEntity(user);
        // Links the user to the role through parentId and parentEntity "User".
        DynamicEntity memberRole = DynamicEntityModel.createDynamicEntity("MemberRole");
        memberRole.put("domainId", "/");
        memberRole.put("parentId", user.getId());
        memberRole.put("parentEntity", "User");
        memberRole.put("roleId", role.getId());
        memberRole.put("accessRight", 1L);
        DynamicEntityModel.saveEntity(memberRole);
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("RuleUi");
        rule.put("domainId", "/");
        // Attaches the rule to the form saved by saveLookupForm, so that form must be saved first.
        rule.put("parentId", DynamicEntityModel.findUniqueEntityBy("AccessObject", "name", "actionsHistLookupForm", false).getId());
        rule.put("roleId", role.getId());
        rule.put("conditionId", DynamicEntityModel.findUniqueEntityBy("Condition", "name", "$ANY", false).getId());
        rule.put("uiId", "ui.header.name");
        // Hides the name field of the header for this role.
        rule.put("accessRight", AccessRight.UI_HIDDEN.getLevel());
        DynamicEntityModel.saveEntity(rule);
    }

    /** Deletes the form; its id and rules stay cached (and deny the lookup actions) until cleared. */
    static void deleteLookupForm() throws Exception {
        delete("AccessObject", Restriction.eq("name", "actionsHistLookupForm"));
        // The cache removal follows the delete, so a later lookup does not find the deleted form.
        GenericCacheManager.getInstance().remove("accessObjectCache");
        AclHelper.clearSystemACLCache();
    }

    @SuppressWarnings("unchecked")
    static List<DynamicEntity> list(ListHistoryView context) throws Exception {
        ActionDispatcher.execute(context);
        return (List<DynamicEntity>) context.getResultValue("result");
    }

    /**
     * Keeps row order; for example, rows for description and name give [description, name].
     */
    static List<String> fieldIds(List<DynamicEntity> rows) {
        List<String> fieldIds = new ArrayList<String>();
        for (DynamicEntity row : rows) {
            fieldIds.add(row.getString("fieldId"));
        }
        return fieldIds;
    }

    /**
     * Both parentId and itemId are the book's id, so the book must be saved before this is called.
     */
    private static DynamicEntity history(String fieldId, String before, String after, long trackingLevel)
            throws Exception {
        DynamicEntity history = DynamicEntityModel.createDynamicEntity("LookupBookHistory");
        history.put("domainId", "/");
        history.put("parentId", book.getId());
        history.put("itemId", book.getId());
        history.put("itemEntityName", "LookupBook");
        history.put("operation", "action.updated");
        history.put("fieldId", fieldId);
        history.put("valueBefore", before);
        history.put("valueAfter", after);
        history.put("trackingLevel", trackingLevel);
        return history;
    }

    /**
     * The item entity is the document entity itself, and every row records a change to the name
     * field.
     */
    private static DynamicEntity unifyHistory(String docEntityName, String docRefNo) throws Exception {
        DynamicEntity history = DynamicEntityModel.createDynamicEntity("UnifyHistory");
        history.put("domainId", "/");
        history.put("docEntityName", docEntityName);
        history.put("docEntityVersion", 1L);
        history.put("docRefNo", docRefNo);
        history.put("itemEntityName", docEntityName);
        history.put("fieldId", "name");
        history.put("operation", "action.updated");
        return history;
    }

    /**
     * Builds an unsaved Text column; it is saved with its view through the columns list.
     */
    private static DynamicEntity column(String fieldId, String mappedField, boolean visible, long seq) throws Exception {
        DynamicEntity column = DynamicEntityModel.createDynamicEntity("ViewColumn");
        column.put("fieldId", fieldId);
        column.put("mappedField", mappedField);
        column.put("columnType", "Text");
        column.put("visible", Boolean.valueOf(visible));
        column.put("columnSeq", seq);
        return column;
    }
}
