/*
 * Exercises two dispatcher actions for the system user, who logs in before each test and out after
 * it. LoadPersonalizeViewEntity returns the personalize view of a base view. UploadImage builds an
 * Image entity from attachments or fills in a given one. Both actions return their entity under
 * the "docEntity" result key.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.core.cbx.action.actionContext.LoadPersonalizeViewEntity;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.UploadImage;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading the personalize view of a base view, and building an image entity from uploaded files,
 * run through the dispatcher by a logged-in user.
 */
public class PersonalizeViewImageActionsTest {

    /**
     * Set as the system password once per class and used by every login.
     */
    private static final String PASSWORD = "personalize-image-test-password";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @Before
    public void login() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    /**
     * Saves an active personalize view that references the base view, with isLatest marking
     * whether it is the current one.
     */
    private static DynamicEntity personalizeView(DynamicEntity baseView, String description, boolean latest)
            throws Exception {
        DynamicEntity view = DynamicEntityModel.createDynamicEntity("PersonalizeView");
        view.put("baseView", baseView);
        view.put("description", description);
        view.put("isLatest", latest);
        view.put("docStatus", "active");
        DynamicEntityModel.saveEntity(view);
        return view;
    }

    @Test
    public void theLatestPersonalizeViewOfABaseViewIsLoaded() throws Exception {
        DynamicEntity baseView = DynamicEntityModel.createDynamicEntity("View");
        // The base view is never saved. It only gets a fresh UUID for the personalize views to
        // reference.
        baseView.setId(UUIDGenerator.getUUID());
        personalizeView(baseView, "older personalization", false);
        // Only the second view is flagged latest, so the load must choose it over the older one.
        DynamicEntity latest = personalizeView(baseView, "latest personalization", true);

        LoadPersonalizeViewEntity load = new LoadPersonalizeViewEntity(baseView.getId());
        ActionDispatcher.execute(load);
        DynamicEntity loaded = (DynamicEntity) load.getResultValue("docEntity");
        assertEquals(latest.getId(), loaded.getId());
        assertEquals("latest personalization", loaded.getString("description"));

        // A random UUID has no personalize view, so docEntity comes back null.
        LoadPersonalizeViewEntity none = new LoadPersonalizeViewEntity(UUIDGenerator.getUUID());
        ActionDispatcher.execute(none);
        assertNull(none.getResultValue("docEntity"));
    }

    @Test
    public void anUploadedImageIsStampedWhenNewAndOnlyItsSuppliedFilesAreReplaced() throws Exception {
        DynamicEntity original = DynamicEntityModel.createDynamicEntity("Attachment");
        DynamicEntity propFormat = DynamicEntityModel.createDynamicEntity("Attachment");
        // With no existing image, the action creates an Image entity and stamps it with the
        // logged-in user's name and domain and a creation time.
        UploadImage upload = new UploadImage(null);
        upload.setOriginal(original);
        upload.setPropFormat(propFormat);
        ActionDispatcher.execute(upload);
        DynamicEntity image = (DynamicEntity) upload.getResultValue("docEntity");
        assertEquals("Image", image.getEntityName());
        assertEquals(AuthenticationUtil.getUser().getUsername(), image.getString("createUser"));
        assertEquals(AuthenticationUtil.getUser().getDomainId(), image.getDomainId());
        assertNotNull(image.get("createdOn"));
        assertSame(original, image.get("original"));
        assertSame(propFormat, image.get("propFormat"));
        // No markup file was supplied, so none is set.
        assertNull(image.get("withMarkUp"));

        DynamicEntity markUp = DynamicEntityModel.createDynamicEntity("Attachment");
        // Passing the image back fills in the same object. The original stays because no new one
        // was supplied, and only the markup is set.
        UploadImage again = new UploadImage(image);
        again.setWithMarkUp(markUp);
        ActionDispatcher.execute(again);
        DynamicEntity same = (DynamicEntity) again.getResultValue("docEntity");
        assertSame(image, same);
        assertSame(original, same.get("original"));
        assertSame(markUp, same.get("withMarkUp"));
    }
}
