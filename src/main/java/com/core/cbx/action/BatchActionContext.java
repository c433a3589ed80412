/*
 * Holds the entities chosen for a batch run and the ones that failed. The selected list is copied
 * at construction, so later changes to the caller's list do not reach it, and getFailedList
 * returns a snapshot that callers cannot use to alter the failures.
 */
package com.core.cbx.action;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class BatchActionContext extends BaseActionContext {

    private final List<DynamicEntity> selectedList;
    private final List<DynamicEntity> failedList = new ArrayList<DynamicEntity>();

    public BatchActionContext(String viewId, List<DynamicEntity> selectedList) {
        super("view", viewId, 1);
        this.selectedList = new ArrayList<DynamicEntity>(selectedList);
    }

    public List<DynamicEntity> getSelectedList() {
        return selectedList;
    }

    public List<DynamicEntity> getFailedList() {
        return new ArrayList<DynamicEntity>(failedList);
    }

    public void addFailedEntity(DynamicEntity entity) {
        failedList.add(entity);
    }

    @Override
    public String getBaseActionId() {
        String actionName = this.getClass().getSimpleName();
        String superName = null;
        Class<?> superClass = this.getClass().getSuperclass();
        if (superClass != null) {
            superName = superClass.getSimpleName();
        }
        while (StringUtils.isNotEmpty(superName) && !StringUtils.equals(superName, BatchActionContext.class.getSimpleName())) {
            actionName = superName;
            superClass = superClass.getSuperclass();
            if (superClass != null) {
                superName = superClass.getSimpleName();
            } else {
                superName = null;
            }
        }
        return actionName;
    }
}
