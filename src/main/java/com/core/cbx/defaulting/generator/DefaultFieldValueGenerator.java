package com.core.cbx.defaulting.generator;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * Implementations are created reflectively, so they need a public no-arg or String[] constructor.
 */
public interface DefaultFieldValueGenerator {

	/**
	 * @return the default value with the proper data type
	 */
	Object getValue();

	void setCurrentEntity(DynamicEntity entity);
	
	void setParentEntity(DynamicEntity entity);
	
	void setMainEntity(DynamicEntity entity);
	
	void setUser(DynamicEntity entity);	

}
