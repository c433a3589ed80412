/*
 * Sets the document's docStatus field to active, and getStatusFieldID names that same field, so
 * the two must change together.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ActivateDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;

public class ActivateDocAction<T extends ActivateDoc> extends AbstractSetDocStatusWithVersionAction<T> implements Transactional {

    @Override
    protected void updateDocument(DynamicEntity doc) throws ActionException {
        // A null document is left alone, and no error is raised.
        if (doc != null) {
            doc.putValue("docStatus", "active");
        }
    }

    @Override
    protected String getStatusFieldID() {
        return "docStatus";
    }
}
