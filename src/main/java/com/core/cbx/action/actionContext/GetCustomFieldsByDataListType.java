/*
 * Carries the data-list type id whose custom fields are requested, as a final value set at
 * construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;

public class GetCustomFieldsByDataListType extends BaseSystemActionContext {

    private final String datalistTypeId;

    public GetCustomFieldsByDataListType(String datalistTypeId) {
	this.datalistTypeId = datalistTypeId;
    }

    public String getDatalistTypeId() {
	return this.datalistTypeId;
    }
}
