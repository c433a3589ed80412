package com.core.cbx.system.data.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CpmMapper {
	/**
	 * Returns a boxed Integer, so the result may be null when the query yields no row; unboxing it
	 * directly would throw.
	 */
	Integer isCpmDocAssigned(@Param("module") String module, @Param("docId") String docId);

	/**
	 * Gets the Cpm Tasks for sending the daily event.
	 * 
	 * @return The cpm tasks id
	 */
	List<String> findCpmTaskIdsForSendingDailyEvent();
	
}
