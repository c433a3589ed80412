/*
 * Wraps a document entity for an edit request and defines a result key, an entity key and three
 * string return codes. The deprecated members map older calls onto the base document: getEntity
 * returns it and getModuleId looks up its module.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class EditDoc extends BaseActionContext {

	public static final String KEY_RETURN_CODE = "RETURN_CODE";
	public static final String KEY_DOC_ENTITY = "docEntity";

	public static final String CODE_SUCCESS = "0";
	public static final String CODE_FAIL_LOCK = "1";
	public static final String CODE_NOT_LATEST_REVISION = "2";

	public EditDoc(DynamicEntity entity) {
		super(entity);
	}
	
	/**
	 * The moduleId argument is ignored; getModuleId derives the module from the entity's
	 * definition instead.
	 */
	@Deprecated
	public EditDoc(DynamicEntity entity, String moduleId) {
		super(entity);
	}
	
	@Deprecated
	public DynamicEntity getEntity(){
		return getDoc();
	}

	@Deprecated
	public String getModuleId() {
		// Returns null when there is no document or when the definition lookup throws
		// DataException, so callers must handle null.
		DynamicEntity entity = getDoc();
		if (entity != null) {
			try {
				return EntityDefManager.getLatestEntityDefinition(entity.getEntityName()).getModule();
			} catch (DataException e) {
				return null;
			}
		} else {
			return null;
		}
	}

}
