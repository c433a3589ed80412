package com.core.cbx.locking.service;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.session.CntSessionInfo;
import com.core.cbx.security.session.SessionUtil;
import com.core.cbx.system.data.mapper.DocLockMapper;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * DOCLOCK.DocLock doc lock data manager class.
 * 
 */
public final class DocLockManager {
    /** DocLock interval expired time */
    private static final String ATTR_DOC_LOCK_EXPIRE_TIME = "docLock.intervalExpiredTime";

    /**
     * Logger shared by all static lock operations.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(DocLockManager.class);

    private DocLockManager() {
    };

    /**
     * Unlock the doc lock by doc id.
     * 
     * @param docId
     *            document id to be unlock
     */
    public static void unlock(String docId) throws SystemException {
        Connection conn = null;
        try {
            // Each operation opens its own connection and closes it in finally, so lock calls
            // never share a transaction.
            conn = DaoFactory.getInstance().getConnection();

            getDocLockMapper(conn).unlock(docId);

        } catch (DataException e) {
            // Data errors are only logged; the caller cannot tell whether the lock was removed.
            LOGGER.error("unlock()", "error occured when unlock the document which id is [" + docId + "]", e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * lock the document.
     * 
     * @param docId
     *            document id to be locked
     * @param moduleCode
     *            the module code that the document belongs to
     * @param userId
     *            the user id that lock the document
     * @param sessionId
     *            the session that lock the document
     * @return Whether the doc is locked by the user
     */
    public static boolean lock(String docId, String moduleCode, String userId, String sessionId) throws SystemException {

        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            DocLockMapper mapper = getDocLockMapper(conn);

            // The lookup runs on a separate connection, so another user can insert a lock between
            // this check and the insert below.
            DynamicEntity docLock = getDocLock(docId);
            // An expired lock whose owner has no active session counts as unlocked and can be
            // taken over.
            if (isLockedByOtherUser(docLock, userId)) {
                return false;// this document is locked by the others
            }
            // No row yet: create a new lock record with fresh id and audit fields.
            if (docLock == null) {
                docLock = DynamicEntityModel.createDynamicEntity("DocLock");
                docLock.put("id", UUIDGenerator.getUUID());
                docLock.put("docId", docId);
                docLock.put("moduleCode", moduleCode);
                docLock.put("userId", userId);
                docLock.put("sessionId", sessionId);
                docLock.put("createdOn", DateTime.now());
                docLock.put("updatedOn", DateTime.now());
                docLock.put("createUser", userId);
                docLock.put("updateUser", userId);

                mapper.insertDocLock(docLock);
                return true;
            }
            // existing lock is taken over by this user and session
            docLock.put("userId", userId);
            docLock.put("sessionId", sessionId);
            docLock.put("updateUser", userId);
            docLock.put("updatedOn", DateTime.now());

            mapper.updateDocLock(docLock);
        } catch (Exception e) {
            LOGGER.warn("WARN", String.format("Error in locking the document. (docId=%1$s, module=%2$s, userId=%3$s)", docId, moduleCode, userId), e);
            return false;
        } finally {
            DBUtility.close(conn);
        }
        return true;
    }

    /**
     * Whether the doc is locked.
     * 
     * @param docId
     *            document id to be checked
     * @return Whether the doc is locked
     */

    public static boolean isLocked(String docId) throws SystemException {

        // A failed lookup throws; only a missing lock row reads as "not locked".
        DynamicEntity docLock = getDocLock(docId);
        return isLocked(docLock);
    }

    /**
     * Rule: no record means unlocked; a record still within the expiry window is locked; an older
     * record stays locked only while its owner has an active session.
     */
    private static boolean isLocked(DynamicEntity docLock) {
        if (docLock == null) {
            LOGGER.debug("No one locked the document");
            return false;
        }

        DateTime expireTime = getExpireTime();
        // Applies when expiry is configured and updatedOn is at or before now minus the interval.
        // With a 30-minute interval and now 10:00, a lock last updated at 9:20 falls here.
        if ((expireTime != null) && expireTime.gteq(docLock.getDateTime("updatedOn"))) {
            String lockUserId = docLock.getString("userId");

            List<CntSessionInfo> activeSessions = SessionUtil.getAllCntSessions(lockUserId, false);

            // Any active session of the lock owner keeps an expired lock alive, whichever session
            // took it.
            boolean locked = activeSessions.size() > 0;

            LOGGER.debug(String
                            .format("Is user %1$s locked the document %2$s ? %3$s",
                                    docLock.getString("userId"),
                                    docLock.getString("docId"), locked));
            return locked;
        }
        LOGGER.debug(String.format("User %1$s locked the document %2$s", docLock.getString("userId"), docLock.getString("docId")));
        // Not yet expired, or expiry disabled: the record alone means locked.
        return true;
    }

    /**
     * Whether the doc is locked by current user.
     * 
     * @param docId
     *            document id to be checked
     * @param userId
     *            user id to be checked
     * @return Whether the doc is locked by the user
     * @throws DataException
     */
    @Deprecated
    public static boolean isLockedByCurrentUser(String docId, String userId) throws DataException {
        // Same as isLockedByUser.
        return isLockedByUser(docId, userId);
    }

    /**
     * Whether the doc is locked by the user.
     * 
     * @param docId
     *            document id to be checked
     * @param userId
     *            user id to be checked
     * @return Whether the doc is locked by the user
     * @throws DataException
     */
    public static boolean isLockedByUser(String docId, String userId) throws DataException {
        DynamicEntity docLock = getDocLock(docId);
        return isLockedByUser(docLock, userId);
    }

    private static boolean isLockedByUser(DynamicEntity docLock, String userId) {
        if (!isLocked(docLock)) {
            return false;
        }

        // Null-safe comparison; a lock stored without userId matches only a null userId.
        return StringUtils.equals(docLock.getString("userId"), userId);
    }

    /**
     * @param docId
     *            Document id to be checked
     * @param userId
     *            User id to be checked
     * @return Whether the doc is locked by others.
     */
    public static boolean isLockedByOtherUser(String docId, String userId) throws SystemException {

        DynamicEntity docLock = getDocLock(docId);
        return isLockedByOtherUser(docLock, userId);
    }

    public static boolean isLockedByOtherUser(DynamicEntity docLock, String userId) {
        if (!isLocked(docLock)) {
            return false;
        }

        // A lock with a null userId counts as held by another user unless userId is null too.
        return !StringUtils.equals(docLock.getString("userId"), userId);
    }

    /**
     * delete doc lock by user.
     * 
     * @param userId
     *            User id to be unlocked
     * 
     */
    public static void unlockByUser(String userId) throws SystemException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            getDocLockMapper(conn).unlockByUser(userId);

        } catch (DataException e) {
            LOGGER.error("unlockByUser()", "error occured when unlock the document which userId is [" + userId + "]", e);

        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * delete doc lock by user and session. Unlocks all the documents locked by the specific user and session.
     * 
     * @param userId
     *            User id to be unlocked
     * @param sessionId
     *            session id to be unlocked
     * 
     */
    public static void unlockAllByUser(String userId, String sessionId) throws SystemException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            getDocLockMapper(conn).unlockAllByUser(userId, sessionId);

        } catch (DataException e) {
            LOGGER.error("unlockByUser()", "error occured when unlock the document which userId = [" + userId + "], sessionId = [" + sessionId + "]", e);

        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Get the {@link DynamicEntity} reference of DocLock.
     * 
     * @param docId
     *            Document id of the doc lock.
     * @return The {@link DynamicEntity} reference of DocLock
     */
    public static DynamicEntity getDocLock(String docId) throws DataException {

        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            // Returns null when no lock row exists.
            return getDocLockMapper(conn).getLock(docId);

        } catch (DataException e) {
            LOGGER.error("unlock()", "error occured when get DocLock entity by id: [" + docId + "]", e);
            throw e;
        } finally {
            DBUtility.close(conn);
        }
    }

    /**
     * Delete the expired lock.
     * 
     * @throws SystemException
     * */
    public static void clearExpiredDocLock(String docId) throws SystemException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();

            // docId is used only in the error message; every expired lock is scanned.
            List<DynamicEntity> list = getDocLockMapper(conn).getAllExpiredDocLocks(getExpireTime());

            for (DynamicEntity docLock : list) {
                // Rechecks each expired lock so those whose owner still has an active session are
                // kept.
                if (!isLocked(docLock)) {
                    // unlock opens its own connection, so each delete is committed separately from
                    // this scan.
                    unlock(docLock.getString("docId"));
                }
            }
        } catch (DataException e) {
            LOGGER.error("unlock()", "error occured when get DocLock entity by id: [" + docId + "]", e);
        } finally {
            DBUtility.close(conn);
        }
    }

    /* Get the expired time of the doc lock */
    private static DateTime getExpireTime() {
        int intervalExpiredTimeInMin = getIntervalExpireTimeInMin();
        // A missing, non-numeric or non-positive setting yields null, which disables expiry.
        if (intervalExpiredTimeInMin <= 0) {
            return null;
        }
        DateTime expireTime = DateTime.now();

        // Now minus the interval in minutes; locks updated at or before this instant count as
        // expired.
        return expireTime.minus(0, 0, 0, 0, intervalExpiredTimeInMin, 0, DateTime.DayOverflow.LastDay);
    }

    /* Get the expire interval of the doc lock in minutes. */
    private static int getIntervalExpireTimeInMin() {
        // NumberUtils.toInt gives 0 for a null or unparsable value.
        int intervalExpiredTimeInMin = NumberUtils.toInt(SystemConfigManager.getInstance().getConfigValue(ATTR_DOC_LOCK_EXPIRE_TIME));
        return intervalExpiredTimeInMin;
    }

    private static DocLockMapper getDocLockMapper(Connection conn) throws DataException {
        return DaoFactory.getMapper(conn, DocLockMapper.class);
    }
}
