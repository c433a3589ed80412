/*
 * Writes a codelist-valued field as an element holding its code, name and disabled values. These
 * are followed by any custom fields that the codelist's definition declares and that hold a value.
 * Converters from FieldConverterFactory write those custom fields, nested inside this field's
 * element.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class CodelistFieldConverter extends AbstractFieldConverter {
    
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        DynamicEntity codelist = e.getEntity(fieldId);
        if (codelist == null) {
            return;
        }
        
        writer.startNode(fieldId);
        // These three children are always written, with "" where the codelist lacks the value.
        writeNode(writer, "code", codelist.getString("code", ""));
        writeNode(writer, "name", codelist.getString("name", ""));
        writeNode(writer, "disabled", codelist.getString("disabled", ""));
        EntityDefinition entityDef = null;
        try {
            entityDef = EntityDefManager.getEntityDefinition(codelist.getEntityName(), codelist.getEntityVersion());
            if (entityDef != null) {
                for (FieldDefinition fieldDefi: entityDef.getFieldDefinitions()) {
                    String id = fieldDefi.getFieldId();
                    // Only custom fields with a non-null value are written; other fields of the
                    // codelist are left out.
                    if (EntityDefModel.isCustomFieldId(id) && (codelist.get(id) != null)) {
                        FieldConverter converter = FieldConverterFactory.getFieldConverter(fieldDefi);
                        if (converter != null) {
                            // Passing false keeps the nested converters from adding the codelist's
                            // own references to the context maps.
                            converter.setEntity(codelist, Boolean.FALSE);
                            converter.marshal(writer, context);
                        }
                    }
                }
            }
        } catch (DataException e) {
            // Failures to look up the definition surface as unchecked exceptions, since marshal
            // cannot declare DataException.
            throw new RuntimeException(e);
        }
        writer.endNode();
    }
    
    private void writeNode(HierarchicalStreamWriter writer, String nodeName, String value) {
        writer.startNode(nodeName);
        writer.setValue(value);
        writer.endNode();
    }
}
