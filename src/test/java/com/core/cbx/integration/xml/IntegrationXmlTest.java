package com.core.cbx.integration.xml;

import static com.core.cbx.security.LoginTestSupport.delete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.NewDoc;
import com.core.cbx.action.actionContext.SaveDoc;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.LoginTestSupport;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The integration XML of a saved lookup book: its fields, its entries and lookups, and of the
 * lookups' custom fields only those the CustFieldDef of the domain enables.
 */
public class IntegrationXmlTest {

    private static final String PASSWORD = "integration-xml-test-password";

    @Test
    public void aSavedBookIsWrittenWithItsChildrenAndItsEnabledCustomFields() throws Exception {
        LoginTestSupport.boot();
        LoginTestSupport.setPlainPassword("system", PASSWORD);
        ActionDispatcher.execute(new Login("system", PASSWORD));
        try {
            DynamicEntity custFieldDef = DynamicEntityModel.createDynamicEntity("CustFieldDef");
            custFieldDef.put("domainId", "/");
            custFieldDef.put("applyToEntity", "Lookup");
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("CustFieldDefItem");
            item.put("fieldId", "custText1");
            item.put("enabled", Boolean.TRUE);
            custFieldDef.put("custFieldDefItem", new ArrayList<DynamicEntity>(Arrays.asList(item)));
            DynamicEntityModel.saveEntity(custFieldDef);
            CustomFieldDefManager.removeCustomFieldDefFromCache("/", "Lookup");

            NewDoc newDoc = new NewDoc("LookupBook");
            ActionDispatcher.execute(newDoc);
            DynamicEntity book = (DynamicEntity) newDoc.getResultValue("docEntity");
            book.putValue("name", "Integration XML book");
            DynamicEntity entry = DynamicEntityModel.createDynamicEntity("LookupBookEntry");
            entry.put("name", "integration entry");
            book.put("entries", new ArrayList<DynamicEntity>(Arrays.asList(entry)));
            DynamicEntity lookup = DynamicEntityModel.createDynamicEntity("Lookup");
            lookup.put("custText1", "enabled value");
            lookup.put("custText2", "disabled value");
            book.put("lookups", new ArrayList<DynamicEntity>(Arrays.asList(lookup)));
            ActionDispatcher.execute(new SaveDoc(book));

            DynamicEntity saved = DynamicEntityModel.getFullEntity("LookupBook", book.getId());
            String xml = DynamicEntityModel.toFullXml(saved);
            assertTrue(xml, xml.startsWith("<LookupBook entityVersion=\"1\" id=\"" + book.getId() + "\""));
            assertTrue(xml, xml.contains("<name>Integration XML book</name>"));
            assertTrue(xml, xml.contains("<docStatus>active</docStatus>"));
            assertTrue(xml, xml.matches("(?s).*<entries>\\s*<LookupBookEntry [^>]*>.*<name>integration entry</name>.*"));
            assertTrue(xml, xml.contains("<custText1>enabled value</custText1>"));
            assertFalse(xml, xml.contains("custText2"));
            assertEquals(xml, DynamicEntityModel.toLightXml(saved));
        } finally {
            delete("CustFieldDef", Restriction.eq("applyToEntity", "Lookup"));
            CustomFieldDefManager.removeCustomFieldDefFromCache("/", "Lookup");
            AuthenticationUtil.logout();
        }
    }
}
