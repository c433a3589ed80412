/*
 * Installs a throwaway "Holder" entity definition whose single field "domains" is a selection
 * looking up Domain, passing the latest Domain definition along with it. It then asks
 * DefaultValueHelper for the fixed default "Domain:NOT-SAVED" of that field and expects an empty
 * list, so a selection default that finds nothing yields an empty list rather than null. tearDown
 * uninstalls the test definitions and ends the temporary system login after each test.
 */
package com.core.cbx.defaulting;

import static org.junit.Assert.assertEquals;

import com.core.cbx.data.DynamicEntityTestDefinitions;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUpTest;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultValueHelperTest {

    @BeforeClass
    public static void boot() throws Exception {
        BaseStartUpTest.boot();
    }

    @After
    public void tearDown() throws Exception {
        DynamicEntityTestDefinitions.uninstall();
        AuthenticationUtil.systemTempLogout();
    }

    @Test
    public void selectionDefaultBecomesTheListOfTheEntitiesFound() throws Exception {
        // The login opens inside the test, and tearDown closes it even when the test fails.
        AuthenticationUtil.systemTempLogin();
        FieldDefinition domains = new FieldDefinition();
        domains.setFieldId("domains");
        domains.setFieldType("selection");
        domains.setEntityLookup("Domain");
        EntityDefinition holder = new EntityDefinition();
        holder.setEntityName("Holder");
        holder.setEntityVersion(1);
        holder.setFieldDefinitions(Collections.singletonList(domains));
        // Holder and the current Domain definition are installed together for the lookup of the
        // selection field.
        DynamicEntityTestDefinitions.install(holder, EntityDefManager.getLatestEntityDefinition("Domain"));

        // The entity name and version 1 match the Holder definition installed above, and both
        // middle arguments are null.
        Object value = DefaultValueHelper.getFixedDefaultValue(new DynamicEntityImp("Holder", 1), null, null,
                "domains", "Domain:NOT-SAVED");

        // No Domain matches that default, so the list found is empty.
        assertEquals(Collections.emptyList(), value);
    }
}
