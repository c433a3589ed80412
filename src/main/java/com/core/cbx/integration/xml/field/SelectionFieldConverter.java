/*
 * Writes a multi-selection field as one element that lists a compact reference for each
 * selection's "ref" entity. In full-XML mode it also records each referenced entity from another
 * module on the context.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SelectionFieldConverter extends AbstractFieldConverter {
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        Collection<DynamicEntity> selections = e.getEntityCollection(fieldId);
        if (CollectionUtils.isNotEmpty(selections)) {
            writer.startNode(fieldId);
            for (DynamicEntity selection : selections) {
                DynamicEntity refEntity = selection.getEntity("ref");
                // References sit directly inside the field element with no wrapper per selection;
                // a selection with no ref adds nothing.
                writeEntityNode(writer, refEntity);
                
                //put external references, if converted to full XML
                try {
                    // Same module test as EntityFieldConverter: the module codes of the owning
                    // entity and the referenced one are compared, and only entities with a
                    // different code are recorded.
                    if (refEntity != null
                            && !StringUtils.equals(EntityDefManager.getModuleCodeByEntityName(e.getEntityName()),
                                                   EntityDefManager.getModuleCodeByEntityName(refEntity.getEntityName()))) {
                        putRefEntityToContext(context, refEntity);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            writer.endNode();
        }
    }
}
