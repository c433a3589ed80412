/*
 * Wraps a document to update with version checking. The result codes are "0" for success, "1" for
 * a lock failure and "2" when the revision is not the latest.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class UpdateDocWithVersion extends BaseActionContext {

	public final static String KEY_RETURN_CODE = "RETURN_CODE";
	public final static String KEY_DOC_ENTITY = "docEntity";

	
	public final static String CODE_SUCCESS = "0";
	public final static String CODE_FAIL_LOCK = "1";
	public final static String CODE_NOT_LATEST_REVISION = "2";
	
	public UpdateDocWithVersion(DynamicEntity entity){
		super(entity);
	}
	
}
