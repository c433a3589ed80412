/*
 * Seeds, once per class under a temporary system login, four LookupBook FieldPath rows under one
 * form id, a DataListType with one enabled text item and a cost custom source retriever; tearDown
 * deletes them. The field paths are name, version, a custom text field labelled Colour, and a
 * header that carries a Section type attribute. Each test logs in as system, runs dropdown actions
 * through ActionDispatcher and compares the "id" values of the returned maps through ids(). The
 * assertions expect field lists in id order, a number-type filter, one section, template and
 * main-entity lists, the custom fields of a data list type (or none for an unknown id), and cost
 * element sources by source type.
 */
package com.core.cbx.action;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.GetCostElementSourceDropdownList;
import com.core.cbx.action.actionContext.GetCustomFieldsByDataListType;
import com.core.cbx.action.actionContext.GetEntityFieldDropdownList;
import com.core.cbx.action.actionContext.GetEntitySectionDropdownList;
import com.core.cbx.action.actionContext.GetEntityTemplateTypeDropdownList;
import com.core.cbx.action.actionContext.GetMainEntityDropdownList;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dropdown lists of an entity's form fields (by field type), sections and template types, of
 * the main entities and of a cost element's sources, and the custom fields of a data list type.
 */
public class DropdownListActionsTest {

    private static final String PASSWORD = "dropdown-test-password";
    /**
     * Every seeded field path shares this form id, so tearDown removes them all with one
     * restriction.
     */
    private static final String FORM_ID = "actionsHistDropdownForm";

    /**
     * Known only after the DataListType is saved in setUp; read by the tests and by tearDown.
     */
    private static String dataListTypeId;

    @BeforeClass
    public static void setUp() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        // Saving the seed data needs a login; the finally block ends the temporary login even if a
        // save throws.
        AuthenticationUtil.systemTempLogin();
        try {
            // Three paths use label keys, but custText1 gets the literal label "Colour", which the
            // first test expects as the name of its first entry.
            fieldPath("name", "lbl.lookup.name", null);
            fieldPath("version", "lbl.lookup.version", null);
            fieldPath("custText1", "Colour", null);
            // The only path given a type attribute ("Section"); the section list then holds one
            // entry, and the field list leaves header out.
            fieldPath("header", "lbl.lookup.header", "Section");

            // The item is not saved alone; it is saved inside the DataListType through
            // dataListTypeItems.
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("DataListTypeItem");
            item.put("fieldId", "custText1");
            item.put("fieldLabel", "Colour");
            item.put("fieldType", "Text");
            item.put("enabled", Boolean.TRUE);
            DynamicEntity dataListType = DynamicEntityModel.createDynamicEntity("DataListType");
            dataListType.put("domainId", "/");
            dataListType.put("name", "actionsHistColours");
            dataListType.put("dataListTypeItems", Arrays.asList(item));
            DynamicEntityModel.saveEntity(dataListType);
            dataListTypeId = dataListType.getId();

            // The retriever's name is what the CUSTOMIZED source list is expected to return as an
            // id.
            DynamicEntity retriever = DynamicEntityModel.createDynamicEntity("CostCustomSrcRetriever");
            retriever.put("domainId", "/");
            retriever.put("name", "actionsHistRetriever");
            retriever.put("description", "Freight rates");
            DynamicEntityModel.saveEntity(retriever);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Ends the last test's login before the temporary system login that runs the deletes.
        AuthenticationUtil.logout();
        AuthenticationUtil.systemTempLogin();
        try {
            delete("FieldPath", Restriction.eq("formId", FORM_ID));
            delete("CostCustomSrcRetriever", Restriction.eq("name", "actionsHistRetriever"));
            DynamicEntityModel.deleteEntity("DataListType", dataListTypeId);
        } finally {
            AuthenticationUtil.systemTempLogout();
        }
    }

    @Before
    public void login() throws Exception {
        // Each test starts from a fresh system login.
        ActionDispatcher.execute(new Login("system", PASSWORD));
    }

