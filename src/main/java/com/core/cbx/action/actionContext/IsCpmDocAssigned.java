/*
 * Identifies a reference document by its module code and id, either given directly or derived from
 * an entity.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class IsCpmDocAssigned extends BaseActionContext {
    private final String module;
    private final String refDocId;

    /**
     * Reads the id and resolves the module from the entity name; a DataException from the lookup
     * propagates to the caller, and no instance is created.
     */
    public IsCpmDocAssigned(DynamicEntity refDoc) throws DataException {
	super("system", "system", 1);
	this.refDocId = refDoc.getId();
	this.module = EntityDefManager.getModuleCodeByEntityName(refDoc.getEntityName());

    }

    public IsCpmDocAssigned(String module, String refDocId) {
	this.module = module;
	this.refDocId = refDocId;
    }

    public String getModule() {
	return module;
    }

    public String getRefDocId() {
	return refDocId;
    }
}
