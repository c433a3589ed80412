package com.core.cbx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicEntityModelTest {

    /**
     * The definitions and DaoFactory settings are installed once for the class and restored after
     * it, because EntityDefManager and DaoFactory are shared instances that other test classes
     * also read.
     */
    @BeforeClass
    public static void setUp() throws Exception {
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
        // Version 1 is the only version installed for "Item", so it is also the latest.
        assertEquals(Integer.valueOf(1), item.getEntityVersion());
        assertTrue(item.isNewEntity());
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
            assertTrue(e.getMessage(), e.getMessage().contains("NoSuchEntity"));
        }
    }
}
