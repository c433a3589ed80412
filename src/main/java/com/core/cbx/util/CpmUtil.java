package com.core.cbx.util;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.BaseActionContext;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.workerAction.ConfirmDocWorkerAction;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.cpm.CpmExpressionResolver;
import com.core.cbx.cpm.DefaultCpmDateResolver;
import com.core.cbx.cpm.exception.CpmActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.CoreEL;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.validation.ValidationException;
import com.core.cbx.validation.ValidationModel;
import com.core.cbx.validation.entity.ValidationError;
import com.core.cbx.validation.validator.MandatoryValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public final class CpmUtil {
    public static final String COLOR_CODE_DEFAULT = "default";

    public static final String COLOR_CODE_WAIVED = "waived";

    public static final String COLOR_CODE_LATE = "late";

    public static final String COLOR_CODE_TODO = "todo";

    public static final String COLOR_CODE_DUESOON = "duesoon";

    public static final String DUESOON_DAYS_SYSTEM_CONFIG = "cpm.duesoon.days";

    public static final String CPM_APPLY_LEVEL_ENTITY = "entity";

    public static final String ACTIVITY_VER = "Original";

    public static final String TASK_STATUS_REJECTED = "rejected";

    public static final String TASK_STATUS_APPROVED = "approved";

    public static final String TASK_STATUS_WAIVED = "waived";
    
    public static final String TASK_STATUS_NEW = "new";
    
    public static final String STATUS_EXP = "entity.code";
    
    public static final String REF_NO = "refNo";

    public static final String REVISION_VER = "Revision ";

    public static final Long TEMPLATE_TYPE_STATIC = 1L;

    public static final Long TEMPLATE_TYPE_DYNAMIC = 2L;

    public static final Long DEFAULT_DEFER_DAYS = 0L;

    private static final String LABEL_FIELD_ID = "LABEL_FIELD_ID";

    private static final String GRID_ID = "GRID_ID";

    private static final long MAX_ERRORS = 3L;

    /**
     * The logger.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(CpmUtil.class);

    private static final String LABEL_KEY = "LABEL_KEY";

    private static final Long DUE_TODAY = 0L;

    private static final Long DUE_TOMORROW = 1L;

    private static final String ENTITY_PREFIX = "entity.";

    /**
     * Private constructor to avoid instance.
     */
    private CpmUtil() {
        
    }
    
    /**
     * set cpm task color code based on plan end date and due soon setting.
     *
     * @param cpmTask         CpmTask
     * @throws DataException data exception
     */
    public static void setColorCode(DynamicEntity cpmTask) throws DataException {
        // The checks run in priority order: waived status, then a recorded actual end, then
        // lateness, then due-soon. A waived task stays waived even when it is finished or overdue.
        DynamicEntity status = cpmTask.getEntity("status");

        if (null != status && StringUtils.equals(status.getString("code"), COLOR_CODE_WAIVED)) {
            cpmTask.put("colorCode", COLOR_CODE_WAIVED);
            return;
        }

        DateTime actualEnd = cpmTask.getDateTime("actualEnd");
        if (actualEnd != null) {
            cpmTask.put("colorCode", COLOR_CODE_DEFAULT);
            return;
        }

        // numDaysFrom is positive when planEnd is already past now, zero on the due day and
        // negative when still ahead. For example, planEnd three days ago gives 3 (late), and
        // planEnd two days ahead gives -2.
        int dateDiff = cpmTask.getDateTime("planEnd").numDaysFrom(DateTime.now());

        if (dateDiff > 0) {
            cpmTask.put("colorCode", COLOR_CODE_LATE);
            return;
        }

        // The config value is in days ahead and is negated to match the sign of dateDiff. A value
        // of "5" makes the due-soon window [-5, 0]. When the value is unset or empty the window is
        // [-3, 0], and a non-numeric value throws NumberFormatException.
        String dueSoon = SystemConfigManager.getInstance().getConfigValue(DUESOON_DAYS_SYSTEM_CONFIG);
        int dueSoonD = -3;
        if (StringUtils.isNotEmpty(dueSoon)) {
            dueSoonD = -1 * Integer.parseInt(dueSoon);
        }

        if (dateDiff <= 0 && dateDiff >= dueSoonD) {
            cpmTask.put("colorCode", COLOR_CODE_DUESOON);
        } else {
            cpmTask.put("colorCode", COLOR_CODE_TODO);
        }
    }

    /**
     * create cpm document from cpm template.
     *
     * @param cpmTempl the cpm template
     * @param doc      the document of workflow
     * @param entity   the document that will be saved to db,
     *                 the main entity maybe header,grid,tree grid etc,
     *                 includes id,entityName properties.
     * @param cpmDoc   the cpm document to be updated
     * @param keepExistingTask   keep existing task or not
     * @return the new cpm document
     * @throws DataException  the exception for data operation
     * @throws CpmActionException exception of CPM typical
     */
    public static DynamicEntity createCpmDoc(DynamicEntity cpmTempl,
                                             DynamicEntity doc,
                                             DynamicEntity entity,
                                             DynamicEntity cpmDoc,
                                             boolean keepExistingTask) throws DataException, CpmActionException {

        assert null != cpmTempl;
        assert null != doc;
        assert null != entity;

        cpmDoc = getNewCpmDocHeader(cpmTempl, doc, entity, cpmDoc);

        Collection<DynamicEntity> cpmTasks = cpmDoc.getEntityCollection("cpmTasks");
        if (cpmTasks == null) {
            cpmTasks = new ArrayList<DynamicEntity>();
        }

        cpmDoc.put("cpmTasks", cpmTasks);

        // templTasks is iterated without a null check, so a template without cpmTemplTasks throws
        // NullPointerException here.
        List<DynamicEntity> templTasks = (List<DynamicEntity>) cpmTempl.get("cpmTemplTasks");
        // Deletion marking must run before the map is built. The map still includes the tasks
        // marked here, so a marked task with a matching key also suppresses creation of a
        // replacement.
        markNonRelatedTaskToDelete(cpmTasks, templTasks, keepExistingTask);

        Map<String, DynamicEntity> existsTasksMap = getTasksMap(cpmTasks, keepExistingTask);
        for (DynamicEntity templTask : templTasks) {
            // The key format is taskTemplId_entityName_entityId and must match the format built in
            // getTasksMap. Otherwise existing tasks are never recognised and get duplicated.
            String key = templTask.getString("taskTemplId") + "_" + entity.getEntityName() + "_" + entity.getId();
            if (templTask.getBoolean("isDisabled") || (keepExistingTask && existsTasksMap.containsKey(key))) {
                //skip the task if it is disabled or existing task will be kept
                continue;
            }
            cpmTasks.add(getNewCpmTask(cpmTempl, templTask, doc, entity));
        }

        // The count includes tasks that are only marked deleted, because they remain in the
        // collection. The exception is therefore thrown only when no task of any kind is present.
        if (cpmTasks.size() == 0) {
            //throw exception if cpm task is empty.
            CpmActionException exception = new CpmActionException("000002",
                    "CpmTasks is empty for the cpm document.");
            LOGGER.error(exception.getId(), "CpmTasks is empty for the cpm document.");
            throw exception;
        }

        return cpmDoc;
    }

    private static void markCpmTaskToDelete(DynamicEntity cpmTask) {
        cpmTask.setDeletedEntity();
        cpmTask.put("isLatest", false);
    }

    /**
     * The map is always empty unless keepExistingTasks is true. When two tasks share a key, the
     * later one wins.
     */
    private static Map<String, DynamicEntity> getTasksMap(Collection<DynamicEntity> tasks, boolean keepExistingTasks) {
        Map<String, DynamicEntity> tasksMap = new HashMap<String, DynamicEntity>();
        if (keepExistingTasks && CollectionUtils.isNotEmpty(tasks)) {
            for (DynamicEntity task : tasks) {
                String taskTemplId = task.getString("taskTemplId");
                String refEntityName = task.getString("refEntityName");
                String refDocId = task.getString("refDocId");
                tasksMap.put(taskTemplId + "_" + refEntityName + "_" + refDocId, task);
            }
        }
        return tasksMap;
    }

    /**
     * With keepExistingTask false, every existing task is marked deleted, so the template is
     * re-applied from scratch. With it true, only tasks whose taskTemplId is not among the enabled
     * template tasks are marked.
     */
    private static void markNonRelatedTaskToDelete(Collection<DynamicEntity> cpmTasks,
                                                   Collection<DynamicEntity> templTasks, boolean keepExistingTask) {
        // This set holds only the ids of enabled template tasks. A disabled template task
        // therefore causes its existing task to be marked deleted.
        Set<String> enabledTemplTaskIds = new HashSet<String>();
        if (CollectionUtils.isNotEmpty(templTasks)) {
            for (DynamicEntity templTask : templTasks) {
                if (!templTask.getBoolean("isDisabled")) {
                    enabledTemplTaskIds.add(templTask.getString("taskTemplId"));
                }
            }
        }

        //Mark deletion for task which is not related to any template task.
        if (CollectionUtils.isNotEmpty(cpmTasks)) {
            for (DynamicEntity cpmTask : cpmTasks) {
                //Remove all tasks if existing tasks are not to be kept
                if (!keepExistingTask) {
                    markCpmTaskToDelete(cpmTask);
                    continue;
                }
                //cpmTask may have been marked for deletion before, which indicates it is definitely not there anymore.
                if (!cpmTask.isDeletedEntity() && !enabledTemplTaskIds.contains(cpmTask.getString("taskTemplId"))) {
                    markCpmTaskToDelete(cpmTask);
                }
            }
        }
    }

    /**
     * create cpm document from cpm template.
     *
     * @param cpmTempl the cpm template
     * @param doc      the document of workflow
     * @param entity   the document that will be saved to db,
     *                 the main entity maybe header,grid,tree grid etc,
     *                 includes id,entityName properties.
     * @return the new cpm document
     * @throws DataException  the exception for data operation
     * @throws CpmActionException exception of CPM typical
     */
    public static DynamicEntity createCpmDoc(DynamicEntity cpmTempl,
                                             DynamicEntity doc,
                                             DynamicEntity entity) throws DataException, CpmActionException {
        return createCpmDoc(cpmTempl, doc, entity, null, false);
    }

    /**
     * put cpm exception to validation error.
     *
     * @param exception the exception to repackage
     * @param ctx       the WorkerAction context
     */
    public static void repackValidationError(CpmActionException exception, ActionContext ctx) {
        // The error list is created and registered on the context only when it is missing. Later
        // calls then append to that same list.
        List<ValidationError> errors = (List<ValidationError>) ctx.getResultValue("validationError");

        if (errors == null) {
            errors = new ArrayList<ValidationError>();
            ctx.setResult("validationError", errors);
        }

        ValidationError validationError = new ValidationError(exception.getId());
        validationError.setErrorMessage(exception.getMessage());
        validationError.setFieldId("cpmTasks");
        validationError.setFieldPath("entity.cpmTasks");
        validationError.setEntityName("CpmDoc");
        validationError.setFieldData(null);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("LABEL_KEY", "cpmTasks");
        validationError.setParameters(params);

        errors.add(validationError);
    }

    /**
     * get new cpm document header from cpm template.
     *
     * @param cpmTempl CpmTempl
     * @param doc      workflow document
     * @param entity   the document that will be saved to db,
     *                 the main entity maybe header,grid,tree grid etc,
     *                 includes id,entityName properties.
     * @param cpmDoc   the cpm document to be updated
     * @return new cpm document employing the same header info of cpm template
     * @throws DataException various data exception
     */
    private static DynamicEntity getNewCpmDocHeader(DynamicEntity cpmTempl,
                                                    DynamicEntity doc,
                                                    DynamicEntity entity,
                                                    DynamicEntity cpmDoc) throws DataException {

        if (null == cpmTempl || null == doc || null == entity) {
            throw new IllegalArgumentException("At least one parameter is null.");
        }

        // Only a newly created CpmDoc goes through ConfirmDocWorkerAction. A failure there is
        // logged at info level and the header fields are still filled in.
        if (cpmDoc == null) {
            cpmDoc = DynamicEntityModel.createDynamicEntity("CpmDoc");
            ConfirmDocWorkerAction confirmDocWorkerAction = new ConfirmDocWorkerAction(cpmDoc);
            //put corresponding properties for new cpmDoc
            try {
                confirmDocWorkerAction.execute();
            }
            catch (ActionException e) {
                LOGGER.info("Fail to confirm cpm document", e);
            }
        }

        cpmDoc.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
        cpmDoc.put("cpmTemplId", cpmTempl.getId());
        cpmDoc.put("cpmTemplType", cpmTempl.get("cpmTemplType"));
        cpmDoc.put("module", EntityDefManager.getModuleCodeByEntityName(doc.getEntityName()));
        cpmDoc.put("docId", doc.getId());
        cpmDoc.put("refDocId", entity.getId());
        cpmDoc.put("refEntityName", entity.getEntityName());
        cpmDoc.put("anchorDateFieldId", cpmTempl.get("anchorDateFieldId"));
        cpmDoc.put("appliedLevel", cpmTempl.get("applyLevel"));
        cpmDoc.put("docRefNo", doc.get("refNo"));

        // Existing notifications are marked deleted but kept in the collection, so the persistence
        // layer can remove them. The new ones are appended after them.
        Collection<DynamicEntity> notifications = cpmDoc.getEntityCollection("cpmNotifications");
        if (CollectionUtils.isNotEmpty(notifications)) {
            for (DynamicEntity notification : notifications) {
                notification.setDeletedEntity();
            }
        } else {
            notifications = new ArrayList<DynamicEntity>();
        }

        if (cpmTempl.getBoolean("isDueNotify", false)) {
            DynamicEntity notification = DynamicEntityModel.createDynamicEntity("CpmNotification");
            List<DynamicEntity> profiles = new ArrayList<DynamicEntity>();
            // Profiles are copied rather than shared, so the notification does not reference the
            // template's profile entities.
            for (DynamicEntity profile : cpmTempl.getEntityCollection("dueNotifyProfiles")) {
                profiles.add(profile.copy());
            }
            // A due-day notification gets dateToAlert 0 (DUE_TODAY) and a late notification gets 1
            // (DUE_TOMORROW).
            notification.put("dateToAlert", DUE_TODAY);
            notification.put("notificationProfiles", profiles);
            notifications.add(notification);
        }

        if (cpmTempl.getBoolean("isLateNotify", false)) {
            DynamicEntity notification = DynamicEntityModel.createDynamicEntity("CpmNotification");
            List<DynamicEntity> profiles = new ArrayList<DynamicEntity>();
            for (DynamicEntity profile : cpmTempl.getEntityCollection("lateNotifyProfiles")) {
                profiles.add(profile.copy());
            }
            notification.put("dateToAlert", DUE_TOMORROW);
            notification.put("notificationProfiles", profiles);
            notifications.add(notification);
        }
        cpmDoc.put("cpmNotifications", notifications);
        return cpmDoc;
    }

    /**
     * calculate date based on anchor date and offset from copy.
     *
     * @param cpmTemplType template type (static type or dynamic type)
     * @param anchorDate   anchor date (probably a field of parent workflow document)
     * @param staticDate   static date
     * @param offset       number of days for offset date (from the start date)
     * @return calculated date
     * @throws CpmActionException exception of CPM typical
     */
    public static DateTime calculatePlanStartDate(int cpmTemplType,
                                                  DateTime anchorDate,
                                                  DateTime staticDate,
                                                  int offset) throws CpmActionException {
        // A missing anchor date fails even for static templates, because this check runs before
        // the type check.
        if (anchorDate == null) {
            throw new CpmActionException("000001");
        }

        // This compares an int with a Long constant, which unboxes it, so the comparison is by
        // value.
        if (TEMPLATE_TYPE_STATIC == cpmTemplType) {
            return staticDate;
        } else if (TEMPLATE_TYPE_DYNAMIC == cpmTemplType) {
            return anchorDate.plusDays(offset);
        } else {
            throw new IllegalArgumentException("cpmTemplType is invalid");
        }
    }

    /**
     * calculate date based on anchor date and duration from copy.
     *
     * @param cpmTemplType template type (static type or dynamic type)
     * @param anchorDate   anchor date (probably a field of workflow document)
     * @param staticDate   static date
     * @param duration     number of days for duration date (from the start date)
     * @return calculated date
     */
    public static DateTime calculatePlanEndDate(int cpmTemplType,
                                                DateTime anchorDate,
                                                DateTime staticDate,
                                                int duration) {
        assert null != anchorDate;

        if (TEMPLATE_TYPE_STATIC == cpmTemplType) {
            return staticDate;
        } else if (TEMPLATE_TYPE_DYNAMIC == cpmTemplType) {
            return anchorDate.plusDays(duration);
        } else {
            throw new IllegalArgumentException("cpmTemplType is invalid");
        }
    }

    /**
     * calculate date based on anchor date and offset from copy.
     *
     * @param doc            the workflow document
     * @param entity         the document that will be saved
     * @param anchorDateFieldId   anchor date field Id path (probably a field of workflow document)
     * @param applyLevel     apply level (probably workflow document)
     * @param cpmTemplType   template type (static type or dynamic type)
     * @param staticDate     static date
     * @param offset         number of days for offset date (from the start date)
     * @return calculated date
     * @throws CpmActionException exception of CPM typical
     */
    public static DateTime calculatePlanStartDate(DynamicEntity doc,
                                                  DynamicEntity entity,
                                                  String anchorDateFieldId,
                                                  String applyLevel,
                                                  Long cpmTemplType,
                                                  DateTime staticDate,
                                                  Long offset) throws CpmActionException {
        // This uses == between Long objects, which compares references. It only matches for values
        // inside the Long cache (-128..127), which includes 1.
        if (cpmTemplType == TEMPLATE_TYPE_STATIC) {
            return staticDate;
        }

        CpmExpressionResolver resolver = new DefaultCpmDateResolver(anchorDateFieldId, applyLevel);

        Map<String, Object> resolverParam = new HashMap<String, Object>();
        resolverParam.put("doc", doc);
        resolverParam.put("refDoc", entity);
        resolverParam.put("expression", anchorDateFieldId);
        resolverParam.put("level", applyLevel);

        DateTime anchorDate = null;

        // With an empty anchorDateFieldId, anchorDate stays null. The overload below then throws
        // CpmActionException "000001" for dynamic templates.
        if (!StringUtils.isEmpty(anchorDateFieldId)) {
            anchorDate = (DateTime) resolver.resolve(resolverParam);
        }

        // A null offset defaults to 0 days.
        if (offset == null) {
            offset = 0L;
        }

        return calculatePlanStartDate(cpmTemplType.intValue(), anchorDate, staticDate, offset.intValue());
    }

    /**
     * calculate date based on anchor date and duration from copy.
     *
     * @param cpmTemplType    template type (static type or dynamic type)
     * @param anchorStartDate anchor date (probably planned start date of the task)
     * @param staticDate      static date
     * @param duration        number of days for duration date (from the start date)
     * @return calculated date
     */
    public static DateTime calculatePlanEndDate(Long cpmTemplType,
                                                DateTime anchorStartDate,
                                                DateTime staticDate,
                                                Long duration) {
        // This uses a reference comparison of Long values, as in calculatePlanStartDate. Any
        // non-static type falls through to the int overload, which rejects unknown types.
        if (cpmTemplType == TEMPLATE_TYPE_STATIC) {
            return staticDate;
        } else {
            // A null duration means the end date equals the start date for dynamic templates.
            if (duration == null) {
                duration = 0L;
            }
            return calculatePlanEndDate(cpmTemplType.intValue(), anchorStartDate, staticDate, duration.intValue());
        }
    }

    /**
     * get new cpm task from template.
     *
     * @param cpmTempl         CpmTempl
     * @param cpmTemplTask     CpmTemplTask
     * @param doc              the workflow document. This document could be header,grid,or tree grid document.
     * @param entity           the document that will be saved
     * @return CpmTask
     * @throws DataException the exception for data operation
     * @throws CpmActionException exception of CPM typical
     */
    private static DynamicEntity getNewCpmTask(DynamicEntity cpmTempl,
                                               DynamicEntity cpmTemplTask,
                                               DynamicEntity doc,
                                               DynamicEntity entity) throws DataException, CpmActionException {
        // The final argument is true, which presumably loads the full entity so that
        // cpmTaskTemplFields is available below.
        DynamicEntity cpmTaskTempl = DynamicEntityModel.findUniqueEntityBy("CpmTaskTempl",
                "id", cpmTemplTask.get("taskTemplId"), true);
        DynamicEntity cpmTask = DynamicEntityModel.createDynamicEntity("CpmTask");
        ConfirmDocWorkerAction confirmDocWorkerAction = new ConfirmDocWorkerAction(cpmTask);

        //put corresponding properties for new task
        try {
            confirmDocWorkerAction.execute();
        }
        catch (ActionException e) {
            LOGGER.info("Fail to confirm cpm task", e);
        }

        cpmTask.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
        cpmTask.put("taskTemplId", cpmTemplTask.get("taskTemplId"));
        cpmTask.put("refDocId", entity.getId());
        cpmTask.put("refEntityName", entity.getEntityName());
        cpmTask.put("taskId", cpmTaskTempl.get("taskId"));
        cpmTask.put("taskName", cpmTaskTempl.get("taskName"));
        cpmTask.put("taskType", cpmTaskTempl.get("taskType"));
        cpmTask.put("description", cpmTaskTempl.get("description"));
        cpmTask.put("createdOn", DateTime.now());
        cpmTask.put("createdBy", AuthenticationUtil.getUser().getUsername());
        cpmTask.put("sequence", cpmTemplTask.get("sequence"));
        cpmTask.put("fieldId", cpmTemplTask.get("fieldId"));
        cpmTask.put("refEntity", cpmTemplTask.get("refEntity"));
        cpmTask.put("refFieldId", cpmTemplTask.get("refFieldId"));

        String expression  =  cpmTemplTask.getString("fieldId");

        if (StringUtils.isNotEmpty(expression)) {
            try {
                // The fieldId is evaluated against the entity with the "entity." prefix.
                // Evaluation errors are logged, and fieldValue is then left unset.
                Object eValue = CoreEL.evaluate(ENTITY_PREFIX + expression, new ExpressionContext(entity));
                cpmTask.put("fieldValue", eValue);
            } catch (Exception e) {
                LOGGER.info("Unable to evaluate expression for " + expression, e);
            }
        }

        //start date
        DateTime planStartDate = calculatePlanStartDate(doc, entity,
                (String) cpmTempl.get("anchorDateFieldId"),
                (String) cpmTempl.get("applyLevel"),
                (Long) cpmTempl.get("cpmTemplType"),
                (DateTime) cpmTemplTask.get("planStart"),
                (Long) cpmTemplTask.get("offset"));
        //end date
        DateTime planEndDate = calculatePlanEndDate((Long) cpmTempl.get("cpmTemplType"),
                planStartDate,
                (DateTime) cpmTemplTask.get("planEnd"),
                (Long) cpmTemplTask.get("duration"));

        cpmTask.put("planStart", planStartDate);
        cpmTask.put("planEnd", planEndDate);

        List<DynamicEntity> custFields = (List<DynamicEntity>) cpmTaskTempl.get("cpmTaskTemplFields");
        for (DynamicEntity custField : custFields) {
            String custFieldId = ObjectUtils.toString(custField.get("fieldId"));

            Object enabled = custField.get("enabled");
            Object label = custField.get("fieldLabel");
            Object lineNo = custField.get("lineNo");
            Object mandatory = custField.get("mandatory");

            // The loop covers suffixes 1..6. The i <= 6 test is always true inside it.
            for (int i = 1; i < 7; i++) {
                String custFieldText = "custText" + i;
                if (StringUtils.equalsIgnoreCase(custFieldText, custFieldId)) {
                    cpmTask.put(custFieldText + "Enabled", enabled);
                    cpmTask.put(custFieldText + "Label", label);
                    cpmTask.put(custFieldText + "LineNo", lineNo);
                    cpmTask.put(custFieldText + "Mandatory", mandatory);
                }

                String custFieldNumber = "custNumber" + i;
                if (StringUtils.equalsIgnoreCase(custFieldNumber, custFieldId)) {
                    cpmTask.put(custFieldNumber + "Enabled", enabled);
                    cpmTask.put(custFieldNumber + "Label", label);
                    cpmTask.put(custFieldNumber + "LineNo", lineNo);
                    cpmTask.put(custFieldNumber + "Mandatory", mandatory);
                }
                if (i <= 6) {
                    String custFieldDate = "custDate" + i;
                    if (StringUtils.equalsIgnoreCase(custFieldDate, custFieldId)) {
                        cpmTask.put(custFieldDate + "Enabled", enabled);
                        cpmTask.put(custFieldDate + "Label", label);
                        cpmTask.put(custFieldDate + "LineNo", lineNo);
                        cpmTask.put(custFieldDate + "Mandatory", mandatory);
                    }
                }
            }
        }

        List<DynamicEntity> cpmTemplTaskAssignees = (List<DynamicEntity>) cpmTemplTask.get("assignees");
        List<DynamicEntity> cpmTaskAssignees = new ArrayList<DynamicEntity>();
        for (DynamicEntity cpmTemplTaskAssignee : cpmTemplTaskAssignees) {
            //copy assignee entity from task template assignee
            cpmTaskAssignees.add(cpmTemplTaskAssignee.copy());
        }

        cpmTask.put("cpmTaskAssignees", cpmTaskAssignees);

        List<DynamicEntity> cpmTaskActivities = new ArrayList<DynamicEntity>();
        DynamicEntity cpmTaskActivity = DynamicEntityModel.createDynamicEntity("CpmTaskActivity");
        cpmTaskActivity.put("activityVer", ACTIVITY_VER);
        cpmTaskActivity.put("createdOn", DateTime.now());
        cpmTaskActivity.put("endDate", planEndDate);
        cpmTaskActivity.put("isLate", false);
        cpmTaskActivities.add(cpmTaskActivity);

        cpmTask.put("cpmTaskActivities", cpmTaskActivities);
        
        // The status must be set before changeTaskStatus, which compares it against a null
        // previous status.
        cpmTask.put("status", cpmTemplTask.get("defaultStatus"));
        
        //update status of task
        changeTaskStatus(null, cpmTask);
        
        // The color code is computed last, because it depends on status, actualEnd and planEnd,
        // which are all set above.
        setColorCode(cpmTask);
        return cpmTask;
    }


    /**
     * get task description ftl by module code and applied level.
     *
     * @param module       CPM Module DOC
     * @param appliedLevel CPM Applied Level Entity
     * @return the description ftl
     * @throws DataException the exception for data operation
     */
    public static String getDescriptionFtl(String module, String appliedLevel) throws DataException {
        Criterion criterion = new Criterion("CpmTaskFtl");
        criterion.addRestriction(Restriction.eq("module", module));
        criterion.addRestriction(Restriction.eq("appliedLevel", appliedLevel));

        DynamicEntity entity = DynamicEntityModel.findUniqueBy(criterion, false);
        if (null == entity) {
            // No matching CpmTaskFtl gives an empty string rather than null.
            return "";
        }

        return ObjectUtils.toString(entity.get("ftl"));
    }
    
    /**
     * Update activity status.
     *
     * @param cpmTask         CpmTask
     */
    public static void changeTaskStatus(DynamicEntity cpmTask) {
        try {
            DynamicEntity cpmTaskBefore = DynamicEntityModel.findUniqueEntityBy("CpmTask", "id", cpmTask.getId(), false);
            changeTaskStatus(cpmTaskBefore, cpmTask);
        } catch (DataException e) {
            LOGGER.error(e.getId(), e.getMessage(), e);
        }
    }
    
    /**
     * Validation error of start field definition.
     *
     * @param actionContext
     *            the action context
     * @param cpmTemplateId
     *            the cpm template id
     * @throws ActionException
     *             the action exception
     */
    public static void validateAnchorFieldDate(BaseActionContext actionContext, String cpmTemplateId) throws ActionException {
        try {
            List<ValidationError> errors = (List<ValidationError>) actionContext.getResultValue("validationError");
            if (CollectionUtils.isEmpty(errors)) {
                // A new list is created when the existing one is null or empty. It is registered
                // on the context only if validation adds errors.
                errors = new ArrayList<ValidationError>();
            }
            DynamicEntity doc = actionContext.getDoc();
            DynamicEntity cpmTempl = DynamicEntityModel.getFullEntity("CpmTempl", cpmTemplateId);
            Long cpmTemplType = cpmTempl.getLong("cpmTemplType", new Long(0L));
            // Only dynamic templates have an anchor field to validate. A missing cpmTemplType
            // counts as 0 and is skipped.
            if (cpmTemplType.intValue() != TEMPLATE_TYPE_DYNAMIC.longValue()) {
                return;
            }
            DefaultCpmDateResolver resolver = new DefaultCpmDateResolver(cpmTempl.getString("anchorDateFieldId"), cpmTempl.getString("applyLevel"));
            String fieldPath = resolver.getFieldPath();
            // fieldId is the last dot-separated segment of the path. For example,
            // "entity.items.shipDate" gives "shipDate".
            String fieldId = fieldPath.substring(fieldPath.lastIndexOf(".") + 1);
            
            MandatoryValidator validator = new MandatoryValidator();
            validator.setEntityName(doc.getEntityName());
            validator.setFieldId(fieldId);
            validator.setFieldPath(fieldPath);
            validator.setMainEntity(doc);
            // The leading root segment is dropped. When at least two segments remain, the
            // second-to-last one is taken as the grid id. For example, "entity.items.shipDate"
            // gives "items.shipDate" and GRID_ID "items".
            String trimmedPath = StringUtils.substringAfter(fieldPath, ".");
            
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(LABEL_FIELD_ID, fieldId);
            parameters.put("skipFieldDef", BooleanUtils.toStringTrueFalse(false));
            String[] paths = StringUtils.split(trimmedPath, ".");
            
            if (paths.length > 1) {
                parameters.put(GRID_ID, paths[paths.length-2]);
            }

            ValidationModel.validate(doc, errors, false, MAX_ERRORS, validator, fieldId, fieldPath, trimmedPath, parameters);

            if (CollectionUtils.isNotEmpty(errors)) {
                actionContext.setResult("validationError", errors);
                // Two characters are dropped from the front of the error code, so "02010044"
                // becomes "010044".
                throw new ActionException(StringUtils.substring("02010044", 2),
                    "The document does not pass validation.");
            }
        } catch (DataException e){
            throw new ActionException("013001", e);
        } catch (ValidationException v) {
            throw new ActionException("013001", v);
        }
    }
    
    /**
     * Update activity status.
     *
     * @param cpmTaskBefore the cpm task before the change
     * @param cpmTaskAfter  the cpm task after the change
     */
    public static void changeTaskStatus(DynamicEntity cpmTaskBefore, DynamicEntity cpmTaskAfter) {
        try {
            DateTime currentDate = DateTime.now();
            
            //updates cpmTaskAfter based on it's entity full entity before update and this update.
            if (!cpmTaskAfter.isFullEntity() && !cpmTaskAfter.isNewEntity()) {
	            Map<String, Object> modifiedInfo = cpmTaskAfter.getModifiedValueMap();
	            DynamicEntity loadedAfter = DynamicEntityModel.getFullEntity(cpmTaskAfter.getEntityName(), cpmTaskAfter.getId());
	            if (loadedAfter != null) { // Find the original entity from db
	            	for (Map.Entry<? extends String, ? extends Object> entry : loadedAfter.entrySet()) {
	            		if (!modifiedInfo.containsKey(entry.getKey())) {
		            		cpmTaskAfter.putValue(entry.getKey(), entry.getValue());
	            		}	
	            	}
	            }
            }
            
            DynamicEntity statusBefore = (cpmTaskBefore == null ? null : cpmTaskBefore.getEntity("status"));
            DynamicEntity statusAfter = (cpmTaskAfter == null ? null : cpmTaskAfter.getEntity("status"));
            
            // This branch triggers when the status code changes from any value to "approved".
            // actualEnd is set only if it is still empty.
            if (FieldChangeUtil.isFieldChangeEvent(STATUS_EXP, statusBefore, statusAfter, "$ANY", TASK_STATUS_APPROVED)) {
                //sets task actual end date when approved
                if (cpmTaskAfter.get("actualEnd") == null) {
                    cpmTaskAfter.put("actualEnd", currentDate);
                }

                List<DynamicEntity> activities = (List<DynamicEntity>) cpmTaskAfter.get("cpmTaskActivities");
                // An empty activity list makes lastIndex -1, and get() then throws. The list is
                // sorted by createdOn, so the last element is the newest activity.
                int lastIndex = activities.size() - 1;

                // Activities without createdOn sort last, as the newest.
                Collections.sort(activities, new TaskActivityComparator());

                DynamicEntity lastActivity = activities.get(lastIndex);
                lastActivity.put("status", cpmTaskAfter.getEntity("status"));
                if (lastActivity.get("createdOn") == null) {
                    lastActivity.put("createdOn", currentDate);
                }

                activities.set(lastIndex, lastActivity);

            } else if (FieldChangeUtil.isFieldChangeEvent(STATUS_EXP, statusBefore, statusAfter, "$ANY", TASK_STATUS_REJECTED)) {
                DateTime planEnd = (DateTime)cpmTaskAfter.get("planEnd");
                
                //add a new empty row to the child of cpmTaskAcitivity
                List<DynamicEntity> activities = (List<DynamicEntity>) cpmTaskAfter.get("cpmTaskActivities");
                Collections.sort(activities, new TaskActivityComparator());
                int lastIndex = activities.size() - 1;
                
                DynamicEntity lastActivity = activities.get(lastIndex);
                lastActivity.put("status", cpmTaskAfter.getEntity("status"));
                if (lastActivity.get("createdOn") == null) {
                    lastActivity.put("createdOn", currentDate);
                }
                
                lastActivity.put("reasonId", cpmTaskAfter.getEntity("reasonId"));
                lastActivity.put("reasonDescription", cpmTaskAfter.getString("reasonDescription"));
                activities.set(lastIndex, lastActivity);
                
                DynamicEntity newActivity = DynamicEntityModel.createDynamicEntity("CpmTaskActivity");
                // The revision number equals the number of activities that existed before the add.
                // With one existing activity, the new one is labelled "Revision 1".
                newActivity.put("activityVer", REVISION_VER + (lastIndex+1));
                newActivity.put("endDate", planEnd);
                newActivity.put("isLate", false);
                activities.add(newActivity);
               
            }
        } catch (DataException e) {
            LOGGER.error(e.getId(), e.getMessage(), e);
        }
    }

    /**
     * Orders activities by ascending createdOn. Activities without createdOn are placed last.
     */
    private static class TaskActivityComparator implements Comparator<DynamicEntity> {
        @Override
        public int compare(DynamicEntity o1, DynamicEntity o2)
        {
            DateTime o1CreatedOn = (DateTime) o1.get("createdOn");
            DateTime o2CreatedOn = (DateTime) o2.get("createdOn");
            if (o1CreatedOn == null) {
                return o2CreatedOn == null ? 0 : 1;
            }
            if (o2CreatedOn == null) {
                return -1;
            }
            return o1CreatedOn.compareTo(o2CreatedOn);
        }

    }
}
