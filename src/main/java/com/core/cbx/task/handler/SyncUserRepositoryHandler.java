/*
 * For the domain taken from the scheduler arguments, pushes roles and then users whose updatedOn
 * falls in the current run window to the domain's "jasper" connection. Each group is ordered by
 * update time and handed to SyncUserRepositoryModel.
 */
package com.core.cbx.task.handler;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.reporting.SyncUserRepositoryModel;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class SyncUserRepositoryHandler extends ScheduledHandlerImpl {

	private String domainId;

	@Override
	protected void processJob() {
		DateTime lastStartOn = (DateTime) context.get("lastStartOn");
		DateTime curStartOn = (DateTime) context.get("currentStartOn");
		logger.info("Sync user to jasper server in the time range: " + lastStartOn + " to " + curStartOn);

		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection(domainId, "jasper");

			// sync the roles updated in the time range
			Criterion c = new Criterion("Role");
			// The window is half-open. With lastStartOn at 09:00 and currentStartOn at 10:00, a
			// change at 09:59 is synced now, and one at exactly 10:00 is synced by the next run.
			c.addRestriction(Restriction.ge("updatedOn", lastStartOn));
			c.addRestriction(Restriction.lt("updatedOn", curStartOn));
			c.addOrder(Order.asc("updatedOn"));
			List<DynamicEntity> roles = DynamicEntityModel.findEntities(c, true);
			SyncUserRepositoryModel.syncRoleEntities(conn, roles);

			// sync the users updated in the time range
			c = new Criterion("User");
			c.addRestriction(Restriction.ge("updatedOn", lastStartOn));
			c.addRestriction(Restriction.lt("updatedOn", curStartOn));
			c.addOrder(Order.asc("updatedOn"));
			List<DynamicEntity> users = DynamicEntityModel.findEntities(c, true);
			SyncUserRepositoryModel.syncUserEntities(conn, users);
		} catch (DataException e) {
			throw new RuntimeException("processJob()", e);
		} finally {
			DBUtility.close(conn);
		}
	}

	@Override
	public void init(DynamicEntity schedulerEntity, Map<String, Object> context) {
		super.init(schedulerEntity, context);

		String[] args = (String[]) context.get("args");
		// Same rule as the other handlers: the domain id is args[1], and init throws if it is
		// absent.
		if ((args != null) && (args.length >= 2)) {
			domainId = args[1];
			logger.info("Init SyncUserRepositoryHanlder for " + domainId);
		} else {
			throw new RuntimeException("The domain ID is not provided");
		}
	}

}
