/*
 * Tests the cost sheet actions in a booted store, logged in as system. The VALUE and SUBTOTAL
 * bases are saved once in setUp. Every test builds its own document and uncalculated sheet through
 * the helpers, so the tests share only those two bases and the login. Each action runs through
 * ActionDispatcher. Its outcome is read from the action object (its return code or getCostSheet)
 * or from the sheet entity, which the actions change in place. Money is compared by value through
 * assertMoney, so a difference in scale does not fail a check.
 */
package com.core.cbx.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.actionContext.LoadCostSheet;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveCostSheet;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.action.actionContext.UpdateCostSheet;
import com.core.cbx.costing.builder.CostSheetBuilderFactory;
import com.core.cbx.costing.builder.GenericCostSheetBuilder;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A document's cost sheet is loaded, saved with its costs calculated, and recalculated by an
 * update: element costs, their share of the total, the base cost and the alternate-currency
 * totals at the sheet's fixed rate; with the generic builder registered, SaveDoc builds a document's
 * sheet from the template its match rules choose.
 */
public class CostSheetActionsTest {

    /**
     * The password is set in plain form for "system" just before Login uses it, so the login does
     * not depend on whatever password was stored before.
     */
    private static final String PASSWORD = "cost-sheet-test-password";

    /**
     * These are saved once and shared by reference: every element's basisId points at one of them,
     * and the basis decides whether an element costs its own value or a percentage of a subtotal.
     */
    private static DynamicEntity valueBasis;
    private static DynamicEntity subtotalBasis;

    @BeforeClass
    public static void setUp() throws Exception {
        // Order matters here: the store is booted first, the password is set before the Login that
        // uses it, and the bases are saved only after the login.
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        ActionDispatcher.execute(new Login("system", PASSWORD));
        valueBasis = basis("VALUE");
        subtotalBasis = basis("SUBTOTAL");
    }

    @AfterClass
    public static void tearDown() {
        // Ends the login opened in setUp, which every test in the class ran under.
        AuthenticationUtil.logout();
    }

    @Test
    public void aCostSheetLoadsSavesAndUpdates() throws Exception {
        DynamicEntity doc = doc("CD-COST-1");
        // Subtotal "1+2" makes element 3 cost 10% of elements 1 and 2 together.
        storedSheet(doc, "1+2");

        // The document alone is enough for the load to find the sheet, because storedSheet put the
        // document's id in the sheet's docId.
        LoadCostSheet load = new LoadCostSheet(doc);
        ActionDispatcher.execute(load);
        DynamicEntity sheet = load.getCostSheet();
        assertNotNull(sheet);
        // Three elements, just as storedSheet stored them; no costs are calculated yet.
        assertEquals(3, elements(sheet).size());

        SaveCostSheet save = new SaveCostSheet(doc, sheet);
        ActionDispatcher.execute(save);
        assertEquals(SaveCostSheet.CODE_SUCCESS, save.getResultValue(SaveCostSheet.KEY_RETURN_CODE));
        // 200 + 50 + 10% of (200 + 50)
        assertMoney("275", sheet.getBigDecimal("cost"));
        // Only element 1 carries isBaseCost, so the base cost is its 200 and not the total.
        assertMoney("200", sheet.getBigDecimal("baseCost"));
        // The alternate totals use the sheet's altExRateFixed of 0.5: 275 × 0.5 = 137.5, and the
        // base cost 200 × 0.5 = 100.
        assertMoney("137.5", sheet.getBigDecimal("altCost"));
        assertMoney("100", sheet.getBigDecimal("baseAltCost"));
        // Saving also links the sheet to the document's cost-summary collection, and it does so
        // exactly once, with the same sheet id.
        Collection<DynamicEntity> summaries = doc.getEntityCollection(SaveCostSheetAction.VQ_COST_SUMMARYS);
        assertEquals(1, summaries.size());
        assertEquals(sheet.getId(), summaries.iterator().next().getId());

        // A fresh load reads the persisted values, so the 275 checked next proves the save stored
        // the cost and did not only set it on the sheet in memory.
        LoadCostSheet reload = new LoadCostSheet(doc);
        ActionDispatcher.execute(reload);
        DynamicEntity saved = reload.getCostSheet();
        assertMoney("275", saved.getBigDecimal("cost"));
        // Element 2's source rises from 50 to 150, so its own cost and the element 3 subtotal that
        // depends on it both change.
        element(saved, 2).put("sourceValue", new BigDecimal("150"));

        UpdateCostSheet update = new UpdateCostSheet(doc, saved);
        ActionDispatcher.execute(update);
        assertEquals(UpdateCostSheet.CODE_SUCCESS, update.getResultValue(UpdateCostSheet.KEY_RETURN_CODE));
        // 200 + 150 + 35
        assertMoney("385", saved.getBigDecimal("cost"));
        // Element 3 follows the new subtotal: 10% of (200 + 150) = 35.
        assertMoney("35", element(saved, 3).getBigDecimal("cost"));
        // Element 1's share of the total is 200 / 385 × 100 = 51.948…, which HALF_UP at two places
        // makes 51.95.
        assertMoney("51.95", element(saved, 1).getBigDecimal("percentage").setScale(2, RoundingMode.HALF_UP));
    }

