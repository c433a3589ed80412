/*
 * Contract for a pass that saves one kind of field across a batch of parent entities.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.util.Collection;

public interface FieldSaver {	
	void save(Collection<? extends DynamicEntity> parentEntities) throws DataException;
}
