package com.core.cbx.system.data.mapper;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * getAndLockSeqDef locks the row it reads, so it must run inside the same transaction that writes
 * the new sequence value. The no-argument deleteDomainGroupCachedRules clears every group, unlike
 * RuleMapper's per-group version.
 */
public interface SystemMapper {
	/**
	 * Get and lock sequence definition record by seq_id and domain_id for update
	   sequence value
	 * @param domainId
	 * @param seqId
	 * @return
	 */
	DynamicEntity getAndLockSeqDef(@Param("domainId") String domainId, @Param("seqId") String seqId);
	
	/**
	 * Delete the reporting transaction by domain id, module, entity name and id
	 * @param domainId String
	 * @param module String
	 * @param entityName String
	 * @param id String
	 */
	void deleteReportingTransaction(@Param("domainId") String domainId, @Param("module") String module, @Param("entityName") String entityName, @Param("id") String id);

	/**
	 * Clean up all checksum cache hcl node that expired
	 */
	void deleteChecksumCacheHclNode();
	/**
	 * Clean up all checksum cache rule that expired
	 */
	void deleteChecksumCacheRule();
	/**
	 * Clean up all checksum cache data that expired
	 */
	void deleteChecksumCacheData();

	/**
	 * Reset UserCacheData table
	 */
	void resetUserCacheData();

	/**
	 * Delete all cached rules
	 */
	void deleteDomainGroupCachedRules();

	/**
	 * delete all cached serialized data
	 */
	void deleteSerializedEntity(@Param("entityName") String entityName);

	/**
	 * Each row is a map from column name to String value.
	 */
	List<Map<String ,String >> getLatestReleaseVersionRecords();
}
