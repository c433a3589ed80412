/*
 * Updates the status of CPM tasks chosen by a trigger action record. The constructor picks tasks
 * by cpmTaskRefDocIdType: types 1 to 3 turn the record into reference document ids, from a
 * literal, a CoreEL expression or a custom finder class, and resolve them through TriggerMapper;
 * type 4 matches tasks whose stored field value equals a field of the triggering document. If
 * nothing is resolved, cpmTasks stays null and canProcess returns false. execute sets status,
 * reason and description on each task and saves it between a lock and an unlock.
 */
package com.core.cbx.trigger;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.SaveDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.system.data.mapper.TriggerMapper;
import com.core.cbx.trigger.exception.TriggerActionException;
import com.core.cbx.util.CpmUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CpmUpdateStatusTriggerAction extends AbstractTriggerAction {
	private static final String ENTITY_PREFIX="entity.";
	private static final String FAIL = "fail";
	private static final String CPM_TASK_STATUS_CODELIST = "CPM_TASK_STATUS";
	private static final String CPM_TASK_REASON_CODELIST = "CPM_TASK_REASON";
	/**
	 * Keeps tasks whose parent CpmDoc is the latest version and built from the template bound to
	 * the placeholder, which the type 4 query fills with cpmTemplateId.
	 */
	private static final String IN_SQL = 
	        " EXISTS (SELECT 1 FROM CNT_CPM_DOC d WHERE d.ID=PARENT_ID AND d.IS_LATEST=1 AND d.CPM_TEMPL_ID = ?) ";
		
	private final CNTLogger logger = LogFactory
			.getLogger(CpmUpdateStatusTriggerAction.class);

	/**
	 * Stays null for a null or unknown type, on a constructor error, when type 4 finds no usable
	 * template task, or when the id lookup returns null.
	 */
	private  List<DynamicEntity> cpmTasks;

	public CpmUpdateStatusTriggerAction(DynamicEntity triggerActRecord) {
		super(triggerActRecord);
		
		List<String> taskRefDocId = new ArrayList<String>();
		Long cpmTaskRefDocIdType = (Long)triggerActRecord.get("cpmTaskRefDocIdType");
		
		// A missing type becomes 0, which matches no branch, so nothing is selected.
		if (cpmTaskRefDocIdType == null) 
		{
			cpmTaskRefDocIdType = 0L;
		}
		
		try {
			if (cpmTaskRefDocIdType == 1L) {
				// For type 1 the cpmTaskRefDocId field holds the id itself; an empty value leaves
				// the list empty and the lookup returns null.
				String trdId = (String)triggerActRecord.get("cpmTaskRefDocId");
				if (StringUtils.isNotEmpty(trdId)) {
					taskRefDocId.add(trdId);
				}
				this.cpmTasks = populateCpmTaskFromTaskRefDocId(triggerActRecord, taskRefDocId);
			} else if (cpmTaskRefDocIdType == 2L) {
				// Types 2 to 4 rebuild the triggering document from its serialized text using the
				// latest entity version.
				DynamicEntity doc = DynamicEntityModel.toDynamicEntityWithoutValidation(
						(String)triggerActRecord.get("docEntityName"), 
						EntityDefManager.getLatestEntityVersion((String)triggerActRecord.get("docEntityName")), 
						(String)triggerActRecord.get("doc"));
				// For type 2 cpmTaskRefDocId holds the CoreEL expression, not an id.
				taskRefDocId = new CoreElCpmTaskRefDocIdFinder((String)triggerActRecord.get("cpmTaskRefDocId")).findRefDocId(doc);
				this.cpmTasks = populateCpmTaskFromTaskRefDocId(triggerActRecord, taskRefDocId);
			} else if (cpmTaskRefDocIdType == 3L) {
				DynamicEntity doc = DynamicEntityModel.toDynamicEntityWithoutValidation(
						(String)triggerActRecord.get("docEntityName"), 
						EntityDefManager.getLatestEntityVersion((String)triggerActRecord.get("docEntityName")), 
						(String)triggerActRecord.get("doc"));
				// customClass must implement CpmTaskRefDocIdFinder and have a public constructor
				// taking one String, which receives cpmTaskRefDocId; reflection errors land in the
				// catch below.
				CpmTaskRefDocIdFinder finder = (CpmTaskRefDocIdFinder) Class.forName((String)triggerActRecord.get("customClass"))
						.getConstructor(new Class[]{String.class})
						.newInstance((String)triggerActRecord.get("cpmTaskRefDocId"));
				taskRefDocId = finder.findRefDocId(doc);
				this.cpmTasks = populateCpmTaskFromTaskRefDocId(triggerActRecord, taskRefDocId);
			} else if (cpmTaskRefDocIdType == 4L) {
				DynamicEntity doc = DynamicEntityModel.toDynamicEntityWithoutValidation(
						(String)triggerActRecord.get("docEntityName"), 
						EntityDefManager.getLatestEntityVersion((String)triggerActRecord.get("docEntityName")), 
						(String)triggerActRecord.get("doc"));
				
				// Finds the template task for this document's entity and domain under the
				// configured template and task template; its refFieldId names the document field
				// that identifies tasks.
				Criterion c = new Criterion("CpmTemplTask");
				c.addRestriction(Restriction.eq("refEntity", doc.getEntityName()));
				c.addRestriction(Restriction.eq("domainId", doc.getDomainId()));
				c.addRestriction(Restriction.eq("parentId", triggerActRecord.getString("cpmTemplateId")));
				c.addRestriction(Restriction.eq("taskTemplId", triggerActRecord.getString("cpmTaskTemplateId")));
				DynamicEntity templTask = DynamicEntityModel.findUniqueBy(c, false);
				if (templTask == null || StringUtils.isEmpty(templTask.getString("refFieldId"))) {
					return;
				}
				
				String refFieldId = templTask.getString("refFieldId");
                // For a refFieldId of code, the expression evaluated against the document is
                // entity.code.
                Object value = CoreEL.evaluate(ENTITY_PREFIX+refFieldId, new ExpressionContext(doc));
                
                Criterion ct = new Criterion("CpmTask");
                ct.addRestriction(Restriction.eq("refEntity", doc.getEntityName()));
                ct.addRestriction(Restriction.eq("domainId", doc.getDomainId()));
                ct.addRestriction(Restriction.sqlRestriction(IN_SQL, new Object[]{triggerActRecord.getString("cpmTemplateId")}));
                ct.addRestriction(Restriction.eq("taskTemplId", triggerActRecord.getString("cpmTaskTemplateId")));
                
                // Only latest task versions whose fieldValue equals the evaluated value match.
                ct.addRestriction(Restriction.eq("fieldValue", value));
                ct.addRestriction(Restriction.eq("isLatest", true));
                this.cpmTasks = DynamicEntityModel.findEntities(ct, true);
			}

		} catch (Exception e) {
			// Errors are logged and swallowed; canProcess later reports whether tasks were found.
			logger.error("000006", e.getMessage(), e);
		}
	}


	
	/**
	 * Returns null for null or empty ids or for any error up to the mapper query; otherwise loads
	 * each task id the mapper returns, skipping ids whose load fails.
	 */
	private List<DynamicEntity> populateCpmTaskFromTaskRefDocId(DynamicEntity triggerActRecord, List<String> taskRefDocId) {
		Connection conn = null;
		List<String> cpmTasksId = new ArrayList<String>();
		List<DynamicEntity> cpmTasks = new ArrayList<DynamicEntity>();
		
		try {
			if ((taskRefDocId == null) || CollectionUtils.isEmpty(taskRefDocId)){
				return null;
			}
			// A connection of its own, closed in the finally block whether or not the query
			// succeeds.
			conn = DaoFactory.getInstance().getConnection();
			TriggerMapper mapper = getMapper(conn);
			
			List<String> refDocId = null;
			String refDocEntityName = null;
			refDocId = taskRefDocId;
			refDocEntityName = null;
			// A missing task template or template leaves its id null in the mapper query.
			DynamicEntity cpmTaskTemplate = DynamicEntityModel.getEntityHeaderById("CpmTaskTempl",
                    triggerActRecord.getString("cpmTaskTemplateId"));
            String cpmTaskTempateId = cpmTaskTemplate == null? null : cpmTaskTemplate.getId();
			DynamicEntity cpmTemplate = DynamicEntityModel.getEntityHeaderById("CpmTempl",
			        triggerActRecord.getString("cpmTemplateId"));
            String cpmTempateId = cpmTemplate == null? null : cpmTemplate.getId();
            cpmTasksId = mapper.getCpmTasksIdForCpmUpdateFieldAction(refDocId, refDocEntityName, cpmTaskTempateId, (String) triggerActRecord.get("docId"), 
					(String) triggerActRecord.get("docModule"), cpmTempateId);

		} catch (Exception e) {
			logger.error("000006", e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				DBUtility.close(conn);
			}
		}
		// Runs after the connection is closed; each load failure is logged so one bad id does not
		// drop the others.
		for (String id:cpmTasksId) {
			try {
				cpmTasks.add(DynamicEntityModel.findUniqueEntityBy("CpmTask", "id", id, true));
			} catch (DataException e) {
				logger.error("000006", e.getMessage(), e);
			}
		}
		return cpmTasks;
	}

	

	@Override
	public void execute() throws TriggerActionException {

		try {
			// A fresh, empty CpmTask entity is passed to changeTaskStatus as the previous state
			// for every task.
			DynamicEntity cpmTaskBefore = DynamicEntityModel.createDynamicEntity(
					"CpmTask");
			// Expects canProcess to have returned true, since cpmTasks can be null.
			for (DynamicEntity cpmTask:cpmTasks) {
				logger.debug(">>>> cpmTask.id="+cpmTask.getId());
				// The status item comes from the CPM_TASK_STATUS codelist in the task's domain,
				// valid now, for the updateStatus code.
				DynamicEntity status = CodelistManager.loadCodelistItem(
						CPM_TASK_STATUS_CODELIST, cpmTask.getString("domainId"), DateTime.now(),
						getTriggerActRecord().getString("updateStatus"));
				cpmTask.put("status", status);
				// A reason is set only when rejectReasonId is non-empty, while the description is
				// written every time.
				if (StringUtils.isNotEmpty(getTriggerActRecord().getString("rejectReasonId"))){
					DynamicEntity reasonId = CodelistManager.loadCodelistItem(CPM_TASK_REASON_CODELIST, 
							cpmTask.getString("domainId"), DateTime.now(), getTriggerActRecord().getString("rejectReasonId"));
					cpmTask.put("reasonId", reasonId);
				}
				cpmTask.put("reasonDescription",getTriggerActRecord().getString("rejectDescription") );
				CpmUtil.changeTaskStatus(cpmTaskBefore, cpmTask);
				lockDoc(cpmTask);
				// The unlock runs in finally so the lock is released even when saving throws.
				try {
					SaveDocWorkerAction saveDocWorkerAction = new SaveDocWorkerAction(cpmTask);
					saveDocWorkerAction.execute();
				}finally {
					unlockDoc(cpmTask);
				}
			}
			// Set only after every task is saved; an error on any task marks the record failed and
			// leaves finished false.
			this.setFinished();
		} catch (Exception e) {
			getTriggerActRecord().put("status", FAIL);
			throw new TriggerActionException("000001",
					"Exception in Trgger action", e);
		}
	}
	
	private boolean lockDoc(DynamicEntity doc) throws ActionException{
		LockDocWorkerAction lockWorker = new LockDocWorkerAction(doc);
		lockWorker.execute();
		return lockWorker.isResult();
	}
	
	private void unlockDoc(DynamicEntity doc) throws ActionException{
		UnlockDocWorkerAction unlockWorker = new UnlockDocWorkerAction(doc);
		unlockWorker.execute();
	}

	@Override
	public boolean canProcess() {
		
		if (this.cpmTasks == null) {
			logger.info("cpmTask is null. Won't process.");
			return false;
		}
		
		return true;
	}
	protected static TriggerMapper getMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn,
				TriggerMapper.class);
	}

}
