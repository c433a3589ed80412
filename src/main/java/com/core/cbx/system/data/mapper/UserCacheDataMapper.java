/*
 * Handles per-user cache maintenance keyed by userId: three clear operations, a refresh flag that
 * is set together with a checksum, and getters that read the flag and the checksum back.
 */
package com.core.cbx.system.data.mapper;

import org.apache.ibatis.annotations.Param;

public interface UserCacheDataMapper {
	void clearUserCacheData(@Param("userId") String userId);
	void clearUserCacheRules(@Param("userId") String userId);
	void clearUserCacheHclNodes(@Param("userId") String userId);
	void setNeedRefreshCache(@Param("userId") String userId, @Param("checksum") String checksum);
	Boolean getNeedRefreshCache(@Param("userId") String userId);
	String getChecksum(@Param("userId") String userId);
}
