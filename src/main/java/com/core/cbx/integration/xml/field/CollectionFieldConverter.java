/*
 * Writes a collection field as one element. For each child it contains an element named after the
 * child's entity, whose content XStream produces with the converter registered for that child.
 */
package com.core.cbx.integration.xml.field;

import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class CollectionFieldConverter extends AbstractFieldConverter {
	@Override
	public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
		String fieldId = fieldDef.getFieldId();
		Collection<DynamicEntity> children = e.getEntityCollection(fieldId);
		// A null or empty collection writes no element at all.
		if (CollectionUtils.isNotEmpty(children)) {
			writer.startNode(fieldId);
			for (DynamicEntity child : children) {
				writer.startNode(child.getEntityName());
				context.convertAnother(child);
				writer.endNode();
			}
			writer.endNode();
		}
	}
}
