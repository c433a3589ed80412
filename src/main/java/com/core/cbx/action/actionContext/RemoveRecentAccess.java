package com.core.cbx.action.actionContext;

import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.entity.ReferenceInfo;

/**
 * Request to remove one entry, by its position, from the current user's recent access list.
 */
public class RemoveRecentAccess extends BaseActionContext {

    private final int index;

    /**
     * @param index 0-based position in the recent access list
     */
    public RemoveRecentAccess(int index) {
        super("system", "system", 1);
        // The index is not range-checked here. Negative or past-the-end values are passed on as
        // given.
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Always null, so no reference info is recorded for this request.
     */
    @Override
    public ReferenceInfo getReferenceInfo() {
        return null;
    }
}
