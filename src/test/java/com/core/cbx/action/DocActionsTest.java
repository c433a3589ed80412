/*
 * Walks a LookupBook through the document actions, each run by a user logged in before every test
 * and logged out after. The run helper executes an action and returns its "docEntity" result. The
 * load helper re-reads version 1 of the book under the "lookup" module, so each assertion sees the
 * stored state. Between them the tests cover the new, save, edit, confirm, status and discard
 * steps, the validation of the mandatory name, and a sequence generator on refNo. They also cover
 * locks held by another session, following, and the recent access list.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.actionContext.ActivateDoc;
import com.core.cbx.action.actionContext.AddRecentAccess;
import com.core.cbx.action.actionContext.CancelDoc;
import com.core.cbx.action.actionContext.DeactivateDoc;
import com.core.cbx.action.actionContext.DiscardDoc;
import com.core.cbx.action.actionContext.EditDoc;
import com.core.cbx.action.actionContext.FollowDoc;
import com.core.cbx.action.actionContext.GetRecentAccess;
import com.core.cbx.action.actionContext.IsDocFollowedBy;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.LockDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.RemoveRecentAccess;
import com.core.cbx.action.actionContext.SaveAndConfirm;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.action.actionContext.UnfollowDoc;
import com.core.cbx.action.actionContext.UnlockDocByAllUser;
import com.core.cbx.action.actionContext.UnlockDocByCurrUser;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.doc.Recent;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document actions on a lookup book, run through the dispatcher by a logged-in user.
 */
public class DocActionsTest {

    private static final String PASSWORD = "doc-actions-test-password";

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
     * Executes the action and returns its "docEntity" result. It is null for actions that set no
     * such result.
     */
    private static DynamicEntity run(com.core.cbx.action.ActionContext context) throws Exception {
        ActionDispatcher.execute(context);
        return (DynamicEntity) context.getResultValue("docEntity");
    }

    /**
     * Always loads version 1 of the document under the "lookup" module, reading the stored copy
     * rather than the caller's object.
     */
    private static DynamicEntity load(DynamicEntity doc) throws Exception {
        return run(new LoadDoc(doc.getId(), 1, "lookup"));
    }

    @Test
    public void aLookupBookGoesFromNewThroughEditToCanceled() throws Exception {
        DynamicEntity doc = run(new NewDoc("LookupBook"));
        assertTrue(doc.isNewEntity());
        doc.putValue("description", "first");
        doc.putValue("name", "Doc actions book");
        doc = run(new SaveDoc(doc));
        assertNotNull(doc.getId());

        DynamicEntity loaded = load(doc);
        assertEquals("Doc actions book", loaded.getString("name"));
        // A new book is stored as entity version 1, with status "active" and editing status
        // "draft".
        assertEquals(Integer.valueOf(1), loaded.getEntityVersion());
        assertEquals("active", loaded.getString("docStatus"));
        assertEquals("draft", loaded.getString("editingStatus"));

        EditDoc edit = new EditDoc(loaded);
        ActionDispatcher.execute(edit);
        // EditDoc reports success under KEY_RETURN_CODE, so the book can be changed and saved
        // again.
        assertEquals(EditDoc.CODE_SUCCESS, edit.getResultValue(EditDoc.KEY_RETURN_CODE));
        loaded.putValue("description", "edited");
        run(new SaveDoc(loaded));
        assertEquals("edited", load(doc).getString("description"));

        DynamicEntity confirmed = run(new SaveAndConfirm(load(doc)));
        // Confirming moves the editing status from "draft" to "confirmed".
        assertEquals("confirmed", load(confirmed).getString("editingStatus"));

        // Each status action gets a freshly loaded copy, so it works on the state the previous
        // action stored: inactive, then active, then canceled.
        run(new DeactivateDoc(load(doc)));
        assertEquals("inactive", load(doc).getString("docStatus"));
        run(new ActivateDoc(load(doc)));
        assertEquals("active", load(doc).getString("docStatus"));
        run(new CancelDoc(load(doc)));
        assertEquals("canceled", load(doc).getString("docStatus"));
    }

    @Test
    public void aDiscardedChangeLeavesTheStoredBook() throws Exception {
        DynamicEntity loaded = load(newSavedBook("Doc actions discarded book"));
        ActionDispatcher.execute(new EditDoc(loaded));
        loaded.putValue("description", "unsaved");

        // The description was never saved, so both the discard result and a fresh load have none.
        assertNull(run(new DiscardDoc(loaded)).getString("description"));
        assertNull(load(loaded).getString("description"));
    }

    @Test
    public void aBookWithoutANameIsNotSaved() throws Exception {
        DynamicEntity doc = run(new NewDoc("LookupBook"));
        doc.putValue("description", "no name");
        SaveDoc save = new SaveDoc(doc);
        try {
            ActionDispatcher.execute(save);
            fail("saved a lookup book without the mandatory name");
        } catch (ActionException e) {
            // Only the missing mandatory name fails, so there is exactly one validation error, and
            // the entity stays new.
            assertEquals(1, ((List<?>) save.getResultValue("validationError")).size());
            assertTrue(doc.isNewEntity());
        }
    }

