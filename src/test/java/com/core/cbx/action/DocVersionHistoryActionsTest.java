/*
 * Creates a lookup book through the action dispatcher with version tracking set to "all" for
 * LookupBook, confirms it, amends it and confirms it again. It then checks the archived version
 * records and the history rows listed through the change-history, search-history and
 * unified-history views. Before each test it logs in, turns tracking on, saves a HistoryDef
 * tracking name and description, and saves the two views through HistoryViewActionsTest helpers.
 * After each test it turns tracking off and deletes the def, the views, the lookup form and each
 * book matching the test name, together with the rows keyed by that book's id.
 */
package com.core.cbx.action;

import static com.core.cbx.action.HistoryViewActionsTest.deleteLookupForm;
import static com.core.cbx.action.HistoryViewActionsTest.fieldIds;
import static com.core.cbx.action.HistoryViewActionsTest.list;
import static com.core.cbx.action.HistoryViewActionsTest.saveLookupForm;
import static com.core.cbx.action.HistoryViewActionsTest.saveViews;
import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.AmendDoc;
import com.core.cbx.action.actionContext.ClearSystemACLCache;
import com.core.cbx.action.actionContext.ListHistoryView;
import com.core.cbx.action.actionContext.ListSearchViewHistory;
import com.core.cbx.action.actionContext.ListUnifyHistoryView;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveAndConfirm;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A lookup book whose definition tracks all versions, confirmed, amended and confirmed again: the
 * version thread archives both versions and writes the change history the history views list.
 */
public class DocVersionHistoryActionsTest {

    /**
     * Set as the system user's plain password once per class; every Login in this class uses it.
     */
    private static final String PASSWORD = "doc-version-history-test-password";
    private static final String VIEW_NAME = "versionHistLookupBookHistory";
    private static final String UNIFY_VIEW_NAME = "versionHistUnifyHistory";

    private DynamicEntity historyDef;

    @BeforeClass
    public static void setUp() throws Exception {
        // Boot must come first; the password is set on the booted system before any Login in
        // @Before runs.
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @Before
    public void trackLookupBooks() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        // Changes the latest LookupBook definition, so cleanUp sets tracking back to null.
        EntityDefManager.getLatestEntityDefinition("LookupBook").setVersionTracking("all");
        historyDef = DynamicEntityModel.createDynamicEntity("HistoryDef");
        historyDef.put("domainId", "/");
        historyDef.put("applyEntity", "LookupBook");
        // Name is tracked at level 1 and description at level 2; the unified-history check at the
        // end expects only description for this book.
        historyDef.put("historyItem", Arrays.asList(historyDefItem("name", 1L), historyDefItem("description", 2L)));
        DynamicEntityModel.saveEntity(historyDef);
        // Saves the change-history view and the unified view under this class's own names, which
        // cleanUp deletes.
        saveViews(VIEW_NAME, UNIFY_VIEW_NAME);
    }

