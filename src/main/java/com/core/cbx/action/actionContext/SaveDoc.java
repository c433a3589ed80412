/*
 * Wraps a document to be saved and exposes the "docEntity" key name; getEntity remains only as a
 * deprecated alias of getDoc.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.data.entity.DynamicEntity;

public class SaveDoc extends BaseActionContext {
    public final static String KEY_DOC_ENTITY = "docEntity";

    public SaveDoc(DynamicEntity doc) {
        super(doc);
    }

    @Deprecated
    public DynamicEntity getEntity() {
        return getDoc();
    }
}
