/*
 * Computes a SHA-256 checksum over a user's groups with their parent groups, roles, personal ACL
 * rules and HCL nodes, and manages ChecksumCacheData records keyed by that checksum. Both public
 * calculateChecksum overloads gather these inputs, one from a loaded user entity and one by user
 * id, and pass them to a private overload that sorts them and writes them as BEG/END-delimited
 * lines before hashing. initChecksumCacheData saves a record with status new and queues a build
 * command. findOrBuildChecksumCacheData finds or creates the record and, unless it is inProgress
 * or done, fills its rules and hclNodes relations. Status moves from new to inProgress to done,
 * going back to new on failure, and every status save goes through saveEntityInTransaction.
 */
package com.core.cbx.security;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.CommandProducer;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.rule.RuleModel;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.Rule;
import com.core.cbx.security.acl.UserUtil;
import com.core.cbx.security.exception.BuildingChecksumCacheDataException;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.HclUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.transaction.UserTransaction;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class ChecksumCacheDataUtil {

    private static final CNTLogger LOGGER = LogFactory.getLogger(ChecksumCacheDataUtil.class);

    /**
     * Command type set on the build command queued by initChecksumCacheData.
     */
    private static final String COMMAND_TYPE_BUILD_CHECKSUM_CACHE_DATA = "buildChecksumCacheData";

    /**
     * These markers and prefixes make up the hashed content, so changing any of them changes every
     * checksum, and existing ChecksumCacheData records would then no longer be found by the new
     * values.
     */
    private static final String CONTENT_END = "END";

    private static final String CONTENT_BEG = "BEG";

    private static final String CONTENT_LINE_BREAK = "\n";

    private static final String CONTENT_GROUP = "GRP-";

    private static final String CONTENT_ROLE = "ROLE-";

    private static final String CONTENT_ACL = "ACL-";

    private static final String CONTENT_HCL = "HCL-";

    private static final String CONTENT_SEP = "-";

    private ChecksumCacheDataUtil() {
    }

    /**
     * Calculates the checksum of an user.
     * 
     * @param userEntity user entity
     * @return checkSum of the user
     */
    public static String calculateChecksum(DynamicEntity userEntity) {
        // Reads relations from the given entity rather than querying by id, and skips members
        // flagged as deleted; a DataException is logged and null is returned instead of a
        // checksum.
        try {
            Collection<DynamicEntity> roleMembers = userEntity
                .getEntityCollection("memberRoles");
            Collection<DynamicEntity> groupMembers = userEntity
                .getEntityCollection("groupMembers");
            Collection<DynamicEntity> userHclNodes = userEntity
                .getEntityCollection("memberHclNodes");

            // Find group ids and their parent group ids.
            List<String> groupIdList = new ArrayList<>();
            // Duplicates are dropped with contains. For example, if a user is in groups B and C
            // and both have parent A, the list becomes B, A, C here and is sorted to A, B, C
            // later.
            if (CollectionUtils.isNotEmpty(groupMembers)) {
                for (DynamicEntity group : groupMembers) {
                    if (group.isDeletedEntity()) {
                        continue;
                    }

                    String groupId = group.getString("groupId");
                    if (!groupIdList.contains(groupId)) {
                        groupIdList.add(groupId);
                    }

                    // add parent group ids.
                    List<String> parentGroupIds = UserUtil
                        .findParentGroupIdsByGroup(groupId);
                    for (String parentGrpId : parentGroupIds) {
                        if (!groupIdList.contains(parentGrpId)) {
                            groupIdList.add(parentGrpId);
                        }
                    }
                }
            }

            // find roles
            List<String[]> roleInfoList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(roleMembers)) {
                for (DynamicEntity role : roleMembers) {
                    if (role.isDeletedEntity()) {
                        continue;
                    }

                    // Each role adds a roleId/accessRight pair, so one roleId with two access
                    // rights gives two entries.
                    roleInfoList.add(new String[] { role.getString("roleId"),
                        role.getString("accessRight"), });
                }
            }

            // acl
            List<Rule> rules = RuleModel.getPersonalRules(userEntity.getId());

            // HCL nodes
            List<String> hclNodeIdList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(userHclNodes)) {
                for (DynamicEntity userHclNode : userHclNodes) {
                    DynamicEntity hclNodeEnt = userHclNode
                        .getEntity("hclNodeId");
                    // A user-to-node link is skipped when it is flagged deleted or its referenced
                    // node is null.
                    if (userHclNode.isDeletedEntity() || hclNodeEnt == null) {
                        continue;
                    }
                    hclNodeIdList.add(hclNodeEnt.getId());
                }
            }

            // The private overload sorts these lists in place, which is why they are built here as
            // modifiable ArrayLists.
            return calculateChecksum(userEntity.getId(), groupIdList,
                roleInfoList, rules, hclNodeIdList);
        } catch (DataException e) {
            LOGGER.warn("warn",
                String.format("Error in finding the checksum of user: %1$s",
                    userEntity.getId()),
                e);
            return null;
        }
    }

    /**
     * Calculates the checksum of an user.
     * 
     * @param userId user id
     * @return checkSum of the user
     */
    public static String calculateChecksum(String userId) {
        // Loads the same four inputs from stored data by user id. The returned lists are sorted in
        // place by the private overload, so they must be modifiable. A DataException is logged and
        // gives null.
        try {
            // find group ids.
            List<String> groupIdList = UserUtil.findBelongedGroupIds(userId);

            // find roles.
            List<String[]> roleInfoList = UserUtil.findPersonalRoleInfos(userId);

            // acl.
            List<Rule> rules = RuleModel.getPersonalRules(userId);

            // HCL nodes
            List<String> hclNodeIdList = HclUtil.getPersonalHclNodeIds(userId);

            return calculateChecksum(userId, groupIdList, roleInfoList, rules,
                hclNodeIdList);
        } catch (DataException e) {
            LOGGER.warn("warn", String
                .format("Error in finding the checksum of user: %1$s", userId),
                e);
            return null;
        }
    }

    /**
     * Sorting first makes the hash independent of input order. Example: group G1, role R1 with
     * right 2, no rules and node H1 give "BEG\nGRP-G1\nROLE-R1-2\nHCL-H1\nEND\n", whose UTF-8
     * bytes hash to a 64-character lowercase hex string.
     */
    private static String calculateChecksum(String userId,
        List<String> groupIdList, List<String[]> roleInfoList,
        List<Rule> ruleList, List<String> hclNodeIdList) {
        Collections.sort(groupIdList);
        // Roles are ordered by roleId, then by accessRight.
        Collections.sort(roleInfoList, new RoleInfoComparator());
        Collections.sort(ruleList, new RuleComparator());

        // HCL nodes
        Collections.sort(hclNodeIdList);

        StringBuilder sb = new StringBuilder();
        sb.append(CONTENT_BEG).append(CONTENT_LINE_BREAK);
        for (String groupId : groupIdList) {
            sb.append(CONTENT_GROUP).append(groupId).append(CONTENT_LINE_BREAK);
        }
        for (String[] roleInfo : roleInfoList) {
            sb.append(CONTENT_ROLE);
            sb.append(roleInfo[0]).append(CONTENT_SEP);
            sb.append(roleInfo[1]).append(CONTENT_LINE_BREAK);
        }
        for (Rule rule : ruleList) {
            sb.append(CONTENT_ACL);
            // Field order is type, accessObjectId, conditionId, resourceId, then level; a null id
            // is appended as the text "null" by StringBuilder.
            sb.append(rule.getAccessRight().getType()).append(CONTENT_SEP);
            sb.append(rule.getAccessObjectId()).append(CONTENT_SEP);
            sb.append(rule.getConditionId()).append(CONTENT_SEP);
            sb.append(rule.getResourceId()).append(CONTENT_SEP);
            sb.append(rule.getAccessRight().getLevel()).append(CONTENT_LINE_BREAK);
        }
        for (String hclNodeId : hclNodeIdList) {
            sb.append(CONTENT_HCL).append(hclNodeId).append(CONTENT_LINE_BREAK);
        }

        sb.append(CONTENT_END).append(CONTENT_LINE_BREAK);

        String checksumContent = sb.toString();
        String checksum = DigestUtils
            .sha256Hex(checksumContent.getBytes(Charsets.UTF_8));

        // The full content is logged only at debug level, so a mismatch can be traced line by
        // line.
        if (LOGGER.isDebugEnable()) {
            LOGGER.debug(String.format(
                "Checksum content for user: %1$s is:\n%2$s\nChecksum is:%3$s",
                userId, checksumContent, checksum));
        }

        return checksum;
    }

    /**
     * Marks the checksum cache data of the given checksum as new and queues a
     * command to build it.
     * 
     * @param checksum user's checksum
     * @param userId user id
     * @throws DataException
     */
    public static void initChecksumCacheData(String checksum, String userId)
        throws DataException {
        // Reuses the stored record for this checksum, or makes a new in-memory one that the next
        // method saves.
        DynamicEntity checksumCacheData = findOrCreateChecksumCacheDataByChecksum(checksum);

        initChecksumCacheData(checksumCacheData, userId);
    }

    /**
     * Saves the record as new before sending the command, all inside one transaction begun here
     * when needed. The command carries the record id as payload and reference, the user id as
     * reference1 and the checksum as reference2. On an exception, rollbackIfNew undoes a
     * transaction begun here.
     */
    public static void initChecksumCacheData(
        DynamicEntity checksumCacheData, String userId)
        throws DataException {

        UserTransaction userTransaction = TransactionManager
            .getUserTransaction();
        boolean newTransaction = TransactionManager
            .isNewTransaction(userTransaction);
        try {
            TransactionManager.beginTranIfNew(newTransaction, userTransaction);
            checksumCacheData.put("status", "new");
            saveEntityInTransaction(checksumCacheData);

            Command command = new Command();
            command.setCommandType(COMMAND_TYPE_BUILD_CHECKSUM_CACHE_DATA);
            List<String> payloads = new ArrayList<>();
            payloads.add(checksumCacheData.getId());
            command.setPayloads(payloads);
            // Domain and login id come from the currently authenticated user.
            command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
            command.setLoginId(AuthenticationUtil.getUser().getId());

            command.setReference(checksumCacheData.getId());
            command.setReference1(userId);
            command.setReference2(checksumCacheData.getString("checksum"));
            CommandProducer.getInstance().send(command);
            TransactionManager.commitTranIfNew(newTransaction, userTransaction);
        } catch (Exception e) {
            TransactionManager.rollbackIfNew(newTransaction, userTransaction);
        }
    }

    /**
     * With no user hints, the build must find a UserCacheData row with this checksum.
     */
    public static DynamicEntity findOrBuildChecksumCacheData(String checksum)
        throws DataException {
        return findOrBuildChecksumCacheData(checksum, null, null);
    }

    /**
     * When userChecksum equals checksum and userId is set, that user is used for the build
     * directly; otherwise a UserCacheData row with the checksum is looked up.
     */
    public static DynamicEntity findOrBuildChecksumCacheData(String checksum,
        String userId, String userChecksum) throws DataException {
        DynamicEntity checksumCacheData = findOrCreateChecksumCacheDataByChecksum(
            checksum);

        return buildChecksumCacheData(checksumCacheData, userId, userChecksum);
    }

    /**
     * Throws BuildingChecksumCacheDataException when the record is inProgress and returns it
     * unchanged when done. Otherwise it builds the record and returns it with status done, or with
     * status new when the build failed.
     */
    private static DynamicEntity buildChecksumCacheData(
        DynamicEntity checksumCacheData, String userId, String userChecksum)
        throws DataException {
        String checksum = checksumCacheData.getString("checksum");
        if (isChecksumCacheDataInprogress(checksumCacheData)) {
            throw new BuildingChecksumCacheDataException(
                String.format(
                    "ChecksumCacheData (checksum = %1$s) is being built by others.",
                    checksum));
        }

        if (isChecksumCacheDataDone(checksumCacheData)) {
            LOGGER.debug(String.format(
                "ChecksumCacheData (checksum = %1$s) already built", checksum));
            return checksumCacheData;
        }

        // set checksumCacheData's status as inProgress, so that others do not
        // build this checksumCacheData at the same time.
        try {
            // The inProgress status is saved before the slow build so that other builders are
            // turned away. On any failure the status goes back to new and the record is returned
            // with a status other than done; if that save fails too, its error is thrown.
            checksumCacheData.put("status", "inProgress");
            saveEntityInTransaction(checksumCacheData);

            // build with the user or userCacheData entity with same checksum.
            String buildUserId = userId;
            // Example: userId "u1" with userChecksum equal to checksum builds from u1. A blank
            // userId or a different userChecksum falls back to whichever UserCacheData row has the
            // checksum, whose id is then used as the user id.
            if (StringUtils.isBlank(userId)
                || !StringUtils.equals(checksum, userChecksum)) {
                LOGGER.debug(String.format(
                    "Need to find userCacheData entity for checksum [%1$s], userId[%2$s], userChecksum[%3$s]",
                    checksum, userId, userChecksum));
                DynamicEntity buildUserCacheData = findUserCacheDataByChecksum(
                    checksum);

                if (buildUserCacheData == null) {
                    throw new DataException("000001",
                        "Cannot find user from checksum cache");
                }

                buildUserId = buildUserCacheData.getId();
            }

            // build relations
            checksumCacheData.put("rules", buildChecksumACL(buildUserId));
            checksumCacheData.put("hclNodes", buildChecksumHCL(buildUserId));

            // all done
            checksumCacheData.put("status", "done");
            saveEntityInTransaction(checksumCacheData);
        } catch (Exception e) {
            // build failed.
            checksumCacheData.put("status", "new");
            saveEntityInTransaction(checksumCacheData);
            LOGGER.warn("warn",
                String.format(
                    "Error in building the ChecksumCacheData (checksum = %1$s)",
                    checksum),
                e);
        }

        return checksumCacheData;
    }

    /**
     * Commits on its own only when no outer transaction exists. A save failure is rolled back and
     * rethrown, so callers are told it happened.
     */
    private static void saveEntityInTransaction(DynamicEntity entity)
        throws DataException {
        UserTransaction userTransaction = TransactionManager
            .getUserTransaction();
        boolean newTransaction = TransactionManager
            .isNewTransaction(userTransaction);
        try {
            TransactionManager.beginTranIfNew(newTransaction, userTransaction);
            DynamicEntityModel.saveEntity(entity);
            TransactionManager.commitTranIfNew(newTransaction, userTransaction);
        } catch (Exception e) {
            TransactionManager.rollbackIfNew(newTransaction, userTransaction);
            if (e instanceof DataException) {
                throw (DataException) e;
            }
            // Any other exception is wrapped, so callers only ever see a DataException from a
            // failed save.
            throw new DataException("000001", "Exception ocurred when saving", e);
        }
    }

    /**
     * Returns null when no UserCacheData has the checksum, which buildChecksumCacheData turns into
     * a DataException.
     */
    private static DynamicEntity findUserCacheDataByChecksum(String checksum)
        throws DataException {
        Criterion criterion = new Criterion("UserCacheData");

        criterion.addRestriction(Restriction.eq("checksum", checksum));

        return DynamicEntityModel.findUniqueBy(criterion, false);
    }

    /**
     * A record created here exists only in memory, with status new; the caller's first
     * saveEntityInTransaction stores it.
     */
    private static DynamicEntity findOrCreateChecksumCacheDataByChecksum(
        String checksum) throws DataException {
        DynamicEntity checksumCacheData = findChecksumCacheDataByChecksum(
            checksum);

        if (checksumCacheData != null) {
            return checksumCacheData;
        } else {
            // try create new one with status = new
            checksumCacheData = DynamicEntityModel
                .createDynamicEntity("ChecksumCacheData");
            checksumCacheData.put("status", "new");
            checksumCacheData.put("checksum", checksum);
        }

        return checksumCacheData;
    }

    private static DynamicEntity findChecksumCacheDataByChecksum(
        String checksum) throws DataException {
        Criterion criterion = new Criterion("ChecksumCacheData");
        criterion.addRestriction(Restriction.eq("checksum", checksum));
        return DynamicEntityModel.findUniqueBy(criterion, true);
    }

    /**
     * A blank user id yields an empty list. Otherwise action, UI, entity and data rules are
     * concatenated without de-duplication, and each becomes a ChecksumCacheRule with ruleType
     * taken from the access-right type and accessRight taken from its level.
     */
    private static List<DynamicEntity> buildChecksumACL(String userId)
        throws DataException {
        List<DynamicEntity> checksumRules = new ArrayList<>();
        if (StringUtils.isBlank(userId)) {
            return checksumRules;
        }

        List<Rule> rules = new ArrayList<>();
        rules.addAll(RuleModel.getActionRules(userId));
        rules.addAll(RuleModel.getUIRules(userId));
        rules.addAll(RuleModel.getEntityRules(userId));
        rules.addAll(RuleModel.getDataRules(userId));

        for (Rule rule : rules) {
            DynamicEntity e = DynamicEntityModel
                .createDynamicEntity("ChecksumCacheRule");
            e.put("accessObjectId", rule.getAccessObjectId());
            e.put("ruleType", rule.getAccessRight().getType());
            e.put("resourceId", rule.getResourceId());
            e.put("conditionId", rule.getConditionId());
            e.put("accessRight", rule.getAccessRight().getLevel());
            checksumRules.add(e);
        }

        return checksumRules;
    }

    /**
     * Uses the user's HCL node ids from getUserHclNodeIds, one ChecksumCacheHclNode per id; a
     * blank user id yields an empty list.
     */
    private static List<DynamicEntity> buildChecksumHCL(String userId)
        throws DataException {
        List<DynamicEntity> checksumHcls = new ArrayList<>();
        if (StringUtils.isBlank(userId)) {
            return checksumHcls;
        }

        List<String> assignedHclNodeIds = HclUtil.getUserHclNodeIds(userId);
        for (String hclNodeId : assignedHclNodeIds) {
            DynamicEntity e = DynamicEntityModel
                .createDynamicEntity("ChecksumCacheHclNode");
            e.put("hclNodeId", hclNodeId);
            checksumHcls.add(e);
        }

        return checksumHcls;
    }

    /**
     * Exact string match, so a null or unknown status counts as neither done nor inProgress.
     */
    private static boolean isChecksumCacheDataDone(
        DynamicEntity checksumCacheData) {
        return "done".equals(checksumCacheData.getString("status"));
    }

    private static boolean isChecksumCacheDataInprogress(
        DynamicEntity checksumCacheData) {
        return "inProgress".equals(checksumCacheData.getString("status"));
    }

    /**
     * Orders role pairs by roleId, then by accessRight, so equal role sets always serialize the
     * same way.
     */
    private static final class RoleInfoComparator implements
        Comparator<String[]> {
        @Override
        public int compare(String[] o1, String[] o2) {
            int result = o1[0].compareTo(o2[0]);
            if (result != 0) {
                return result;
            }

            return o1[1].compareTo(o2[1]);
        }
    }

    /**
     * Orders rules by null access right last, then type, then accessObjectId, conditionId and
     * resourceId with nulls last, then level, matching the field order of the ACL lines.
     */
    private static final class RuleComparator implements Comparator<Rule> {
        @Override
        public int compare(Rule o1, Rule o2) {
            AccessRight accessRight1 = o1.getAccessRight();
            AccessRight accessRight2 = o2.getAccessRight();

            int result = nullableCompare(accessRight1, accessRight2);
            if (result != 0) {
                return result;
            }

            result = accessRight1.getType() - accessRight2.getType();
            if (result != 0) {
                return result;
            }

            if (o1.getAccessObjectId() == null) {
                //ensure system access control be put into last position.
                return 1;
            }

            result = nullableCompare(o1.getAccessObjectId(),
                o2.getAccessObjectId());
            if (result != 0) {
                return result;
            }

            result = nullableCompare(o1.getConditionId(), o2.getConditionId());
            if (result != 0) {
                return result;
            }

            result = nullableCompare(o1.getResourceId(), o2.getResourceId());
            if (result != 0) {
                return result;
            }

            return accessRight1.getLevel() - accessRight2.getLevel();
        }

        /**
         * A null first right sorts after; otherwise a null second right sorts first. Two non-null
         * rights tie here and are ordered later by type and level.
         */
        private int nullableCompare(AccessRight accessRight1,
            AccessRight accessRight2) {
            if (accessRight1 == null) {
                return 1;
            }
            if (accessRight2 == null) {
                return -1;
            }

            return 0;
        }

        /**
         * Nulls sort last: for example ("a", null) gives -1 and (null, "a") gives 1; two non-null
         * strings use natural order.
         */
        private int nullableCompare(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }

            if (s1 == null) {
                return 1;
            }

            if (s2 == null) {
                return -1;
            }

            return s1.compareTo(s2);
        }
    }
}
