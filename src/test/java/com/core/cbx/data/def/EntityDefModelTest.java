package com.core.cbx.data.def;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntityDefModelTest {

    /**
     * Only the part of a field type before "_" decides its kind; entity-link holds an id, not an
     * entity, while collection and selection are both children.
     */
    @Test
    public void fieldTypeRules() {
        assertTrue(EntityDefModel.isEntityType("entity"));
        assertTrue(EntityDefModel.isEntityType("entity-dynamic"));
        // "entity_x" counts as "entity" because only the part before "_" is read. "entity-link"
        // has a different prefix, so it does not count.
        assertTrue(EntityDefModel.isEntityType("entity_x"));
        assertFalse(EntityDefModel.isEntityType("entity-link"));
        assertTrue(EntityDefModel.isEntityLinkFieldType("entity-link"));

        assertTrue(EntityDefModel.isChildrenType("collection"));
        assertTrue(EntityDefModel.isChildrenType("selection"));
        assertFalse(EntityDefModel.isCollectionFieldType("selection"));

        assertTrue(EntityDefModel.isDateFieldType("date_x"));
        // "datetime" is a timestamp type, not a date type.
        assertFalse(EntityDefModel.isDateFieldType("datetime"));
        assertTrue(EntityDefModel.isTimestampFieldType("datetime"));
        assertTrue(EntityDefModel.isTextType("clob"));
        assertTrue(EntityDefModel.isCodelistDataType("codelist"));
        // A null type gives false rather than an exception.
        assertFalse(EntityDefModel.isSelectionFieldType(null));
    }
}