    @Test
    public void aUserPicksFieldsSectionsAndEntitiesFromTheDropdowns() throws Exception {
        // With no type given, the three non-section paths come back ordered custText1, name,
        // version.
        GetEntityFieldDropdownList fields = new GetEntityFieldDropdownList("LookupBook");
        ActionDispatcher.execute(fields);
        assertEquals(Arrays.asList("custText1", "name", "version"), ids(fields.getDropdownList()));
        // Entry 0 is custText1, and its "name" is the label taken from the field path.
        assertEquals("Colour", fields.getDropdownList().get(0).get("name"));

        // a number field, or a custom field of no defined type
        GetEntityFieldDropdownList numbers = new GetEntityFieldDropdownList("LookupBook", "NUMBER");
        ActionDispatcher.execute(numbers);
        // Against the unfiltered list, name drops out while version and custText1 stay.
        assertEquals(Arrays.asList("custText1", "version"), ids(numbers.getDropdownList()));

        GetEntitySectionDropdownList sections = new GetEntitySectionDropdownList("LookupBook");
        ActionDispatcher.execute(sections);
        // One section, matching the single path typed Section.
        assertEquals(1, sections.getDropdownList().size());

        GetEntityTemplateTypeDropdownList templateTypes = new GetEntityTemplateTypeDropdownList("LookupBook");
        ActionDispatcher.execute(templateTypes);
        // LookupBook is the only template type expected for the entity.
        assertEquals(Arrays.asList("LookupBook"), ids(templateTypes.getDropdownList()));

        GetMainEntityDropdownList mainEntities = new GetMainEntityDropdownList();
        // System entities are asked for; the list still holds LookupBook and not its
        // LookupBookHistory entity.
        mainEntities.setNeedSystemEntity(true);
        ActionDispatcher.execute(mainEntities);
        List<String> entityNames = ids(mainEntities.getDropdownList());
        assertTrue(entityNames.contains("LookupBook"));
        assertFalse(entityNames.contains("LookupBookHistory"));

        GetCustomFieldsByDataListType custom = new GetCustomFieldsByDataListType(dataListTypeId);
        ActionDispatcher.execute(custom);
        // The result is the DataListType entity itself, and its first item carries the seeded
        // field id.
        DynamicEntity dataListType = (DynamicEntity) custom.getResultValue("result");
        assertEquals("custText1", dataListType.getEntityCollection("dataListTypeItems").iterator().next().getString("fieldId"));
    }

    @Test
    public void anUnknownDataListTypeGivesNoCustomFields() throws Exception {
        // The id was never saved, so the action is expected to complete and leave the result null.
        GetCustomFieldsByDataListType custom = new GetCustomFieldsByDataListType("actionsHistNoSuchType");
        ActionDispatcher.execute(custom);
        assertNull(custom.getResultValue("result"));
    }

    @Test
    public void aCostElementListsTheSourcesOfItsSourceType() throws Exception {
        // containsAll lets the FIELD list carry further entries besides these two field ids.
        GetCostElementSourceDropdownList fields = new GetCostElementSourceDropdownList("LookupBook", "FIELD");
        ActionDispatcher.execute(fields);
        assertTrue(ids(fields.getDropdownList()).containsAll(Arrays.asList("custText1", "name")));

        GetCostElementSourceDropdownList customized = new GetCostElementSourceDropdownList("LookupBook", "CUSTOMIZED");
        ActionDispatcher.execute(customized);
        assertTrue(ids(customized.getDropdownList()).contains("actionsHistRetriever"));

        GetCostElementSourceDropdownList lookups = new GetCostElementSourceDropdownList("LookupBook", "LOOKUP");
        ActionDispatcher.execute(lookups);
        // ids() adds null for any map without an "id" key, so this checks that every LOOKUP entry
        // has an id.
        assertFalse(ids(lookups.getDropdownList()).contains(null));
    }

    /**
     * Keeps the list order; for example, maps for custText1, name and version give [custText1,
     * name, version].
     */
    private static List<String> ids(List<Map<String, String>> elements) {
        List<String> ids = new ArrayList<String>();
        for (Map<String, String> element : elements) {
            ids.add(element.get("id"));
        }
        return ids;
    }

    /**
     * Saves one field path; a FieldPathAttr with key "type" is attached only when uiType is not
     * null.
     */
    private static void fieldPath(String fieldId, String labelKey, String uiType) throws Exception {
        DynamicEntity fieldPath = DynamicEntityModel.createDynamicEntity("FieldPath");
        fieldPath.put("domainId", "/");
        fieldPath.put("formId", FORM_ID);
        fieldPath.put("entityName", "LookupBook");
        fieldPath.put("fieldId", fieldId);
        fieldPath.put("labelKey", labelKey);
        if (uiType != null) {
            DynamicEntity attr = DynamicEntityModel.createDynamicEntity("FieldPathAttr");
            attr.put("key", "type");
            attr.put("value", uiType);
            fieldPath.put("fieldPathAttr", Arrays.asList(attr));
        }
        DynamicEntityModel.saveEntity(fieldPath);
    }
}
