/*
 * Builds a DynamicEntity from the XML node the reader is on. The node name is the entity name, the
 * id and version come from attributes, and each child node is a field handed to the field
 * converter chosen from the entity definition.
 */
package com.core.cbx.integration.xml;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.integration.xml.field.FieldConverter;
import com.core.cbx.integration.xml.field.FieldConverterFactory;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class EntityUnmarshaler
{
	private final CNTLogger logger = LogFactory.getLogger(EntityUnmarshaler.class);

	/**
	 * Reads the current entity node and passes each non-empty field node to its
	 * field converter.
	 * 
	 * @param reader
	 * @param context
	 * @return the created entity
	 */
	public DynamicEntity unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		try
		{
			String entityName = reader.getNodeName();
			// A missing or non-numeric version attribute falls back to 1, and a missing id becomes
			// an empty string.
			Integer entityVer = NumberUtils.toInt(reader.getAttribute("entityVersion"), 1);
			String id = StringUtils.defaultString(reader.getAttribute("id"));

			DynamicEntity e = DynamicEntityModel.createDynamicEntity(entityName, entityVer, false, false);
			e.setId(id);
			
			// Store here for field converter or following unmarshal ref
			context.put(entityName + "." + id, e);

			while (reader.hasMoreChildren())
			{
				reader.moveDown();

				String fieldId = reader.getNodeName();
				String fieldValue = reader.getValue();

				// A field node is processed if it has child nodes or non-blank text; empty leaf
				// nodes leave the field unset.
				if (reader.hasMoreChildren() || StringUtils.isNotBlank(fieldValue))
				{
					FieldDefinition fieldDef = EntityDefManager.getFieldDefinition(entityName, entityVer, fieldId);

					if (fieldDef == null)
					{
						logger.error("ERROR", "Not found field definition for " + entityName + "." + fieldId);
						// Moving up before continue keeps the reader balanced, since the moveUp at
						// the end of the loop is skipped; without it the next child would be read
						// one level too deep.
						reader.moveUp();
						continue;
					}
					
					FieldConverter converter = FieldConverterFactory.getFieldConverter(fieldDef);
					if (converter != null)
					{
						converter.unmarshal(reader, context);
					}
				}

				reader.moveUp();
			}
			return e;
		} catch (DataException e)
		{
			// A DataException from definition lookup or entity creation is wrapped because the
			// method declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
