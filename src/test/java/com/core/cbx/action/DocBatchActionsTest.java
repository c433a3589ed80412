/*
 * Runs the discard, batch status and unlock-all actions on LookupBooks through the dispatcher,
 * logging "system" in before each test and out after. Helpers create and save books, run an action
 * and return its "docEntity", and reload a book to read its stored docStatus. The batch actions
 * receive the view name "lookupBookView" with a list of selected entities and report failures
 * through getFailedList. Locks are placed and checked directly with DocLockManager.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.DiscardDoc;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.LockDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.action.actionContext.SearchActivateDoc;
import com.core.cbx.action.actionContext.SearchCancelDoc;
import com.core.cbx.action.actionContext.SearchDeactivateDoc;
import com.core.cbx.action.actionContext.UnlockAllDocByUser;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discarding an edit, the batch status actions of a search result and unlocking all documents of a
 * user, on lookup books, run through the dispatcher by a logged-in user.
 */
public class DocBatchActionsTest {

    private static final String PASSWORD = "doc-batch-actions-test-password";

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
     * Executes the action and returns its "docEntity" result.
     */
    private static DynamicEntity run(ActionContext context) throws Exception {
        ActionDispatcher.execute(context);
        return (DynamicEntity) context.getResultValue("docEntity");
    }

    private static DynamicEntity newSavedBook(String name) throws Exception {
        DynamicEntity doc = run(new NewDoc("LookupBook"));
        doc.putValue("name", name);
        return run(new SaveDoc(doc));
    }

    /**
     * Reloads version 1 of the book so the status comes from storage, not from the entity passed
     * in.
     */
    private static String status(DynamicEntity doc) throws Exception {
        return run(new LoadDoc(doc.getId(), 1, "lookup")).getString("docStatus");
    }

    @Test
    public void discardGivesANewBookForANewOneAndTheStoredBookUnlockedForASavedOne() throws Exception {
        DynamicEntity fresh = run(new NewDoc("LookupBook"));
        fresh.putValue("name", "never saved");
        // Discarding a book that was never saved gives a new blank book, so the name set above is
        // gone.
        DynamicEntity discarded = run(new DiscardDoc(fresh));
        assertTrue(discarded.isNewEntity());
        assertNull(discarded.getString("name"));

        DynamicEntity saved = newSavedBook("Discard book");
        // The lock is taken through the action so the discard below can be seen to release it.
        ActionDispatcher.execute(new LockDoc(saved.getId(), "lookup"));
        assertNotNull(DocLockManager.getDocLock(saved.getId()));
        saved.putValue("name", "edited, then discarded");
        // For a saved book, the discard reloads the stored name and drops the lock taken above.
        DynamicEntity reloaded = run(new DiscardDoc(saved));
        assertEquals("Discard book", reloaded.getString("name"));
        assertNull(DocLockManager.getDocLock(saved.getId()));
    }

    @Test
    public void theSelectedBooksOfASearchAreDeactivatedActivatedAndCanceled() throws Exception {
        DynamicEntity first = newSavedBook("Batch book 1");
        DynamicEntity second = newSavedBook("Batch book 2");

        // Both books are deactivated in one call; an empty failed list means neither was rejected.
        SearchDeactivateDoc deactivate = new SearchDeactivateDoc("lookupBookView", Arrays.asList(first, second));
        ActionDispatcher.execute(deactivate);
        assertTrue(deactivate.getFailedList().isEmpty());
        assertEquals("inactive", status(first));
        assertEquals("inactive", status(second));

        // Only the first book is activated; the second stays inactive, which shows the action
        // touches just the selected rows.
        SearchActivateDoc activate = new SearchActivateDoc("lookupBookView", Collections.singletonList(first));
        ActionDispatcher.execute(activate);
        assertEquals("active", status(first));
        assertEquals("inactive", status(second));

        // Cancel works on a mix of an active and an inactive book, and both end up canceled.
        SearchCancelDoc cancel = new SearchCancelDoc("lookupBookView", Arrays.asList(first, second));
        ActionDispatcher.execute(cancel);
        assertTrue(cancel.getFailedList().isEmpty());
        assertEquals("canceled", status(first));
        assertEquals("canceled", status(second));
    }

    @Test
    public void unlockAllDocByUserDropsTheLocksOfOneSessionOrOfAllSessions() throws Exception {
        String userId = "d0c4c7105e0a4b7f8e9a1b2c3d4e5f61";
        DynamicEntity first = newSavedBook("Unlock book 1");
        DynamicEntity second = newSavedBook("Unlock book 2");
        // The same user holds two locks from two sessions, so the two unlock calls below can be
        // told apart.
        assertTrue(DocLockManager.lock(first.getId(), "lookup", userId, "session-a"));
        assertTrue(DocLockManager.lock(second.getId(), "lookup", userId, "session-b"));

        // With a session id, only that session's lock goes and the lock from session-b stays.
        ActionDispatcher.execute(new UnlockAllDocByUser(userId, "session-a"));
        assertNull(DocLockManager.getDocLock(first.getId()));
        assertNotNull(DocLockManager.getDocLock(second.getId()));

        // Without a session id, every remaining lock of the user is removed.
        ActionDispatcher.execute(new UnlockAllDocByUser(userId));
        assertNull(DocLockManager.getDocLock(second.getId()));
    }
}
