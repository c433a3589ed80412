/*
 * Holds the name, text and domain id for a new view option, fixed at construction and read through
 * getters; like the other request contexts it passes fixed base arguments to its parent.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * Request to build a new view option with the given name and text in a domain.
 */
public class CreateViewOption extends BaseActionContext {

    private final String optionName;
    private final String optionText;
    private final String domainId;

    public CreateViewOption(String optionName, String optionText, String domainId) {
        super("system", "system", 1);
        this.optionName = optionName;
        this.optionText = optionText;
        this.domainId = domainId;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOptionText() {
        return optionText;
    }

    public String getDomainId() {
        return domainId;
    }

    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
}
