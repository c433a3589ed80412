/*
 * Boots the backend with a known system password and starts a broker listener for the revision
 * command type once for the class, then drives one lookup book through two saves via
 * ActionDispatcher. The first save carries the full entries. The second saves only the header
 * loaded by id, so revision 2 is first stored without entries, and the test polls until it reads
 * back full. It then checks that the revision holds the new description and the single entry of
 * revision 1. Revision tracking is switched on for the entity definition during the test and reset
 * to null in finally, together with the logout.
 */
package com.core.cbx.data.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.command.TestBroker;
import com.core.cbx.command.handler.DocRevisionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Revisions of lookup books while their entity tracks revisions: each save stores its revision, and
 * the save of a book without its entries (a header) sends a "Revision" command which, through a
 * broker (localhost:5445) and the command listener of db/data.sql, DocRevisionHandler completes with
 * the entries of the revision before.
 */
public class DocRevisionTest {

    /** The same password as the other tests of the backend login (system), which share TaskModel. */
    private static final String PASSWORD = "backend-test-password";

    /**
     * Started in setUp and handed back to stopListener in tearDown, so one listener serves the
     * whole class.
     */
    private static EmbeddedHornetQ broker;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.bootBackend(PASSWORD);
        // The listener has to be running before the header save, or the command sent by that save
        // is not picked up to complete revision 2.
        broker = TestBroker.startListener(DocRevisionHandler.COMMAND_TYPE);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestBroker.stopListener(broker);
    }

    @Test
    public void theSavedHeaderOfATrackedBookIsCompletedWithTheEntriesOfTheRevisionBefore() throws Exception {
        EntityDefinition bookDef = EntityDefManager.getLatestEntityDefinition("LookupBook");
        // This changes the shared latest definition in place, which is why the finally block sets
        // it back to null.
        bookDef.setRevisionTracking("all");
        ActionDispatcher.execute(new Login("system", PASSWORD));
        try {
            NewDoc newDoc = new NewDoc("LookupBook");
            ActionDispatcher.execute(newDoc);
            DynamicEntity book = (DynamicEntity) newDoc.getResultValue("docEntity");
            book.putValue("name", "Revision book");
            DynamicEntity entry = DynamicEntityModel.createDynamicEntity("LookupBookEntry");
            entry.put("name", "revision entry");
            // The entries go in as an ArrayList copy rather than the fixed-size list from
            // Arrays.asList.
            book.put("entries", new ArrayList<DynamicEntity>(Arrays.asList(entry)));
            ActionDispatcher.execute(new SaveDoc(book));

            DynamicEntity header = DynamicEntityModel.getEntityHeaderById("LookupBook", book.getId());
            header.putValue("description", "second revision");
            ActionDispatcher.execute(new SaveDoc(header));
            // Revision 2 is the header save; read straight away it is not yet full, which the
            // assertFalse below checks before completion.
            DynamicEntity revision = DynamicEntityModel.getEntityByDocRevision("LookupBook", book.getId(), 2);
            assertNotNull(revision);
            assertFalse(revision.isFullEntity());

            // Rereads revision 2 up to 300 times, 100 ms apart (about 30 seconds), and stops as
            // soon as it is full; a timeout falls through to the assertTrue.
            for (int i = 0; i < 300 && !revision.isFullEntity(); i++) {
                Thread.sleep(100);
                revision = DynamicEntityModel.getEntityByDocRevision("LookupBook", book.getId(), 2);
            }
            assertTrue(revision.isFullEntity());
            assertEquals("second revision", revision.getString("description"));
            Collection<DynamicEntity> entries = revision.getEntityCollection("entries");
            assertEquals(1, entries.size());
            assertEquals("revision entry", entries.iterator().next().getString("name"));
        } finally {
            // Runs even when an assertion fails, so later tests see the definition without
            // tracking.
            bookDef.setRevisionTracking(null);
            AuthenticationUtil.logout();
        }
    }
}
