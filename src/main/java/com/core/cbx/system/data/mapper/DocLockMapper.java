package com.core.cbx.system.data.mapper;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * Lock checks take an expireTime, so a lock counts only relative to the time the caller passes in;
 * the lock queries must use the same cutoff to agree with each other. Insert and update return the
 * affected row count, which callers can read as success or failure.
 */
public interface DocLockMapper {
	/**
	 * To check whether the record is lock or not
	 * @param docId
	 * @param expireTime
	 */
	boolean isLocked(@Param("docId") String docId, @Param("expireTime") DateTime expireTime);
	/**
	 * To check whether specific user is hold the doc lock.
	 * @param docId
	 * @param userId
	 * @param expireTime
	 */
	boolean isLockedByCurrentUser(@Param("docId") String docId, @Param("userId") String userId, @Param("expireTime") DateTime expireTime);
	/**
	 * To check whether other user is hold the doc lock.
	 * @param docId
	 * @param userId
	 * @param expireTime
	 */
	boolean isLockedByOtherUser(@Param("docId") String docId, @Param("userId") String userId, @Param("expireTime") DateTime expireTime);
	/**
	 * Remove specific lock for current session  
	 * @param docId
	 */
	void unlock( @Param("docId") String docId);
	/**
	 * Remove all lock for current session
	 * @param userId
	 */
	void unlockByUser( @Param("userId") String userId);
	/**
	 * Remove all lock for all session
	 * @param userId
	 * @param sessionId
	 */
	void unlockAllByUser( @Param("userId") String userId,@Param("sessionId") String sessionId);
	/**
	 * Retrieve Lock information
	 * @param docId
	 */
	DynamicEntity getLock(@Param("docId") String docId);
	/**
	 * List all the expired locks
	 * @param expireTime
	 */
	List<DynamicEntity> getAllExpiredDocLocks(@Param("expireTime") DateTime expireTime);
	/**
	 * Insert Lock
	 * @param entity
	 */
	int insertDocLock(DynamicEntity entity);
	/**
	 * Update Lock
	 * @param entity
	 */
	int updateDocLock(DynamicEntity entity);
}
