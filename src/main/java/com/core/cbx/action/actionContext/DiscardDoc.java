package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Unlike the versioned contexts, only success and lock failure are reported.
 */
public class DiscardDoc extends BaseActionContext {

	public static final String KEY_RETURN_CODE = "RETURN_CODE";
	public static final String KEY_DOC_ENTITY = "docEntity";
	public static final String CODE_SUCCESS = "0";
	public static final String CODE_FAIL_LOCK = "1";

	/**
	 * Constructor
	 *
	 * @param doc document
	 */
	public DiscardDoc(DynamicEntity doc) {
		super(doc);
	}

	/**
	 * Get entity
	 * @deprecated use {@link #getDoc()}  instead
	 */
	@Deprecated
	public DynamicEntity getEntity() {
		return getDoc();
	}

	/**
	 * Get module code
	 * @deprecated
	 */
	@Deprecated
	public String getModuleCode() {
		// Returns null when there is no document or its entity definition cannot be read.
		DynamicEntity doc = getDoc();
		if (doc != null) {
			try {
				return EntityDefManager.getLatestEntityDefinition(doc.getEntityName()).getModule();
			} catch (DataException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Constructor
	 *
	 * @param doc
	 * @deprecated no need to indicate the module
	 */
	@Deprecated
	public DiscardDoc(DynamicEntity doc, String moduleCode) {
		// moduleCode is ignored; the module comes from the document's definition.
		this(doc);
	}
}