    /**
     * Creates and saves a LookupBook with only a name and returns the saved entity.
     */
    private static DynamicEntity newSavedBook(String name) throws Exception {
        DynamicEntity doc = run(new NewDoc("LookupBook"));
        doc.putValue("name", name);
        return run(new SaveDoc(doc));
    }

    @Test
    public void aSequenceGeneratorNumbersNewBooks() throws Exception {
        // A sequence "LB_SEQ" starting at 1, stepping by 1 up to 9999, that the generator below
        // reads.
        DynamicEntity seqDef = DynamicEntityModel.createDynamicEntity("SeqDef");
        seqDef.put("domainId", "/");
        seqDef.put("seqId", "LB_SEQ");
        seqDef.put("nextVal", 1L);
        seqDef.put("startWith", 1L);
        seqDef.put("incrementBy", 1L);
        seqDef.put("maxValue", 9999L);
        DynamicEntityModel.saveEntity(seqDef);
        FieldDefinition refNo = EntityDefManager.getFieldDefinition("LookupBook", "refNo");
        // The pattern pads the sequence to four digits, so the first save gives LB-0001 and the
        // next gives LB-0002.
        refNo.setGenerator("com.core.cbx.data.generator.PatternSeqGenerator(\"LB_SEQ\",\"LB-#{Seq:4}\")");
        try {
            assertEquals("LB-0001", newSavedBook("Doc actions numbered book 1").getString("refNo"));
            assertEquals("LB-0002", newSavedBook("Doc actions numbered book 2").getString("refNo"));
        } finally {
            // The generator is cleared and the sequence deleted in finally, so other books and
            // other runs do not pick them up.
            refNo.setGenerator(null);
            DynamicEntityModel.deleteEntity(seqDef);
        }
    }

    @Test
    public void aSavedBookIsLockedFollowedAndRecentlyAccessed() throws Exception {
        DynamicEntity doc = newSavedBook("Doc actions locked book");
        String docId = doc.getId();

        LockDoc lock = new LockDoc(docId, "lookup");
        ActionDispatcher.execute(lock);
        // LockDoc returns the string "true", not a Boolean, when it takes the lock.
        assertEquals("true", lock.getResultValue("result"));
        ActionDispatcher.execute(new UnlockDocByCurrUser(docId));
        assertNull(DocLockManager.getDocLock(docId));

        // held by another session of someone else, the book cannot be edited until all locks go
        assertTrue(DocLockManager.lock(docId, "lookup", "d0c4c7105e0a4b7f8e9a1b2c3d4e5f60", "other-session"));
        EditDoc edit = new EditDoc(load(doc));
        ActionDispatcher.execute(edit);
        assertEquals(EditDoc.CODE_FAIL_LOCK, edit.getResultValue(EditDoc.KEY_RETURN_CODE));
        ActionDispatcher.execute(new UnlockDocByAllUser(docId));
        assertNull(DocLockManager.getDocLock(docId));

        // Follows the reloaded book; the second argument is passed as true.
        FollowDoc follow = new FollowDoc(load(doc), true);
        ActionDispatcher.execute(follow);
        assertEquals(FollowDocAction.FOLLOW_SUCCESS, follow.getResultValue("result"));
        assertTrue(isFollowed(docId));
        UnfollowDoc unfollow = new UnfollowDoc(docId);
        ActionDispatcher.execute(unfollow);
        assertEquals(UnfollowDocAction.UNFOLLOW_SUCCESS, unfollow.getResultValue("result"));
        assertFalse(isFollowed(docId));

        ActionDispatcher.execute(new AddRecentAccess("lookup", docId, 1, doc.getReference(), "locked book"));
        List<Recent> recents = recentAccess();
        // The newest access is expected at the end of the list, so its index is used for the
        // removal.
        assertEquals(docId, recents.get(recents.size() - 1).getDocId());
        RemoveRecentAccess remove = new RemoveRecentAccess(recents.size() - 1);
        ActionDispatcher.execute(remove);
        // The removal returns the Recent it took out, and no remaining entry may point to the
        // book.
        assertEquals(docId, ((Recent) remove.getResultValue("result")).getDocId());
        for (Recent recent : recentAccess()) {
            assertFalse(docId.equals(recent.getDocId()));
        }
    }

    private static boolean isFollowed(String docId) throws Exception {
        IsDocFollowedBy followed = new IsDocFollowedBy(docId);
        ActionDispatcher.execute(followed);
        // Unboxes the "result" of IsDocFollowedBy; a missing result would throw here.
        return (Boolean) followed.getResultValue("result");
    }

    @SuppressWarnings("unchecked")
    private static List<Recent> recentAccess() throws Exception {
        GetRecentAccess get = new GetRecentAccess();
        ActionDispatcher.execute(get);
        return (List<Recent>) get.getResultValue("result");
    }
}
