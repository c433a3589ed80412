/*
 * Carries a document and a cost sheet to save against it. The constants give a return-code key,
 * success "0", "1" for a lock failure, "2" for a stale revision, and a "docEntity" key.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class SaveCostSheet extends BaseSystemActionContext {
	public final static String KEY_RETURN_CODE = "RETURN_CODE";
	public final static String CODE_SUCCESS = "0";
	public final static String CODE_FAIL_LOCK = "1";
	public final static String CODE_NOT_LATEST_REVISION = "2";

	public final static String KEY_DOC_ENTITY = "docEntity";

	private final DynamicEntity costSheet;

	public SaveCostSheet(DynamicEntity doc, DynamicEntity costSheet) {
		super(doc);
		this.costSheet = costSheet;
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}
}
