package com.core.cbx.system.data.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NotificationProfileMapper {
	/**
	 * Returns notification profile ids for delivery
	 *
	 * @param domainId,moduleId,deliveryAction
	 * @return
	 */
	List<String> getNotificationProfileIdForDelivery(@Param("domainId") String domainId,
			@Param("moduleId") String moduleId, @Param("deliveryAction") String deliveryAction);
}
