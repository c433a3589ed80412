/*
 * Applies one status change and shared field values to every CPM task related to the selected CPM
 * documents, then saves each task. validate checks the status-specific mandatory fields before
 * process runs. process replaces the inherited per-entity loop: it queries the tasks of the
 * selected documents and task templates, loads the reason and status code-list entries once, and
 * then amends and saves each task in turn. Failed tasks are recorded on the context together with
 * the header of their parent CPM document.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.AmendDoc;
import com.core.cbx.action.actionContext.BatchUpdateCpmStatus;
import com.core.cbx.action.actionContext.SaveCpmTask;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.CpmMapper;
import com.core.cbx.validation.entity.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BatchUpdateCpmStatusAction extends BatchAction<BatchUpdateCpmStatus, SaveCpmTask>
		{

	private static final String QUERY_GET_CPM_TASK = CpmMapper.class.getName()
			+ ".findRelatedCpmTaskWithTaskTemplIds";
	private static final String PARAM_CPM_DOCS = "cpmDocs";
	private static final String PARAM_CPM_TASK_TEMPL_IDS = "cpmTaskTempIds";
	private static final String CPM_TASK_STATUS_CODELIST = "CPM_TASK_STATUS";
	private static final String VALUE_APPROVED = "approved";
	private static final String VALUE_REJECTED = "rejected";
	private static final String ENTITY_PATH_PREFIX = "entity.";

	@SuppressWarnings("unchecked")
	@Override
	protected void validate(BatchUpdateCpmStatus actionContext)
			throws ActionException {
		super.validate(actionContext);
		String status = actionContext.getStatus();
		// Errors already collected under validationError are extended rather than replaced. An
		// empty or missing list starts a fresh one.
		List<ValidationError> errors = (List<ValidationError>) actionContext
				.getResultValue("validationError");
		if (CollectionUtils.isEmpty(errors)) {
			errors = new ArrayList<ValidationError>();
		}
		// An approved status needs actualEnd. A rejected status needs reasonId, reasonDescription
		// and planEnd. The match ignores case, and any other status adds no errors.
		if (StringUtils.equalsIgnoreCase(status, VALUE_APPROVED)) {

			if (actionContext.getActualEnd() == null) {
				errors.add(getMandatoryFieldError("actualEnd",
						ENTITY_PATH_PREFIX + "actualEnd"));
			}
		} else if (StringUtils.equalsIgnoreCase(status, VALUE_REJECTED)) {

			if (StringUtils.isBlank(actionContext.getReasonId())) {

				errors.add(getMandatoryFieldError("reasonId",
						ENTITY_PATH_PREFIX + "reasonId"));
			}

			if (StringUtils.isBlank(actionContext.getReasonDescription())) {
				errors.add(getMandatoryFieldError("reasonDescription",
						ENTITY_PATH_PREFIX + "reasonDescription"));
			}

			if (actionContext.getPlanEnd() == null) {
				errors.add(getMandatoryFieldError("planEnd", ENTITY_PATH_PREFIX
						+ "planEnd"));
			}
		}

		if (CollectionUtils.isNotEmpty(errors)) {
			actionContext.setResult("validationError",
					errors);
			// The exception id is VALIDATION_ERROR_ID with its first two characters dropped. The
			// errors travel in the result, not in the exception.
			throw new ActionException(
					StringUtils.substring(
							VALIDATION_ERROR_ID,
							2),
					"The document does not pass validation.");
		}

	}

	/**
	 * Builds a mandatory-field error for the CpmTask entity with the given field id and path, no
	 * field data and an empty parameter map.
	 */
	private ValidationError getMandatoryFieldError(String fieldId,
			String fieldPath) {
		ValidationError result = new ValidationError(
				"08010001");
		result.setEntityName("CpmTask");
		result.setErrorMessage("Mandatory field is missing");
		result.setFieldId(fieldId);
		result.setFieldPath(fieldPath);
		result.setFieldData(null);
		result.setParameters(new HashMap<String, Object>());

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void process(BatchUpdateCpmStatus actionContext)
			throws ActionException {

		Map<String, Object> params = new HashMap<String, Object>();
		List<DynamicEntity> selectedlist = actionContext.getSelectedList();
		params.put(PARAM_CPM_DOCS, selectedlist);
		params.put(PARAM_CPM_TASK_TEMPL_IDS,
				actionContext.getCpmTaskTempIds());
		List<DynamicEntity> cpmTasks;
		DynamicEntity reasonId = null;
		DynamicEntity status = null;

		try {
			// If this query fails, the batch aborts before any task is touched.
			cpmTasks = DynamicEntityModel.findByQuery(QUERY_GET_CPM_TASK,
					params);
		} catch (DataException e) {

			throw new ActionException("010001",
					e);
		}

		// Both code-list entries are looked up once and shared by every task. A failed lookup
		// aborts the whole batch with 010001.
		try {
			if (StringUtils.isNotEmpty(actionContext.getReasonId())) {
				reasonId = DynamicEntityModel.getFullEntity(
						"Codelist",
						actionContext.getReasonId());
			}

			if (StringUtils.isNotEmpty(actionContext.getStatus())) {
				status = CodelistManager.loadCodelistItem(
						CPM_TASK_STATUS_CODELIST,
						AuthenticationUtil.getUserCurrentDomainId(),
						DateTime.now(), actionContext.getStatus());
			}
		} catch (Throwable e) {
			logger.info("Fail to retrieve the code list for batch update.", e);
			throw new ActionException("010001",
					"Fail to retrieve the code list for batch update.", e);
		}

		for (DynamicEntity cpmTask : cpmTasks) {
			try {
				// Each task is reloaded in full before it is changed. If the reload throws, the
				// catch below still sees the queried task and uses its id and parentId.
				cpmTask = DynamicEntityModel.getFullEntity(
						"CpmTask",
						cpmTask.getId());

				// Assignees and actual start overwrite the task only when they are supplied;
				// absent values leave the existing data in place.
				if (!CollectionUtils.isEmpty(actionContext.getAssignees())) {
					cpmTask.put("cpmTaskAssignees",
							actionContext.getAssignees());
				}
				if (actionContext.getActualStart() != null) {
					cpmTask.put("actualStart", actionContext.getActualStart());
				}

				if (StringUtils.isNotEmpty(actionContext.getStatus())) {

					if (StringUtils.equals(VALUE_APPROVED,
							actionContext.getStatus())) {

						cpmTask.put("actualEnd", actionContext.getActualEnd());
					} else if (StringUtils.equals(VALUE_REJECTED,
							actionContext.getStatus())) {
						cpmTask.put("reasonId", reasonId);
						cpmTask.put("reasonDescription",
								actionContext.getReasonDescription());
						cpmTask.put("planEnd", actionContext.getPlanEnd());
					}

					// The status entry is set for any non-empty status. For a status that is
					// neither approved nor rejected, no other status fields change.
					cpmTask.put("status", status);
				}

				// AmendDoc is dispatched before SaveCpmTask on the same entity. An exception from
				// it skips the save and lands in the catch.
				AmendDoc amendDoc = buildAmendActionContext(cpmTask);
				ActionDispatcher.execute(amendDoc);

				SaveCpmTask targetActionCtx = this.buildActionContext(cpmTask);
				this.call(targetActionCtx);
				String returnCode = (String) targetActionCtx
						.getResultValue("RETURN_CODE");
				// Unlike the base class, a null RETURN_CODE counts as a failure here, since only
				// exactly "0" passes.
				if (!StringUtils.equals(returnCode, "0")) {
					logger.debug("Fail to apply : "
							+ targetActionCtx.getClass().getSimpleName()
							+ " to document: " + cpmTask.getId());
					actionContext.addFailedEntity(cpmTask);
					actionContext.addFailCpmDoc(DynamicEntityModel
							.getEntityHeaderById(
									"CpmDoc",
									cpmTask.getString("parentId")));

				}
			} catch (Throwable e) {
				logger.debug("Exception found in batch processing the document:"
						+ cpmTask.getId());
				actionContext.addFailedEntity(cpmTask);
				// A failed parent lookup is only logged, so the task stays recorded even when its
				// CPM document header cannot be added.
				try {
					actionContext.addFailCpmDoc(DynamicEntityModel
							.getEntityHeaderById(
									"CpmDoc",
									cpmTask.getString("parentId")));
				} catch (DataException e1) {
					logger.debug("Exception found while retreiving the cpm document:"
							+ cpmTask.getString("parentId"));
				}
			}
		}

	}

	@Override
	protected SaveCpmTask buildActionContext(DynamicEntity doc) {
		return new SaveCpmTask(doc);

	}

	protected AmendDoc buildAmendActionContext(DynamicEntity doc) {
		return new AmendDoc(doc);

	}

}
