/*
 * Read-only view of one level entity of a hierarchy type, exposing its id, name, description,
 * typeLevel (0 when unset) and displayedLevel flag (true when unset).
 */
package com.core.cbx.hcl;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

public class HclLevel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private final DynamicEntity hclLevel;

	public HclLevel(DynamicEntity hclLevel) {
		super();
		this.hclLevel = hclLevel;
	}
	
	public String getId(){
		return hclLevel.getId();
	}
	
	public String getName(){
		return hclLevel.getString("name");
	}
	
	public String getDescription(){
		return hclLevel.getString("description");
	}
	
	public long getTypeLevel(){
		return hclLevel.getLong("typeLevel", Long.valueOf(0));
	}
	
	public boolean isDisplayedLevel(){
		return hclLevel.getBoolean("displayedLevel", Boolean.TRUE);
	}
}
