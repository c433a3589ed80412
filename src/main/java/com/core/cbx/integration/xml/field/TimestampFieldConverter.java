/*
 * Writes a timestamp field as an element whose text is the value formatted by DateTime.format with
 * the pattern below; a null value writes nothing.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.common.type.DateTime;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class TimestampFieldConverter extends AbstractFieldConverter {
    /**
     * Passed unchanged to DateTime.format for every timestamp this writer emits.
     */
    private static final String XML_FORMAT_TIMESTAMP = "YYYY-MM-DDThh:mm:ss.fffffffff";
    
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        DateTime timestamp = e.getDateTime(fieldId);
        if (timestamp != null) {
            writer.startNode(fieldId);
            writer.setValue(timestamp.format(XML_FORMAT_TIMESTAMP));
            writer.endNode();
        }
    }
}
