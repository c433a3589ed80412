/*
 * Context for activating a versioned document, built from the document, with return codes for
 * success, lock failure and a stale revision.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.data.entity.DynamicEntity;

public class ActivateDoc extends UpdateDocWithVersion{
	public static final String KEY_RETURN_CODE = "RETURN_CODE";
	public static final String KEY_DOC_ENTITY = "docEntity";

	public static final String CODE_SUCCESS = "0";
	public static final String CODE_FAIL_LOCK = "1";
	public static final String CODE_NOT_LATEST_REVISION = "2";

	public ActivateDoc(DynamicEntity doc) {
		super(doc);
	}
}
