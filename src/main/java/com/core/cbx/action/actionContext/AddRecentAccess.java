/*
 * Carries the module, document id, version, reference number and description of a document to add
 * to the user's recent access list; every value is fixed at construction and read back through
 * getters.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * Request to add a document to the current user's recent access list.
 */
public class AddRecentAccess extends BaseActionContext {

    private final String moduleId;
    private final String docId;
    private final Integer docVersion;
    private final String refNo;
    private final String desc;

    public AddRecentAccess(String moduleId, String docId, Integer docVersion, String refNo, String desc) {
        // Login, RemoveRecentAccess and CreateViewOption pass the same fixed base arguments,
        // whatever the caller supplies.
        super("system", "system", 1);
        this.moduleId = moduleId;
        this.docId = docId;
        this.docVersion = docVersion;
        this.refNo = refNo;
        this.desc = desc;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getDocId() {
        return docId;
    }

    public Integer getDocVersion() {
        return docVersion;
    }

    public String getRefNo() {
        return refNo;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
}
