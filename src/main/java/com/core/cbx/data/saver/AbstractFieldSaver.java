/*
 * Base class for savers that persist one kind of field across a batch of parent entities, using
 * the JDBC connection and entity definition given at construction. Subclasses implement save,
 * collect the child entities it produces, and pass them to saveEntities, which forwards only
 * non-empty collections to EntitySaver.save.
 */
package com.core.cbx.data.saver;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;

import org.springframework.util.CollectionUtils;

abstract class AbstractFieldSaver implements FieldSaver {

	/**
	 * The logger is created with getClass(), so messages carry the concrete subclass name rather
	 * than this base class.
	 */
	protected final CNTLogger logger = LogFactory.getLogger(getClass());

	protected Connection connection;
	protected EntityDefinition entityDef;

	AbstractFieldSaver(Connection connection, EntityDefinition entityDef) {
		this.connection = connection;
		this.entityDef = entityDef;
		
		// The fields are assigned before this check, but a null definition still makes
		// construction fail with IllegalArgumentException.
		if(entityDef == null) {
			throw new IllegalArgumentException("entityDef is null");
		}
	}

	/**
	 * entityName is not used here. A null or empty collection skips the EntitySaver call entirely.
	 */
	protected void saveEntities(String entityName, Collection<? extends DynamicEntity> entities) throws DataException {
		if (!CollectionUtils.isEmpty(entities)) {
			EntitySaver.save(connection, entities);
		}
	}

	abstract public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException ;

}
