/*
 * Writes a date field as an element whose text is the value formatted by DateTime.format with the
 * pattern below; a null date writes nothing.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.common.type.DateTime;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DateFieldConverter extends AbstractFieldConverter {
    /**
     * Passed unchanged to DateTime.format for every date this writer emits.
     */
    private static final String XML_FORMAT_DATE = "YYYY-MM-DD";
    
    @Override
    public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
        String fieldId = fieldDef.getFieldId();
        DateTime date = e.getDateTime(fieldId);
        if (date != null) {
            writer.startNode(fieldId);
            writer.setValue(date.format(XML_FORMAT_DATE));
            writer.endNode();
        }
    }
}
