/*
 * Carries a reference document, passed to the base context, and the id of the CPM template to
 * initialize, both fixed at construction.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class InitializeCpm extends BaseActionContext {

    private final String cpmTemplateId;

    public InitializeCpm(DynamicEntity refDoc, String cpmTemplateId) {
	super("system", "system", 1, refDoc);
	this.cpmTemplateId = cpmTemplateId;
    }

    public String getCpmTemplateId() {
	return this.cpmTemplateId;
    }
}
