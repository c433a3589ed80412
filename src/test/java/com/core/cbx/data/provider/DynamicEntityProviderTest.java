/*
 * Checks the SQL text that DynamicEntityProvider builds for the "Item" definition. setUp installs
 * that definition with DynamicEntityTestDefinitions and tearDown restores the earlier state. Each
 * statement goes through flat before comparison, so only tokens and their order matter, not line
 * breaks or indentation.
 */
package com.core.cbx.data.provider;

import static org.junit.Assert.assertEquals;

import com.core.cbx.data.DynamicEntityTestDefinitions;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicEntityProviderTest {

    /**
     * JUnit 4 builds a new test instance, and so a new provider, for each test method.
     */
    private final DynamicEntityProvider provider = new DynamicEntityProvider();

    @BeforeClass
    public static void setUp() throws Exception {
        // Must run before any provider call, since the provider resolves "Item" and its tables
        // through EntityDefManager.
        DynamicEntityTestDefinitions.install();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        DynamicEntityTestDefinitions.uninstall();
    }

    /**
     * Product fields only, in definition order; an entity field binds the id of the entity it
     * holds, and the child collection has no column.
     */
    @Test
    public void insertBindsProductFields() throws Exception {
        DynamicEntity vendor = new DynamicEntityImp("Vendor", 1);
        vendor.setId("v1");
        DynamicEntity item = new DynamicEntityImp("Item", 1);
        item.setId("i1");
        item.put("code", "A");
        // Holds the vendor entity, which the insert binds as vendor.id.
        item.put("vendor", vendor);

        // Product columns appear in definition order. custText1 belongs to the custom table and
        // lines has no column. The jdbcType follows the column type: id and entity give CHAR,
        // integer gives NUMERIC and string gives NVARCHAR.
        assertEquals("INSERT INTO CNT_ITEM (ID, REVISION, CODE, VENDOR_ID) VALUES "
                + "(#{id, javaType=java.lang.Object, jdbcType=CHAR}, #{revision, javaType=java.lang.Object, "
                + "jdbcType=NUMERIC}, #{code, javaType=java.lang.Object, jdbcType=NVARCHAR}, "
                + "#{vendor.id, javaType=java.lang.Object, jdbcType=CHAR})",
                flat(provider.getInsertProductFieldsSQL(item)));
        // The custom-table insert puts ID, DOMAIN_ID and REF_ENTITY_NAME before the custom fields.
        assertEquals("INSERT INTO CNT_ITEM_CUST (ID, DOMAIN_ID, REF_ENTITY_NAME, CUST_TEXT1) VALUES "
                + "(#{id, jdbcType=CHAR}, #{domainId, jdbcType=NVARCHAR}, #{entityName, jdbcType=NVARCHAR}, "
                + "#{custText1, javaType=java.lang.Object, jdbcType=NVARCHAR})",
                flat(provider.getInsertCustomFieldsSQL(item)));
    }

    /**
     * An update writes the modified product fields and the revision, keyed by id.
     */
    @Test
    public void updateWritesModifiedFieldsAndRevision() throws Exception {
        DynamicEntity item = new DynamicEntityImp("Item", 1);
        item.setId("i1");
        item.put("code", "A");
        item.put("vendor", null);
        // The earlier puts become originals. Only the change of code to "B" is tracked, so vendor
        // is not written and REVISION is written along with it.
        item.setInitiated();
        item.put("code", "B");

        assertEquals("UPDATE CNT_ITEM SET REVISION = #{revision, javaType=java.lang.Object, jdbcType=NUMERIC}, "
                + "CODE = #{code, javaType=java.lang.Object, jdbcType=NVARCHAR} WHERE (ID = #{id, jdbcType=CHAR})",
                flat(provider.getUpdateProductFieldsSQL(item)));
    }

    /**
     * The criterion select reads both tables joined on ID, each field under its field id.
     */
    @Test
    public void selectByCriterion() throws Exception {
        Criterion criterion = new Criterion("Item");
        criterion.addRestriction(Restriction.eq("code", "A"));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("criterion", criterion);

        // t0_ is CNT_ITEM and t1_ is CNT_ITEM_CUST. Only the text up to WHERE is compared, so the
        // restriction's rendering is left unchecked.
        String sql = flat(provider.getSQLByCriterion(params));
        assertEquals("SELECT 'Item' as \"entityName\", t0_.ID as \"id\", t0_.REVISION as \"revision\", "
                + "t0_.CODE as \"code\", t0_.VENDOR_ID as \"vendor\", t1_.CUST_TEXT1 as \"custText1\" "
                + "FROM CNT_ITEM t0_ INNER JOIN CNT_ITEM_CUST t1_ on t0_.ID = t1_.ID WHERE",
                sql.substring(0, sql.indexOf(" WHERE") + 6));
    }

    private static String flat(String sql) {
        // Collapses every run of whitespace to one space and trims the ends.
        return sql.replaceAll("\\s+", " ").trim();
    }
}
