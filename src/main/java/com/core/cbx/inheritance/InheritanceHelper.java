package com.core.cbx.inheritance;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.inheritance.entity.DataMappingContainer;

import java.util.List;

/**
 *
 * Data inheritance transaction aware helper.
 * 
 */
public final class InheritanceHelper {

	/**
	 * new create flag name.
	 */
	public static final String FLAG_NEW_CREATE = "flagNewCreate"; //$NON-NLS-1$

	/**
	 * constructor.
	 */
	private InheritanceHelper() {

	}

	/**
	 * 
	 * @param dmCt
	 * @param ent
	 * @return DynamicEntity
	 * @throws DataException
	 */
	public static DynamicEntity copyEntity(DataMappingContainer dmCt,
			DynamicEntity ent) throws DataException {
		// The copy is flagged as new and registered with the container so the flag can be removed
		// after the transformation.
		DynamicEntity entity = ent.copy();
		entity.putValue(InheritanceHelper.FLAG_NEW_CREATE, true);

		dmCt.addNewEntity(entity);

		return entity;
	}

	/**
	 * Create new entity with default value and add it to container.
	 * 
	 * @param dmCt
	 * @param entName
	 * @param parentEnt
	 * @param mainEnt
	 * @param sectionId
	 * @return DynamicEntity
	 * @throws DataException
	 */
	public static DynamicEntity createNewEntity(DataMappingContainer dmCt,
			String entName, DynamicEntity parentEnt, DynamicEntity mainEnt,
			String sectionId) throws DataException {
		DynamicEntity entity = DynamicEntityModel.createDefaultEntity(entName,
				parentEnt, mainEnt, sectionId);
		// Entities created here carry the same new flag and are registered the same way.
		entity.putValue(InheritanceHelper.FLAG_NEW_CREATE, true);

		dmCt.addNewEntity(entity);

		return entity;
	}

	/**
	 * clear inheritance flag of all entities of current transaction.
	 * 
	 * @param dmCt
	 *            container.
	 */
	public static void clearInheritanceFlag(DataMappingContainer dmCt) {
		// Removes the new flag from every entity registered in the container; an empty or missing
		// list does nothing.
		List<DynamicEntity> entList = dmCt.getNewEntityList();
		if (entList == null) {
			return;
		}

		for (DynamicEntity ent : entList) {
			ent.remove(InheritanceHelper.FLAG_NEW_CREATE);
		}
	}

}
