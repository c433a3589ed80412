/*
 * Decides whether a trigger listener fires for a field-change event, whose type code is 2. The
 * event's sourceId, which EventDispatcher sets to the saved entity's module, must equal the
 * listener's eventModule. The listener must also have criteria, which are combined according to
 * its require type. matchCriteria tests one criterion against the entity's before and after
 * versions.
 */
package com.core.cbx.event;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.util.FieldChangeUtil;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FieldChangesEventHandler extends AbstractEventHandler {

	@Override
	protected boolean matchedSpecifiedCondition(DynamicEntity triggerListener,
			DynamicEntity doc, DynamicEntity beforeValue,
			DynamicEntity afterValue, DynamicEntity eventEntity) {

		logger.debug(String.format(
				"event source id vs trigger event module [%s, %s]",
				eventEntity.get("sourceId"),
				triggerListener.get("eventModule")));
		// StringUtils.equals is null-safe; a listener whose module differs from the event's is
		// rejected before its criteria are read.
		if (!StringUtils.equals(
				eventEntity.getString("sourceId"),
				triggerListener.getString("eventModule"))) {
			return false;
		}

		// @formatter:off	
		Collection<DynamicEntity> criterias = triggerListener.getEntityCollection(
				"criterias");
		// @formatter:on

		if (CollectionUtils.isEmpty(criterias)) {
			// Reached for a null or empty criteria collection; such a listener never matches.
			logger.info(String
					.format("listenerCriterias for triggerListener[%1$s] is empty.",
							triggerListener.getId()));
			return false;
		}

		Long requireType = getRequireType(triggerListener);
		switch (requireType.intValue()) {
		case REQUIRE_TYPE_ALL:
			return matchAllSpecifiedCondition(criterias, beforeValue,
					afterValue);

		case REQUIRE_TYPE_ANY:
			return matchAnySpecifiedCondition(criterias, beforeValue,
					afterValue);

		// Any other require type is logged as a warning and gives no match.
		default:
			logger.warn("WARN",
					String.format("Unknow requireType: %1$s", requireType));

			return false;
		}
	}

	@Override
	protected boolean matchCriteria(DynamicEntity criteria,
			DynamicEntity beforeValue, DynamicEntity afterValue) {
		// String.format runs whatever the log level, so afterValue must not be null here.
		logger.debug(String.format(
				"Checking criteria id = %s, with entity [%s: %s]",
				criteria.getId(), afterValue.getEntityName(),
				afterValue.getId()));

		// Passes the criterion's sourceId, fromValue and toValue, together with both entity
		// versions, to FieldChangeUtil, which decides the result.
		return FieldChangeUtil.isFieldChangeEvent(
				(String) criteria.get("sourceId"),
				beforeValue, afterValue,
				(String) criteria.get("fromValue"),
				(String) criteria.get("toValue"));
	}

	@Override
	protected boolean canHandlerEventType(int eventType) {
		// The value 2 must stay equal to EVENT_TYPE_FIELD_CHANGES in EventDispatcher and
		// EventHandlerFactory.
		return eventType == 2;
	}
}
