/*
 * Writes a text, integer or decimal field as an element holding the entity's string value. Null or
 * empty values write no element, and unmarshal returns null rather than throwing.
 */
package com.core.cbx.integration.xml.field;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.apache.commons.lang.StringUtils;

public class StringFieldConverter extends AbstractFieldConverter {
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        // Number fields are read as strings too, so their text is whatever form getString returns.
        String fieldValue = e.getString(fieldId);
        if (StringUtils.isNotEmpty(fieldValue)) {
            writer.startNode(fieldId);
            writer.setValue(fieldValue);
            writer.endNode();
        }
    }
    
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return null;
    }
}
