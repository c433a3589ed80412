package com.core.cbx.system.data.mapper;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * Declares one update that takes the whole entity as its parameter object.
 */
public interface CommandLogMapper {
	/**
	 * Update the command log
	 * @param entity
	 */	
	void updateCommandLog(DynamicEntity entity);	
}
