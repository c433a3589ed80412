/*
 * Contract for writing one field of a dynamic entity to XML through XStream. setEntity supplies
 * the entity and the full-XML flag and must be called before marshal, which writes the field.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public interface FieldConverter {
    void setEntity(DynamicEntity e, boolean toFullXml);
    void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
    Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
}
