/*
 * Logs in as system and drives one navigation module's favorites through the dispatcher: adds two,
 * reorders them with UpdateFavoritesSeq, then deletes them one at a time until the list is empty.
 * Each assertion reloads the list through load(), so it checks the stored state rather than a kept
 * copy. labels() reduces each list to its labels in order. @After logs out.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;

import com.core.cbx.action.actionContext.AddToFavorite;
import com.core.cbx.action.actionContext.DelFavorite;
import com.core.cbx.action.actionContext.LoadFavorites;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.UpdateFavoritesSeq;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's favorites of one module: added, listed newest first, reordered and deleted.
 */
public class FavoriteActionsTest {

    private static final String PASSWORD = "favorite-actions-test-password";
    /**
     * Passed to AddToFavorite and set on LoadFavorites, so only this module's favorites are
     * listed.
     */
    private static final String MODULE = "actionsViewsFavo";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void aUserAddsReordersAndDeletesFavorites() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        ActionDispatcher.execute(new AddToFavorite("favodoc", MODULE, "Vendor A", "actions-views-a"));
        ActionDispatcher.execute(new AddToFavorite("favodoc", MODULE, "Vendor B", "actions-views-b"));
        // Vendor B, added second, is listed first.
        assertEquals(Arrays.asList("Vendor B", "Vendor A"), labels(load()));

        // Reverses a copy, leaving the list returned by load() as it was.
        List<DynamicEntity> reordered = new ArrayList<DynamicEntity>(load());
        Collections.reverse(reordered);
        // The order of the list passed in is the order stored, so Vendor A now comes first.
        ActionDispatcher.execute(new UpdateFavoritesSeq(reordered));
        assertEquals(Arrays.asList("Vendor A", "Vendor B"), labels(load()));

        // Deletes whatever is first in a fresh load; after two rounds nothing is left.
        ActionDispatcher.execute(new DelFavorite(load().get(0)));
        assertEquals(Arrays.asList("Vendor B"), labels(load()));
        ActionDispatcher.execute(new DelFavorite(load().get(0)));
        assertEquals(0, load().size());
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> load() throws Exception {
        LoadFavorites load = new LoadFavorites("favodoc");
        load.setNaviModuleId(MODULE);
        ActionDispatcher.execute(load);
        return (List<DynamicEntity>) load.getResultValue("result");
    }

    private static List<String> labels(List<DynamicEntity> favorites) {
        List<String> labels = new ArrayList<String>();
        for (DynamicEntity favorite : favorites) {
            labels.add(favorite.getString("label"));
        }
        return labels;
    }
}
