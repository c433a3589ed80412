/*
 * Checks, through DynamicEntityModel and SerializationManager, that loading a full View leaves a
 * serialized copy keyed by entity name and id, and that saving the entity again removes that copy.
 * Each test runs under a temporary system login opened before it and closed after it. The created
 * view is deleted in finally whatever the asserts do.
 */
package com.core.cbx.data.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SerializationManagerTest {

    @BeforeClass
    public static void boot() throws Exception {
        BaseStartUpTest.boot();
    }

    @Before
    public void login() {
        AuthenticationUtil.systemTempLogin();
    }

    @After
    public void logout() {
        AuthenticationUtil.systemTempLogout();
    }

    @Test
    public void aLoadedEntityIsStoredSerializedUntilItIsSaved() throws Exception {
        DynamicEntity view = DynamicEntityModel.createDynamicEntity("View");
        view.put("name", "serializedView");
        DynamicEntityModel.saveEntity(view);
        try {
            // The copy is looked up only after this full load, under the same entity name and id.
            DynamicEntity loaded = DynamicEntityModel.getFullEntity("View", view.getId());
            assertEquals("serializedView", SerializationManager.get("View", view.getId()).getString("name"));

            loaded.putValue("title", "changed");
            DynamicEntityModel.saveEntity(loaded);
            // After the second save the same key gives null.
            assertNull(SerializationManager.get("View", view.getId()));
        } finally {
            // Loads the view again in full to delete it by entity.
            DynamicEntityModel.deleteEntity(DynamicEntityModel.getFullEntity("View", view.getId()));
        }
    }
}
