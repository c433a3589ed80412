/*
 * Checks that DataInheritanceModel.transform runs a rule's customized main processor, XSLT or
 * JavaScript, on the stylesheet or script kept in a ProcessorTemplate. Each test saves a
 * LookupBook, then calls rule to save a template, a DataMappingRule and a DataInheritanceProfile
 * under one action id. It then transforms the book by that action id for the logged-in user. save
 * records every saved entity in created, and tearDown deletes them after each test and logs out.
 */
package com.core.cbx.inheritance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.transform.JavaScriptProcessor;
import com.core.cbx.inheritance.transform.XSLTProcessor;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A data mapping rule whose processors collection names a customized main processor runs that
 * processor, with the content of its ProcessorTemplate, instead of the field mapping rules.
 */
public class DataInheritanceModelTest {

    /**
     * Matches the root element and builds a LookupBook of entity version 1 whose description is
     * "XSLT: " plus the source name, so "Processed book" gives "XSLT: Processed book".
     */
    private static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/*'><LookupBook entityVersion='1'><name><xsl:value-of select='name'/></name>"
            + "<description>XSLT: <xsl:value-of select='name'/></description></LookupBook></xsl:template>"
            + "</xsl:stylesheet>";

    /**
     * processTransform writes description into DEO from the name in SEO and the loginId in USER;
     * under the system login "Processed book" gives "JavaScript: Processed book for
     * cbx-system-root".
     */
    private static final String SCRIPT = "function processTransform() {"
            + " DEO.put('description', 'JavaScript: ' + SEO.get('name') + ' for ' + USER.get('loginId')); }";

    /**
     * JUnit builds a new instance for each test, so this list holds only the current test's
     * entities, in the order they were saved.
     */
    private final List<DynamicEntity> created = new ArrayList<DynamicEntity>();

    @BeforeClass
    public static void setUp() throws Exception {
        // Boots once for the class; every test and tearDown below use the booted data model.
        BaseStartUpTest.boot();
    }

    @Before
    public void login() {
        // the backend login: its user entity holds no empty value, which the XSLT processor
        // could not pass on as a stylesheet parameter
        AuthenticationUtil.systemTempLogin();
    }

    @After
    public void tearDown() throws Exception {
        // Deletes in save order: for a rule, the template first, then the rule, then its profile.
        for (DynamicEntity entity : created) {
            DynamicEntityModel.deleteEntity(entity.getEntityName(), entity.getId());
        }
        // The logout comes after the deletes, which run under the login made in login.
        AuthenticationUtil.systemTempLogout();
    }

    @Test
    public void aRuleRunsItsXsltOrJavaScriptProcessor() throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("LookupBook");
        book.put("name", "Processed book");
        save(book);
        // Each rule gets its own action id, so each transform below finds its own profile and
        // processor.
        rule("$test.xslt", XSLTProcessor.class, XSL);
        rule("$test.javaScript", JavaScriptProcessor.class, SCRIPT);

        assertEquals("XSLT: Processed book", DataInheritanceModel.transform(book, "$test.xslt",
                AuthenticationUtil.getUser()).getString("description"));
        assertEquals("JavaScript: Processed book for cbx-system-root", DataInheritanceModel.transform(book,
                "$test.javaScript", AuthenticationUtil.getUser()).getString("description"));
    }

    @Test
    public void aJavaScriptRuleWithoutItsFunctionFailsTheTransform() throws Exception {
        DynamicEntity book = DynamicEntityModel.createDynamicEntity("LookupBook");
        book.put("name", "Unprocessed book");
        save(book);
        // The script defines no processTransform, so the processor has no function to call.
        rule("$test.noFunction", JavaScriptProcessor.class, "var description = 'none';");

        try {
            DataInheritanceModel.transform(book, "$test.noFunction", AuthenticationUtil.getUser());
            fail("transformed without processTransform");
        } catch (DataException e) {
            // The transform must fail with this DataException id, not with some other exception.
            assertEquals("01500002", e.getId());
        }
    }

    /** A LookupBook to LookupBook rule of the action, run by a main processor of the class. */
    private void rule(String actionId, Class<?> processorClass, String content) throws Exception {
        DynamicEntity template = DynamicEntityModel.createDynamicEntity("ProcessorTemplate");
        template.put("templateContent", content);
        save(template);

        // The rule maps LookupBook version 1 to itself with status 1, and its profile names it by
        // dmrName and version.
        DynamicEntity rule = DynamicEntityModel.createDynamicEntity("DataMappingRule");
        rule.put("domainId", "/");
        rule.put("dmrName", actionId);
        rule.put("dmrVersion", 1L);
        rule.put("sourceEntityName", "LookupBook");
        rule.put("sourceEntityVersion", 1L);
        rule.put("destinationEntityName", "LookupBook");
        rule.put("destinationEntityVersion", 1L);
        rule.put("status", 1L);
        // A single Section mapping from $Root to $Root; with a main processor set, the processor's
        // output stands in for the field mappings.
        DynamicEntity root = DynamicEntityModel.createDynamicEntity("FieldMappingRule");
        root.put("mappingType", "Section");
        root.put("sourceFieldId", "$Root");
        root.put("destinationFieldId", "$Root");
        rule.put("fieldMappingRules", Arrays.asList(root));
        DynamicEntity processor = DynamicEntityModel.createDynamicEntity("CustomizedProcessor");
        processor.put("processorType", "MainProcessor");
        processor.put("processorImpl", processorClass.getName());
        // Links the processor to the template saved above, which therefore already has an id.
        processor.put("templateId", template.getId());
        rule.put("processors", Arrays.asList(processor));
        save(rule);

        // The profile ties the action id and the two entity names to the rule by dmrName and
        // dmrVersion, so transform can find the rule from the action id.
        DynamicEntity profile = DynamicEntityModel.createDynamicEntity("DataInheritanceProfile");
        profile.put("domainId", "/");
        profile.put("actionId", actionId);
        profile.put("sourceEntityName", "LookupBook");
        profile.put("destinationEntityName", "LookupBook");
        profile.put("dmrName", actionId);
        profile.put("dmrVersion", 1L);
        save(profile);
    }

    private void save(DynamicEntity entity) throws Exception {
        // The entity joins created only after a save that did not throw, so tearDown deletes only
        // saved entities.
        DynamicEntityModel.saveEntity(entity);
        created.add(entity);
    }
}
