/*
 * Tests ValidationModel.validate with regex and expression validators on entities whose
 * definitions exist only in memory. Before the tests, defineEntities builds TestDoc and TestItem
 * and, by reflection, puts them into EntityDefManager's private definitions field;
 * restoreDefinitions writes the earlier value back afterwards. Each validate call appends errors
 * to the list passed in, and its next two arguments choose whether grid-row errors are
 * consolidated and how many are kept. The tests cover a single field, a list of rows and an
 * expression.
 */
package com.core.cbx.validation;

import static org.junit.Assert.assertEquals;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.ExpressionValidator;
import com.core.cbx.validation.validator.RegexValidator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ValidationModelTest {

    /**
     * Holds the cache's earlier value, of whatever type, until restoreDefinitions writes it back.
     */
    private static Object savedDefinitions;

    @BeforeClass
    public static void defineEntities() throws Exception {
        // The definitions normally come from the database; the test puts two entities in the cache.
        Map<String, SortedMap<Integer, EntityDefinition>> definitions =
                new HashMap<String, SortedMap<Integer, EntityDefinition>>();
        // TestDoc gets the text fields code and name; TestItem gets itemNo.
        define(definitions, "TestDoc", "code", "name");
        define(definitions, "TestItem", "itemNo");
        // The field name must match EntityDefManager's private field, or getDeclaredField throws
        // NoSuchFieldException.
        Field field = EntityDefManager.class.getDeclaredField("definitions");
        field.setAccessible(true);
        // Read before the set below, so the earlier value can be restored.
        savedDefinitions = field.get(EntityDefManager.getInstance());
        field.set(EntityDefManager.getInstance(), definitions);
    }

    /** Puts back the definitions the test found, so tests that boot the database are not disturbed. */
    @AfterClass
    public static void restoreDefinitions() throws Exception {
        Field field = EntityDefManager.class.getDeclaredField("definitions");
        field.setAccessible(true);
        field.set(EntityDefManager.getInstance(), savedDefinitions);
    }

    /**
     * Builds one text FieldDefinition per id and stores the entity at version 1 in a sorted map
     * keyed by version.
     */
    private static void define(Map<String, SortedMap<Integer, EntityDefinition>> definitions, String entityName,
            String... fieldIds) {
        List<FieldDefinition> fieldDefs = new ArrayList<FieldDefinition>();
        for (String fieldId : fieldIds) {
            FieldDefinition fieldDef = new FieldDefinition();
            fieldDef.setFieldId(fieldId);
            fieldDef.setFieldType("text");
            fieldDefs.add(fieldDef);
        }
        EntityDefinition entityDef = new EntityDefinition();
        entityDef.setEntityName(entityName);
        entityDef.setEntityVersion(1);
        entityDef.setFieldDefinitions(fieldDefs);
        SortedMap<Integer, EntityDefinition> versions = new TreeMap<Integer, EntityDefinition>();
        versions.put(1, entityDef);
        definitions.put(entityName, versions);
    }

    /**
     * A parameter map holding only the pattern under RegexValidator's key.
     */
    private static Map<String, Object> regex(String regex) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(RegexValidator.PARAM_REGEX, regex);
        return parameters;
    }

    @Test
    public void onlyTheBadFieldGivesAnError() throws Exception {
        DynamicEntity doc = new DynamicEntityImp("TestDoc", 1);
        doc.put("code", "AB12");
        doc.put("name", "ab!");
        List<ValidationError> errors = new ArrayList<ValidationError>();

        // "AB12" matches [A-Z0-9]+ and adds no error; "ab!" has lowercase letters and "!", so the
        // name call adds the only error, carrying "ab!" as its data.
        ValidationModel.validate(doc, errors, false, 0, new RegexValidator(), "code", "entity.code", "code",
                regex("[A-Z0-9]+"));
        ValidationModel.validate(doc, errors, false, 0, new RegexValidator(), "name", "entity.name", "name",
                regex("[A-Z0-9]+"));

        assertEquals(1, errors.size());
        assertEquals("name", errors.get(0).getFieldId());
        assertEquals(RegexValidator.ERROR_ID, errors.get(0).getErrorId());
        assertEquals("ab!", errors.get(0).getFieldData());
    }

    @Test
    public void gridRowsAreLimitedByMaxErrorOrConsolidated() throws Exception {
        DynamicEntity doc = new DynamicEntityImp("TestDoc", 1);
        List<DynamicEntity> items = new ArrayList<DynamicEntity>();
        // x1, x3 and x4 start lowercase and fail the pattern, while X2 passes: three bad rows.
        for (String itemNo : Arrays.asList("x1", "X2", "x3", "x4")) {
            DynamicEntity item = new DynamicEntityImp("TestItem", 1);
            item.put("itemNo", itemNo);
            items.add(item);
        }
        doc.put("items", items);

        List<ValidationError> limited = new ArrayList<ValidationError>();
        // A limit of 2 keeps the first two failures, x1 and x3, so the first error carries x1.
        ValidationModel.validate(doc, limited, false, 2, new RegexValidator(), "itemNo", "entity.items.itemNo",
                "items.itemNo", regex("[A-Z0-9]+"));
        assertEquals(2, limited.size());
        assertEquals("x1", limited.get(0).getFieldData());

        List<ValidationError> consolidated = new ArrayList<ValidationError>();
        // With consolidation and a limit of 0, the three failures become one error whose
        // ERROR_COUNT parameter is 3.
        ValidationModel.validate(doc, consolidated, true, 0, new RegexValidator(), "itemNo", "entity.items.itemNo",
                "items.itemNo", regex("[A-Z0-9]+"));
        assertEquals(1, consolidated.size());
        assertEquals(3, consolidated.get(0).getParameters().get(ValidationConstants.ERROR_COUNT));
    }

    @Test
    public void anExpressionWithGreaterOrEqualIsEvaluated() throws Exception {
        DynamicEntity doc = new DynamicEntityImp("TestDoc", 1);
        doc.put("name", "ab!");
        Map<String, Object> parameters = new HashMap<String, Object>();
        // "ab!" has length 3, so the expression is false and validate adds one error with the
        // validator's error id.
        parameters.put(ExpressionValidator.PARAM_EXPRESSION, "entity.name.length() >= 4");
        List<ValidationError> errors = new ArrayList<ValidationError>();

        ValidationModel.validate(doc, errors, false, 0, new ExpressionValidator(), "name", "entity.name", "name",
                parameters);

        assertEquals(1, errors.size());
        assertEquals(ExpressionValidator.ERROR_ID, errors.get(0).getErrorId());
    }
}
