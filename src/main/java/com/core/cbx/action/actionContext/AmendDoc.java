package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

/**
 * Action context for amend doc action.
 */
public class AmendDoc extends BaseActionContext {

	/**
	 * Return codes written under KEY_RETURN_CODE; CODE_NOT_LATEST_REVISION reports an outdated
	 * document revision.
	 */
	public static final String KEY_RETURN_CODE = "RETURN_CODE";
	public static final String KEY_DOC_ENTITY = "docEntity";
	public static final String CODE_SUCCESS = "0";
	public static final String CODE_FAIL_LOCK = "1";
	public static final String CODE_NOT_LATEST_REVISION = "2";

	/**
	 * Constructor
	 *
	 * @param doc document
	 */
	public AmendDoc(DynamicEntity doc) {
		super(doc);
	}



	/**
	 * Get entity
	 * @deprecated use {@link #getDoc()} instead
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
	public String getModuleId() {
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
	 * @param doc document
	 * @deprecated no need to indicate the module
	 */
	@Deprecated
	public AmendDoc(DynamicEntity doc, String moduleId) {
		// moduleId is ignored; the module comes from the document's definition.
		this(doc);
	}
}
