/*
 * Sets a document's docStatus to "canceled" through the inherited versioned status-change flow,
 * and names docStatus as the status field it uses.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.CancelDoc;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;

public class CancelDocAction<T extends CancelDoc> extends AbstractSetDocStatusWithVersionAction<T>
        implements Transactional {

    @Override
    protected void updateDocument(DynamicEntity doc) throws ActionException {
        // A null document is left untouched, without an error.
        if (doc != null) {
            // Only the status changes; other fields keep their values.
            doc.putValue("docStatus", "canceled");
        }
    }

    @Override
    protected String getStatusFieldID() {
        return "docStatus";
    }

}
