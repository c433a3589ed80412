/*
 * Matches listeners for event type 3 against approval profile changes, where the event's before
 * and after snapshots are approval profiles. A listener matches when the stored profile's approval
 * template is the listener's template and its criteria pass under its requireType, either all of
 * them or any of them. FieldChangeUtil judges each criterion on the profiles' stages.
 */
package com.core.cbx.event;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.FieldChangeUtil;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ApprovalChangesEventHandler extends AbstractEventHandler {

    @Override
    protected boolean matchedSpecifiedCondition(DynamicEntity triggerListener, DynamicEntity doc,
            DynamicEntity beforeApprovalProfile,
            DynamicEntity afterApprovalProfile, DynamicEntity eventEntity) {
        // The after profile is read for its id, so it must be non-null here.
        if (!this.matchApprovalTemplate(triggerListener, afterApprovalProfile)) {
            return false;
        }

        Collection<DynamicEntity> listenerCriterias = triggerListener.getEntityCollection("criterias");
        // Unlike matchAllSpecifiedCondition, which accepts an empty collection, a listener without
        // criteria never matches here.
        if (CollectionUtils.isEmpty(listenerCriterias)) {
            logger.info(String.format("listenerCriterias for triggerListener[%1$s] is empty.", triggerListener.getId()));
            return false;
        }

        Long requireType = this.getRequireType(triggerListener);
        switch (requireType.intValue()) {
            case REQUIRE_TYPE_ALL:
                return this.matchAllSpecifiedCondition(listenerCriterias, beforeApprovalProfile, afterApprovalProfile);
            case REQUIRE_TYPE_ANY:
                return this.matchAnySpecifiedCondition(listenerCriterias, beforeApprovalProfile, afterApprovalProfile);
            // A requireType of 0, which is what a missing value gives, ends here.
            default:
                logger.warn("WARN", String.format("Unknow requireType: %1$s", requireType));
                return false;
        }

    }

    private boolean matchApprovalTemplate(DynamicEntity triggerListener, DynamicEntity approvalProfile) {
        DynamicEntity aprvTmpl = triggerListener.getEntity("aprvTmplId");
        if (aprvTmpl == null) {
            logger.warn("WARN", String.format("triggerListener[%1$s].aprvTmplId should not be null",
                    triggerListener.getId()));
            return false;
        }

        // The template is checked against the profile header reloaded by id from storage, not
        // against the snapshot's own field.
        String aprvProfileId = approvalProfile.getId();
        try {

            DynamicEntity dbProfile = DynamicEntityModel.getEntityHeaderById("AprvProfile", aprvProfileId);
            if (dbProfile == null) {
                logger.warn("WARN", String.format("Cannot find the approval profile with id = %1$s", aprvProfileId));
                return false;
            }
            if (StringUtils.equals(dbProfile.getString("aprvTmplId"), aprvTmpl.getId())) {
                return true;
            }

        } catch (DataException e) {
            // A lookup failure is logged and counts as no match.
            logger.error("ERROR", "Cannot match criteria", e);
        }
        return false;
    }

    @Override
    protected boolean matchCriteria(DynamicEntity listenerCriteria, DynamicEntity approvalProfileBefore,
            DynamicEntity approvalProfileAfter) {

        // Each criterion is checked against the stages collection of the two profiles, with
        // aprvTemplStageId passed to FieldChangeUtil as the stage field.
        return FieldChangeUtil.isFieldChangeEvent("stages",
                "aprvTemplStageId",
                approvalProfileBefore, approvalProfileAfter, listenerCriteria);
    }

    @Override
    protected boolean canHandlerEventType(int eventType) {
        return eventType == 3;
    }
}