    @Test
    public void aSheetOfAnotherDocumentIsNotUpdated() throws Exception {
        DynamicEntity sheet = storedSheet(doc("CD-COST-2"), "1+2");
        // The sheet's docId is that of CD-COST-2, but the update names CD-COST-3, so the action
        // refuses with CODE_NOT_MATCH_DOC_ID.
        UpdateCostSheet update = new UpdateCostSheet(doc("CD-COST-3"), sheet);
        ActionDispatcher.execute(update);
        assertEquals(UpdateCostSheet.CODE_NOT_MATCH_DOC_ID, update.getResultValue(UpdateCostSheet.KEY_RETURN_CODE));
        // The cost is still null because the sheet was stored uncalculated and the refused update
        // left it unchanged.
        assertEquals(null, sheet.get("cost"));
    }

    @Test
    public void aFailingElementCostsNothingAndMarksTheSheet() throws Exception {
        DynamicEntity doc = doc("CD-COST-4");
        // the subtotal names an element the sheet does not have
        DynamicEntity sheet = storedSheet(doc, "1+9");
        UpdateCostSheet update = new UpdateCostSheet(doc, sheet);
        ActionDispatcher.execute(update);

        // The failed element adds nothing, so the total is 200 + 50 + 0 = 250.
        assertMoney("250", sheet.getBigDecimal("cost"));
        assertMoney("0", element(sheet, 3).getBigDecimal("cost"));
        assertTrue(element(sheet, 3).getBoolean("calError"));
        assertTrue(sheet.getBoolean("calError"));
    }

