/*
 * MyBatis mapper for stored document revisions; the @Param names are the keys the mapped statement
 * uses to bind entity name, id and revision.
 */
package com.core.cbx.data.revision.mapper;

import com.core.cbx.data.serializer.entity.SerializedEntity;

import org.apache.ibatis.annotations.Param;

public interface DocRevisionMapper {

	void saveDocRevision(SerializedEntity revisionEntity);

	SerializedEntity loadDocRevision(@Param("targetEntity") String targetEntity,
			@Param("targetId") String targetId, @Param("targetRevision") int targetRevision);
	
	void updateDocRevision(SerializedEntity serializedEntity);

}
