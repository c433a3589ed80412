package com.core.cbx.system.data.mapper;

import org.apache.ibatis.annotations.Param;

public interface AttachmentDataMapper {
	  /**
	   * To delete obselete/expired files from attachment data table
	   * @param prefix
	   * @param expiredDate
	   */
	  void deleteFilesByPrefixAndExpireDate(@Param("prefix") String prefix, @Param("expiredDate") String expiredDate);
}
