/*
 * Builds and queries approval workflow records held as DynamicEntity objects. Its lookup helpers
 * find which pending stage approvers a user matches, either directly or through group membership,
 * and check whether a set of stages share one reject reason code or one approval type.
 * createApprovalProfile first validates an AprvTempl against a document: the template must exist,
 * its module must match the document's, and one of its rules must match. It then fills a new
 * AprvProfile with header values, notification selections, custom field settings from the
 * AprvType, and sorted stages. Each stage gets approvers resolved from User or Group references,
 * or by walking a free-text field path over the document. All members are static and share no
 * mutable state; most DataExceptions are rethrown as ApprovalException subtypes carrying a code.
 */
package com.core.cbx.approval;

import com.core.cbx.approval.exception.ApprovalException;
import com.core.cbx.approval.exception.InvalidApprovalProfileException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.condition.ConditionService;
import com.core.cbx.system.data.mapper.AprvProfileMapper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Non-instantiable holder of static helpers; the only shared members are constants and the logger.
 */
public final class ApprovalUtil {

    /**
     * Status written on every profile, stage and approver this class creates; getAssigneeGroups
     * only reads approvers that still carry this value.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_APPROVED = "approved";
    public static final String STATUS_REJECTED = "rejected";

    /**
     * Approver assigneeType codes: with 1, assigneeId is compared directly with a user id; with 2,
     * assigneeId is a group checked for membership through UserUtil.isGroupUser.
     */
    public static final long ASSIGNEE_TYPE_USER = 1;
    public static final long ASSIGNEE_TYPE_GROUP = 2;

    /**
     * Approver assigneeGroupType codes recording how the approver's group was defined in the
     * template: a User reference, a Group reference, or a free-text field path.
     */
    public static final long ASSIGNEE_GROUP_TYPE_USER = 1;
    public static final long ASSIGNEE_GROUP_TYPE_GROUP = 2;
    public static final long ASSIGNEE_GROUP_TYPE_FREE_TEXT = 3;

    /**
     * Passed to StringUtils.split, which treats it as a set of separator characters, not a regex,
     * so each of '[', '@', space and ']' splits a name.
     */
    private static final String SPLIT_STRING_FOR_USER_NAME = "[@ ]";

    private static final CNTLogger LOGGER = LogFactory.getLogger(ApprovalUtil.class);

    private static final String PTY_REMARKS = "remarks";


    private ApprovalUtil() {
        // do nothing
    }

    /**
     * Get the approval assignee group list for current login user.
     * @param stageId The approval stage id.
     * @param userId Current login user id.
     * @return The Approval assignee group list.
     * @throws ApprovalException ApprovalException.
     */
    public static List<AssigneeGroup> getAssigneeGroups(String stageId, String userId) throws ApprovalException {
        // Keyed by "<groupId>-<groupType>", for example "42-2", so the same id under two group
        // types stays separate and each group appears at most once.
        Map<String, AssigneeGroup> groupMap = new HashMap<>();
        try {
            Criterion criterion = new Criterion("AprvStageApprover");
            criterion.addRestriction(Restriction.eq("parentId", stageId));
            criterion.addRestriction(Restriction.eq("status", STATUS_PENDING));
            List<DynamicEntity> approvers = DynamicEntityModel.findEntities(criterion, false);
            if (CollectionUtils.isNotEmpty(approvers)) {
                for (DynamicEntity approver : approvers) {
                    // Get group id
                    long assigneeGroupType = (long) approver.get("assigneeGroupType");
                    String assigneeGroupId = ObjectUtils.toString(approver.get("assigneeGroupId"));
                    String assigneeGroupKey = assigneeGroupId + "-" + assigneeGroupType;
                    // Once any pending approver of a group matches the user, the group is in the
                    // result, so later approvers of that group are not checked again.
                    if (groupMap.containsKey(assigneeGroupKey)) {
                        continue;
                    }

                    // Get user id
                    long assigneeType = (long) approver.get("assigneeType");
                    String assigneeId = ObjectUtils.toString(approver.get("assigneeId"));

                    // Check user id
                    boolean isUserApprover = isUserApprover(assigneeType, assigneeId, userId);

                    if (isUserApprover) {
                        groupMap.put(assigneeGroupKey, new AssigneeGroup(assigneeGroupType, assigneeGroupId));
                    }
                }
            }
        } catch (DataException e) {
            throw new ApprovalException("000024", "data exception in getAssigneeGroups.", e);
        }
        // Result order follows HashMap iteration, not the order the approvers were returned by the
        // query.
        return new ArrayList<>(groupMap.values());
    }

