/*
 * Holds the four context entities that DefaultValueHelper.getJavaAPIDefaultValue sets before
 * calling getValue. Concrete generators then only implement getValue and can read the user, main,
 * parent and current entities from the protected fields.
 */
package com.core.cbx.defaulting.generator;

import com.core.cbx.data.entity.DynamicEntity;

public abstract class AbstractDefaultFieldValueGenerator implements DefaultFieldValueGenerator {
	
	protected DynamicEntity userEntity;
	protected DynamicEntity mainEntity;
	protected DynamicEntity parentEntity;
	protected DynamicEntity currentEntity;
	
	@Override
	public void setUser(DynamicEntity userEntity) {
		this.userEntity = userEntity;
	}

	@Override
	public void setMainEntity(DynamicEntity mainEntity) {
		this.mainEntity = mainEntity;
	}

	@Override
	public void setParentEntity(DynamicEntity parentEntity) {
		this.parentEntity = parentEntity;
	}
	
	@Override
	public void setCurrentEntity(DynamicEntity currentEntity) {
		this.currentEntity = currentEntity;
	}


}
