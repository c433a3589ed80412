/*
 * Applies sort changes to a view definition from parallel arrays of field id, sorting type and
 * sequence, where index i in each describes one sort slot. A slot with a field id updates the
 * sorting already at that sequence or adds a new one; a slot with an empty field id removes the
 * sorting at that sequence. The updated view is returned under viewDefinition and is not saved
 * here.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.UpdateSorting;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewSorting;

import java.util.List;

/**
 * Update the sorting information.
 */
public class UpdateSortingAction extends BaseAction<UpdateSorting> implements Transactional {
    @Override
    protected void process(UpdateSorting actionContext) throws ActionException {
        ViewDefinition view = actionContext.getView();
        try {
            // The type and sequence arrays must be at least as long as the field id array, or
            // indexing fails.
            for (int i = 0; i < actionContext.getFieldId().length; i++) {
                ViewSorting existSorting = getExistSortingBySeq(view.getSortings(), actionContext.getSortingSeq()[i]);
                // Null and empty field ids both count as clearing that slot.
                if (actionContext.getFieldId()[i] != null && !actionContext.getFieldId()[i].isEmpty()) {
                    if (existSorting != null) {
                        existSorting.setFieldId(actionContext.getFieldId()[i]);
                        existSorting.setSortingType(actionContext.getSortingType()[i]);
                        existSorting.setSortingSeq(actionContext.getSortingSeq()[i]);
                    } else {
                        // New sortings get the default sorting option.
                        DynamicEntity ent = DynamicEntityModel.createDynamicEntity("ViewSorting");
                        ent.put("fieldId", actionContext.getFieldId()[i]);
                        ent.put("sortingType", actionContext.getSortingType()[i]);
                        ent.put("sortingSeq", actionContext.getSortingSeq()[i]);
                        ent.put("sortingOption", UpdateSorting.DEFAULT_SORTINGOPTION);
                        view.addSorting(new ViewSorting(ent));
                    }
                } else {
                    if (existSorting != null) {
                        // Removal goes by the existing sorting's field id, not by its sequence.
                        view.removeSorting(existSorting.getFieldId());
                    }
                }
            }
            actionContext.setResult("viewDefinition", view);
        } catch (DataException e) {
            throw ActionExceptionHandler.getInstance().handle(e, actionContext);
        }
    }

    /**
     * Linear scan returning the first sorting whose sequence matches, or null when none does.
     */
    private ViewSorting getExistSortingBySeq(List<ViewSorting> sortingList, Long seq) {
        for (ViewSorting vs : sortingList) {
            if (vs.getSortingSeq() == seq) {
                return vs;
            }
        }
        return null;
    }
}
