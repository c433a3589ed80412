/*
 * Decides whether a trigger listener fires for a CPM change event, whose type code is 4. The
 * listener's CPM template must match the event's source id. The listener must have at least one
 * criterion. Its criteria are then combined according to the listener's require type.
 * matchCriteria checks one criterion against the task before and after the change.
 */
package com.core.cbx.event;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.util.FieldChangeUtil;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CpmChangesEventHandler extends AbstractEventHandler {

	@Override
	protected boolean matchedSpecifiedCondition(DynamicEntity triggerListener,
			DynamicEntity doc, DynamicEntity beforeValue,
			DynamicEntity afterValue, DynamicEntity eventEntity) {
		// The template check runs first, so a listener bound to another CPM template is rejected
		// before its criteria are read.
		if (!matchCpmTemplateId(triggerListener, eventEntity)) {
			return false;
		}
		Collection<DynamicEntity> listenerCriterias = triggerListener
				.getEntityCollection("criterias");
		// CollectionUtils.isEmpty is true for both null and empty collections, so either case logs
		// at info and gives no match.
		if (CollectionUtils.isEmpty(listenerCriterias)) {
			logger.info(String
					.format("listenerCriterias for triggerListener[%1$s] is empty.",
							triggerListener.getId()));
			return false;
		}

		Long requireType = getRequireType(triggerListener);
		switch (requireType.intValue()) {
		case REQUIRE_TYPE_ALL:
			return matchAllSpecifiedCondition(listenerCriterias, beforeValue,
					afterValue);

		case REQUIRE_TYPE_ANY:
			return matchAnySpecifiedCondition(listenerCriterias, beforeValue,
					afterValue);

		// Any require type other than the two known constants is logged as a warning and treated
		// as no match.
		default:
			logger.warn("WARN",
					String.format("Unknow requireType: %1$s", requireType));
			return false;
		}
	}

	private boolean matchCpmTemplateId(DynamicEntity triggerListener,
			DynamicEntity eventEntity) {
		DynamicEntity cpmTemplate = triggerListener
				.getEntity("cpmTmplId");

		// A listener with no CPM template can never match; it is logged as a warning instead of
		// failing.
		if (cpmTemplate == null) {
			logger.warn("WARN", String.format(
					"triggerListener[%1$s].cpmTmplId should not be null",
					triggerListener.getId()));

			return false;
		}
		// StringUtils.equals is null-safe. sourceId is the CpmDoc's cpmTemplId, which
		// EventDispatcher sets when it builds a CPM event.
		if (!StringUtils.equals(
				eventEntity.getString("sourceId"),
				cpmTemplate.getId())) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canHandlerEventType(int eventType) {
		// The value 4 must stay equal to EVENT_TYPE_CPM in EventDispatcher and
		// EventHandlerFactory.
		return eventType == 4;
	}

	@Override
	protected boolean matchCriteria(DynamicEntity listenerCritieria,
			DynamicEntity taskBefore, DynamicEntity taskAfter) {

		// Checks the task name change against the listener criteria
		return FieldChangeUtil.isFieldChangeEvent(null,
				"taskName", taskBefore, taskAfter,
				listenerCritieria);
	}

	@Override
	protected DynamicEntity getTriggerActRecordDocEntity(
			DynamicEntity eventEntity) throws DataException {
		// valueAfter holds the XML of the CPM task after the change, as EventDispatcher serialises
		// it.
		return getNullableEntity(eventEntity, "valueAfter", 1);
	}
}