    /**
     * Returns true for a user-type approver whose id equals userId, or for a group-type approver
     * whose group contains userId; any other type code returns false. assigneeId comes from
     * ObjectUtils.toString, which maps null to an empty string, so it is never null here.
     */
    private static boolean isUserApprover(long assigneeType, String assigneeId, String userId) throws ApprovalException {
        boolean ret = false;
        try {
            if (ASSIGNEE_TYPE_USER == assigneeType) {
                if (assigneeId.equals(userId)) {
                    ret = true;
                }
            } else if (ASSIGNEE_TYPE_GROUP == assigneeType) {
                ret = UserUtil.isGroupUser(assigneeId, userId);
            }
        } catch (DataException e) {
            throw new ApprovalException("000025", "data exception in isUserApprover.");
        }
        return ret;
    }

    /**
     * Get the approval assignee group list for each approval stages.
     * @param stageIds List<String> approval stage ids.
     * @param userId current login user id.
     * @return The return map contains key is the approval stage id and value is the assignee group list.
     * @throws ApprovalException ApprovalException.
     */
    public static Map<String, List<AssigneeGroup>> getAssigneeGroupsMap(List<String> stageIds, String userId) throws ApprovalException {
        // Runs one approver query per stage id; a null or empty list gives an empty map, and a
        // repeated id just overwrites its own entry.
        Map<String, List<AssigneeGroup>> assigneeGroupsMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(stageIds)) {
            for (String stageId : stageIds) {
                assigneeGroupsMap.put(stageId, getAssigneeGroups(stageId, userId));
            }
        }
        return assigneeGroupsMap;
    }

    /**
     * Get the approval stage approver id.
     * @param stageId approval stage id.
     * @param assigneeGroup assignee group: including type and id.
     * @param userId current login user id.
     * @return The approver id if current login user belongs to approvers in the assignee group, null otherwise.
     * @throws ApprovalException ApprovalException.
     */
    public static String findApproverId(String stageId, AssigneeGroup assigneeGroup, String userId) throws ApprovalException {
        try {
            // A blank stage id, a blank user id or a null group returns null without querying.
            if (StringUtils.isNotBlank(stageId) && assigneeGroup != null && StringUtils.isNotBlank(userId)) {
                Criterion criterion = new Criterion("AprvStageApprover");
                criterion.addRestriction(Restriction.eq("parentId", stageId));
                criterion.addRestriction(Restriction.eq("assigneeGroupType", assigneeGroup.getType()));
                criterion.addRestriction(Restriction.eq("assigneeGroupId", assigneeGroup.getId()));
                // Unlike getAssigneeGroups, this query has no status restriction, so approvers in
                // any status can be returned.
                List<DynamicEntity> approvers = DynamicEntityModel.findEntities(criterion, false);
                if (CollectionUtils.isNotEmpty(approvers)) {
                    for (DynamicEntity approver : approvers) {
                        // Get user id
                        long assigneeType = (long) approver.get("assigneeType");
                        String assigneeId = ObjectUtils.toString(approver.get("assigneeId"));

                        // Check user id
                        boolean isUserApprover = isUserApprover(assigneeType, assigneeId, userId);
                        if (isUserApprover) {
                            // The first approver in query order that the user matches wins.
                            return approver.getId();
                        }
                    }
                }
            }
        } catch (DataException e) {
            throw new ApprovalException("000026", "data exception in findApproverId.");
        }
        return null;
    }

    /**
     * Check whether stages reason code are same
     * @param stageIds stageIds
     * @return first one is flag, second one is reason code:
     *         [false,""]: no stages found or reason codes differ
     *         [true,""]: reason codes of all stages are blank
     *         [true,xxx]: reason codes of all stages are equal and the value is xxx
     * @throws ApprovalException exception
     */
    public static Object[] getStagesSameReasonCode(List<String> stageIds) throws ApprovalException {
        try {
            String checkCode = "";
            // This {false, ""} pair is the value for every negative outcome, including empty input
            // and stages not found.
            Object[] ret = {false, checkCode};
            if (CollectionUtils.isEmpty(stageIds)) {
                // DO NOT throw except                
                return ret;
            }

            // Query the rejectReasonCodes
            Criterion criterion = new Criterion("AprvStage");
            // Ids with no matching stage are ignored; only the stages actually found are compared.
            criterion.addRestriction(Restriction.in("id", stageIds.toArray()));
            List<DynamicEntity> stages = DynamicEntityModel.findEntities(criterion, false);
            if (CollectionUtils.isEmpty(stages)) {
                // DO NOT throw
                return ret;
            }

            // If all the reason codes of stages are same, return true, otherwise return false
            String rejectReasonCode;
            boolean moreFlag = false;
            // The first stage seeds checkCode and every later one must equal it.
            // ObjectUtils.toString maps a null code to "", so a missing code equals a blank one.
            // Example: codes "R1","R1" give {true,"R1"}; codes "R1" and null give {false,""}; a
            // single stage with code "X" gives {true,"X"}.
            for (DynamicEntity stage : stages) {
                rejectReasonCode = ObjectUtils.toString(stage.get("rejectReasonCode"));
                if (!moreFlag) {
                    // Init -> checkCode
                    checkCode = rejectReasonCode;
                    moreFlag = true;
                } else {
                    if (!checkCode.equals(rejectReasonCode)) {
                        // Different reasonCode -> false
                        return ret;
                    }
                }
            }
            // All the reasonCodes are same, return.
            ret = new Object[] {true, checkCode};
            return ret;
        } catch (DataException e) {
            throw new ApprovalException("000027", "data exception in isStagesSameApprovalType.");
        }
    }

    /**
     * Check whether stages approval types are same
     * @param stageIds stageIds
     * @return true acceptable, false abandoned
     * @throws ApprovalException exception
     */
    public static boolean isStagesSameApprovalType(List<String> stageIds) throws ApprovalException {
        try {
            if (CollectionUtils.isEmpty(stageIds)) {
                // DO NOT throw except
                return false;
            }

            // A connection is taken per call and closed in the finally block, including on the
            // early true return and on exceptions.
            Connection conn = null;
            try {
                conn = DaoFactory.getInstance().getConnection();
                // Query the distinct approval type ids
                List<Map> aprvTypeIds = DaoFactory.getMapper(conn, AprvProfileMapper.class).getDistinctAprvTypeId(stageIds);
                // True only when the mapper returns exactly one distinct type id; zero rows, or
                // two or more, fall through to false.
                if (CollectionUtils.isNotEmpty(aprvTypeIds) && 1 == aprvTypeIds.size()) {
                    // Only one aprvType id was found, return true; otherwise return false
                    return true;
                }
            } finally {
                DBUtility.close(conn);
            }
        } catch (DataException e) {
            throw new ApprovalException("000027", "data exception in isStagesSameApprovalType.");
        }
        return false;
    }

    /**
     * Find the matched approval templates for the document.
     * @param doc document to match templates
     * @return approval templates
     */
    public static List<DynamicEntity> findMatchedTemplates(DynamicEntity doc) {
        // Never returns null. Any exception is logged and the templates matched before it are
        // returned, so callers get a possibly partial or empty list rather than an exception.
        List<DynamicEntity> returnList = new ArrayList<>();
        try {
            if (doc != null) {
                // 1. Find approval templates: doc's module code, current user's domain, latest version and active.
                Criterion criterion = new Criterion("AprvTempl");
                String moduleCode = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
                criterion.addRestriction(Restriction.eq("applyModule", moduleCode));
                // Filters by the logged-in user's domain, so AuthenticationUtil.getUser() must
                // return a user when this runs.
                criterion.addRestriction(Restriction.eq("domainId", AuthenticationUtil.getUser().getDomainId()));
                criterion.addRestriction(Restriction.eq("isLatest", true));
                criterion.addRestriction(Restriction.eq("docStatus", "active"));
                List<DynamicEntity> aprvTempls = DynamicEntityModel.findEntities(criterion, true);
                if (CollectionUtils.isNotEmpty(aprvTempls)) {
                    boolean isRuleMatched;
                    // 2. Loop for checking whether the rule can match. The rule definition will be convert to Condition by ConditionService,
                    //    then do matching process and get the result.
                    for (DynamicEntity aprvTempl : aprvTempls) {
                        // A template is kept if any one of its match rules matches the document.
                        isRuleMatched = isRuleMatched(doc, aprvTempl);
                        if (isRuleMatched) {
                            returnList.add(aprvTempl);
                        }
                    }
                }
            } else {
                LOGGER.warn("08000001", "document is null.");
            }
        } catch (Exception e) {
            LOGGER.warn("08000002", "exception at find matched templates.", e);
        }
        return returnList;
    }

    /**
     * create approval profile.
     * @param doc Document entity
     * @param approvalTemplateId Approval Template id
     * @return ApprovalProfile entity
     * @throws ApprovalException ApprovalException
     */
    public static DynamicEntity createApprovalProfile(DynamicEntity doc, String approvalTemplateId) throws ApprovalException {
        // Null documents are rejected before any template lookup.
        if (doc == null) {
            throw new InvalidApprovalProfileException("000007", "entity should not be null.");
        }

        try {
            // Checks run in order: template exists, apply module equals the document's module
            // code, then rules. Each failure throws with its own code.
            DynamicEntity aprvTempl = DynamicEntityModel.findUniqueEntityBy("AprvTempl", "id", approvalTemplateId, true);
            if (aprvTempl == null) {
                throw new InvalidApprovalProfileException("000023", "approval template not found.");
            }

            String docModuleCode = EntityDefManager.getModuleCodeByEntityName(doc.getEntityName());
            String applyModuleCode = ObjectUtils.toString(aprvTempl.get("applyModule"));
            // StringUtils.equals is null-safe, so a null module code on both sides counts as a
            // match.
            if (!StringUtils.equals(docModuleCode, applyModuleCode)) {
                throw new InvalidApprovalProfileException("000003", "approval template apply module code not match current document.");
            }

            boolean isRuleMatched = isRuleMatched(doc, aprvTempl);
            if (!isRuleMatched) {
                throw new InvalidApprovalProfileException("000006", "rule not matched.");
            }

            // The new profile is filled in a fixed order: header fields, notification selections,
            // custom field settings, then stages with their approvers.
            DynamicEntity aprvProfile = DynamicEntityModel.createDynamicEntity("AprvProfile");
            processHeaderField(doc, aprvTempl, aprvProfile);

            processSelectionField(aprvTempl, aprvProfile);

            // The template's approval type id is read again to look up the AprvType whose field
            // definitions become profile settings.
            String aprvTypeId = ObjectUtils.toString(aprvTempl.get("aprvTypeId"));
            processCustField(aprvProfile, aprvTypeId);

            processStagesCollection(doc, aprvTempl, aprvProfile);

            return aprvProfile;
        } catch (DataException e) {
            // Wraps data failures from any step and keeps the cause.
            throw new InvalidApprovalProfileException("000008", "data exception when createApprovalProfile.", e);
        }
    }

    private static void processStagesCollection(DynamicEntity doc, DynamicEntity aprvTempl, DynamicEntity aprvProfile) throws DataException {
        List<DynamicEntity> aprvTemplStages = (List<DynamicEntity>) aprvTempl.get("stages");
        if (CollectionUtils.isNotEmpty(aprvTemplStages)) {
            List<DynamicEntity> aprvProfileStages = new ArrayList<>();
            DynamicEntity aprvProfileStage;
            Object rejectReasonCode;
            for (DynamicEntity aprvTemplStage : aprvTemplStages) {
                aprvProfileStage = DynamicEntityModel.createDynamicEntity("AprvStage");
                // Each profile stage points back to its template stage id. currentStage and
                // lastStage start false; lastStage is set after sorting.
                aprvProfileStage.put("aprvTemplStageId", aprvTemplStage.getId());
                aprvProfileStage.put("seq", aprvTemplStage.get("seq"));
                aprvProfileStage.put("currentStage", false);
                aprvProfileStage.put("mandatory", aprvTemplStage.get("mandatory"));
                aprvProfileStage.put("lastStage", false);
                aprvProfileStage.put("name", aprvTemplStage.get("name"));
                aprvProfileStage.put("minApproved", aprvTemplStage.get("minApproved"));
                rejectReasonCode = aprvTemplStage.get("rejectReasonCode");
                // The reject reason may be a referenced entity, in which case its "code" value is
                // stored; otherwise the raw value is copied.
                if (rejectReasonCode instanceof DynamicEntity) {
                    aprvProfileStage.put("rejectReasonCode", ((DynamicEntity) rejectReasonCode).get("code"));
                } else {
                    aprvProfileStage.put("rejectReasonCode", rejectReasonCode);
                }
                aprvProfileStage.put("status", STATUS_PENDING);

                // Approvers for assignee group
                processStageApproversCollection(doc, aprvTemplStage, aprvProfileStage);

                aprvProfileStages.add(aprvProfileStage);
            }

            // Stages are sorted by seq, and a missing or non-numeric seq becomes 0 through
            // NumberUtils.toLong. Example: seqs "3","1","2" sort to 1,2,3 and the seq 3 stage
            // becomes the last stage. Collections.sort is stable, so equal seqs keep template
            // order.
            if (aprvProfileStages.size() > 0) {
                //sort aprvProfileStages by stage seq 
                Collections.sort(aprvProfileStages, new Comparator<DynamicEntity>(){                    
                    @Override
                    public int compare(DynamicEntity entity1, DynamicEntity entity2) {
                        long seq1 = NumberUtils.toLong(ObjectUtils.toString(entity1.get("seq")));
                        long seq2 = NumberUtils.toLong(ObjectUtils.toString(entity2.get("seq")));
                        return Long.compare(seq1, seq2);
                    }});
                
                //mark the last stage
                aprvProfileStages.get(aprvProfileStages.size() - 1).putValue("lastStage", true);
            }
            
            // The stages key is set only when the template has stages; otherwise the profile has
            // no stages value.
            aprvProfile.put("stages", aprvProfileStages);
        }
    }

    private static void processStageApproversCollection(DynamicEntity doc,
                    DynamicEntity aprvTemplStage, DynamicEntity aprvProfileStage) throws DataException {
        // Each template assignee group contributes approvers through its "ref" entity; refs that
        // are null or whose entity name is not User, Group or FreeText add nothing.
        List<DynamicEntity> assigneeGroups = (List<DynamicEntity>) aprvTemplStage.get("assigneeGroups");
        if (CollectionUtils.isNotEmpty(assigneeGroups)) {
            List<DynamicEntity> approvers = new ArrayList<>();
            for (DynamicEntity aprvTemplStageAssigneeGroup : assigneeGroups) {
                DynamicEntity assigneeGroupRefEntity = (DynamicEntity) aprvTemplStageAssigneeGroup.get("ref");
                if (assigneeGroupRefEntity != null) {
                    String entityId = ObjectUtils.toString(assigneeGroupRefEntity.getId());
                    String entityName = ObjectUtils.toString(assigneeGroupRefEntity.getEntityName());
                    if ("User".equals(entityName)) {
                        // For User and Group refs, the ref id serves as both group id and assignee
                        // id, giving one approver per ref.
                        approvers.add(createApprover(ASSIGNEE_GROUP_TYPE_USER, entityId, ASSIGNEE_TYPE_USER, entityId));
                    } else if ("Group".equals(entityName)) {
                        approvers.add(createApprover(ASSIGNEE_GROUP_TYPE_GROUP, entityId, ASSIGNEE_TYPE_GROUP, entityId));
                    } else if ("FreeText".equals(entityName)) {
                        String fieldPath = ObjectUtils.toString(assigneeGroupRefEntity.get("content"));
                        if (StringUtils.isNotBlank(fieldPath)) {
                            // Splits on any of '[', '.', space or ']'. Token 0 is skipped, and the
                            // walk starts on the document at token 1. Example: "doc.buyer.user"
                            // gives ["doc","buyer","user"], and the walk reads doc.buyer, then
                            // buyer.user. A one-token path adds no approvers.
                            String [] fieldPathArry = StringUtils.split(fieldPath, "[. ]");
                            if (fieldPathArry != null && fieldPathArry.length > 1) {
                                approvers.addAll(createApproversByFieldPath(ASSIGNEE_GROUP_TYPE_FREE_TEXT,
                                								entityId, doc, fieldPathArry, 1, fieldPathArry[1]));
                            }
                        }
                    }
                }
            }

            // Set whenever the template stage has assignee groups, even if no approver could be
            // resolved, so the list may be empty.
            aprvProfileStage.putValue("approvers", approvers);
        }
    }

    private static void processCustField(DynamicEntity aprvProfile, String aprvTypeId) throws DataException {
        // If no AprvType has this id, the profile gets no custom field settings.
        DynamicEntity aprvType = DynamicEntityModel.findUniqueEntityBy("AprvType", "id", aprvTypeId, true);
        if (aprvType != null) {
            List<DynamicEntity> aprvTypeFields = (List<DynamicEntity>) aprvType.get("fields");
            if (aprvTypeFields != null) {
                String custFieldId;
                Object lineNo;
                Object fieldLabel;
                Object enabled;
                Object mandatory;
                for (DynamicEntity aprvTypeField : aprvTypeFields) {
                    custFieldId = ObjectUtils.toString(aprvTypeField.get("fieldId"));
                    lineNo = aprvTypeField.get("lineNo");
                    fieldLabel = aprvTypeField.get("fieldLabel");
                    enabled = aprvTypeField.get("enabled");
                    mandatory = aprvTypeField.get("mandatory");
                    // Each field id with a non-blank value yields four profile keys. Example:
                    // fieldId "cust1" sets cust1LineNo, cust1Label, cust1Enabled and
                    // cust1Mandatory. Entries with a blank id are skipped.
                    if (StringUtils.isNotBlank(custFieldId)) {
                        aprvProfile.put(custFieldId + "LineNo", lineNo);
                        aprvProfile.put(custFieldId + "Label", fieldLabel);
                        aprvProfile.put(custFieldId + "Enabled", enabled);
                        aprvProfile.put(custFieldId + "Mandatory", mandatory);
                    }
                }
            }
        }
    }

    private static void processSelectionField(DynamicEntity aprvTempl, DynamicEntity aprvProfile) throws DataException {
        // Each notification list is copied from the template; a missing list becomes an empty
        // list.
        aprvProfile.put("notifyStageAvailableProfiles", copySelectionFields((List<DynamicEntity>) aprvTempl.get("notifyStageAvailableProfiles")));
        aprvProfile.put("notifyStageApprovedProfiles", copySelectionFields((List<DynamicEntity>) aprvTempl.get("notifyStageApprovedProfiles")));
        aprvProfile.put("notifyStageRejectedProfiles", copySelectionFields((List<DynamicEntity>) aprvTempl.get("notifyStageRejectedProfiles")));
        aprvProfile.put("notifyProfileApprovedProfiles", copySelectionFields((List<DynamicEntity>) aprvTempl.get("notifyProfileApprovedProfiles")));
        aprvProfile.put("notifyProfileRejectedProfiles", copySelectionFields((List<DynamicEntity>) aprvTempl.get("notifyProfileRejectedProfiles")));
    }

    private static void processHeaderField(DynamicEntity doc, DynamicEntity aprvTempl, DynamicEntity aprvProfile) {
        aprvProfile.put("aprvTmplId", aprvTempl.get("id"));
        aprvProfile.put("aprvTypeId", ObjectUtils.toString(aprvTempl.get("aprvTypeId")));
        aprvProfile.put("module", aprvTempl.get("applyModule"));

        aprvProfile.put("docEntityName", doc.getEntityName());
        aprvProfile.put("docId", doc.getId());
        // docVersion defaults to 1 when the document has no version value.
        aprvProfile.put("docVersion", doc.get("version") == null ? 1 : doc.get("version"));
        aprvProfile.put("docRefNo", doc.get("refNo"));
        aprvProfile.put("docRemarks", doc.get(PTY_REMARKS));

        aprvProfile.put("status", STATUS_PENDING);
        aprvProfile.put("name", aprvTempl.get("name"));
        aprvProfile.put("description", aprvTempl.get("description"));

        Object rejectReturnTo = aprvTempl.get("rejectReturnTo");
        // Uses the same reference-or-raw handling as the stage reject reason: a referenced entity
        // contributes its "code".
        if (rejectReturnTo instanceof DynamicEntity) {
            aprvProfile.put("rejectReturnTo", ((DynamicEntity) rejectReturnTo).get("code"));
        } else {
            aprvProfile.put("rejectReturnTo", rejectReturnTo);
        }
        aprvProfile.put("rejectReturnStageSeq", aprvTempl.get("rejectReturnStageSeq"));
        aprvProfile.put("notifyStageAvailable", aprvTempl.get("notifyStageAvailable"));
        aprvProfile.put("notifyStageApproved", aprvTempl.get("notifyStageApproved"));
        aprvProfile.put("notifyStageRejected", aprvTempl.get("notifyStageRejected"));
        aprvProfile.put("notifyProfileApproved", aprvTempl.get("notifyProfileApproved"));
        aprvProfile.put("notifyProfileRejected", aprvTempl.get("notifyProfileRejected"));
        aprvProfile.put("invokeApproved", aprvTempl.get("invokeApproved"));
        aprvProfile.put("invokeApprovedClass", aprvTempl.get("invokeApprovedClass"));
        aprvProfile.put("invokeRejected", aprvTempl.get("invokeRejected"));
        aprvProfile.put("invokeRejectedClass", aprvTempl.get("invokeRejectedClass"));
    }

    /**
     * Returns an empty list for null input. Audit fields are cleared on each copy() result, not on
     * the template's own entries.
     */
    private static List<DynamicEntity> copySelectionFields(List<DynamicEntity> selectionFields) throws DataException {
        List<DynamicEntity> selections = new ArrayList<>();
        if (selectionFields != null) {
            DynamicEntity entity;
            for (DynamicEntity selectionField : selectionFields) {
                entity = selectionField.copy();
                cleanCreatedAndUpdatedInfo(entity);
                selections.add(entity);
            }
        }
        return selections;
    }

    /**
     * Clears the four audit fields, then recurses into every collection-valued property, so nested
     * child entities are cleared at every depth.
     */
    private static void cleanCreatedAndUpdatedInfo(DynamicEntity entity) {
        if (entity != null) {
            entity.putValue("createdOn", null);
            entity.putValue("createUser", null);
            entity.putValue("updatedOn", null);
            entity.putValue("updateUser", null);

            List<DynamicEntity> childs;
            for (Object obj : entity.values()) {
                if (obj != null && obj instanceof Collection) {
                    childs = (List<DynamicEntity>) obj;
                    if (childs != null) {
                        for (DynamicEntity childEntity : childs) {
                            cleanCreatedAndUpdatedInfo(childEntity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as one rule's condition matches. A template with no rules, a rule with
     * no condition reference, or a condition that cannot be loaded counts as not matched. A
     * DataException is logged and yields false.
     */
    private static boolean isRuleMatched(DynamicEntity doc, DynamicEntity aprvTempl) {
        boolean isRuleMatched = false;
        try {
            if (doc != null && aprvTempl != null) {
                List<DynamicEntity> matchRules = (List<DynamicEntity>) aprvTempl.get("matchRules");
                if (CollectionUtils.isNotEmpty(matchRules)) {
                    Condition condition;
                    for (DynamicEntity matchRule : matchRules) {
                        DynamicEntity conditionEntity = (DynamicEntity) matchRule.get("condition");
                        if (conditionEntity != null) {
                            condition = ConditionService.getInstance().loadConditionById(conditionEntity.getId());
                            if (condition != null) {
                                // Conditions are evaluated for the logged-in user together with
                                // the document.
                                if (condition.isMatched(AuthenticationUtil.getUser(), doc)) {
                                    isRuleMatched = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                LOGGER.warn("08000005", "document or approval template should not be null.");
            }
        } catch (DataException e) {
            LOGGER.warn("08000004", "exception at check rule matched.", e);
            isRuleMatched = false;
        }

        return isRuleMatched;
    }

    /**
     * Builds one unsaved-status approver record with STATUS_PENDING; both template refs and
     * field-path resolution go through here.
     */
    private static DynamicEntity createApprover(long assigneeGroupTypeId, String assigneeGroupId, long assigneeType, String assigneeId) throws DataException {
        DynamicEntity aprvStageApprover = DynamicEntityModel.createDynamicEntity("AprvStageApprover");
        aprvStageApprover.put("assigneeGroupType", assigneeGroupTypeId);
        aprvStageApprover.put("assigneeGroupId", assigneeGroupId);
        aprvStageApprover.put("assigneeType", assigneeType);
        aprvStageApprover.put("assigneeId", assigneeId);
        aprvStageApprover.put("status", STATUS_PENDING);
        return aprvStageApprover;
    }

    /**
     * Recursively walks fieldPathArry over entity. idx is the current path position and fieldId
     * the property to read. A value found at the last position becomes approvers: a String, User,
     * Group or SelectionField reference. At earlier positions, entities and lists are descended
     * into with the next token. Example: for ["doc","owner"] the document's owner field is read at
     * idx 1, which is the last position; a User entity there yields one user approver.
     */
    private static List<DynamicEntity> createApproversByFieldPath(long assigneeGroupType,
                                        String assigneeGroupId,
                                        DynamicEntity entity,
                                        String[] fieldPathArry,
                                        int idx,
                                        String fieldId) throws DataException {
    	List<DynamicEntity> approvers = new ArrayList<>();

    	Object fieldObject = entity;
    	// A blank or null fieldId means the current entity itself is the value; list elements at
    	// the last position are handled this way.
    	if (StringUtils.isNotBlank(fieldId)) {
    		fieldObject = entity.get(fieldId);
    	}

    	if (fieldObject != null) {
	    	// Strings only count at the last position; a string met partway along the path is
	    	// ignored.
	    	if (fieldObject instanceof String) {
	    		if (idx == fieldPathArry.length - 1) {
		    		String fieldValue = ObjectUtils.toString(fieldObject);
		    		if (StringUtils.isNotBlank(fieldValue)) {
		    			// The value is first tried as "login@domain", for example "jdoe@d1". If no
		    			// user is found, the value is accepted as a user id when isEntityExist
		    			// confirms a User with that value.
		    			String userId = loadUserIdByUserName(fieldValue);
		    			if (userId != null) {
		    				approvers.add(createApprover(assigneeGroupType, assigneeGroupId, ASSIGNEE_TYPE_USER, userId));
		    			} else {
			    			boolean isEntityExist = DynamicEntityModel.isEntityExist("User", fieldValue);
			    			if (isEntityExist) {
			    				approvers.add(createApprover(assigneeGroupType, assigneeGroupId, ASSIGNEE_TYPE_USER, fieldValue));
			    			}
		    			}
		    		}
	    		}
	    	} else if (fieldObject instanceof DynamicEntity) {
	    		DynamicEntity entityValue = (DynamicEntity) fieldObject;
	    		if (idx == fieldPathArry.length - 1) {
	    			String entityId = ObjectUtils.toString(entityValue.getId());
		    		String entityName = ObjectUtils.toString(entityValue.getEntityName());
		    		if ("User".equals(entityName)) {
		    			approvers.add(createApprover(assigneeGroupType, assigneeGroupId, ASSIGNEE_TYPE_USER, entityId));
		    		} else if ("Group".equals(entityName)) {
		    			approvers.add(createApprover(assigneeGroupType, assigneeGroupId, ASSIGNEE_TYPE_GROUP, entityId));
		    		} else if ("SelectionField".equals(entityName)) {
		    			approvers.addAll(createApproversByFieldPath(assigneeGroupType,
		    						assigneeGroupId, entityValue, fieldPathArry, idx, "ref"));
		    		}
	    		} else {
	    			// Not yet at the end: descend into the next path token on this entity.
	    			approvers.addAll(createApproversByFieldPath(assigneeGroupType, assigneeGroupId,
	    					entityValue, fieldPathArry, idx + 1, fieldPathArry[idx + 1]));
	    		}
	    	} else if (fieldObject instanceof Collection) {
	    		// At the last position, each list element is handled with a null fieldId, so the
	    		// element itself is classified as String, User, Group or SelectionField.
	    		if (idx == fieldPathArry.length - 1) {
	    			List<DynamicEntity> childList = (List<DynamicEntity>) fieldObject;
	    			if (CollectionUtils.isNotEmpty(childList)) {
	    				for (DynamicEntity childEntity : childList) {
	    					approvers.addAll(createApproversByFieldPath(assigneeGroupType, assigneeGroupId,
	    							childEntity, fieldPathArry, idx, null));
	    				}
	    			}
	    		} else {
	    			// Partway along the path, a list fans out: each element follows the next token
	    			// and all results are concatenated, with no duplicate removal.
	    			List<DynamicEntity> childList = (List<DynamicEntity>) fieldObject;
	    			for (DynamicEntity childEntity : childList) {
	    				approvers.addAll(createApproversByFieldPath(assigneeGroupType, assigneeGroupId,
    							childEntity, fieldPathArry, idx + 1, fieldPathArry[idx + 1]));				
					}
	    		}
	    	}
    	}

    	return approvers;
    }

    private static String loadUserIdByUserName(String userName) throws DataException {
        String userId = null;
        // "jdoe@d1" and "jdoe d1" both give loginId "jdoe" and domainId "d1"; tokens after the
        // second are ignored. A value with fewer than two tokens returns null with no query.
        String [] strArry = StringUtils.split(userName, SPLIT_STRING_FOR_USER_NAME);
        if (strArry != null && strArry.length > 1) {
            String loginId = strArry[0];
            String domainId = strArry[1];

            Criterion criterion = new Criterion("User");
            criterion.addRestriction(Restriction.eq("loginId", loginId));
            criterion.addRestriction(Restriction.eq("domainId", domainId));
            List<String> selectedFields = new ArrayList<>();
            selectedFields.add("id");
            // Only the id column is selected, since only the id is returned.
            criterion.setSelectFields(selectedFields);
            DynamicEntity userEntity = DynamicEntityModel.findUniqueBy(criterion, false);
            if (userEntity != null) {
                userId = userEntity.getString("id");
            } else {
                LOGGER.debug("Cannot find the user");
            }
        }
        return userId;
    }
}
