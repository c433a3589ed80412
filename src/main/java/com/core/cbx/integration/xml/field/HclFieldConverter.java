/*
 * Writes an HCL node field as an element whose text is the node's full lineage. When the lookup
 * succeeds, it adds a name attribute taken from the HCL header found by the node's hclId.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class HclFieldConverter extends AbstractFieldConverter {

    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        DynamicEntity hclNode = this.e.getEntity(fieldId);
        if (hclNode != null) {
            writer.startNode(fieldId);
            try {
                DynamicEntity hclEntity = DynamicEntityModel.getEntityHeaderById("Hcl", hclNode.getString("hclId"));
                // A missing header also leaves the name attribute out, while the lineage is still
                // written.
                if (hclEntity != null) {
                    // The attribute is added before setValue, since XStream writers accept
                    // attributes only before the element's content.
                    writer.addAttribute("name", hclEntity.getString("name"));
                }
            } catch (Exception e) {
                //in case cannot load the HCL name, log it and go on without the name
                logger.warn("WARN", "Failed to find HCL name by node " + hclNode.getString("fullLineage"), e);
            }
            writer.setValue(hclNode.getString("fullLineage"));
            writer.endNode();
        }
    }
}
