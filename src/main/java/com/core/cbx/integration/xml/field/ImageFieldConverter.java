/*
 * Writes an image or attachment field by embedding the whole linked entity, converted by XStream,
 * inside an element named after its entity type.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ImageFieldConverter extends AbstractFieldConverter {

    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        // Unlike the other writers, this one writes the field element even when the field is
        // empty.
        writer.startNode(fieldId);
        DynamicEntity image = e.getEntity(fieldId);
        if (image != null) {
            writer.startNode(image.getEntityName());
            context.convertAnother(image);
            writer.endNode();
        }
        writer.endNode();
    }
}
