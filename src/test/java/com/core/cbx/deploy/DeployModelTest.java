/*
 * Exercises DeployModel.importObjects and exportFullEntities under a temporary system login per
 * test. Views are built by newView with one ViewColumn on refNo, saved by saveView and looked up
 * by refNo through findViews. The tests cover an import over an existing refNo with and without
 * overwrite, an import rejected for a domain other than "/", and a seeded validation profile
 * exported and imported back over itself. After each test, views with refNo VIEW-R or VIEW-K are
 * deleted before logout.
 */
package com.core.cbx.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The import rules of DeployModel on the stand-in database.
 */
public class DeployModelTest {

    @BeforeClass
    public static void boot() throws Exception {
        BaseStartUpTest.boot();
    }

    @Before
    public void login() {
        // Every test and the cleanup run as system.
        AuthenticationUtil.systemTempLogin();
    }

    /** Other tests share the database, so the views and their columns go again. */
    @After
    public void deleteViewsAndLogout() throws Exception {
        Criterion criterion = new Criterion("View");
        // Only the refNos that tests save are removed; VIEW-D is expected never to be stored.
        criterion.addRestriction(Restriction.in("refNo", new Object[] {"VIEW-R", "VIEW-K"}));
        for (DynamicEntity view : DynamicEntityModel.findEntities(criterion, true)) {
            DynamicEntityModel.deleteEntity(view);
        }
        AuthenticationUtil.systemTempLogout();
    }

    @Test
    public void anObjectWithTheRefNoOfAnotherRowReplacesItUnderThatRowsId() throws Exception {
        DynamicEntity existing = saveView("VIEW-R", "Old title");
        DynamicEntity imported = newView("VIEW-R", "New title");
        imported.put("domainId", "/");

        // With overwrite true, the imported view takes the existing row's id rather than a new
        // one, so exactly one VIEW-R remains.
        DeployModel.importObjects(Collections.singletonList(imported), true);

        List<DynamicEntity> views = findViews("VIEW-R");
        assertEquals(1, views.size());
        assertEquals(existing.getId(), views.get(0).getId());
        assertEquals("New title", views.get(0).getString("title"));
        Criterion columns = new Criterion("ViewColumn");
        columns.addRestriction(Restriction.eq("viewId", existing.getId()));
        // One column under that id: the imported column replaces the saved one rather than being
        // added beside it.
        assertEquals(1, DynamicEntityModel.findEntities(columns, false).size());
    }

    @Test
    public void withoutOverwriteAnExistingRefNoIsLeftAsItIs() throws Exception {
        saveView("VIEW-K", "Kept title");
        DynamicEntity imported = newView("VIEW-K", "New title");
        imported.put("domainId", "/");

        // With overwrite false, the existing VIEW-K row and its title stay as they were.
        DeployModel.importObjects(Collections.singletonList(imported), false);

        assertEquals("Kept title", findViews("VIEW-K").get(0).getString("title"));
    }

    @Test
    public void anObjectOfAnotherDomainStopsTheImport() throws Exception {
        DynamicEntity imported = newView("VIEW-D", "Other domain");
        imported.put("domainId", "other");
        try {
            DeployModel.importObjects(Collections.singletonList(imported), true);
            // Reached only if importObjects returns without throwing.
            fail("expected a DataException");
        } catch (DataException e) {
            // The rejected import leaves no VIEW-D row behind.
            assertEquals(0, findViews("VIEW-D").size());
        }
    }

    /** The seeded profile of LookupBook: rules, and their fields below them. */
    @Test
    public void anExportedProfileImportsOverItselfWithItsRulesAndTheirFields() throws Exception {
        // The seeded profile's id, passed as the only ref for ValidationProfile.
        List<String> refs = Collections.singletonList("5b0e0c4f3e2a4d8f9a1c7e6d2b3a4f51");
        Collection<? extends DynamicEntity> exported =
                DeployModel.exportFullEntities("/", Collections.singletonMap("ValidationProfile", refs));
        assertEquals(1, exported.size());

        // Imports the export back with overwrite on; afterwards the seeded rule still has exactly
        // one field, so nested fields are replaced and not duplicated.
        DeployModel.importObjects(exported, true);

        Criterion fields = new Criterion("ValidationField");
        fields.addRestriction(Restriction.eq("parentId", "5b0e0c4f3e2a4d8f9a1c7e6d2b3a4f52"));
        assertEquals(1, DynamicEntityModel.findEntities(fields, false).size());
    }

    private static DynamicEntity newView(String refNo, String title) throws Exception {
        DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
        view.put("refNo", refNo);
        view.put("name", refNo);
        view.put("title", title);
        // Marked as the latest row, as stored views are.
        view.put("isLatest", true);
        DynamicEntity column = DynamicEntityModel.createDynamicEntity("ViewColumn");
        column.put("fieldId", "refNo");
        view.put("columns", new ArrayList<DynamicEntity>(Collections.singletonList(column)));
        return view;
    }

    private static DynamicEntity saveView(String refNo, String title) throws Exception {
        DynamicEntity view = newView(refNo, title);
        DynamicEntityModel.saveEntity(view);
        // Returns the row read back by refNo, so its id is the one assigned on save; it takes the
        // first match.
        return findViews(refNo).get(0);
    }

    private static List<DynamicEntity> findViews(String refNo) throws Exception {
        Criterion criterion = new Criterion("View");
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        return DynamicEntityModel.findEntities(criterion, false);
    }
}