    @Test
    public void aRegisteredBuilderBuildsTheSheetOfTheMatchingTemplateOnSaveDoc() throws Exception {
        // Registering GenericCostSheetBuilder for CostedDoc is what makes the later SaveDoc build
        // a sheet for this entity.
        CostSheetBuilderFactory.getInstance().register("CostedDoc", GenericCostSheetBuilder.class);
        // the freight of a document is looked up by its title
        DynamicEntity expressions = lookupBook("EntityExpressionLookup",
                lookup("entity.custText2 == doc.title", "CostedDoc", "CT freight", null));
        // The freight book has one item: currency USD, the title key "by template", and 30 as the
        // value that element 2 gets.
        DynamicEntity freight = lookupBook("CT freight", lookup("USD", "by template", null, new BigDecimal("30")));
        // The condition matches only documents titled 'by template'. The match rule below points
        // at it with priority 10, so the document saved later picks this template.
        DynamicEntity condition = DynamicEntityModel.createDynamicEntity("Condition");
        condition.put("name", "costed by template");
        condition.put("expression", "entity.title = 'by template'");
        DynamicEntityModel.saveEntity(condition);
        DynamicEntity templ = DynamicEntityModel.createDynamicEntity("CostTempl");
        templ.put("name", "CT template");
        templ.put("applyTo", "CostedDoc");
        templ.put("docStatus", "active");
        // The template's alternate rate of 0.5 is carried into the built sheet, which gives 253 ×
        // 0.5 = 126.5 below.
        templ.put("altExRateFixed", new BigDecimal("0.5"));
        List<DynamicEntity> elements = new ArrayList<DynamicEntity>();
        elements.add(templElement(1, "FIXED", null, valueBasis, "200", null));
        // A LOOKUP element with no sourceValue takes its cost from the book named in source,
        // through the expression lookup above.
        elements.add(templElement(2, "LOOKUP", "CT freight", valueBasis, null, null));
        elements.add(templElement(3, "FIXED", null, subtotalBasis, "10", "1+2"));
        elements.get(0).put("isBaseCost", Boolean.TRUE);
        templ.put("elements", elements);
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("CostTemplMatchRule");
        rule.put("conditionId", condition);
        rule.put("priority", Long.valueOf(10));
        templ.put("rules", new ArrayList<DynamicEntity>(Arrays.asList(rule)));
        DynamicEntityModel.saveEntity(templ);
        // The finally deletes the template and both books, so other tests cannot match or look up
        // through them.
        try {
            NewDoc newDoc = new NewDoc("CostedDoc");
            ActionDispatcher.execute(newDoc);
            // NewDoc returns the new document under "docEntity". It is then given a title that
            // meets the condition before it is saved.
            DynamicEntity doc = (DynamicEntity) newDoc.getResultValue("docEntity");
            doc.putValue("refNo", "CD-COST-5");
            doc.putValue("title", "by template");
            // The save is what triggers the registered builder; the sheet is then read back
            // through LoadCostSheet.
            ActionDispatcher.execute(new SaveDoc(doc));

            LoadCostSheet load = new LoadCostSheet(doc);
            ActionDispatcher.execute(load);
            DynamicEntity sheet = load.getCostSheet();
            assertNotNull(sheet);
            // The built sheet records the template it came from, and element 2 records the
            // template element it was copied from by templElementId.
            assertEquals(templ.getId(), sheet.getString("templateId"));
            assertEquals(3, elements(sheet).size());
            assertEquals(elements.get(1).getId(), element(sheet, 2).getString("templElementId"));
            // 200 + 30 + 10% of (200 + 30)
            assertMoney("30", element(sheet, 2).getBigDecimal("cost"));
            // 200 + 30 + 10% of 230 = 253; element 2's 30 is the value found in the freight book.
            assertMoney("253", sheet.getBigDecimal("cost"));
            assertMoney("200", sheet.getBigDecimal("baseCost"));
            assertMoney("126.5", sheet.getBigDecimal("altCost"));
        } finally {
            DynamicEntityModel.deleteEntity(templ);
            DynamicEntityModel.deleteEntity(expressions);
            DynamicEntityModel.deleteEntity(freight);
        }
    }

    @Test
    public void aLookupElementFindsItsCostByATitleWithAnApostrophe() throws Exception {
        DynamicEntity expressions = lookupBook("EntityExpressionLookup",
                lookup("entity.custText2 == doc.title", "CostedDoc", "CT supplier freight", null));
        // The lookup key is the title O'Neil, apostrophe included, so the match has to keep the
        // quote as written.
        DynamicEntity freight = lookupBook("CT supplier freight", lookup("USD", "O'Neil", null, new BigDecimal("30")));
        try {
            DynamicEntity doc = doc("CD-COST-6");
            // The title is set only on the document in memory, and that document is the one handed
            // to the update.
            doc.put("title", "O'Neil");
            DynamicEntity sheet = storedSheet(doc, "1+2");
            // Element 2 is turned into a LOOKUP only in the sheet in memory. Its stored 50 is
            // replaced only if the lookup matches, and the check for 30 shows that it did.
            element(sheet, 2).put("sourceType", "LOOKUP");
            element(sheet, 2).put("source", "CT supplier freight");
            ActionDispatcher.execute(new UpdateCostSheet(doc, sheet));

            assertMoney("30", element(sheet, 2).getBigDecimal("cost"));
        } finally {
            DynamicEntityModel.deleteEntity(expressions);
            DynamicEntityModel.deleteEntity(freight);
        }
    }

    /**
     * The basis name and basisType are both given the type string, such as VALUE or SUBTOTAL.
     */
    private static DynamicEntity basis(String type) throws Exception {
        DynamicEntity basis = DynamicEntityModel.createDynamicEntity("CostTemplBasis");
        basis.put("name", type);
        basis.put("basisType", type);
        DynamicEntityModel.saveEntity(basis);
        return basis;
    }

