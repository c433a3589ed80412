/*
 * Declares three queries that return string ids, keyed by domain, document or event type, with
 * each argument bound by its @Param name.
 */
package com.core.cbx.system.data.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TriggerMapper {

	List<String> getUniqueQueueToken(@Param("domainId") String domainId);
	/**
	 * refDocId takes a list of ids, while the other five arguments are single values.
	 */
	List<String> getCpmTasksIdForCpmUpdateFieldAction( @Param("refDocId") List<String> refDocId, @Param("refDocEntity") String refDocEntity,@Param("taskTemplId") String taskTemplId, @Param("docId") String docId, @Param("module") String module, @Param("cpmTemplId") String cpmTemplId);
	List<String> getTriggerListenerIdByActiveDocStatus(@Param("domainId") String domainId, @Param("eventType") Long eventType);
}
