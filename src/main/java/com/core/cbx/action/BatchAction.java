/*
 * Runs one target action per selected entity and records failures on the batch context. For each
 * entity, process loads the full document, copies its refNo onto the selected entity when that is
 * empty, builds a target context through the subclass's buildActionContext, dispatches it with
 * call, and then passes both contexts to handleTargetActionResult. Failures are recorded against
 * the selected entity, not the loaded document, and a failure on one entity does not stop the
 * loop.
 */
package com.core.cbx.action;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class BatchAction<T extends BatchActionContext, T2 extends BaseActionContext> extends
        BaseAction<T> {
    @Override
    protected void process(T actionContext) throws ActionException {
        List<DynamicEntity> selectedlist = actionContext.getSelectedList();
        for (DynamicEntity entity : selectedlist) {
            try {
                DynamicEntity doc = DynamicEntityModel.getFullEntity(entity.getEntityName(), entity.getId());
                if (doc != null) {
                	if(StringUtils.isEmpty((String)entity.get("refNo")))
                		entity.putValue("refNo" , doc.get("refNo"));
                }
                T2 targetActionCtx = buildActionContext(doc);
                call(targetActionCtx);
                String returnCode = (String) targetActionCtx.getResultValue("RETURN_CODE");
                // A blank or missing RETURN_CODE counts as success. Only a non-blank value other
                // than "0" marks a failure, so "5" fails while null passes.
                if (StringUtils.isNotBlank(returnCode) && !StringUtils.equals(returnCode, "0")) {
                    logger.debug("Fail to apply : " + targetActionCtx.getClass().getSimpleName() + " to document: "
                            + doc.getId());
                    actionContext.addFailedEntity(entity);
                }
                handleTargetActionResult(actionContext, targetActionCtx);
            } catch (Throwable e) {
                logger.debug("Exception found in batch processing the document:" + entity.getId());
                actionContext.addFailedEntity(entity);
            }
        }

    }

    protected abstract T2 buildActionContext(DynamicEntity doc);

    protected void call(T2 actionContext) throws ActionException {
        ActionDispatcher.execute(actionContext);
    }

    protected void handleTargetActionResult(T batchActionCtx, T2 targetActionCtx) throws ActionException {
        return;
    }
}
