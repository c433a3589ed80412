/*
 * Exercises DynamicEntityImp on its own, with no database: typed getters, change tracking, copy
 * and clone, equality, and serialization. loaded builds an "Item" with an id, name "old" and
 * revision 3, then calls setInitiated. Puts after that call are tracked against these values as
 * originals, while puts before it are not tracked at all. Most tests start from loaded and then
 * check which flags and value maps a sequence of puts leaves behind.
 */
package com.core.cbx.data.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.common.type.DateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DynamicEntityImpTest {

    /**
     * Values put before setInitiated become the baseline. Only later puts count as modifications.
     */
    private static DynamicEntityImp loaded(String id) {
        DynamicEntityImp e = new DynamicEntityImp("Item", 1);
        e.put("id", id);
        e.put("name", "old");
        e.put("revision", 3L);
        e.setInitiated();
        return e;
    }

    @Test
    public void typedGettersConvertStoredValues() {
        DynamicEntityImp e = new DynamicEntityImp("Item", 1);
        // Integer 7 must read back as Long 7 and as BigDecimal 7.
        e.put("qty", Integer.valueOf(7));
        // Surrounding spaces are trimmed, so " 12 " reads as 12.
        e.put("count", " 12 ");
        // The string form keeps the scale, giving "1.50" rather than "1.5".
        e.put("price", new BigDecimal("1.50"));
        e.put("flag", "true");
        // A numeric 0 reads as false.
        e.put("numFlag", Integer.valueOf(0));
        e.put("date", "2020-01-02 03:04:05");
        e.put("ref", "some-id");

        assertEquals(Long.valueOf(7L), e.getLong("qty"));
        assertEquals(Long.valueOf(12L), e.getLong("count"));
        // An absent field returns the supplied default.
        assertEquals(Long.valueOf(1L), e.getLong("missing", 1L));
        assertEquals("1.50", e.getString("price"));
        assertEquals(new BigDecimal("7"), e.getBigDecimal("qty"));
        assertEquals(Boolean.TRUE, e.getBoolean("flag"));
        assertEquals(Boolean.FALSE, e.getBoolean("numFlag"));
        assertEquals(Boolean.TRUE, e.getBoolean("missing", Boolean.TRUE));
        assertEquals(new DateTime("2020-01-02 03:04:05"), e.getDateTime("date"));
        // The field holds a plain String key, so no entity is returned for it.
        assertNull("a field holding only a key has no entity", e.getEntity("ref"));
    }

    @Test
    public void putsBeforeInitiatedAreNotTracked() {
        DynamicEntityImp e = new DynamicEntityImp("Item", 1);
        e.put("name", "a");
        assertFalse(e.isModifiedEntity());
        assertTrue(e.getModifiedValueMap().isEmpty());
    }

    @Test
    public void changeKeepsFirstOriginalAndLatestValue() {
        DynamicEntityImp e = loaded("1");
        // Two puts: the original keeps the first value, "old", and the modified map keeps the
        // last, "new".
        e.put("name", "mid");
        e.put("name", "new");
        assertTrue(e.isModifiedEntity());
        assertEquals("old", e.getOriginalValueMap().get("name"));
        assertEquals("new", e.getModifiedValueMap().get("name"));
    }

    @Test
    public void puttingSameValueIsNoChange() {
        DynamicEntityImp e = loaded("1");
        // Putting the value already held records no change.
        e.put("name", "old");
        assertFalse(e.isModifiedEntity());
    }

    @Test
    public void revertingToOriginalDropsFieldChange() {
        DynamicEntityImp e = loaded("1");
        e.put("name", "new");
        // Putting back the original value removes the field from both the original map and the
        // modified map.
        e.put("name", "old");
        assertFalse(e.getModifiedValueMap().containsKey("name"));
        assertFalse(e.getOriginalValueMap().containsKey("name"));
    }

    @Test
    public void clearModifiedFlagResetsNewAndModifiedButNotDeleted() {
        DynamicEntityImp e = loaded("1");
        e.setNewEnity();
        e.put("name", "new");
        e.setDeletedEntity();
        // Resets the new and modified flags and empties the modified map, but the deleted flag
        // stays set.
        e.clearModifiedFlag();
        assertFalse(e.isNewEntity());
        assertFalse(e.isModifiedEntity());
        assertTrue(e.isDeletedEntity());
        assertTrue(e.getModifiedValueMap().isEmpty());
    }

    @Test
    public void fullEntityModifiedSeesChangedChild() {
        DynamicEntityImp parent = loaded("1");
        DynamicEntityImp child = loaded("2");
        List<DynamicEntity> children = new ArrayList<DynamicEntity>();
        children.add(child);
        parent.put("items", children);
        // Cleared after the collection put, so only the child's later change can count.
        parent.clearModifiedFlag();
        assertFalse(parent.isFullEntityModified());
        child.put("name", "new");
        // A change inside a child collection shows up in the full-entity check only, and the
        // parent's own modified flag stays false.
        assertTrue(parent.isFullEntityModified());
        assertFalse(parent.isModifiedEntity());
    }

    @Test
    public void originalHeaderHasOriginalValuesWithoutCollections() {
        DynamicEntityImp e = loaded("1");
        e.put("items", new ArrayList<DynamicEntity>());
        e.put("name", "new");
        // The header carries the original values and leaves out the collection. getCurrentHeader
        // gives the current values.
        DynamicEntity header = e.getOriginalHeader();
        assertEquals("old", header.getString("name"));
        assertFalse(header.containsKey("items"));
        assertEquals("new", e.getCurrentHeader().getString("name"));
    }

    @Test
    public void copyIsNewWithoutIdAndCopiesChildren() {
        DynamicEntityImp parent = loaded("1");
        DynamicEntityImp child = loaded("2");
        List<DynamicEntity> children = new ArrayList<DynamicEntity>();
        children.add(child);
        parent.put("items", children);

        // The copy is new, has no id, has revision 0 and keeps the other values. Its child is also
        // new and has no id.
        DynamicEntity copy = parent.copy();
        assertTrue(copy.isNewEntity());
        assertNull(copy.getId());
        assertEquals(Long.valueOf(0L), copy.getRevision());
        assertEquals("old", copy.getString("name"));
        DynamicEntity copiedChild = copy.getEntityCollection("items").iterator().next();
        assertTrue(copiedChild.isNewEntity());
        assertNull(copiedChild.getId());
    }

    @Test
    public void cloneKeepsIdAndDoesNotShareChildren() {
        DynamicEntityImp parent = loaded("1");
        List<DynamicEntity> children = new ArrayList<DynamicEntity>();
        children.add(loaded("2"));
        parent.put("items", children);

        // The clone keeps the id, so it equals the parent. Its children are separate objects, so
        // changing one leaves the original child's name "old".
        DynamicEntity clone = parent.clone();
        assertEquals(parent, clone);
        clone.getEntityCollection("items").iterator().next().put("name", "changed");
        assertEquals("old", children.get(0).getString("name"));
    }

    @Test
    public void equalityIsByEntityNameAndId() {
        DynamicEntityImp a = loaded("1");
        DynamicEntityImp b = loaded("1");
        b.put("name", "other");
        // Equal by entity name and id with the same hash code, even though the names differ.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(new DynamicEntityImp("Other", 1)));
        // Two new "Item" entities without ids are not equal to each other.
        assertFalse(new DynamicEntityImp("Item", 1).equals(new DynamicEntityImp("Item", 1)));
    }

    @Test
    public void serializationKeepsValuesAndFlags() throws Exception {
        DynamicEntityImp e = loaded("1");
        e.put("name", "new");
        e.setFullEntity(true);

        // A round trip through Java serialization keeps the values, the modified and full-entity
        // flags, and the original value map.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(e);
        out.close();
        DynamicEntity read = (DynamicEntity) new ObjectInputStream(
                new ByteArrayInputStream(bos.toByteArray())).readObject();

        assertEquals("Item", read.getEntityName());
        assertEquals("new", read.getString("name"));
        assertTrue(read.isModifiedEntity());
        assertTrue(read.isFullEntity());
        assertEquals("old", read.getOriginalValueMap().get("name"));
    }
}
