/*
 * Writes one entity's data into an XStream writer: id, version and reference number as attributes,
 * then each field defined for the entity through the converter chosen for its field definition,
 * and for attachments the file bytes. In full-XML mode it makes sure two reference maps exist in
 * the marshalling context before fields are written. getReferencedEntities later reads those maps
 * to list the entities to append, loading partial main entries in full and dropping sub entries
 * already reached through them. marshal and getReferencedEntities must use the same context so
 * that both see the same maps.
 */
package com.core.cbx.integration.xml;

import com.core.cbx.attachment.file.FileManager;
import com.core.cbx.attachment.file.FileManagerFactory;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.CustomFieldDefManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.integration.xml.field.FieldConverter;
import com.core.cbx.integration.xml.field.FieldConverterFactory;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EntityMarshaler
{

	/**
	 * Field ids written as attributes by marshal and therefore skipped in the field loop.
	 */
	public static final Set<String> IDENTIFIER_FIELDS = new HashSet<>(
			Arrays.asList(new String[] { "id", "entityVersion", "refNo" }));

	/**
	 * Context keys of the string-keyed maps of main and sub referenced entities, shared by all
	 * marshalers working in one marshalling context.
	 */
	public static final String KEY_MAIN_ENTITY_MAP = "mainEntityMap";
	public static final String KEY_SUB_ENTITY_MAP = "subEntityMap";

	private final CNTLogger logger = LogFactory.getLogger(EntityMarshaler.class);
	private final boolean toFullXml;
	private final DynamicEntity entity;

	public EntityMarshaler(DynamicEntity entity)
	{
		this(entity, Boolean.TRUE);
	}

	public EntityMarshaler(DynamicEntity entity, boolean toFullXml)
	{
		this.entity = entity;
		this.toFullXml = toFullXml;
	}

	public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) throws DataException
	{
		if (entity == null)
			return;

		// ObjectUtils.toString and defaultString turn a null version, id or reference into an
		// empty attribute rather than failing.
		writer.addAttribute("entityVersion", ObjectUtils.toString(entity.getEntityVersion()));
		writer.addAttribute("id", StringUtils.defaultString(entity.getId()));
		writer.addAttribute("refNo", StringUtils.defaultString(entity.getReference()));

		if (toFullXml)
		{
			setRefMap(context);
		}

		// Write entity data by entity definition and not by DynamicEntity
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
				entity.getEntityVersion());

		// Ids of the custom fields enabled for this entity's domain and name; custom fields and
		// their cache fields outside this set are not written.
		Collection<String> customFieldIds = getInUseCustomIds();

		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions())
		{
			String fieldId = fieldDef.getFieldId();

			// Skip identifier fields (written as attributes) and custom fields,
			// or their cache fields, that are not in use
			if ((IDENTIFIER_FIELDS.contains(fieldId)
					|| (EntityDefModel.isCustomFieldId(fieldId) && !customFieldIds.contains(fieldId))
					|| (EntityDefModel.isCustomCacheField(fieldId) && !customFieldIds
							.contains(getOriginalFieldId(fieldId)))))
			{
				continue;
			}

			// Field definitions with no converter are left out of the XML without any message.
			FieldConverter converter = FieldConverterFactory.getFieldConverter(fieldDef);
			if (converter != null)
			{
				converter.setEntity(entity, toFullXml);
				converter.marshal(writer, context);
			}
		}

		// Handle special case : Attachment, embed the file content
		if (StringUtils.equals(entity.getEntityName(), "Attachment"))
		{
			writer.startNode("fileContent");

			InputStream data = null;
			try
			{
				// The file is located through the file manager for the entity's protocol field and
				// its filePath, and its bytes are converted inside the fileContent node.
				FileManager fileManager = FileManagerFactory.getInstance().getFileManager(entity.getString("protocol"));
				data = fileManager.resolveFile(entity.getString("filePath"));
				if (data != null)
				{
					context.convertAnother(IOUtils.toByteArray(data));
				}
			} catch (IOException e)
			{
				// A read failure is only logged, so the fileContent node is still closed and the
				// entity is still written, just without content.
				logger.error("ERROR", "Failed to load file content", e);
			} finally
			{
				IOUtils.closeQuietly(data);
			}
			writer.endNode();
		}
	}

	private Collection<String> getInUseCustomIds() throws DataException
	{
		Collection<String> results = new HashSet<>();

		DynamicEntity customFieldDef = CustomFieldDefManager.getCustomFieldDef(entity.getHubDomainId(),
				entity.getEntityName());
		if (customFieldDef != null)
		{
			Collection<? extends DynamicEntity> entityCollection = customFieldDef
					.getEntityCollection("custFieldDefItem");
			if (entityCollection != null)
			{
				for (DynamicEntity child : entityCollection)
				{
					// Only items whose enabled flag is true count; a missing flag is treated as
					// false.
					if (child.getBoolean("enabled", Boolean.FALSE))
					{
						results.add(child.getString("fieldId"));
					}
				}
			}
		}

		return results;
	}

	private String getOriginalFieldId(String customCacheFieldId)
	{
		// Strips a cache suffix, trying FullLineage before Name: abcFullLineage and abcName both
		// give abc, and an id with neither suffix comes back unchanged.
		String result = customCacheFieldId, postFixName = "Name", postFixLineage = "FullLineage";

		if (customCacheFieldId.endsWith(postFixLineage))
		{
			result = customCacheFieldId.substring(0, customCacheFieldId.length() - postFixLineage.length());
		} else if (customCacheFieldId.endsWith(postFixName))
		{
			result = customCacheFieldId.substring(0, customCacheFieldId.length() - postFixName.length());
		}
		return result;
	}

	private void setRefMap(DataHolder context)
	{
		@SuppressWarnings("unchecked")
		Map<String, DynamicEntity> mainRefMap = (Map<String, DynamicEntity>) context.get(KEY_MAIN_ENTITY_MAP);
		// Maps are created only when absent, so nested marshalers in the same context reuse the
		// ones created first.
		if (mainRefMap == null)
		{
			mainRefMap = new HashMap<>();
			context.put(KEY_MAIN_ENTITY_MAP, mainRefMap);
		}

		@SuppressWarnings("unchecked")
		Map<String, DynamicEntity> subRefMap = (Map<String, DynamicEntity>) context.get(KEY_SUB_ENTITY_MAP);
		if (subRefMap == null)
		{
			subRefMap = new HashMap<>();
			context.put(KEY_SUB_ENTITY_MAP, subRefMap);
		}
	}

	public Collection<? extends DynamicEntity> getReferencedEntities(DataHolder context) throws DataException
	{
		// Short-form marshalers never collect references and return null, which callers must allow
		// for.
		if (!toFullXml)
			return null;

		Collection<DynamicEntity> results = new ArrayList<>();
		Collection<String> refIds = new HashSet<>(); // For filtering out duplicated children

		@SuppressWarnings("unchecked")
		Map<String, DynamicEntity> mainRefMap = (Map<String, DynamicEntity>) context.get(KEY_MAIN_ENTITY_MAP);
		if (MapUtils.isNotEmpty(mainRefMap))
		{
			for (DynamicEntity e : mainRefMap.values())
			{
				DynamicEntity full = e;
				// Partial entries are reloaded by name and id, so the appendix holds complete
				// entities and their child ids can be walked.
				if (!full.isFullEntity())
				{
					full = DynamicEntityModel.getFullEntity(full.getEntityName(), full.getId());
				}
				results.add(full);
				parseAllRefIds(full, refIds);
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, DynamicEntity> subRefMap = (Map<String, DynamicEntity>) context.get(KEY_SUB_ENTITY_MAP);
		if (MapUtils.isNotEmpty(subRefMap))
		{
			for (DynamicEntity e : subRefMap.values())
			{
				// A sub entry is skipped when its id was already seen among the main entities or
				// their children, or among sub entries added earlier.
				if (!refIds.contains(e.getId()))
				{
					results.add(e);
					parseAllRefIds(e, refIds);
				}
			}
		}
		return results;
	}

	private void parseAllRefIds(DynamicEntity e, Collection<String> refIds) throws DataException
	{
		// Records the entity's own id, then recurses through every collection-type field of its
		// definition, so the ids of all nested children are recorded too.
		refIds.add(e.getId());

		for (FieldDefinition fieldDef : EntityDefModel
				.getEntityDefinition(e.getEntityName(), e.getEntityVersion().intValue()).getFieldDefinitions())
		{
			if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType()))
			{
				Collection<DynamicEntity> children = e.getEntityCollection(fieldDef.getFieldId());
				if (CollectionUtils.isNotEmpty(children))
				{
					for (DynamicEntity child : children)
					{
						parseAllRefIds(child, refIds);
					}
				}
			}
		}
	}
}
