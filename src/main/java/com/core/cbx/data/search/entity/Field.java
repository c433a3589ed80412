package com.core.cbx.data.search.entity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Natural ordering is by name through a locale-sensitive Collator, which is not consistent with
 * equals.
 */
public class Field implements Comparable<Field> 
{
	/**
	 * The field name.
	 */
	private String name;
	
	/**
	 * The field id, which should be unique in a form.
	 */
	private String id;
	
	/**
	 * The list of data types
	 */
	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * The list of default values.
	 */
	private Map<String,Object> values = new HashMap<String,Object>();
	
	/**
	 * The list of default from values.
	 */
	private Map<String,Object> fromValues = new HashMap<String,Object>();
	
	/**
	 * The list of default to values.
	 */
	private Map<String,Object> toValues = new HashMap<String,Object>();
	
	/**
	 * Creates a search criterion field.
	 * 
	 * @param name The name of the field.
	 * @param id The id of the field.
	 */
	public Field(String name, String id) 
	{
		// Every list and map is null after this constructor, unlike the field initializers, so
		// getters can return null until an add method creates them.
		this(name, id, null, null, null, null);
	}
	
	/**
	 * Creates a search criterion field.
	 * 
	 * @param name The name of the field.
	 * @param id The id of the field.
	 * @param dataTypes The data types of the field.
	 * @param values The values of the field.
	 * @param fromValues The from values of the field.
	 * @param toValues The to values of the field.
	 */
	public Field(
			String name, 
			String id, 
			List<String> dataTypes, 
			Map<String,Object> values, 
			Map<String,Object> fromValues, 
			Map<String,Object> toValues) 
	{
		this.name = name;
		this.id = id;
		this.dataTypes = dataTypes;
		this.values = values;
		this.fromValues = fromValues;
		this.toValues = toValues;
	}
	
	/**
	 * Compares this field to other field by name.
	 * 
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Field field) 
	{
		// Returns 1 whenever either name is null, so with null names a.compareTo(b) and
		// b.compareTo(a) can both be positive, which breaks the sort contract.
		int result = 1;
		String name = field.getName();
		if (this.name != null && name != null) 
		{
			result = Collator.getInstance().compare(this.name, name);
		}
		return result;
	}
	
	// name
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	
	// id
	public String getId() 
	{
		return id;
	}
	public void setId(String id) 
	{
		this.id = id;
	}
	
	// dataTypes
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	public void setDataTypes(List<String> dataTypes) 
	{
		this.dataTypes = dataTypes;
	}
	/**
	 * Null entries are skipped.
	 */
	public void addDataType(String dataType) {
		if (dataTypes == null) 
		{
			dataTypes = new ArrayList<String>();
		}
		if (dataType != null) 
		{
			dataTypes.add(dataType);
		}
	}
	public void addDataTypes(List<String> dataTypes) 
	{
		if (this.dataTypes == null) 
		{
			this.dataTypes = new ArrayList<String>();
		}
		if (dataTypes != null) 
		{
			this.dataTypes.addAll(dataTypes);
		}
	}

	// values
	public Map<String,Object> getValues() 
	{
		return values;
	}
	public Map<String,Object> getFromValues() 
	{
		return fromValues;
	}
	public Map<String,Object> getToValues() 
	{
		return toValues;
	}
	public void setValues(Map<String,Object> values) 
	{
		this.values = values;
	}
	public void setFromValues(Map<String,Object> fromValues) 
	{
		this.fromValues = fromValues;
	}
	public void setToValues(Map<String,Object> toValues) 
	{
		this.toValues = toValues;
	}
	/**
	 * Passing null throws from putAll once the map exists; later keys overwrite earlier ones.
	 */
	public void addValues(Map<String,Object> values) 
	{
		if (this.values == null) 
		{
			this.values = new HashMap<String,Object>();
		}
		this.values.putAll(values);
	}
	public void addFromValues(Map<String,Object> fromValues) 
	{
		if (this.fromValues == null) 
		{
			this.fromValues = new HashMap<String,Object>();
		}
		this.fromValues.putAll(fromValues);
	}
	public void addToValues(Map<String,Object> toValues) 
	{
		if (this.toValues == null) 
		{
			this.toValues = new HashMap<String,Object>();
		}
		this.toValues.putAll(toValues);
	}

	/**
	 * Returns a standard formatted string representation of this field
	 */
	public String toString() 
	{
		return ToStringBuilder.reflectionToString(this);
	}
	
}
