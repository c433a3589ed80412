/*
 * Lets the SQL provider tests run with no database. By reflection it swaps the definitions map in
 * EntityDefManager for a two-entity set, Item and Vendor. It also sets DaoFactory to Oracle with
 * 30-character name limits. install(EntityDefinition...) first stores the replaced values in
 * saved, and uninstall writes them back, so each uninstall needs an install before it.
 */
package com.core.cbx.data;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.database.DaoFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A small "Item" definition (product table CNT_ITEM, custom table CNT_ITEM_CUST) put straight into
 * EntityDefManager, and an Oracle DaoFactory setting, so SQL can be built without a database.
 */
public final class DynamicEntityTestDefinitions {

    /**
     * Index 0 holds the definitions map, and indexes 1 to 3 hold dbType, maxTableNameLength and
     * maxColumnNameLength. This is the order uninstall reads them in.
     */
    private static Object[] saved;

    private DynamicEntityTestDefinitions() {
    }

    public static void install() throws Exception {
        EntityDefinition item = new EntityDefinition();
        item.setEntityName("Item");
        item.setEntityVersion(1);
        item.setType("main");
        item.setProductTableName("CNT_ITEM");
        item.setCustomTableName("CNT_ITEM_CUST");
        List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
        fields.add(field("id", "id", "ID", true, null));
        // Marked as a product field, so it goes to CNT_ITEM. custText1, passed false, goes to
        // CNT_ITEM_CUST.
        fields.add(field("revision", "integer", "REVISION", true, null));
        fields.add(field("code", "string", "CODE", true, null));
        // Lookup "Vendor" with column VENDOR_ID, so the value stored for this field is the
        // vendor's id.
        fields.add(field("vendor", "entity", "VENDOR_ID", true, "Vendor"));
        fields.add(field("custText1", "string", "CUST_TEXT1", false, null));
        FieldDefinition lines = field("lines", "collection", null, true, "ItemLine");
        // field copies the field type into the column type, so the column type is cleared here to
        // leave the collection with no column.
        lines.setColumnType(null);
        fields.add(lines);
        item.setFieldDefinitions(fields);

        // Gives the "Vendor" lookup of Item a definition to resolve to. It has only an id.
        EntityDefinition vendor = new EntityDefinition();
        vendor.setEntityName("Vendor");
        vendor.setEntityVersion(1);
        vendor.setProductTableName("CNT_VENDOR");
        List<FieldDefinition> vendorFields = new ArrayList<FieldDefinition>();
        vendorFields.add(field("id", "id", "ID", true, null));
        vendor.setFieldDefinitions(vendorFields);

        // Called before the DaoFactory fields change, so saved still holds their earlier values.
        install(item, vendor);
        set(DaoFactory.getInstance(), "dbType", "oracle");
        set(DaoFactory.getInstance(), "maxTableNameLength", 30);
        set(DaoFactory.getInstance(), "maxColumnNameLength", 30);
    }

    /** Puts the given definitions, and only them, into EntityDefManager. */
    public static void install(EntityDefinition... defs) throws Exception {
        // Captured before anything is set, which lets uninstall restore the exact prior state.
        saved = new Object[] {get(EntityDefManager.getInstance(), "definitions"), get(DaoFactory.getInstance(), "dbType"),
            get(DaoFactory.getInstance(), "maxTableNameLength"), get(DaoFactory.getInstance(), "maxColumnNameLength")};
        Map<String, SortedMap<Integer, EntityDefinition>> definitions =
                new HashMap<String, SortedMap<Integer, EntityDefinition>>();
        for (EntityDefinition def : defs) {
            // Each entity name maps to one version. A later definition with the same name replaces
            // an earlier one.
            SortedMap<Integer, EntityDefinition> versions = new TreeMap<Integer, EntityDefinition>();
            versions.put(def.getEntityVersion(), def);
            definitions.put(def.getEntityName(), versions);
        }
        set(EntityDefManager.getInstance(), "definitions", definitions);
    }

    /** Puts back what install found, so tests that boot the database are not disturbed. */
    public static void uninstall() throws Exception {
        // Same order as indexes 1 to 3 of saved, hence saved[i + 1].
        String[] names = {"dbType", "maxTableNameLength", "maxColumnNameLength"};
        for (int i = 0; i < names.length; i++) {
            set(DaoFactory.getInstance(), names[i], saved[i + 1]);
        }
        set(EntityDefManager.getInstance(), "definitions", saved[0]);
    }

    private static FieldDefinition field(String fieldId, String fieldType, String columnName, boolean product,
            String entityLookup) {
        FieldDefinition fieldDef = new FieldDefinition();
        fieldDef.setFieldId(fieldId);
        fieldDef.setFieldType(fieldType);
        fieldDef.setColumnName(columnName);
        // The column type is the field type, which is what the provider's jdbcType mapping is
        // keyed on.
        fieldDef.setColumnType(fieldType);
        fieldDef.setProductField(product);
        fieldDef.setEntityLookup(entityLookup);
        return fieldDef;
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, and setAccessible opens private
        // fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
