/*
 * Writes a reference field as an element that wraps a compact reference to the linked entity. In
 * full-XML mode it also records that entity on the context when it belongs to a different module
 * from the owning entity.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.lang.StringUtils;

public class EntityFieldConverter extends AbstractFieldConverter {
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        DynamicEntity fieldEntity = this.e.getEntity(fieldId);
        if (fieldEntity != null) {
            writer.startNode(fieldId);
            // The child element carries only the entityVersion, id and refNo attributes, not the
            // linked entity's fields.
            writeEntityNode(writer, fieldEntity);
            writer.endNode();
        }
        
        try {
            //put external references, if converted to full XML
            if (fieldEntity != null
                    && !StringUtils.equals(EntityDefManager.getModuleCodeByEntityName(e.getEntityName()),
                                           EntityDefManager.getModuleCodeByEntityName(fieldEntity.getEntityName()))) {
                // Linked entities from the same module are not recorded, and putRefEntityToContext
                // also checks toFullXml.
                putRefEntityToContext(context, fieldEntity);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Returns null instead of throwing as the base class does.
        return null;
    }
}
