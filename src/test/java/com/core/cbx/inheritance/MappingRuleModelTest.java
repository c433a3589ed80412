/*
 * Round-trips a DataMappingRule through MappingRuleModel to a dynamic entity and back, checking
 * that the effective date keeps its milliseconds: 1234567890123 ms ends in 123 ms, which a
 * conversion to whole seconds would drop. The backend boots once for the class; the test installs
 * bare definitions of DataMappingRule and FieldMappingRule, version 1 with no fields, and the
 * After hook uninstalls them.
 */
package com.core.cbx.inheritance;

import static org.junit.Assert.assertEquals;

import com.core.cbx.data.DynamicEntityTestDefinitions;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.inheritance.entity.DataMappingRule;
import com.core.cbx.inheritance.entity.SectionMappingRule;
import com.core.cbx.startup.BaseStartUpTest;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MappingRuleModelTest {

    @BeforeClass
    public static void boot() throws Exception {
        BaseStartUpTest.boot();
    }

    @After
    public void tearDown() throws Exception {
        DynamicEntityTestDefinitions.uninstall();
    }

    @Test
    public void effectiveDateKeepsItsMillisecondsThroughTheEntity() throws Exception {
        DynamicEntityTestDefinitions.install(definition("DataMappingRule"), definition("FieldMappingRule"));
        DataMappingRule rule = new DataMappingRule();
        rule.setMappingId("dmr1");
        rule.setEffectiveDate(new Date(1234567890123L));
        SectionMappingRule root = new SectionMappingRule();
        root.setSectionMappingId("root");
        rule.setRootSectionMappingRule(root);

        DataMappingRule back = MappingRuleModel.convertToDataMappingRule(MappingRuleModel.convertToDynamicEntity(rule));

        assertEquals(rule.getEffectiveDate(), back.getEffectiveDate());
    }

    private static EntityDefinition definition(String entityName) {
        EntityDefinition def = new EntityDefinition();
        def.setEntityName(entityName);
        def.setEntityVersion(1);
        // An empty, non-null field list.
        def.setFieldDefinitions(new ArrayList<FieldDefinition>());
        return def;
    }
}