    private static DynamicEntity doc(String refNo) throws Exception {
        DynamicEntity doc = DynamicEntityModel.createDynamicEntity("CostedDoc");
        doc.put("refNo", refNo);
        DynamicEntityModel.saveEntity(doc);
        // Reloads the full stored entity, so callers work with its id and stored fields rather
        // than the object that was just saved.
        return DynamicEntityModel.getFullEntity("CostedDoc", doc.getId());
    }

    /** Elements 1 (200, the base cost), 2 (50) and 3 (10% of the subtotal), stored uncalculated. */
    private static DynamicEntity storedSheet(DynamicEntity doc, String subtotal) throws Exception {
        DynamicEntity sheet = DynamicEntityModel.createDynamicEntity("CostSheet");
        // docId ties the sheet to its document; LoadCostSheet finds the sheet by it, and
        // UpdateCostSheet checks it against the document it is given.
        sheet.put("docId", doc.getId());
        sheet.put("costSheetNo", doc.getString("refNo"));
        sheet.put("altExRateFixed", new BigDecimal("0.5"));
        List<DynamicEntity> elements = new ArrayList<DynamicEntity>();
        // Each element's exRateFixed is 1, so in the expected totals an element's cost equals its
        // sourceValue.
        elements.add(element(1, valueBasis, "200", null));
        elements.add(element(2, valueBasis, "50", null));
        elements.add(element(3, subtotalBasis, "10", subtotal));
        elements.get(0).put("isBaseCost", Boolean.TRUE);
        sheet.put("elements", elements);
        DynamicEntityModel.saveEntity(sheet);
        return DynamicEntityModel.getFullEntity("CostSheet", sheet.getId());
    }

    private static DynamicEntity element(long seqNo, DynamicEntity basis, String value, String subtotal)
            throws Exception {
        DynamicEntity element = DynamicEntityModel.createDynamicEntity("CostElem");
        element.put("seqNo", Long.valueOf(seqNo));
        element.put("sourceType", "FIXED");
        element.put("basisId", basis);
        element.put("sourceValue", new BigDecimal(value));
        element.put("exRateFixed", BigDecimal.ONE);
        element.put("subtotalExpression", subtotal);
        return element;
    }

    private static DynamicEntity templElement(long seqNo, String sourceType, String source, DynamicEntity basis,
            String value, String subtotal) throws Exception {
        DynamicEntity element = DynamicEntityModel.createDynamicEntity("CostTemplElem");
        element.put("seqNo", Long.valueOf(seqNo));
        element.put("sourceType", sourceType);
        element.put("source", source);
        element.put("basisId", basis);
        // LOOKUP template elements pass a null value, because their cost comes from a lookup book
        // and not from sourceValue.
        element.put("sourceValue", value == null ? null : new BigDecimal(value));
        element.put("exRateFixed", BigDecimal.ONE);
        element.put("subtotalExpression", subtotal);
        return element;
    }

    /** A lookup book of one item (Lookup), as data.LookupManager reads it. */
    private static DynamicEntity lookupBook(String name, DynamicEntity item) throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("LookupBook");
        book.put("name", name);
        book.put("lookups", new ArrayList<DynamicEntity>(Arrays.asList(item)));
        DynamicEntityModel.saveEntity(book);
        return book;
    }

    /**
     * The four values fill custText1 to custText3 and custDecimal1. What each one means depends on
     * the book the item is put in, as the two kinds of book in the tests show.
     */
    private static DynamicEntity lookup(String text1, String text2, String text3, BigDecimal decimal1)
            throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Lookup");
        item.put("custText1", text1);
        item.put("custText2", text2);
        item.put("custText3", text3);
        item.put("custDecimal1", decimal1);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> elements(DynamicEntity sheet) {
        return (List<DynamicEntity>) sheet.get("elements");
    }

    /**
     * Finds an element by its seqNo rather than by list position, so the order of the stored list
     * does not matter. A missing element fails the test with an AssertionError.
     */
    private static DynamicEntity element(DynamicEntity sheet, long seqNo) {
        for (DynamicEntity element : elements(sheet)) {
            if (element.getLong("seqNo").longValue() == seqNo) {
                return element;
            }
        }
        throw new AssertionError("no element " + seqNo);
    }

    private static void assertMoney(String expected, BigDecimal actual) {
        assertNotNull(actual);
        // compareTo ignores scale, so 275 matches 275.00; assertNotNull first makes a missing
        // value fail clearly instead of with a NullPointerException.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }
}
