package com.core.cbx.data.serializer.mapper;

import com.core.cbx.data.serializer.entity.SerializedEntity;

import org.apache.ibatis.annotations.Param;

/**
 * Interface class of serialization mapper.
 *
 */
public interface SerializationMapper {

    /**
     * Gets the serialized entity.
     *
     * @param entityName the entity name
     * @param entityId the entity id
     * @return the serialized entity
     */
    SerializedEntity getSerializedEntity(@Param("targetEntity") String entityName, @Param("targetId") String entityId);

    /**
     * Creates the serialized entity.
     *
     * @param serializedEntity the serialized entity
     */
    void createSerializedEntity(SerializedEntity serializedEntity);

    /**
     * Update serialized entity.
     *
     * @param serializedEntity the serialized entity
     */
    void updateSerializedEntity(SerializedEntity serializedEntity);

    /**
     * Delete serialized entity.
     *
     * @param targetEntity the target entity
     * @param targetId the target id
     */
    void deleteSerializedEntity(@Param("targetEntity") String targetEntity, @Param("targetId") String targetId);

    /**
     * Delete serialized entity by id.
     *
     * @param id the id
     */
    void deleteSerializedEntityById(@Param("id") String id);
}
