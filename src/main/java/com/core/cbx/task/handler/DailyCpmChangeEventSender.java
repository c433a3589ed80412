package com.core.cbx.task.handler;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.system.data.mapper.CpmMapper;
import com.core.cbx.transaction.TransactionManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.UserTransaction;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 *         Sends a daily CPM change event for each CPM task that needs one and
 *         records the send history.
 */
public class DailyCpmChangeEventSender extends ScheduledHandlerImpl {

	/**
	 * Filled with the capitalized field name, e.g. "planStart" becomes "daysBeforePlanStartDate".
	 */
	private static final String DAYS_BEFORE_DATE_FIELD = "daysBefore%1$sDate";
	/**
	 * Holds the same day count as the "before" field with the opposite sign.
	 */
	private static final String DAYS_AFTER_DATE_FIELD = "daysAfter%1$sDate";

	/**
	 * Each task is sent in its own transaction, so one failing task does not stop the rest. Old
	 * history is removed only after every send has been tried.
	 */
	@Override
	protected void processJob() {
		logger.debug("Start to process Job");

		// get all CPM Tasks that need to send CPM events today
		List<String> cpmTaskIds = findCpmTaskIdsForSendingDailyEvent();
		logger.debug(String.format("Number of CPM Task need to send daily event: %1$s", cpmTaskIds.size()));

		// send change events for the cpm tasks
		for (String cpmTaskId : cpmTaskIds) {
			calculateAndSendCpmChangeEvent(cpmTaskId);
		}

		logger.debug("Finish sending CPM Task Daily Event");

		// remove send history
		removeOldCpmChangeEventSendHistory();

		logger.debug("End process Job");
	}

	/**
	 * Find the ids of all cpm tasks that need a daily CPM change event.
	 * Returns an empty list if the lookup fails.
	 */
	private List<String> findCpmTaskIdsForSendingDailyEvent() {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getCpmMapper(conn).findCpmTaskIdsForSendingDailyEvent();
		} catch (Exception e) {
			logger.error("ERROR", "Error in finding the Cpm Task Ids for sending daily event", e);
		} finally {
			DBUtility.close(conn);
		}

