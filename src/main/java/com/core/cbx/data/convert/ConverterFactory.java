/*
 * Maps field type names to shared converter objects and resolves a field's type to one of them.
 * getInstance creates the single instance lazily under a class lock and calls init, which fills a
 * static map. Several type names share one converter object, so the converters must not hold
 * per-field state. getConverter(String) first reduces a type name to one of the map keys.
 * getConverter(FieldDefinition) adds one rule before that: codelist data types go to the entity
 * converter.
 */
package com.core.cbx.data.convert;

import com.core.cbx.common.convert.BigDecimalConverter;
import com.core.cbx.common.convert.BooleanConverter;
import com.core.cbx.common.convert.ByteArrayConverter;
import com.core.cbx.common.convert.Converter;
import com.core.cbx.common.convert.LongConverter;
import com.core.cbx.common.convert.StringConverter;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.FieldDefinition;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings({"unchecked","rawtypes"})
public final class ConverterFactory
{
    // Set at the end of init so that a second init call returns at once instead of refilling the
    // map; it belongs to the instance while the map is static.
    private boolean initialed;
    
    // Volatile so that the unlocked first null check in getInstance sees an instance written by
    // another thread inside the lock.
    private static volatile ConverterFactory instance;
        
    // Shared by all callers and keyed by normalized type name; a lookup with a key that was never
    // put returns null, and getConverter passes that null on.
    private static FastHashMap converterMap = new FastHashMap();
    
    private ConverterFactory()
    {   
    }
    
    public void init()
    {   
        if (this.initialed)
        {
            return;
        }
        
        StringConverter stringConverter = new StringConverter();
        DateTimeConverter dateTimeConverter = new DateTimeConverter();
        BooleanConverter booleanConverter = new BooleanConverter();
        ByteArrayConverter byteArrayConverter = new ByteArrayConverter();
        LongConverter longConverter = new LongConverter();
        BigDecimalConverter decimalConverter = new BigDecimalConverter();
        EntityConverter entityConverter = new EntityConverter();
        EntityCollectionConverter entityCollectionConverter = new EntityCollectionConverter();
                
        // One StringConverter serves four keys, so id, clob and entity-link values convert the
        // same way as plain strings.
        converterMap.put("string", stringConverter);
        converterMap.put("id", stringConverter);
        converterMap.put("clob", stringConverter);
        converterMap.put("entity-link", stringConverter);
        
        converterMap.put("date", dateTimeConverter);
        converterMap.put("datetime", dateTimeConverter);
        converterMap.put("timestamp", dateTimeConverter);
        
        converterMap.put("boolean", booleanConverter);
        converterMap.put("blob", byteArrayConverter);
                
        converterMap.put("integer", longConverter);
        converterMap.put("decimal", decimalConverter);
                
        // Entity and codelist lookups both land on this one converter, which passes DynamicEntity
        // values through.
        converterMap.put("entity", entityConverter);
        converterMap.put("entity-copied", entityConverter);
        converterMap.put("entity-dynamic", entityConverter);
        
        converterMap.put("collection", entityCollectionConverter);
        converterMap.put("selection", entityCollectionConverter);
                        
        this.initialed = true;
    }
            
    public static ConverterFactory getInstance()
    {
        if (instance == null)
        {
            synchronized (ConverterFactory.class)
            {
                if (instance == null)
                {
                    instance = new ConverterFactory();
                    instance.init();
                }
            }    
        }
        return instance;
    }
    
    public Converter getConverter(String fieldType)
    {
        String lookupType = "";
        // Underscored types are checked for entity types first; any other underscored type keeps
        // only the text before the first underscore. For example, a type "date_x" that
        // isEntityType rejects looks up "date" and gets the DateTime converter.
        if (StringUtils.contains(fieldType, "_"))
        {
            if (EntityDefModel.isEntityType(fieldType))
            {
                lookupType = "entity";
            }
            else
            {
                lookupType = StringUtils.substringBefore(fieldType, "_");
            }
        }
        else
        {
            // Text types are tested first, so a type that is also an integer or decimal type still
            // maps to "string"; the three families collapse onto the keys registered in init.
            if (EntityDefModel.isTextType(fieldType))
            {
                lookupType = "string";
            }
            else if (EntityDefModel.isIntegerFieldType(fieldType))
            {
                lookupType = "integer";
            }
            else if (EntityDefModel.isDecimalFieldType(fieldType))
            {
                lookupType = "decimal";
            }
            else
            {
                // Other names are used as they are, e.g. "boolean" or "blob"; a name with no map
                // entry yields null.
                lookupType = fieldType;
            }
        }
        
        return (Converter)converterMap.get(lookupType);
    }
    
    public Converter getConverter(FieldDefinition fieldDef)
    {
        Converter converter = null;
        String fieldType = fieldDef.getFieldType();
        String dataType = fieldDef.getDataType();
        // The data type takes precedence over the field type: a codelist field gets the entity
        // converter whatever its field type is.
        if (EntityDefModel.isCodelistDataType(dataType))
        {
            converter = (Converter)converterMap.get("entity");
        }
        else
        {
            converter = this.getConverter(fieldType);
        }
        return converter;
    }
    
    // Reports whether init has finished on this instance.
    public boolean isInitiated()
    {
        return this.initialed;
    }
}
