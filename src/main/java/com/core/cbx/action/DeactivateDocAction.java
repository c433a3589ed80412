package com.core.cbx.action;

import com.core.cbx.action.actionContext.DeactivateDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;

/**
 * Implement the business logic of {@link DeactivateDoc} . It will set document
 * status to inactive.
 * 
 */
public class DeactivateDocAction<T extends DeactivateDoc> extends AbstractSetDocStatusWithVersionAction<T>
        implements Transactional {

    @Override
    protected void updateDocument(DynamicEntity doc) throws ActionException {
        // A null doc is skipped without error. Otherwise docStatus is set to inactive.
        if (doc != null) {
            doc.putValue("docStatus", "inactive");
        }

    }

    /**
     * This must name the same field that updateDocument writes.
     */
    @Override
    protected String getStatusFieldID() {
        return "docStatus";
    }

}