		// Reached only when the lookup throws, so the job then sends nothing and still removes old
		// history.
		return new ArrayList<String>(0);
	}

	/**
	 * Fire the CPM change event for the CPM task and save a send history record
	 */
	private void calculateAndSendCpmChangeEvent(String cpmTaskId) {
		UserTransaction utx1 = null;
		boolean newTx1 = false;

		try {
			// Begins, commits or rolls back only when no transaction is already open; an outer
			// transaction decides the final outcome.
			utx1 = TransactionManager.getUserTransaction();
			newTx1 = TransactionManager.isNewTransaction(utx1);
			TransactionManager.beginTranIfNew(newTx1, utx1);

			DynamicEntity cpmTask = DynamicEntityModel.getFullEntity("CpmTask", cpmTaskId);
			if (cpmTask == null) {
				logger.warn("WARN", String.format("Cannot find the cpmTask with id = %1$s", cpmTaskId));
				// A transaction begun here is committed before the early return.
				TransactionManager.commitTranIfNew(newTx1, utx1);
				return;
			}

			// calculate the date differences and set into the cpm task object
			DateTime now = DateTime.now();

			// All four fields use the same "now", so their day counts are consistent with each
			// other and with the history's createdOn.
			calculateAndSetSpecialDaysFields(cpmTask, now, "planStart");
			calculateAndSetSpecialDaysFields(cpmTask, now, "planEnd");
			calculateAndSetSpecialDaysFields(cpmTask, now, "actualStart");
			calculateAndSetSpecialDaysFields(cpmTask, now, "actualEnd");

			// Fire the event to send CPM change event
			EventDispatcher.dispatchCpmChangesEventNow(cpmTask.getOriginalHeader(), cpmTask);

			// save send history
			DynamicEntity cpmChangeEventSendHistory = DynamicEntityModel
					.createDynamicEntity("CpmChangeEventSendHistory");
			// This timestamp is what the seven-day cleanup compares against.
			cpmChangeEventSendHistory.putValue("createdOn", now);
			cpmChangeEventSendHistory.putValue("cpmTaskId", cpmTaskId);
			DynamicEntityModel.saveEntity(cpmChangeEventSendHistory);

			// The event is dispatched before the commit, so a failure while saving the history
			// rolls back the record but not the event already sent.
			TransactionManager.commitTranIfNew(newTx1, utx1);
		} catch (Exception e) {
			logger.error("ERROR", String.format("Cannot calculate and send CPM Change Event for CpmTask[%1$s]", cpmTaskId), e);
			try {
				TransactionManager.rollbackIfNew(newTx1, utx1);
			} catch (Exception e1) {
				logger.error("ERROR", "Error in rolling back the transaction", e1);
			}
		}
	}

	/**
	 * Clear all histories that older than 7 days
	 */
	private void removeOldCpmChangeEventSendHistory() {
		logger.debug("Remove old change event send history");
		UserTransaction utx1 = null;
		boolean newTx1 = false;

		try {
			utx1 = TransactionManager.getUserTransaction();
			newTx1 = TransactionManager.isNewTransaction(utx1);
			TransactionManager.beginTranIfNew(newTx1, utx1);

			// The cutoff is seven days before the current moment, not before midnight; lt keeps
			// records exactly at the cutoff.
			DateTime sevenDaysBeforeToday = DateTime.now().plusDays(-7);

			Criterion criterion = new Criterion("CpmChangeEventSendHistory");
			criterion.addRestriction(Restriction.lt("createdOn", sevenDaysBeforeToday));

			List<DynamicEntity> list = DynamicEntityModel.findEntities(criterion, false);
			// Deletes one entity at a time inside a single transaction, so one failed delete rolls
			// back every delete in the run.
			for (DynamicEntity e : list) {
				DynamicEntityModel.deleteEntity(e);
			}

			TransactionManager.commitTranIfNew(newTx1, utx1);
		} catch (Exception e) {
			logger.error("ERROR", "Error in removing old cpm change event send history", e);
			try {
				TransactionManager.rollbackIfNew(newTx1, utx1);
			} catch (Exception e1) {
				logger.error("ERROR", "Error in rolling back the transaction", e1);
			}
		}
	}

	/**
	 * Caculate and set the fields
	 * 
	 * @param cpmTask
	 * @param now
	 * @param field
	 *            planStart, planEnd, actualStart or actualEnd
	 */
	private void calculateAndSetSpecialDaysFields(DynamicEntity cpmTask, DateTime now, String field) {
		DateTime date = cpmTask.getDateTime(field);
		if (date == null) {
			logger.debug(String.format("CpmTask[%1$s].%2$s is null", cpmTask.getId(), field));
			return;
		}

		// The "after" field always gets the negation of this count, so the two fields sum to zero.
		// For example, 3 and -3.
		int dateDiff = now.numDaysFrom(date);

		// add the diff to the object
		String fieldDaysBeforeDate = String.format(DAYS_BEFORE_DATE_FIELD, StringUtils.capitalize(field));
		String fieldDaysAfterDate = String.format(DAYS_AFTER_DATE_FIELD, StringUtils.capitalize(field));

		logger.debug(String.format("field:%1$s value:%2$s", fieldDaysBeforeDate, dateDiff));
		logger.debug(String.format("field:%1$s value:%2$s", fieldDaysAfterDate, -dateDiff));

		cpmTask.put(fieldDaysBeforeDate, new Long(dateDiff));
		cpmTask.put(fieldDaysAfterDate, new Long(-dateDiff));
	}

	private static CpmMapper getCpmMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, CpmMapper.class);
	}

}
