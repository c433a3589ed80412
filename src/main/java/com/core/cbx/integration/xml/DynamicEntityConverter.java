/*
 * Lets XStream write DynamicEntity objects as XML by handing each entity's body to
 * EntityMarshaler. The first entity marshalled in a context marks itself as the main one. Only
 * that call, and only in full-XML mode, then adds an appendix node holding every entity it
 * referenced, each written in short form. Reading XML back is not supported.
 */
package com.core.cbx.integration.xml;

import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

public class DynamicEntityConverter implements Converter
{

	private static final String ATTR_IS_MAIN_ENTITY = "isMainEntity";
	private static final String TAG_APPENDIX = "cbx:Appendix";
	private static final String TAG_XMLNS = "xmlns:cbx";
	private static final String NAMESPACE_CBX = "http://www.vendor.example/cbx";
	
	private final boolean toFullXml;
	
	public DynamicEntityConverter()
	{
		this(Boolean.TRUE);
	}
	
	public DynamicEntityConverter(boolean toFullXml)
	{
		this.toFullXml = toFullXml;
	}

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return DynamicEntity.class.isAssignableFrom(clazz);
	}
	
	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		try
		{
			boolean isMainEntity = false;
			// The flag is put into the context only on the first call, so nested entities
			// converted later in the same context find it set and never write their own appendix.
			if (context.get(ATTR_IS_MAIN_ENTITY) == null)
			{
				isMainEntity = true;
				context.put(ATTR_IS_MAIN_ENTITY, isMainEntity);
			}
			
			DynamicEntity e = (DynamicEntity)value;
			EntityMarshaler mainConverter = new EntityMarshaler(e, toFullXml);
			mainConverter.marshal(writer, context);
			
			if (isMainEntity && toFullXml)
			{
				Collection<? extends DynamicEntity> refEntities = mainConverter.getReferencedEntities(context);
				
				if (CollectionUtils.isNotEmpty(refEntities))
				{
					writer.startNode(TAG_APPENDIX);
					writer.addAttribute(TAG_XMLNS, NAMESPACE_CBX);
					
					for (DynamicEntity refEntity : refEntities)
					{
						writer.startNode(refEntity.getEntityName());
						// Appendix entries are marshalled with full XML off, so they set up no
						// reference maps and add no further appendix.
						new EntityMarshaler(refEntity, Boolean.FALSE).marshal(writer, context);
						writer.endNode();
					}
					
					writer.endNode();
				}
			}
		} catch (Exception e)
		{
			// Converter.marshal cannot throw checked exceptions, so failures are wrapped.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		throw new UnsupportedOperationException("Unmarhal() is not supported yet");
	}
}
