package com.core.cbx.system.data.mapper;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;

import org.apache.ibatis.annotations.Param;

public interface CommandListenerMapper {

	/**
	 * Update timestamp of the commandListener heart beat
	 * @param tableName
	 * @param id
	 * @param heartbeatTime
	 */
	void updateHeartbeatTimestamp(@Param("tableName") String tableName, @Param("id") String id,
			@Param("heartbeatTime") DateTime heartbeatTime);

	/**
	 * Update CommandListenerHandler entity status 
	 * @param entity
	 */
	void updateListenerHandler(DynamicEntity entity);

	/**
	 * Update CommandRouter entity status
	 * @param entity
	 */
	void updateCommandRouter(DynamicEntity entity);

}
