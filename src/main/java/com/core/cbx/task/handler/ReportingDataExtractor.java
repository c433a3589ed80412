/*
 * For the one domain named in the scheduler arguments, copies recently changed documents of each
 * reporting module into the reporting schema and records which revision was copied. init takes the
 * domain id, and processJob then walks the modules and selects, for each module's main entity, the
 * ids of rows that are due. processEntity writes each row to the reporting connection and then, in
 * a separate transaction on the default connection, stores a ReportingTransaction row. The NOT
 * EXISTS restriction reads those rows back, so an entity is extracted again only once its revision
 * rises above the recorded one.
 */
package com.core.cbx.task.handler;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.reporting.ReportingModel;
import com.core.cbx.data.reporting.entity.ReportingEntity;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.SystemMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReportingDataExtractor extends ScheduledHandlerImpl {

	private static final String DEFAULT_MODULE = "cust, vendor, fact, item, spec, labelProfile, brief, rfq, vq, cpo, vpo, offersheet, qc, inspectcheck, factAudit, custInv";
	private String domainId;

	@Override
	public void init(DynamicEntity schedulerEntity, Map<String, Object> context) {
		super.init(schedulerEntity, context);

		// The domain id is the second argument, args[1]. If args is null or has fewer than two
		// entries, init throws, so processJob never runs without a domain.
		String[] args = (String[]) context.get("args");
		if ((args != null) && (args.length >= 2)) {
			domainId = args[1];
			logger.info("Init ReportingDataExtractor for " + domainId);
		} else {
			throw new RuntimeException("The domain ID is not provided");
		}
	}

	@Override
	protected void processJob() {
		DateTime lastStartOn = (DateTime) context.get("lastStartOn");
		DateTime curStartOn = (DateTime) context.get("currentStartOn");
		logger.info("Extract document to reproting schema in the time range: " + lastStartOn + " to " + curStartOn);

		List<String> modules = ReportingModel.getReportingModules(domainId);
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection(domainId, "reporting");

			for (String aModule : modules) {
				// Module names are trimmed before the entity lookup, so spaces around a name are
				// ignored.
				String module = StringUtils.trim(aModule);
				logger.info("Extrat document for moule " + module);
				String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);

				Criterion c = new Criterion(mainEntityName);
				List<String> selectFields = new ArrayList<String>();
				selectFields.add("id");
				selectFields.add("entityVersion");
				c.setSelectFields(selectFields);
				// The window starts one day before the last run and has no upper bound. For
				// example, a lastStartOn of the 10th at 02:00 selects updatedOn from the 9th at
				// 02:00 onward. The overlap with earlier runs is absorbed by the revision check on
				// the next line.
				c.addRestriction(Restriction.ge("updatedOn", lastStartOn.minusDays(1)));
				// Rows whose recorded reporting transaction already holds a revision greater than
				// or equal to the current one are left out.
				c.addRestriction(getReplicationRequiredRestriction(module, mainEntityName));
				c.addRestriction(Restriction.eq("domainId", domainId));
				c.addOrder(Order.asc("updatedOn"));
				List<DynamicEntity> entities = DynamicEntityModel.findEntities(c, false);
				logger.debug("Totally " + entities.size() + " to be processed");
				for (DynamicEntity entity : entities) {
					// processEntity catches and logs its own failures, so one bad entity does not
					// stop the loop. Only a failure in the lookup or query steps reaches the catch
					// below.
					processEntity(entity.getEntityName(), entity.getId(), module);
				}
			}

		} catch (Exception e) {
			// Rethrowing ends process() before postProcess, so the scheduler entity is not marked
			// complete.
			throw new RuntimeException("processJob()", e);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Uses two independent transactions. The reporting rows are committed first, and the
	 * ReportingTransaction record is written only after that succeeds. If the second step fails,
	 * the reporting rows stay, but the entity is selected again on the next run because no record
	 * covers its revision.
	 */
	private void processEntity(String entityName, String id, String module) {
		Connection conn = null;

		DynamicEntity fullEntity = null;
		try {
			conn = DaoFactory.getInstance().getConnection(domainId, "reporting");
			// With auto-commit off, all reporting entities of this document are saved or rolled
			// back together.
			conn.setAutoCommit(false);

			fullEntity = DynamicEntityModel.getFullEntity(entityName, id);

			List<ReportingEntity> reportingEntites = ReportingModel.toReportingEntities(fullEntity);
			ReportingModel.saveReportingEntities(conn, reportingEntites);

			DBUtility.commit(conn);
		} catch (Exception e) {
			DBUtility.rollback(conn);
			logger.error("000001", "Failed to extract entity to reporting schema " + fullEntity, e);
			return;
		} finally {
			DBUtility.close(conn);
		}

		DynamicEntity reportingTransaction = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			conn.setAutoCommit(false);

			SystemMapper systemMapper = DaoFactory.getMapper(conn, SystemMapper.class);
			// The old record for the same domain, module, entity and id is removed before the new
			// one is inserted.
			systemMapper.deleteReportingTransaction(domainId, module, entityName, id);

			reportingTransaction = DynamicEntityModel.createDynamicEntity("ReportingTransaction");
			reportingTransaction.setId(UUIDGenerator.getUUID());
			reportingTransaction.put("domainId", domainId);
			reportingTransaction.put("targetModule", module);
			reportingTransaction.put("targetEntityName", entityName);
			reportingTransaction.put("targetId", id);
			// This revision is the one read at the start of this method. The NOT EXISTS check
			// compares it with the table's REVISION column.
			reportingTransaction.put("targetRevision", fullEntity.getRevision());
			reportingTransaction.put("createdOn", DateTime.now());
			reportingTransaction.put("createdBy", AuthenticationUtil.getUser().getUsername());

			DynamicEntityMapper dynamicEntityMapper = DaoFactory.getMapper(conn, DynamicEntityMapper.class);
			dynamicEntityMapper.insertProductFields(reportingTransaction);
			DBUtility.commit(conn);
		} catch (Exception e) {
			DBUtility.rollback(conn);
			logger.error("000001", "Failed to save reportingTransaction  " + reportingTransaction, e);
			return;
		} finally {
			DBUtility.close(conn);
		}

	}

	private Restriction getReplicationRequiredRestriction(String module, String entityName) throws DataException {
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		String tableName = entityDef.getProductTableName();

		// The table name is spliced into the SQL text. Domain, module and entity name go in as
		// bind parameters, in the order of the three placeholders.
		String sql = "NOT EXISTS (SELECT 1 FROM CNT_REPORTING_TRANSACTION WHERE DOMAIN_ID = ? AND TARGET_MODULE = ? AND TARGET_ENTITY_NAME = ? AND TARGET_ID = {"
				+ tableName + "}.ID AND TARGET_REVISION >= {" + tableName + "}.REVISION)";
		String[] params = new String[] { domainId, module, entityName };
		return Restriction.sqlRestriction(sql, params);

	}
}
