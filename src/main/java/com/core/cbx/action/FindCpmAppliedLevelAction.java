/*
 * Finds the applied level of a document's CPM record. It queries CpmDoc for the single row that
 * matches the context's module and document id and is flagged latest. That row's appliedLevel is
 * returned as "result".
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.FindCpmAppliedLevel;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

/**
 * Find out the cpm applied level.
 * 
 */
public class FindCpmAppliedLevelAction extends BaseAction<FindCpmAppliedLevel> implements Transactional {

    private final CNTLogger logger = LogFactory.getLogger(FindCpmAppliedLevelAction.class);

    @Override
    protected void process(FindCpmAppliedLevel actionContext) throws ActionException {
        try {
            Criterion criterion = new Criterion("CpmDoc");
            criterion.addRestriction(Restriction.eq("module", actionContext.getModule()));
            criterion.addRestriction(Restriction.eq("docId", actionContext.getDoc().getId()));
            // Rows whose isLatest is not true are excluded from the lookup.
            criterion.addRestriction(Restriction.eq("isLatest", true));
            DynamicEntity cpmDoc = DynamicEntityModel.findUniqueBy(criterion, true);
            // When no row matches, error 010029 is raised instead of returning a null result.
            if (cpmDoc == null) {
                throw new ActionException("010029");
            }
            actionContext.setResult("result", cpmDoc.get("appliedLevel"));
        } catch (DataException e) {
            // Data errors are logged and rethrown with the same id and message, with the original
            // kept as the cause.
            logger.error(e.getId(), e.getMessage());
            throw new ActionException(e.getId(), e.getMessage(), e);
        }

    }

}
