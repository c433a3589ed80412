/*
 * Context for copying a document. It keeps the source entity both in the base class and in its own
 * field, and reports reference info built from it.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;
import com.core.cbx.data.entity.DynamicEntity;

public class CopyDoc extends BaseActionContext {

	private DynamicEntity entity = null;
	/**
	 * Constructor
	 *
	 * @param entity
	 */
	public CopyDoc(DynamicEntity entity) {
		super(entity);

		this.entity = entity;
	}

	/**
	 * Get entity
	 * @return
	 */
	public DynamicEntity getEntity() {
		return this.entity;
	}

	@Override
	public ReferenceInfo getReferenceInfo() {
		// Needs a non-null entity with a non-null version; the id, entity name and version string
		// identify the source.
		return new ReferenceInfo(entity.getId(), entity.getEntityName(), entity.getEntityVersion().toString());
	}

}
