/*
 * Before each test it logs in as system through the dispatcher and saves a template lookup book
 * with two entries (qty 2 and 3.5). It also saves a default profile for LookupBook with a fixed
 * "name" field and an entries template pointing at that book. After each test it deletes the
 * profile, the template and any saved book, removes the default profile cache and logs out. The
 * tests create a book with NewDoc and check the defaults applied: the fixed name, the template's
 * description, and the entries as the mapping rule produces them. The helpers build entries, wrap
 * one entity in a mutable list, and run an action context returning its "docEntity" result.
 */
package com.core.cbx.defaulting;

import static org.junit.Assert.assertEquals;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.LoadDoc;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new lookup book takes the defaults of the lookup book's default profile: a fixed name, and what the data
 * mapping rule of action "$default.entries" (db/data.sql) copies from the template book of its entries.
 */
public class DefaultModelTest {

    /**
     * Set as the system user's plain password once in setUp and used by every Login.
     */
    private static final String PASSWORD = "default-model-test-password";

    /** the value type "fixed" of a default profile field (codelist DEFAULT_VALUE_TYPE in db/data.sql) */
    private static final String FIXED_VALUE_TYPE_ID = "bb2b14ba02b992a8843a35ddcad09f8e";

    /**
     * The template book, reloaded in full after its save; cleanUp deletes it by id.
     */
    private DynamicEntity template;

    private DynamicEntity profile;

    /**
     * Stays null unless a test saves a book, and cleanUp deletes it only when it is set.
     */
    private DynamicEntity saved;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        // Must come before the Login in login(), which authenticates with this password.
        LoginTestSupport.setPlainPassword("system", PASSWORD);
    }

    @Before
    public void login() throws Exception {
        ActionDispatcher.execute(new Login("system", PASSWORD));
        template = DynamicEntityModel.createDynamicEntity("LookupBook");
        template.put("name", "Default model template book");
        template.put("description", "from the template");
        List<DynamicEntity> entries = new ArrayList<DynamicEntity>();
        entries.add(entry("small", "2"));
        entries.add(entry("medium", "3.5"));
        template.put("entries", entries);
        DynamicEntityModel.saveEntity(template);
        // Reloaded so the second test can take the stored entries collection and add to it.
        template = DynamicEntityModel.getFullEntity("LookupBook", template.getId());

        profile = DynamicEntityModel.createDynamicEntity("DefaultProfile");
        profile.put("domainId", AuthenticationUtil.getUserWorkingDomainId());
        profile.put("refEntityName", "LookupBook");
        profile.put("name", "Default model test profile");
        DynamicEntity name = DynamicEntityModel.createDynamicEntity("DefaultProfileField");
        name.put("fieldId", "name");
        name.put("masterSeqNo", 1L);
        name.put("seqNo", 1L);
        // valueType holds the codelist header found by that id, not the id string itself.
        name.put("valueType", DynamicEntityModel.getEntityHeaderById("Codelist", FIXED_VALUE_TYPE_ID));
        name.put("defaultValue", "Untitled book");
        profile.put("fields", list(name));
        DynamicEntity entriesTemplate = DynamicEntityModel.createDynamicEntity("DefaultProfileTemplate");
        entriesTemplate.put("sectionId", "entries");
        entriesTemplate.put("templateType", "LookupBook");
        // Links the "entries" section to the template book, which therefore has to be saved first
        // to have an id.
        entriesTemplate.put("templateId", template.getId());
        entriesTemplate.put("masterSeqNo", 1L);
        entriesTemplate.put("seqNo", 1L);
        profile.put("templates", list(entriesTemplate));
        DynamicEntityModel.saveEntity(profile);
    }

    @After
    public void cleanUp() throws Exception {
        // other tests make lookup books without these defaults
        DynamicEntityModel.deleteEntity("DefaultProfile", profile.getId());
        DynamicEntityModel.deleteEntity("LookupBook", template.getId());
        if (saved != null) {
            DynamicEntityModel.deleteEntity("LookupBook", saved.getId());
        }
        // Removes the named cache once the profile row is deleted, so the next test's profile is
        // not mixed with this one's.
        GenericCacheManager.getInstance().remove("defaultProfileCache");
        AuthenticationUtil.logout();
    }

    private static DynamicEntity entry(String name, String qty) throws Exception {
        DynamicEntity entry = DynamicEntityModel.createDynamicEntity("LookupBookEntry");
        entry.put("name", name);
        // Parsing the qty from a string keeps "3.5" exact as a BigDecimal.
        entry.put("qty", new BigDecimal(qty));
        return entry;
    }

    private static List<DynamicEntity> list(DynamicEntity entity) {
        List<DynamicEntity> list = new ArrayList<DynamicEntity>();
        list.add(entity);
        return list;
    }

    /**
     * Runs any action context and returns its "docEntity" result cast to DynamicEntity.
     */
    private static DynamicEntity run(com.core.cbx.action.ActionContext context) throws Exception {
        ActionDispatcher.execute(context);
        return (DynamicEntity) context.getResultValue("docEntity");
    }

    @Test
    public void aNewBookTakesItsFixedNameAndWhatItsTemplateRuleMaps() throws Exception {
        DynamicEntity book = run(new NewDoc("LookupBook"));

        assertEquals("Untitled book", book.getString("name"));
        assertEquals("from the template", book.getString("description"));
        Collection<DynamicEntity> entries = book.getEntityCollection("entries");
        // the entries of the template aggregate into one; none is big enough for the conditional section
        assertEquals(1, entries.size());
        DynamicEntity total = entries.iterator().next();
        assertEquals("All entries", total.getString("name"));
        // compareTo is used rather than equals so that 2 + 3.5 = 5.5 matches whatever scale the
        // sum has.
        assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) total.get("qty")));

        saved = run(new SaveDoc(book));
        // Reloads the saved book, so the checks below cover the stored defaults and not only those
        // on the new document.
        DynamicEntity loaded = run(new LoadDoc(saved.getId(), 1, "lookup"));
        assertEquals("Untitled book", loaded.getString("name"));
        assertEquals("All entries", loaded.getEntityCollection("entries").iterator().next().getString("name"));
    }

    @Test
    public void onlyTemplateEntriesMatchingTheSectionConditionAreCopied() throws Exception {
        Collection<DynamicEntity> entries = template.getEntityCollection("entries");
        // Adds an entry of qty 150 to the template; with it the section condition copies "big"
        // after the aggregated "All entries".
        entries.add(entry("big", "150"));
        template.put("entries", new ArrayList<DynamicEntity>(entries));
        DynamicEntityModel.saveEntity(template);

        List<String> names = new ArrayList<String>();
        for (DynamicEntity entry : run(new NewDoc("LookupBook")).getEntityCollection("entries")) {
            names.add(entry.getString("name"));
        }
        assertEquals(Arrays.asList("All entries", "big"), names);
    }
}
