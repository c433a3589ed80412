/*
 * Maintains a per-user cache of access rules and HCL node references, stored as a "UserCacheData"
 * entity with "UserCacheRule" and "UserCacheHclNode" children copied from checksum cache data.
 * Readers call getUserCacheRulesAndHclNodes, which checks the stored needRefreshCache flag and
 * rebuilds the data first when it is set or missing. It then loads the full entity, converts the
 * rules through AclHelper and resolves the node ids to HclNode entities. A rebuild evicts
 * in-memory and serialized copies, builds the new entity outside any transaction, then clears the
 * old rows and saves the new ones inside one transaction. Flagging users for refresh stores a
 * checksum per user and initialises checksum cache data, optionally on a background thread.
 */
package com.core.cbx.security;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityCacheManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.acl.AccessObjRule;
import com.core.cbx.security.acl.AclHelper;
import com.core.cbx.system.data.mapper.UserCacheDataMapper;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.NaviUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class UserCacheDataManager {

    private static final CNTLogger LOGGER = LogFactory.getLogger(UserCacheDataManager.class);

    private UserCacheDataManager() {
    }

    /**
     * Rebuilds unconditionally; the cached and serialized copies are evicted before anything else,
     * so they are dropped even if the rebuild then fails.
     */
    public static void buildUserCacheData(final String userId) throws DataException {
        DynamicEntityCacheManager.remove("UserCacheData", userId);
        SerializationManager.remove("UserCacheData", userId);
        Connection conn = null;
        try {
            //build user's checksum cache data
            conn = DaoFactory.getInstance().getConnection();
            UserCacheDataMapper userCacheDataMapper = getUserCacheDataMapper(conn);
            // Reuses the stored checksum and calculates one only when the stored value is blank.
            String userChecksum = findUserChecksum(userId, userCacheDataMapper);
            // The user cache copies its rules and node ids from this checksum-level entity, which
            // is either found or built here.
            DynamicEntity checksumCacheData = ChecksumCacheDataUtil.findOrBuildChecksumCacheData(userChecksum, userId, userChecksum);
            // Built before the transaction starts, so the transaction covers only the
            // delete-and-save steps.
            final DynamicEntity userCacheData = buildUserCacheData(userId, userChecksum, checksumCacheData);
            
            // The clears run before the save so the new child rows replace the old ones rather
            // than add to them; a throw here rolls back when this call owns the transaction, and
            // the exception is rethrown.
            runInTransaction(new TransactionProcess() {
                @Override
                public void process() throws Exception {
                    // Child rules and node rows are cleared before the parent row.
                    userCacheDataMapper.clearUserCacheRules(userId);
                    userCacheDataMapper.clearUserCacheHclNodes(userId);
                    userCacheDataMapper.clearUserCacheData(userId);
                    DynamicEntityModel.saveEntity(userCacheData);
                }
            });
            
            // Reached only after a successful save, because runInTransaction throws on failure.
            NaviUtil.clearUserCachedNavigationList(userId);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Blank means null, empty or whitespace-only, following StringUtils.isBlank.
     */
    private static String findUserChecksum(String userId, UserCacheDataMapper userCacheDataMapper) {
        String checksum = userCacheDataMapper.getChecksum(userId);
        if (StringUtils.isBlank(checksum)) {
            LOGGER.debug(String.format("Checksum of user [%1$s] is blank, going to calcuate one.", userId));
            checksum = ChecksumCacheDataUtil.calculateChecksum(userId);
            LOGGER.debug(String.format("Calculated Checksum of user [%1$s] is: %2$s", userId, checksum));
        }
        return checksum;
    }

    private static DynamicEntity buildUserCacheData(String userId, String userChecksum, DynamicEntity checksumCacheData)
            throws DataException {
        DynamicEntity userCacheData = DynamicEntityModel.createDynamicEntity("UserCacheData");
        userCacheData.put("id", userId);
        // Saved as false, so needRefreshCache reports false for this user until the flag is set
        // again.
        userCacheData.put("needRefreshCache", Boolean.FALSE);
        userCacheData.put("checksum", userChecksum);

        buildCacheRules(userCacheData, checksumCacheData);
        buildCacheHclNodes(userCacheData, checksumCacheData);
        return userCacheData;
    }

    /**
     * Copies five fields from each checksum-cache rule into a new UserCacheRule; an empty source
     * collection yields an empty list.
     */
    private static void buildCacheRules(DynamicEntity userCacheData, DynamicEntity checksumCacheData)
            throws DataException {
        List<DynamicEntity> rules = new ArrayList<DynamicEntity>();
        //checksum cache rule entities.
        Collection<DynamicEntity> checksumCachedRules = checksumCacheData
                .getEntityCollection("rules");
        DynamicEntity userCachedRule;
        for (DynamicEntity checksumCachedRule : checksumCachedRules) {
            userCachedRule = DynamicEntityModel.createDynamicEntity("UserCacheRule");
            userCachedRule.put("accessObjectId", checksumCachedRule.get("accessObjectId"));
            userCachedRule.put("ruleType", checksumCachedRule.get("ruleType"));
            userCachedRule.put("resourceId", checksumCachedRule.get("resourceId"));
            userCachedRule.put("conditionId", checksumCachedRule.get("conditionId"));
            userCachedRule.put("accessRight", checksumCachedRule.get("accessRight"));
            rules.add(userCachedRule);
        }
        userCacheData.put("rules", rules);
    }

    /**
     * Only hclNodeId is copied; getUserCacheHclNodes later loads each HclNode by that id.
     */
    private static void buildCacheHclNodes(DynamicEntity userCacheData, DynamicEntity checksumCacheData)
            throws DataException {
        List<DynamicEntity> hclNodes = new ArrayList<DynamicEntity>();
        Collection<DynamicEntity> checksumHclNodes = checksumCacheData
                .getEntityCollection("hclNodes");
        DynamicEntity userCacheHclNode;
        for (DynamicEntity checksumHclNode : checksumHclNodes) {
            userCacheHclNode = DynamicEntityModel.createDynamicEntity("UserCacheHclNode");
            userCacheHclNode.putValue("hclNodeId", checksumHclNode.getString("hclNodeId"));
            hclNodes.add(userCacheHclNode);
        }
        userCacheData.put("hclNodes", hclNodes);
    }

    /**
     * Flags one user with a checksum supplied by the caller, then makes sure checksum cache data
     * exists for it.
     */
    public static void setNeedRefreshCache(String userId, String checksum) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            UserCacheDataMapper userCacheDataMapper = getUserCacheDataMapper(conn);
            userCacheDataMapper.setNeedRefreshCache(userId, checksum);

            //also initialize the checksum cahce data
            ChecksumCacheDataUtil.initChecksumCacheData(checksum, userId);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Calculates a fresh checksum for every user, ignoring any stored one, and flags each user.
     * checksumList removes duplicates, so initChecksumCacheData runs once per distinct checksum,
     * with the first user who produced it: users a, b, c with checksums X, X, Y give init(X, a)
     * and init(Y, c).
     */
    private static void setNeedRefreshCache(List<String> userIds) throws DataException {
        List<String> checksumList = new ArrayList<String>();
        Map<String, String> checksumRelatedUserMap = new HashMap<String, String>();
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            UserCacheDataMapper userCacheDataMapper = getUserCacheDataMapper(conn);

            String checksum;
            for (String userId : userIds) {
                checksum = ChecksumCacheDataUtil.calculateChecksum(userId);
                userCacheDataMapper.setNeedRefreshCache(userId, checksum);
                if (!checksumList.contains(checksum)) {
                    checksumList.add(checksum);
                    checksumRelatedUserMap.put(checksum, userId);
                }
            }

            for (Map.Entry<String, String> entry : checksumRelatedUserMap.entrySet()) {
                checksum = entry.getKey();
                String userId = entry.getValue();
                ChecksumCacheDataUtil.initChecksumCacheData(checksum, userId);
            }
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Marks the given users' cache data as needing refresh, in a background thread.
     * 
     * @param userIds the ids of the users to mark
     */
    public static void asyncSetNeedRefreshCache(List<String> userIds) {
        // Returns as soon as the thread starts; the caller is not told about failures.
        SetNeedRefreshCacheHelper setNeedRefreshCacheHelper = new SetNeedRefreshCacheHelper(userIds);
        Thread t = new Thread(setNeedRefreshCacheHelper);
        t.start();// start a sub-thread.
    }

    private static final class SetNeedRefreshCacheHelper implements Runnable {
        private final List<String> userIdList;

        private SetNeedRefreshCacheHelper(List<String> userIdList) {
            // The list is copied at construction, so later changes by the caller do not reach the
            // thread.
            this.userIdList = new ArrayList<String>(userIdList);
        }

        public void run() {
            if (CollectionUtils.isEmpty(userIdList)) {
                LOGGER.debug("userIdList is empty, no need to set the refresh cache.");
                return;
            }
            try {
                // Any exception is caught and only a fixed message is logged, so the thread ends
                // without propagating it.
                setNeedRefreshCache(userIdList);
            } catch (Exception e) {
                LOGGER.error("WARN", "Error in setting the refresh code for the users");
            }
        }
    }

    /**
     * A null flag, whether no row exists or the flag is unset, counts as needing a refresh, so a
     * user with no cache data gets it built on first read.
     */
    public static boolean needRefreshCache(String userId) throws DataException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            UserCacheDataMapper userCacheDataMapper = getUserCacheDataMapper(conn);
            Boolean returnValue = userCacheDataMapper.getNeedRefreshCache(userId);
            LOGGER.debug("User: "+ userId + ", Need Refresh Cache: "+ returnValue);
            return returnValue == null || returnValue;
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * The rebuild runs before the read, so the loaded entity reflects a pending refresh.
     */
    public static UserCacheRulesAndHclNodes getUserCacheRulesAndHclNodes(String userId)
            throws DataException {
        if (needRefreshCache(userId)) {
            buildUserCacheData(userId);
        }
        // Loads the full entity so that the "rules" and "hclNodes" child collections are present.
        DynamicEntity userCacheData = getUserCacheData(userId);
        List<AccessObjRule> rules = getUserCacheRules(userCacheData);
        List<DynamicEntity> hclNodes = getUserCacheHclNodes(userCacheData);
        return new UserCacheRulesAndHclNodes(rules, hclNodes);
    }

    /**
     * Conversion of stored rule rows into AccessObjRule objects is delegated to AclHelper.
     */
    private static List<AccessObjRule> getUserCacheRules(DynamicEntity userCacheData) throws DataException {
        Collection<DynamicEntity> userCacheRules = userCacheData
                .getEntityCollection("rules");

        AclHelper aclHelper = new AclHelper();
        return aclHelper.retrieveAccessObjRules(userCacheRules);
    }

    /**
     * Loads the HclNode entities referenced by the user cache data, by id.
     */
    private static List<DynamicEntity> getUserCacheHclNodes(DynamicEntity userCacheData)
            throws DataException {
        Collection<DynamicEntity> userCacheHclNodes = userCacheData
                .getEntityCollection("hclNodes");
        //It is ok to have no hcl nodes
        if (CollectionUtils.isEmpty(userCacheHclNodes)) {
            LOGGER.debug(String.format("HCL Nodes for UserCacheData[%1$s] is emtpy",userCacheData.getId()));
            return new ArrayList<DynamicEntity>(0);
        }

        Criterion criterion = new Criterion("HclNode");
        List<Restriction> restrictions = new ArrayList<Restriction>();
        List<String> hclNodeIds = new ArrayList<String>();
        int count = 0;
        for (DynamicEntity checksumHclNode : userCacheHclNodes) {
            hclNodeIds.add(checksumHclNode.getString("hclNodeId"));
            count++;
            //split the ids into IN restrictions of 1000 ids each, joined by OR.
            if (count % 1000 == 0) {
                restrictions.add(Restriction.in("id",
                        hclNodeIds.toArray()));
                hclNodeIds.clear();
            }
        }
        // Handles the remainder: with 2500 ids, chunks are added at counts 1000 and 2000, and the
        // last 500 are added here, giving three IN restrictions; with exactly 2000 ids the list is
        // already empty and nothing is added.
        if (hclNodeIds.size() > 0) {
            restrictions.add(Restriction.in("id",
                    hclNodeIds.toArray()));
            hclNodeIds.clear();
        }
        criterion.addRestriction(Restriction.or(restrictions));
        return DynamicEntityModel.findEntities(criterion, false);
    }

    private static DynamicEntity getUserCacheData(String userId) throws DataException {
        return DynamicEntityModel.getFullEntity("UserCacheData", userId);
    }

    /**
     * Result pair of getUserCacheRulesAndHclNodes; it keeps the given lists as they are.
     */
    public final static class UserCacheRulesAndHclNodes {
        private final List<AccessObjRule> rules;
        private final List<DynamicEntity> hclNodes;

        private UserCacheRulesAndHclNodes(List<AccessObjRule> rules, List<DynamicEntity> hclNodes) {
            this.rules = rules;
            this.hclNodes = hclNodes;
        }

        public List<AccessObjRule> getRules() {
            return rules;
        }

        public List<DynamicEntity> getHclNodes() {
            return hclNodes;
        }
    }

    /**
     * Only begins, commits or rolls back when the transaction is new here; an outer transaction is
     * joined and left to its owner. Exceptions are logged and rethrown, so the caller sees a failed
     * save.
     */
    private static void runInTransaction(TransactionProcess transactionProcess) throws DataException {
        UserTransaction utx = null;
        boolean newTx = false;
        try {
            utx = TransactionManager.getUserTransaction();
            // newTx stays false if getUserTransaction throws, so rollbackIfNew then does nothing
            // of its own.
            newTx = TransactionManager.isNewTransaction(utx);
            TransactionManager.beginTranIfNew(newTx, utx);

            transactionProcess.process();

            TransactionManager.commitTranIfNew(newTx, utx);
        } catch (Exception e) {
            LOGGER.warn("WARN", "Exception ocurred when saving", e);
            try {
                //Rollback if the transaction is managed by self.
                TransactionManager.rollbackIfNew(newTx, utx);
            } catch (DataException e1) {
                LOGGER.warn("WARN", "Cannot roll back the transaction", e1);
            }
            // A DataException is rethrown unchanged, and any other exception is wrapped with code
            // "000001".
            if (e instanceof DataException) {
                throw (DataException) e;
            }
            throw new DataException("000001", "Exception ocurred when saving", e);
        }
    }

    /**
     * Work run by runInTransaction between begin and commit; it may throw any exception.
     */
    private interface TransactionProcess {
        public abstract void process() throws Exception;
    }

    /**
     * The mapper is bound to the given connection; the caller closes that connection.
     */
    private static UserCacheDataMapper getUserCacheDataMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, UserCacheDataMapper.class);
    }
}
