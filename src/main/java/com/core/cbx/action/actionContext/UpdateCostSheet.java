/*
 * Carries a document and a cost sheet to update it with. Besides the success code "0", code "3" is
 * named for a document id that does not match.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class UpdateCostSheet extends BaseSystemActionContext {
	public final static String KEY_RETURN_CODE = "RETURN_CODE";
	public final static String CODE_SUCCESS = "0";
	public final static String CODE_NOT_MATCH_DOC_ID = "3";

	public final static String KEY_DOC_ENTITY = "docEntity";

	private final DynamicEntity costSheet;

	public UpdateCostSheet(DynamicEntity doc, DynamicEntity costSheet) {
		super(doc);
		this.costSheet = costSheet;
	}

	public DynamicEntity getCostSheet() {
		return costSheet;
	}
}
