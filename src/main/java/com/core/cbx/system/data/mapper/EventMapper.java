/*
 * Declares three lookups, with each argument bound by its @Param name. The two id queries return
 * List<String>, which is the same type the listener query takes as cpmDocIds.
 */
package com.core.cbx.system.data.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface EventMapper {

	List<String> getCpmDocsId(@Param("module") String module, @Param("docId") String docId);
	
	List<String> getCpmDocsIdForApprovalEvent(@Param("templateId") String templateId, @Param("docId") String docId);
	
	List<Map<String,Object>> getAvailableListeners(@Param("cpmDocIds") List<String> cpmDocIds, @Param("eventModule") String eventModule , @Param("eventType") Integer eventType);


}
