package com.core.cbx.cpm.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * The mapper of the notification information of the CPM task.
 */
public interface CpmNotificationMapper {

    /**
     * Finds all the CPM task ids which needs to do the notification.
     * 
     * @param domainId
     *            domain ID
     * @return all the CPM task ids.
     */
    List<Map<String, Object>> findNotifyCpmTaskIds(@Param("domainId")String domainId);
}
