/*
 * Tests loading code list items through the dispatcher, by book name and through a field
 * definition whose data1 names the book. Setup saves two versions of one book under a temporary
 * system login. The first version's effective range has already ended and the second is in effect.
 * The second version holds two enabled items and one disabled one. Tests that change a field
 * definition restore it in finally. The codes helper sorts the returned codes so the assertions do
 * not depend on result order.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;

import com.core.cbx.action.actionContext.LoadCodeList;
import com.core.cbx.action.actionContext.LoadCodeListByBookName;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The code list actions: the items of the book version in effect, without disabled ones, by book
 * name or through the field definition naming the book.
 */
public class CodeListActionTest {

    private static final String PASSWORD = "code-list-test-password";

    /**
     * Book name shared by the saved versions, the field definition override and the item lookup.
     */
    private static final String BOOK = "AM_COLOR";

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        AuthenticationUtil.systemTempLogin();
        try {
            DateTime now = DateTime.now();
            // the earlier version ended yesterday; the current one started the day before
            saveBook(0, now.minusDays(30), now.minusDays(1), "OLD");
            // Version 1 started two days ago with no end, so it is the one in effect. Its "-BLUE"
            // item is saved as code "BLUE" marked disabled.
            saveBook(1, now.minusDays(2), null, "RED", "GREEN", "-BLUE");
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    /** Saves a version of the book; an item code starting with "-" is saved disabled. */
    private static void saveBook(int version, DateTime from, DateTime to, String... codes) throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("CodelistBook");
        book.put("domainId", "/");
        book.put("name", BOOK);
        book.put("version", Long.valueOf(version));
        book.put("isLatest", Boolean.TRUE);
        book.put("effectiveFrom", from);
        book.put("effectiveTo", to);
        List<DynamicEntity> items = new ArrayList<DynamicEntity>();
        // Sequence numbers restart at 1 for each saved version, following the order of the codes
        // given.
        long seq = 1;
        for (String code : codes) {
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("Codelist");
            item.put("domainId", "/");
            // The dash is stripped from code and name, and the name is lower-cased, so "RED" gets
            // the name "red" as the third test expects.
            item.put("code", code.replace("-", ""));
            item.put("name", code.replace("-", "").toLowerCase());
            item.put("disabled", Boolean.valueOf(code.startsWith("-")));
            item.put("seq", Long.valueOf(seq++));
            items.add(item);
        }
        book.put("codelists", items);
        DynamicEntityModel.saveEntity(book);
    }

    @Before
    public void login() throws Exception {
        // Each test logs in fresh, because the After method logs out.
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @After
    public void logout() {
        AuthenticationUtil.logout();
    }

    @Test
    public void theBookInEffectGivesItsEnabledItems() throws Exception {
        LoadCodeListByBookName load = new LoadCodeListByBookName(BOOK);
        ActionDispatcher.execute(load);
        // Only the version in effect counts, and its disabled BLUE is left out; OLD belongs to the
        // version that ended yesterday. The codes come back sorted as [GREEN, RED].
        assertEquals("[GREEN, RED]", codes(load.getResultValue("result")));
    }

    @Test
    public void aFieldNamingTheBookNarrowsItsItemsByTheRestriction() throws Exception {
        // The NaviEntry "type" field at version 1 is pointed at BOOK through data1. The old value
        // is put back in finally so later tests see the original definition.
        FieldDefinition field = EntityDefManager.getFieldDefinition("NaviEntry", 1, "type");
        String saved = field.getData1();
        field.setData1(BOOK);
        try {
            DynamicEntity entry = DynamicEntityModel.createDynamicEntity("NaviEntry");
            // The extra restriction code != "RED" narrows the enabled items {GREEN, RED} to
            // {GREEN}.
            LoadCodeList load = new LoadCodeList("type", null, entry, Restriction.ne("code", "RED"));
            ActionDispatcher.execute(load);
            assertEquals("[GREEN]", codes(load.getResultValue("result")));
        } finally {
            field.setData1(saved);
        }
    }

    /**
     * A document field of the codelist data type is stored as the item's code, linked to its book, and
     * loaded back as the item.
     */
    @Test
    public void aCodelistFieldOfADocumentIsLoadedBackAsItsItem() throws Exception {
        FieldDefinition field = EntityDefManager.getFieldDefinition("LookupBook", 1, "description");
        // The description field becomes a codelist field only for this test; finally sets the data
        // type back to null.
        field.setDataType("codelist");
        try {
            NewDoc newDoc = new NewDoc("LookupBook");
            ActionDispatcher.execute(newDoc);
            DynamicEntity doc = (DynamicEntity) newDoc.getResultValue("docEntity");
            doc.putValue("name", "Code list field book");
            // Loads item "RED" from version 1 of the book in the root domain and stores it as the
            // field value.
            doc.putValue("description", CodelistManager.loadCodelistItem(BOOK, "/", 1, "RED"));
            SaveDoc save = new SaveDoc(doc);
            ActionDispatcher.execute(save);
            String docId = ((DynamicEntity) save.getResultValue("docEntity")).getId();
            LoadDoc load = new LoadDoc(docId, 1, "lookup");
            ActionDispatcher.execute(load);
            DynamicEntity item = ((DynamicEntity) load.getResultValue("docEntity")).getEntity("description");
            // Loaded back, the field is an item entity again, and its name is "red" as written by
            // saveBook.
            assertEquals("red", item.getString("name"));
            DynamicEntityModel.deleteEntity("LookupBook", docId);
        } finally {
            field.setDataType(null);
        }
    }

    @SuppressWarnings("unchecked")
    private static String codes(Object items) {
        List<String> codes = new ArrayList<String>();
        for (DynamicEntity item : (List<DynamicEntity>) items) {
            codes.add(item.getString("code"));
        }
        java.util.Collections.sort(codes);
        return codes.toString();
    }
}
