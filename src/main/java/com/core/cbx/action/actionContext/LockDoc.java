/*
 * Identifies a document, by ID and module code, to be locked for editing.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseSystemActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * 实体编辑锁定操作
 */
public class LockDoc extends BaseSystemActionContext {
    
    private final String docId;
    
    private final String moduleCode;

    
    public LockDoc(String docId, String moduleCode) {
        this.docId = docId;
        this.moduleCode = moduleCode;
    }
    
    public String getDocId() {
        return docId;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    @Override
    public ReferenceInfo getReferenceInfo() {
        // The version is always reported as "0", because this context holds no document version.
        return new ReferenceInfo(docId, moduleCode, "0");
    }
}