    @After
    public void cleanUp() throws Exception {
        EntityDefManager.getLatestEntityDefinition("LookupBook").setVersionTracking(null);
        // Ends the test's own login, then a temporary system login runs the deletes; the finally
        // block ends it even if a delete throws.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntityModel.deleteEntity("HistoryDef", historyDef.getId());
            delete("View", Restriction.in("name", new String[] {VIEW_NAME, UNIFY_VIEW_NAME}));
            deleteLookupForm();
            // Each matched book has its history, unify history and doc unit rows removed by its id
            // before the book itself is deleted.
            for (DynamicEntity book : find("LookupBook", Restriction.like("name", "versionHistBook"))) {
                delete("LookupBookHistory", Restriction.eq("parentId", book.getId()));
                delete("UnifyHistory", Restriction.eq("docId", book.getId()));
                delete("DocUnit", Restriction.eq("docId", book.getId()));
                DynamicEntityModel.deleteEntity("LookupBook", book.getId());
            }
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void confirmingATrackedBookTwiceArchivesBothVersionsAndWritesTheirHistoryOnce() throws Exception {
        // doc() runs each action and hands back its docEntity, so every step below works on the
        // entity the previous action returned.
        DynamicEntity doc = doc(new NewDoc("LookupBook"));
        doc.putValue("name", "versionHistBook");
        doc.putValue("description", "first");
        // Reassigned so that doc carries the saved id that LoadDoc needs next.
        doc = doc(new SaveAndConfirm(doc));
        // Loads the confirmed book by id with 1 and "lookup", then opens that loaded entity for
        // amendment.
        doc = doc(new AmendDoc(doc(new LoadDoc(doc.getId(), 1, "lookup"))));
        doc.putValue("name", "versionHistBook amended");
        doc.putValue("description", "second");
        doc = doc(new SaveAndConfirm(doc));
        // the version thread's work; an archive copy archived again would leave work for a second round
        DocVersionHelper.processPendingMessages();
        DocVersionHelper.processPendingMessages();

        // Two DocUnit rows for the book's id, one for each confirmed version.
        assertEquals(2, find("DocUnit", Restriction.eq("docId", doc.getId())).size());
        // books() limits the count to this test's names; two rows no longer marked latest are the
        // archived copies.
        assertEquals(2, books(Restriction.eq("isLatest", Boolean.FALSE)).size());

        // The lookup form is saved only now, after the lookup actions have run; cleanUp deletes it
        // and clears its caches.
        saveLookupForm();
        ViewDefinition view = ViewModel.getViewDefinitionByName(VIEW_NAME);
        List<DynamicEntity> rows = list(new ListHistoryView(view, doc, true));
        // The view sorts by field id ascending, so description comes before name.
        assertEquals(Arrays.asList("description", "name"), fieldIds(rows));
        // Row 0 is description, whose new value is the one set before the second confirmation.
        assertEquals("second", rows.get(0).getString("valueAfter"));
        // The search-view history may hold rows of other books, so it need only contain this
        // book's field ids.
        assertTrue(fieldIds(list(new ListSearchViewHistory(view, "LookupBook", null))).containsAll(fieldIds(rows)));

        // the user's stored rules, and with them its access objects, are rebuilt at the next login
        ActionDispatcher.execute(new ClearSystemACLCache());
        ActionDispatcher.execute(new Login("system", PASSWORD));
        ListUnifyHistoryView unify = new ListUnifyHistoryView(ViewModel.getViewDefinitionByName(UNIFY_VIEW_NAME));
        ActionDispatcher.execute(unify);
        List<String> changed = new ArrayList<String>();
        // The unified view lists rows of other documents too; only rows whose docId is this book's
        // id are kept.
        for (DynamicEntity row : (List<DynamicEntity>) unify.getResultValue("result")) {
            if (doc.getId().equals(row.getString("docId"))) {
                changed.add(row.getString("fieldId"));
            }
        }
        assertEquals(Arrays.asList("description"), changed);
    }

    /**
     * Runs the action and casts its "docEntity" result.
     */
    private static DynamicEntity doc(ActionContext context) throws Exception {
        ActionDispatcher.execute(context);
        return (DynamicEntity) context.getResultValue("docEntity");
    }

    /**
     * And-combines the test's name match with the extra restriction.
     */
    private static List<DynamicEntity> books(Restriction restriction) throws Exception {
        return find("LookupBook", Restriction.and(Restriction.like("name", "versionHistBook"), restriction));
    }

    /**
     * Wraps one restriction in a Criterion on the named entity and returns the matching entities.
     */
    private static List<DynamicEntity> find(String entityName, Restriction restriction) throws Exception {
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(restriction);
        return DynamicEntityModel.findEntities(criterion, false);
    }

    /**
     * Builds an unsaved item; it is saved together with the HistoryDef through its historyItem
     * list.
     */
    private static DynamicEntity historyDefItem(String fieldId, long trackingLevel) throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("HistoryDefItem");
        item.put("domainId", "/");
        item.put("fieldId", fieldId);
        item.put("trackingLevel", trackingLevel);
        return item;
    }
}
