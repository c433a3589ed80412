/*
 * Saves a CPM task through the save-and-confirm context, keeping all of its defaults.
 */
package com.core.cbx.action.actionContext;

import com.core.cbx.data.entity.DynamicEntity;

public class SaveCpmTask extends SaveAndConfirm {

    public SaveCpmTask(DynamicEntity cpmTask) {
        super(cpmTask);
    }
}
