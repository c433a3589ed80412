/*
 * Under a temporary system login, saves a labels view and two default searches for it in domain
 * "/", one inactive and one active. Before each test, logs in as the system user through the Login
 * action. The main test takes one view through six steps: loading by id, fetching its default
 * search, creating a view option, naming a favorite, adding a favorite and naming another, then
 * listing views by name. The other tests cover an unknown view id, where the default search is
 * empty and the load fails. Teardown deletes the default searches, the added favorite and the
 * view.
 */
package com.core.cbx.action;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.AddToFavorite;
import com.core.cbx.action.actionContext.CreateViewOption;
import com.core.cbx.action.actionContext.GenFavoriteName;
import com.core.cbx.action.actionContext.GetDefaultSearch;
import com.core.cbx.action.actionContext.ListEntities;
import com.core.cbx.action.actionContext.LoadViewDefinitionById;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewOption;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A view loaded by id, its active default search, a new option for it, the name of a new search
 * favorite of it, and the views listed by name.
 */
public class ViewOptionFavoriteActionsTest {

    private static final String PASSWORD = "view-option-favorite-test-password";
    private static final String VIEW_NAME = "actionsHistSearches";

    /**
     * The id of the view saved in setUp, used by the tests and by tearDown to delete it.
     */
    private static String viewId;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
            view.put("name", VIEW_NAME);
            view.put("title", VIEW_NAME);
            view.put("moduleId", "label");
            view.put("queryId", "com.core.cbx.view.mapper.ViewQueryMapper.listLabels");
            view.put("createUser", ViewModel.SYSTEM_ID);
            DynamicEntityModel.saveEntity(view);
            viewId = view.getId();

            // Both searches point at the same view and differ only in docStatus and in the name
            // suffix.
            for (String status : new String[] {"inactive", "active"}) {
                DynamicEntity search = DynamicEntityModel.createDynamicEntity("DefaultSearch");
                search.put("domainId", "/");
                search.put("name", "actionsHist " + status);
                search.put("view", view);
                search.put("docStatus", status);
                DynamicEntityModel.saveEntity(search);
            }
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            // Both default searches share the "actionsHist " name prefix given to this
            // restriction.
            delete("DefaultSearch", Restriction.like("name", "actionsHist "));
            // The ref id matches the one given to AddToFavorite in the main test.
            delete("Favorite", Restriction.eq("refId", "actionsHistSearch1"));
            DynamicEntityModel.deleteEntity("View", viewId);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Before
    public void login() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aUserLoadsAViewWithItsDefaultSearchAndNamesANewFavorite() throws Exception {
        LoadViewDefinitionById load = new LoadViewDefinitionById(viewId);
        ActionDispatcher.execute(load);
        ViewDefinition view = (ViewDefinition) load.getResultValue("viewDefinition");
        assertEquals(VIEW_NAME, view.getName());

        GetDefaultSearch defaultSearch = new GetDefaultSearch(viewId);
        ActionDispatcher.execute(defaultSearch);
        // Of the two default searches, only the active one is expected.
        assertEquals("actionsHist active", ((DynamicEntity) defaultSearch.getResultValue("result")).getString("name"));

        // The option's name, text and domain; the test checks that the returned ViewOption keeps
        // the text.
        CreateViewOption option = new CreateViewOption("baseCriterion", "labelId BEGINWITH 'lbl.'", "/");
        ActionDispatcher.execute(option);
        assertEquals("labelId BEGINWITH 'lbl.'", ((ViewOption) option.getResultValue("result")).getOptionText());

        // The first generated name is the view name with " (1)". After a search favorite is added
        // under that name, the next name is " (2)", so the number follows the stored favorites.
        GenFavoriteName first = new GenFavoriteName(view);
        ActionDispatcher.execute(first);
        assertEquals(VIEW_NAME + " (1)", first.getResultValue("result"));
        ActionDispatcher.execute(new AddToFavorite(GenFavoriteNameAction.FAVO_TYPE_SEARCH, "label",
                (String) first.getResultValue("result"), "actionsHistSearch1"));
        GenFavoriteName second = new GenFavoriteName(view);
        ActionDispatcher.execute(second);
        assertEquals(VIEW_NAME + " (2)", second.getResultValue("result"));

        ListEntities views = new ListEntities("View");
        // The views are restricted by name; the first entity of "resultSet" must be the view saved
        // in setUp.
        views.setRestriction(ActionRestriction.eq("name", VIEW_NAME));
        ActionDispatcher.execute(views);
        assertEquals(viewId, ((List<DynamicEntity>) views.getResultValue("resultSet")).get(0).getId());
    }

    @Test
    public void aViewWithoutAnActiveDefaultSearchHasNone() throws Exception {
        GetDefaultSearch defaultSearch = new GetDefaultSearch("actionsHistNoSuchView");
        // For an id with no view, GetDefaultSearch gives a null result rather than an
        // ActionException.
        ActionDispatcher.execute(defaultSearch);
        assertNull(defaultSearch.getResultValue("result"));
    }

    @Test
    public void anUnknownViewIdFails() {
        try {
            ActionDispatcher.execute(new LoadViewDefinitionById("actionsHistNoSuchView"));
            fail("loaded a view that does not exist");
        } catch (ActionException e) {
            // The same error id that ViewActionsTest expects for an unknown view name.
            assertEquals("010015", e.getId());
        }
    }
}
