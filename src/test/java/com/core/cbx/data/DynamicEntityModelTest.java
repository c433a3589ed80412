/*
 * Tests entity creation, the XML round trip and the refusal of unknown names in
 * DynamicEntityModel, against the test definitions that setUp installs and tearDown uninstalls for
 * the class.
 */
package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicEntityModelTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Installs the Item and Vendor definitions the tests create, once for the class.
        DynamicEntityTestDefinitions.install();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DynamicEntityTestDefinitions.uninstall();
    }

    /**
     * A new entity takes the latest definition version and is marked new.
     */
    @Test
    public void createDynamicEntityOfLatestVersion() throws Exception {
        DynamicEntity item = DynamicEntityModel.createDynamicEntity("Item");
        assertEquals("Item", item.getEntityName());
        assertEquals(Integer.valueOf(1), item.getEntityVersion());
        assertTrue(item.isNewEntity());
    }

    /**
     * A managed reference is written in full once, and its XML reads back.
     */
    @Test
    public void anEntityWithAManagedReferenceRoundTripsThroughXml() throws Exception {
        // The field definition is shared, so it is marked managed only for this test and reset in
        // finally, leaving other tests with an unmanaged vendor field.
        FieldDefinition vendorField = EntityDefManager.getFieldDefinition("Item", 1, "vendor");
        vendorField.setManaged(true);
        try {
            DynamicEntity vendor = DynamicEntityModel.createDynamicEntity("Vendor");
            // The vendor is never saved; the id is set directly so the read-back entity can be
            // checked for it.
            vendor.setId("vendor-1");
            DynamicEntity item = DynamicEntityModel.createDynamicEntity("Item");
            item.put("code", "I-1");
            item.put("vendor", vendor);

            // The XML is read back as Item version 1 without validation.
            DynamicEntity read = DynamicEntityModel.toDynamicEntityWithoutValidation("Item", 1,
                    DynamicEntityModel.getEntityAsXml(item));
            assertEquals("vendor-1", read.getEntity("vendor").getId());
        } finally {
            vendorField.setManaged(false);
        }
    }

    /**
     * An entity name without a definition is a DataException, not a null entity.
     */
    @Test
    public void unknownEntityNameIsRejected() {
        try {
            DynamicEntityModel.createDynamicEntity("NoSuchEntity");
            fail("DataException expected");
        } catch (DataException e) {
            // The message must name the unknown entity; it is also the assertion text if the check
            // fails.
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchEntity"));
        }
    }
}
